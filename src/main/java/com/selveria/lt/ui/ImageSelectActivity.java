/*
 * Lets the user pick up to nine local images in a grid and returns them to the caller. The grid
 * lists the images that ImageSource.findImages returns for the "id" extra. onCreate reads the
 * extras and any entries already "selected", then setupView builds the layout and title, and
 * setupGridView wires the clicks and loads the images on a background task. A tap toggles an
 * entry's IsSelected flag and its place in m_selectedImages together, and the title shows how many
 * picks remain. A long press opens a preview dialog, and OK returns the list only when it is not
 * empty.
 */
package com.selveria.lt.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.ui.fragment.ImagePreviewFragment;
import com.selveria.lt.util.ImageSource;
import com.selveria.lt.util.LocalImageEntry;
import com.selveria.lt.widget.ExtendGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectActivity extends FragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "PhotoSelectActivity";
	/**
	 * refreshTitle fills this title pattern with the number of picks still allowed.
	 */
	private static final String TITLE_TEXT = "还可以选择%d张";
	private LocalImageAdapter m_imageAdapter;
	private ImageSource m_photoSource;
	private int m_imageSize;
	private ExtendGridView m_grid;
	private Button m_btnOk;
	private LayoutInflater m_inflater;
	/**
	 * Starts empty and is replaced by the caller's list when one is passed. Its size drives both
	 * the nine-image limit and the title.
	 */
	private ArrayList<LocalImageEntry> m_selectedImages = new ArrayList<LocalImageEntry>();
	private TextView m_title;
	private String id;
	private String name;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		id = bundle.getString("id");
		name = bundle.getString("name");
		ArrayList<LocalImageEntry> entry = bundle
				.getParcelableArrayList("selected");
		// An absent or empty extra keeps the fresh empty list, so later size checks never see
		// null.
		if (entry != null && entry.size() > 0) {
			m_selectedImages = entry;
		}
		setupView();
		setupGridView();

	}

	private void setupView() {
		setContentView(R.layout.activity_image_grid);
		m_inflater = LayoutInflater.from(this);

		// Grid thumbnails are cached in memory and scaled exactly to the cell. The error drawable
		// covers both empty paths and failed loads.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo_error)
				.showImageOnFail(R.drawable.photo_error).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		m_grid = (ExtendGridView) findViewById(R.id.gridView1);
		findViewById(R.id.button_goback).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);
		m_title = (TextView) findViewById(R.id.txt_title);
		refreshTitle();
	}

	private void refreshTitle() {
		// Nine is the same limit the item click handler enforces, so with 3 images already chosen
		// the title shows 6.
		int left = 9 - m_selectedImages.size();
		m_title.setText(String.format(TITLE_TEXT, left));
	}

	private void setupGridView() {
		m_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LocalImageEntry image = m_imageAdapter
						.getItem(position);
				// deselecting is always allowed, selecting only below the limit
				if (image.IsSelected || m_selectedImages.size() < 9) {
					// The entry's flag and the list change together, so the check mark drawn by
					// getView always matches the list that gets returned.
					if (image.IsSelected) {
						m_selectedImages.remove(image);
					} else {
						m_selectedImages.add(image);
					}
					image.IsSelected = !image.IsSelected;
					m_imageAdapter.notifyDataSetChanged();
					refreshTitle();
				}
			}

		});
		m_grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				LocalImageEntry image = m_imageAdapter
						.getItem(position);

				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ImagePreviewFragment.newInstance(image.Path).show(ft, "dialog");
				// Returning true consumes the long click, so the photo is not toggled as well.
				return true;
			}

		});
		// The cell size is read from the grid once, before any item view exists, and getView
		// applies it to every thumbnail.
		m_imageSize = m_grid.getChildSize();
		m_photoSource = new ImageSource(this);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// The image query runs off the main thread, and only attaching the adapter happens
				// on the UI thread in onPostExecute.
				List<LocalImageEntry> images = m_photoSource
						.findImages(id);
				// Marks each freshly loaded entry that equals one the caller had already chosen,
				// so its check mark shows on first display.
				if (ImageSelectActivity.this.m_selectedImages != null && ImageSelectActivity.this.m_selectedImages.size() > 0) {
					for(LocalImageEntry img:images){
						if(ImageSelectActivity.this.m_selectedImages.contains(img)){
							img.IsSelected = true;
						}
					}
				}
				m_imageAdapter = new LocalImageAdapter(
						ImageSelectActivity.this, R.layout.item_select_image,
						images);

				return null;
			}

			protected void onPostExecute(Void result) {
				// The grid stays hidden until the adapter is ready, then it is shown.
				m_grid.setAdapter(m_imageAdapter);
				m_grid.setVisibility(View.VISIBLE);

			};

		}.execute();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_ok:
			selectImage();
			break;
		}

	}

	private void selectImage() {
		// With nothing chosen, OK does nothing and the activity stays open.
		if (m_selectedImages.size() > 0) {
			Intent i = new Intent();
			// The result goes back under the same "selected" key that onCreate reads.
			i.putExtra("selected", m_selectedImages);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Holds the two image views of a grid cell, so recycled cells skip repeated findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		ImageView imagePhoto;
		ImageView imageSelected;
	}

	public class LocalImageAdapter extends ArrayAdapter<LocalImageEntry> {

		private static final String TAG = "LocalImageAdapter";

		public LocalImageAdapter(Context context, int textViewResourceId,
				List<LocalImageEntry> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			final ViewHolder holder;
			// A new cell is sized to an m_imageSize square once. A recycled cell keeps that size
			// and only gets new content.
			if (convertView == null) {
				view = m_inflater.inflate(R.layout.item_select_image, parent,
						false);
				holder = new ViewHolder();
				holder.imagePhoto = (ImageView) view
						.findViewById(R.id.image_photo);
				holder.imagePhoto.setLayoutParams(new RelativeLayout.LayoutParams(
						m_imageSize, m_imageSize));
				holder.imageSelected = (ImageView) view
						.findViewById(R.id.image_selected);
				view.setTag(holder);

			} else {
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			final LocalImageEntry image = getItem(position);
			// Local paths become file URIs for the loader, and resetViewBeforeLoading clears a
			// recycled cell's old bitmap before the new one arrives.
			imageLoader.displayImage("file://" + image.Path, holder.imagePhoto,
					options);
			holder.imageSelected
					.setVisibility(image.IsSelected ? View.VISIBLE : View.GONE);

			return view;
		}
	}
}
