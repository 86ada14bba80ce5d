/*
 * Queries the MediaStore external image table through the context's content resolver. findBuckets
 * groups the images into albums, each with a cover path, latest date and image count. findImages
 * lists the images of one album by its bucket id. Both skip empty files and files modified after
 * the current time, sort newest first, and return null when the resolver gives no cursor.
 */
package com.selveria.lt.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// 扫描本地图片
public class ImageSource {

	private static final String TAG = "PhotoSource";

	/**
	 * Used only for its content resolver.
	 */
	protected Context m_context;

	public ImageSource(Context context) {
		this.m_context = context;
	}

	// 查询相册里面图片


	public List<LocalImageEntry> findImages(String bucketID) {
		Log.d(TAG, "finding images");

		String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID,
								MediaStore.Images.ImageColumns.ORIENTATION };
		// Skip entries with size 0.
		String selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?" + " AND " + MediaStore.Images.ImageColumns.SIZE + " > 0" + " and "
						   + MediaStore.Images.ImageColumns.DATE_MODIFIED + " <= "
						   + System.currentTimeMillis() / 1000;
		String[] selectionArgs = { String.valueOf(bucketID) };
		Cursor cursor = m_context.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
			selection, selectionArgs,
			MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

		if (cursor != null) {
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// does not run and an empty list is returned.
			cursor.moveToFirst();
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			int orientationIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

			// 遍历获取到的图片列表,然后添加到图片列表中
			ArrayList<LocalImageEntry> images = new ArrayList<LocalImageEntry>();
			while (!cursor.isAfterLast()) {
				// Each entry takes the media id, the file path and the orientation, in that order.
				LocalImageEntry image = new LocalImageEntry(cursor.getString(idIndex),
						cursor.getString(dataIndex),
						cursor.getInt(orientationIndex));
				images.add(image);
				cursor.moveToNext();
			}
			cursor.close();
			return images;
		} else {
			return null;
		}
	}

	// 查询外部存储中存在的分类文件夹
	public List<BucketEntry> findBuckets() {
		String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID,
										MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
										MediaStore.Images.ImageColumns.DATE_MODIFIED };
		String selection = MediaStore.Images.ImageColumns.SIZE + " > 0 and " + MediaStore.Images.ImageColumns.DATE_MODIFIED + " <= "
						   + System.currentTimeMillis() / 1000;
		Cursor cursor = m_context.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
			selection, null,
			MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

		if (cursor != null) {
			cursor.moveToFirst();
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
			int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			int bucketDateIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);

			HashMap<String, BucketEntry> foundbuckets = new HashMap<String, BucketEntry>();

			// Rows arrive newest first, so the first row seen for a bucket sets its cover path and
			// date, and later rows only raise its count. For example, rows A, B, A give A a count
			// of 2 and B a count of 1.
			while (!cursor.isAfterLast()) {
				String bucketId = cursor.getString(bucketIdIndex);

				BucketEntry bucket = foundbuckets.get(bucketId);
				if (bucket == null) {
					bucket = new BucketEntry(bucketId, cursor.getString(bucketNameIndex),
							cursor.getString(dataIndex), 1,
							cursor.getLong(bucketDateIndex));
					foundbuckets.put(bucketId, bucket);
				} else {
					bucket.ImageCount++;
				}
				cursor.moveToNext();
			}
			cursor.close();
			ArrayList<BucketEntry> buckets = new ArrayList<BucketEntry>(foundbuckets.values());
			// HashMap order is arbitrary, so the final order comes from BucketComparator.
			Collections.sort(buckets, new BucketComparator());
			return buckets;
		} else {
			return null;
		}
	}
}
