/*
 * Checks that ImageUtils.saveImage reports a null path to its listener when the cached copy of an
 * image URL holds text rather than image data. The test writes that text at the path
 * getCacheFilePath gives for the URL, calls saveImage, then polls until the listener answers.
 */
package com.selveria.lt.util;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

	/** A cached copy that is not an image (an error page) cannot be saved: the caller hears of no saved file. */
	@Test
	public void savingAnImageWhoseCachedCopyIsDamagedSavesNothing() throws Exception {
		String url = "http://127.0.0.1/staticmap?size=320x320&center=30.25000,120.15000";
		// the folders the app's start makes
		new File(Constants.DIR.SAVE_IMAGE).mkdirs();
		File cached = new File(ImageUtils.getCacheFilePath(url));
		// The cache file's parent folder may not exist yet, and FileOutputStream does not create
		// it.
		cached.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cached);
		out.write("<html>503</html>".getBytes("UTF-8"));
		out.close();

		// The sentinel differs from null, so the loop can tell "no answer yet" apart from an
		// answer of null.
		final String[] saved = { "not answered" };
		ImageUtils.saveImage(RuntimeEnvironment.getApplication(), url, "西湖", new ImageUtils.OnSaveCompleteListener() {

			@Override
			public void onSaveComplete(String filePath) {
				saved[0] = filePath;
			}
		});
		// Up to 200 rounds of 25 ms, about five seconds; each round idles the main looper so that
		// a callback posted there can run.
		for (int i = 0; i < 200 && "not answered".equals(saved[0]); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(saved[0]);
	}
}
