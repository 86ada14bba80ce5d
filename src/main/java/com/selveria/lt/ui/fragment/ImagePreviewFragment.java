/*
 * Shows one image file from local storage in a title-less, light, full-screen dialog, and a tap on
 * the image closes it. newInstance puts the file path into the arguments bundle. onCreate reads
 * the path back and builds the display options. onCreateView hands the file to the shared image
 * loader.
 */
package com.selveria.lt.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selveria.lt.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImagePreviewFragment extends DialogFragment {

	private ImageView m_image;
	private String m_path;
	private DisplayImageOptions options;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * The path goes through the arguments bundle so it is restored if the system recreates the
	 * fragment. Instances built with the plain constructor have no arguments and leave m_path
	 * null.
	 */
	public static ImagePreviewFragment newInstance(String imageFilePath) {
		Bundle args = new Bundle();
		args.putString("path", imageFilePath);
		ImagePreviewFragment f = new ImagePreviewFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light);

		// RGB_565 uses two bytes per pixel instead of four. The stub drawable shows while loading,
		// and the error drawable covers an empty URI or a failed load. resetViewBeforeLoading
		// clears any earlier image first.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.photo_stub)
				.showImageForEmptyUri(R.drawable.photo_error).showImageOnFail(R.drawable.photo_error)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		Bundle args = getArguments();
		if (args != null) {
			m_path = args.getString("path");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_image_preview, container, false);
		m_image = (ImageView) v.findViewById(R.id.image);
		m_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		imageLoader.displayImage("file://" + m_path, m_image, options);

		return v;
	}

}
