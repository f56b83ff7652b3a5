/*
 * Drives the app's launch path under Robolectric: the launcher intent opens MainActivity, which
 * starts AppService, whose start posts the running notification, and each main-screen button
 * starts its own screen; a second test checks the about screen's text.
 */
package com.aldevo.appcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlania.satellite_temp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestSupport {

	@Test
	public void launcherStartsTheServiceAndLeadsToEachScreen() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals(main, MainActivity.getMainActivity());

		// The service is built and started by hand from the intent MainActivity recorded, since
		// Robolectric only records started services.
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(AppService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(AppService.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service must post under id 100, or this returns null and the next line throws.
		Notification notification = shadowOf(nm).getNotification(100);
		assertEquals("SatelliteTemp is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		main.findViewById(R.id.btn_control).performClick();
		// getNextStartedActivity consumes one intent per call, so each click is checked before the
		// next.
		assertEquals(ControlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutScreenOpens() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The text view must be the first child of the content frame.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.isShown());
		assertTrue(text.getText().toString().startsWith("SatelliteTemp"));
	}
}
