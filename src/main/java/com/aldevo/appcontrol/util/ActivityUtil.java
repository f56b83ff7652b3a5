/*
 * Tells whether an activity is neither finishing nor destroyed, before work on its views.
 */
package com.aldevo.appcontrol.util;

import android.app.Activity;

public class ActivityUtil {
	/**
	 * 界面未结束且未销毁
	 */
	public static boolean isActivityAlive(Activity activity) {
		return !activity.isFinishing() && !activity.isDestroyed();
	}
}
