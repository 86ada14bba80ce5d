/*
 * The start: launches the app on the stand-in device (AppHost) against the stand-in server, as
 * Android starts it from the launcher, and prints the screen reached. Run it with
 * mvn -q test -Dtest=StartApp
 */
package com.selveria.lt.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppHost host = new AppHost();
		host.launch();
		System.out.println("Screen reached: " + host.describe());
	}
}
