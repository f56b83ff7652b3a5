/*
 * Shows the about screen from R.layout.activity_about and logs its create, resume, pause and
 * destroy steps through LogUtil; the click handler does nothing.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.aldevo.appcontrol.util.LogUtil;
import com.lorlania.satellite_temp.R;

public class AboutActivity extends Activity implements View.OnClickListener {

	/**
	 * The simple class name, put in front of every log line so this screen's entries can be told
	 * apart from the service's.
	 */
	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		LogUtil.log(TAG + " onCreate----------");

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onResume() {
		super.onResume();

		LogUtil.log(TAG + " onResume----------");
	}

	@Override
	protected void onPause() {
		super.onPause();

		LogUtil.log(TAG + " onPause----------");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LogUtil.log(TAG + " onDestroy----------");
	}
}
