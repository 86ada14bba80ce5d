/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpClient 4.2's connection pool under this library's name.
 */
package ch.boye.httpclientandroidlib.impl.conn;

/**
 * Only the no-argument constructor.
 */
public class PoolingClientConnectionManager extends org.apache.http.impl.conn.PoolingClientConnectionManager {
}
