package com.selveria.lt;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the shared ImageLoader once per process, before any screen calls displayImage.
 */
public class SelveriaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Default configuration; init must run before the first displayImage call on any screen,
		// so it happens in Application.onCreate.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
