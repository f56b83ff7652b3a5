/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.aldevo.appcontrol.util;

import android.util.Log;

/**
 * 日志工具，所有日志使用同一个标签
 */
public class LogUtil {
	private static final String TAG = "SatelliteTemp";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
