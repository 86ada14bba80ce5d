/*
 * Shows a swipeable, full-screen set of images from a URL array passed in the launching intent's
 * extras, with a "current/total" counter that follows the page. onCreate reads the "imageurls"
 * array and a start "position" and lets a saved position override that start. initView then builds
 * the pager and the counter. The inner adapter inflates one page per position and hands that
 * page's URL to the shared image loader, which shows a spinner while the image loads. Tapping an
 * image closes the activity.
 */
package com.selveria.lt.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImagePagerActivity extends Activity implements ViewPager.OnPageChangeListener {

	/**
	 * Bundle key under which onSaveInstanceState stores the pager's current item and onCreate
	 * reads it back after recreation.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	private ViewPager m_pager;
	private int m_position;
	private int m_imageCount;
	private String[] m_imageUrls;
	DisplayImageOptions options;
	/**
	 * Counter pattern: changePageNumber fills it with a one-based page number and the total, so
	 * position 2 of ten images reads "3/10".
	 */
	private static String format = "%d/%d";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView m_txtPageNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		m_imageUrls = bundle.getStringArray("imageurls");
		// The page count is fixed here; getCount returns m_imageCount, so the array must not change
		// length while the pager is live.
		m_imageCount = m_imageUrls.length;
		// This is the start page the caller asks for; it defaults to the first image when the
		// extra is absent.
		m_position = bundle.getInt("position", 0);

		// After a restart the saved pager position wins over the intent's position, so the user
		// stays on the page they swiped to.
		if (savedInstanceState != null) {
			m_position = savedInstanceState.getInt(STATE_POSITION);
		}

		initView();
	}

	private void initView() {
		setContentView(R.layout.activity_image_pager);
		// These options apply to every page. A failed load shows the error drawable, and the
		// previous bitmap is cleared before a reused view loads. Images are cached on disc and not
		// scaled down. RGB_565 uses two bytes per pixel instead of four, and each image fades in
		// over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.photo_error)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		m_txtPageNumber = (TextView) findViewById(R.id.text);

		m_pager = (ViewPager) findViewById(R.id.pager);
		m_pager.setAdapter(new ImagePagerAdapter(m_imageUrls));
		// The change listener is attached only after this jump, so the counter for the start page
		// is set by the direct changePageNumber call below.
		m_pager.setCurrentItem(m_position);
		m_pager.setOnPageChangeListener(this);

		changePageNumber(m_position);
	}
	
	private void changePageNumber(int position) {
		m_txtPageNumber.setText(String.format(format, position + 1, m_imageCount));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The pager is read directly because m_position holds only the start page and is not
		// updated on swipes.
		outState.putInt(STATE_POSITION, m_pager.getCurrentItem());
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		changePageNumber(position);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return m_imageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// With attachToRoot false the view gets the pager's layout params, but adding it is
			// left to the explicit addView before the return.
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ImagePagerActivity.this.finish();
				}
			});
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			// The image loads asynchronously, and the listener callbacks show and hide the spinner
			// that belongs to this page.
			imageLoader.displayImage(images[position], imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							// Each failure type listed here maps to the same short toast message.
							switch (failReason.getType()) {
							case IO_ERROR:
							case DECODING_ERROR:
							case NETWORK_DENIED:
							case OUT_OF_MEMORY:
							case UNKNOWN:
								message = "获取图片失败";
								break;
							}
							Toast.makeText(ImagePagerActivity.this, message,
									Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			((ViewPager) view).addView(imageLayout, 0);
			// The inflated page is both added to the pager and returned as the key object.
			// isViewFromObject matches it by equality, and destroyItem later removes it.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved and restoreState ignores its input, so pages are always
			// rebuilt from the URL array.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
