/*
 * Formats a distance in meters as kilometers with two decimals.
 */
package com.selveria.lt.util;

public class DistanceUtils {

	private static final String TAG = "DistanceUtils";

	private static final String kilometerFormat = "%.2fkm";

	/**
	 * Under 10 m, negatives included, this prints 0.01km, while 1234 m prints 1.23km.
	 */
	public static String toKilometer(int meter) {
		// 不足10米时按0.01km显示
		float value = meter < 10 ? 0.01f : meter / 1000.0f;

		return String.format(kilometerFormat, value);

	}

}
