/*
 * Lists the device's image folders with a thumbnail, name and image count, and opens
 * ImageSelectActivity for the tapped folder. Images already chosen arrive in the "selected" extra
 * and are forwarded on every tap, so the picker starts with them. When the picker returns
 * RESULT_OK for request 20002, its intent becomes this activity's result unchanged and the
 * activity closes. Folders are queried in an AsyncTask and attached to the list only in
 * onPostExecute. setupView must run before setupListView, because the list, inflater and display
 * options it sets are used there and by the adapter.
 */
package com.selveria.lt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.util.BucketEntry;
import com.selveria.lt.util.ImageSource;
import com.selveria.lt.util.LocalImageEntry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class BucketListActivity extends Activity implements View.OnClickListener {
	protected static final String TAG = "MainActivity";

	/**
	 * Starts as an empty list and is replaced only by a non-empty incoming list, so a null or
	 * empty extra leaves it empty.
	 */
	private ArrayList<LocalImageEntry> m_selectedImages = new ArrayList<>();
	private ListView m_listBucket;
	private ImageSource m_photoSource;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LayoutInflater m_inflater;
	private BucketAdapter m_bucketAdapter;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ArrayList<LocalImageEntry> entry = getIntent().getParcelableArrayListExtra("selected");
		if (entry != null && entry.size() > 0)
			m_selectedImages = entry;

		setupView();
		setupListView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			// Matches the request code passed to startActivityForResult in the item click handler;
			// changing one without the other drops the picker's result.
			case 20002:
				m_selectedImages = data.getParcelableArrayListExtra("selected");
			    // The picker's intent is passed on as is, so the caller receives the picker's
			    // "selected" list rather than this activity's copy.
			    setResult(RESULT_OK, data);
				finish();
				
				break;
			}
		}
	}
	
	private void setupView() {
		setContentView(R.layout.activity_bucket_list);
		
		m_inflater = LayoutInflater.from(this);
		// A stub drawable shows while a thumbnail loads, an error drawable shows for an empty URI
		// or a failed load, and RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 for the
		// in-memory cache.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.photo_bucket)
				.showImageForEmptyUri(R.drawable.photo_error)
				.showImageOnFail(R.drawable.photo_error).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		findViewById(R.id.button_goback).setOnClickListener(this);
		m_listBucket = (ListView) findViewById(android.R.id.list);
	}

	private void setupListView() {
		

		m_listBucket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						BucketEntry bucket = m_bucketAdapter.getItem(position);
						String name = bucket.Name;
						String bucketId = bucket.ID;
						Intent i = new Intent(BucketListActivity.this, ImageSelectActivity.class);
						i.putExtra("id", bucketId).putExtra("name", name);
						
						// The extra is added only when something is already selected; otherwise
						// the picker gets no "selected" extra.
						if (m_selectedImages != null && m_selectedImages.size() > 0)
							i.putExtra("selected", m_selectedImages);
						
				        startActivityForResult(i, 20002);
					}
				});
		// With pauseOnScroll false and pauseOnFling true, thumbnail loading keeps going during a
		// slow scroll and pauses only while the list flings.
		m_listBucket.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				false, true));

		m_photoSource = new ImageSource(this);
		// load the buckets off the UI thread
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				// The folder query runs off the UI thread; the adapter is kept in a field and
				// attached in onPostExecute, because the list may only be touched on the UI
				// thread.
				m_bucketAdapter = new BucketAdapter(BucketListActivity.this, R.layout.row_bucket,
						m_photoSource.findBuckets());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				m_listBucket.setAdapter(m_bucketAdapter);
			}
		}.execute();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		}
	}

	/**
	 * Builds each row from row_bucket through the ViewHolder, in place of ArrayAdapter's default
	 * single-text row.
	 */
	public class BucketAdapter extends ArrayAdapter<BucketEntry> {
		public BucketAdapter(Context context, int textViewResourceId,
				List<BucketEntry> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// Only a fresh row is inflated and has its child views cached in a ViewHolder tag; a
			// recycled row reuses its tag and skips findViewById.
			if (convertView == null) {
				view = m_inflater.inflate(R.layout.row_bucket, parent, false);
				holder = new ViewHolder();
				holder.imageThumbnail = (ImageView) view.findViewById(android.R.id.icon);
				holder.txtName = (TextView) view.findViewById(android.R.id.text1);
				holder.txtCount = (TextView) view.findViewById(android.R.id.text2);
				view.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final BucketEntry item = getItem(position);
			final ImageView imageThumbnail = holder.imageThumbnail;
			imageLoader.displayImage("file://" + item.ThumbnailPath,
					imageThumbnail, options, null);
			holder.txtName.setText(item.Name);
			// A folder of 12 images shows as "(12)".
			holder.txtCount.setText("(" + item.ImageCount + ")");
			return view;
		}
	}

	/**
	 * Holds one row's child views, set once when the row is inflated and read back from the view
	 * tag when the row is recycled.
	 */
	private static class ViewHolder {
		ImageView imageThumbnail;
		TextView txtName;
		TextView txtCount;
	}

}
