/*
 * Plain holder for one image bucket: id, name, thumbnail path, image count and modified time.
 */
package com.selveria.lt.util;

public class BucketEntry {
	public String ID;
	public String Name;
	public String ThumbnailPath;
	public int ImageCount;
	public long ModifiedTime;

	public BucketEntry(String id, String name, String thumbnailPath,
			int imageCount, long modifiedTime) {
		ID = id;
		Name = name;
		ThumbnailPath = thumbnailPath;
		ImageCount = imageCount;
		ModifiedTime = modifiedTime;
	}
}
