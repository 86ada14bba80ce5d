/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpMime 4.2's content of one multipart part under this
 * library's name.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody {
}
