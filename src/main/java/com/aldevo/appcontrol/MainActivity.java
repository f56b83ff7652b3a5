/*
 * Launcher screen that starts AppService on creation and opens the control, settings or about
 * screen from its three buttons. While it exists it publishes itself through the static
 * getMainActivity, and onDestroy withdraws that reference again.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.aldevo.appcontrol.util.LogUtil;
import com.lorlania.satellite_temp.R;

/**
 * 启动界面：开启后台服务，进入控制、设置、关于界面
 */
public class MainActivity extends Activity implements View.OnClickListener {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Set in onCreate; null before the first creation and after this instance is destroyed.
	 */
	private static MainActivity mainActivity;

	public static MainActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		setContentView(R.layout.activity_main);
		// Runs on every creation, including a re-creation; a service that is already running just
		// gets another onStartCommand.
		startService(new Intent(this, AppService.class));
		findViewById(R.id.btn_control).setOnClickListener(this);
		findViewById(R.id.btn_setting).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
		LogUtil.log(TAG + " onCreate----------");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_control) {
			startActivity(new Intent(this, ControlActivity.class));
		} else if (id == R.id.btn_setting) {
			startActivity(new Intent(this, SettingActivity.class));
		} else if (id == R.id.btn_about) {
			startActivity(new Intent(this, AboutActivity.class));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the reference only while it still points here, so a newer instance created before
		// this one is destroyed stays registered.
		if (mainActivity == this) {
			mainActivity = null;
		}
		LogUtil.log(TAG + " onDestroy----------");
	}
}
