/*
 * Reads the device brand, model and device name from Build, measures the default display's width
 * in pixels, and converts dp values to pixels with the display metrics of the given context. Every
 * method is static and none keeps any state.
 */
package com.selveria.lt.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils {

	private static final String TAG = "DeviceUtils";

	/**
	 *
	 * 获取设备品牌
	 */
	public static String getDeviceBrand() {

		return Build.BRAND;
	}

	/**
	 *
	 * 获取设备型号
	 */
	public static String getDeviceModel() {

		return android.os.Build.MODEL;
	}

	/**
	 *
	 * 获取设备名称
	 */
	public static String getDeviceName() {

		return Build.DEVICE;
	}

	@SuppressLint("NewApi")
	public static int getScreenWidth(Context context) {
        int screenWidth = 0;
        final WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        // Above API 13 the width comes from Display.getSize. Older releases fall back to
        // Display.getWidth, passed through a Rect whose width equals that value.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point size = new Point();

            display.getSize(size);
            screenWidth = size.x;
        } else {
            final Rect rect = new Rect();

            rect.set(0, 0, display.getWidth(), display.getHeight());
            screenWidth = rect.width();
        }

        return screenWidth;
    }

    /**
     * Scales dp by the display density and rounds to the nearest pixel, e.g. 16 dp at density 2.0
     * gives 32.
     */
    public static int convertDP2Pixel(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                        .getDisplayMetrics()));
    }

}
