/*
 * Shows a route's photos in a grid and opens a pager on a tapped photo. The title and a list of
 * photo entities come in through the intent. initView sets the image options, sizes cells from
 * ExtendGridView.getChildSize and binds the list through ImageAdapter, which loads each cell's
 * middle-size URL with the shared ImageLoader. A tap collects every photo's large-size URL in list
 * order and starts ImagePagerActivity at the tapped index.
 */
package com.selveria.lt.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.util.CheckinPhotoEntity;
import com.selveria.lt.widget.ExtendGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class RoutePhotoActivity extends FragmentActivity {

	private ExtendGridView m_list;
	/**
	 * Cell side length read from the grid once in initView and used as both width and height of
	 * every photo view.
	 */
	private int m_imageSize;

	private ArrayList<CheckinPhotoEntity> m_photos;
	private String m_routeTitle;

	private LayoutInflater m_inflater;
	private DisplayImageOptions m_optionsPhoto;
	/**
	 * Singleton loader shared by all cells.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getRouteData(getIntent());
		initView();
	}

	private void getRouteData(final Intent intent){
		// With a null intent, both fields stay null.
		if(intent != null){
			m_routeTitle = intent.getStringExtra("com.selveria.lt.extra.route_title");
			m_photos = intent.getParcelableArrayListExtra("com.selveria.lt.extra.checkin_image");
		}
	}
	
	private void initView(){
		setContentView(R.layout.activity_route_photo);
		findViewById(R.id.button_goback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		m_inflater = LayoutInflater.from(this);
		// Missing or failed images fall back to the error drawable, and RGB_565 uses two bytes per
		// pixel instead of four. Resetting before loading clears a recycled cell's old picture
		// while the new one loads.
		m_optionsPhoto = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo_error)
				.showImageOnFail(R.drawable.photo_error)
				.cacheInMemory(true)//是否緩存都內存中
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
			    .imageScaleType(ImageScaleType.EXACTLY)
				.build();
		
		TextView title = (TextView)findViewById(R.id.txt_title);
		title.setText(m_routeTitle);
		
		m_list = (ExtendGridView) findViewById(R.id.gridView1);
		// The size is read before the adapter is set, so every cell created later uses it.
		m_imageSize = m_list.getChildSize();
		m_list.setAdapter(new ImageAdapter(this, R.layout.item_route_photo, m_photos));
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	startImagePagerActivity(position);
			} 
		});
	}
	

		
	protected void startImagePagerActivity(int position) {
		Intent intent = new Intent(RoutePhotoActivity.this, ImagePagerActivity.class);
		// URLs are copied in list order so the position picks the tapped photo. For example,
		// tapping the third cell sends position 2, and the pager shows imageUrls[2].
		int urlCount = m_photos.size();
		String[] imageUrls = new String[urlCount];
		for(int i = 0; i < urlCount; i++){
			imageUrls[i] = m_photos.get(i).getLarge();
		}
		intent.putExtra("imageurls", imageUrls); // 图片url地址数组
		intent.putExtra("position", position); // 当前显示的图片index
		startActivity(intent);
	}

	/**
	 * Keeps each cell's photo view in the cell's tag, so recycled cells skip findViewById.
	 */
	private static class ViewHolder {
		ImageView imagePhoto;
	}
	
    /**
     * Non-static inner class, so it can use the activity's inflater, cell size, loader and
     * options.
     */
    public class ImageAdapter extends ArrayAdapter<CheckinPhotoEntity>  {

    	@SuppressWarnings("unused")
		private static final String TAG = "ImageAdapter";
		

        public ImageAdapter(Context context, int textViewResourceId,
        		List<CheckinPhotoEntity> objects) {
           super(context, textViewResourceId, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	final View view;
        	final ViewHolder holder;
            // A cell is inflated and sized only when no recycled view is given; a recycled cell
            // keeps its holder and its size.
            if (convertView == null) {
            	view = m_inflater.inflate(R.layout.item_route_photo, parent, false);
            	holder = new ViewHolder();
            	holder.imagePhoto = (ImageView) view.findViewById(R.id.image_photo);
            	holder.imagePhoto.setLayoutParams(new RelativeLayout.LayoutParams(m_imageSize, m_imageSize));
            	view.setTag(holder);
            } else {
            	view = convertView;
            	holder = (ViewHolder)convertView.getTag();
            }

            final CheckinPhotoEntity entity = getItem(position);
            // Grid cells load the middle-size URL, while the pager is given the large one.
            imageLoader.displayImage(entity.getMiddle(), holder.imagePhoto, m_optionsPhoto);
            
            return view;
        }
    }
}
