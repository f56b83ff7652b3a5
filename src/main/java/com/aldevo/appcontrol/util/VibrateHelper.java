/*
 * Vibrates the device once through the system Vibrator service, for 50 ms by default or for a
 * given number of milliseconds.
 */
package com.aldevo.appcontrol.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动工具
 */
public class VibrateHelper {
	/**
	 * 默认震动时长
	 */
	private static final int DEF_MILLIS = 50;

	public static void vSimple(Context context) {
		vSimple(context, DEF_MILLIS);
	}

	public static void vSimple(Context context, int millis) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(millis);
	}
}
