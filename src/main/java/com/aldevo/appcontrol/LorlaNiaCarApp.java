/*
 * Application subclass that stores itself in a static field; getInstance returns null until
 * onCreate has run.
 */
package com.aldevo.appcontrol;

import android.app.Application;

public class LorlaNiaCarApp extends Application {
	private static LorlaNiaCarApp instance;

	public static LorlaNiaCarApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
