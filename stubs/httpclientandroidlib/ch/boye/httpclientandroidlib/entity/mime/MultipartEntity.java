/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpMime 4.2's multipart/form-data body under this
 * library's name.
 */
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity implements HttpEntity {

	/**
	 * Only the mode constructor; none with boundary or charset.
	 */
	public MultipartEntity(HttpMultipartMode mode) {
		super(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()));
	}
}
