/*
 * Stand-in for httpclientandroidlib (Apache HttpClient 4 repackaged for Android), which is not
 * served: Apache HttpClient 4.2's header under this library's name.
 */
package ch.boye.httpclientandroidlib;

import org.apache.http.message.BasicHeader;

/**
 * A class here; the library's Header is an interface.
 */
public class Header extends BasicHeader {

	private static final long serialVersionUID = 1L;

	public Header(String name, String value) {
		super(name, value);
	}
}
