/*
 * Robolectric tests of ControlActivity's touch handling: which light and command byte each key,
 * switch, slider and check box sends through BleHelper, how long it advertises, what it saves and
 * which icons it shows. Most tests start the service with Bluetooth on, then read the last
 * advertisement with assertSent, which takes a light from 1 to 4 and the command as a signed byte,
 * so -112 is the byte 0x90.
 */
package com.aldevo.appcontrol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorlania.satellite_temp.R;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControlActivityTest extends AppTestSupport {

	/**
	 * The service runs with Bluetooth on before the screen is built, so the screen's sends reach
	 * the advertiser.
	 */
	private ControlActivity control() {
		startApp();
		return Robolectric.buildActivity(ControlActivity.class).setup().get();
	}

	/**
	 * Resource id of the drawable a view shows: an ImageView's image, any other view's background.
	 */
	private static int drawableOf(View view) {
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
	}

	/**
	 * A full tap; idle(0) runs what the release posted, such as the click.
	 */
	private static void press(View view) {
		touch(view, ACTION_DOWN);
		touch(view, ACTION_UP);
		idle(0);
	}

	/**
	 * Touch down alone selects a light: it gets the selected background, the others the normal
	 * one, lightNum is saved and the light's saved level shows as text and on its slider.
	 */
	@Test
	public void selectingALightHighlightsItSavesItAndShowsItsLevel() {
		sp.edit().putBoolean("light_1", true).putInt("progress2", 70).commit();
		ControlActivity a = control();
		View btn2 = a.findViewById(R.id.btn2);
		touch(btn2, ACTION_DOWN);
		assertEquals(R.drawable.rb_bg_sel, drawableOf(btn2));
		assertEquals(R.drawable.rb_bg_nor, drawableOf(a.findViewById(R.id.btn1)));
		assertEquals(2, sp.getInt("lightNum", 0));
		assertEquals("70%", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals(70, ((SeekBar) a.findViewById(R.id.seekbar2)).getProgress());
	}

	@Test
	public void lightSwitchSendsForTheSendDurationOrWhileHeld() {
		// send_code_duration is stored as a string; 1000 makes a one-second send.
		sp.edit().putString("send_code_duration", "1000").commit();
		ControlActivity a = control();
		View light = a.findViewById(R.id.btn_light_switcher);
		touch(light, ACTION_DOWN);
		touch(light, ACTION_UP);
		assertSent(1, -112);
		// The tap ended at once, yet the send still runs at 500 ms and has stopped by 1100 ms.
		idle(500);
		assertTrue("a short press still sends for the send duration", advertising());
		idle(600);
		assertFalse(advertising());

		// With send_way 1 the send lasts as long as the key is held: still on after 1000 ms, off
		// within 200 ms of release.
		sp.edit().putInt("send_way", 1).commit();
		touch(light, ACTION_DOWN);
		idle(1000);
		assertTrue(advertising());
		assertSent(1, -112);
		touch(light, ACTION_UP);
		idle(200);
		assertFalse(advertising());
	}

	@Test
	public void lightSwitchOnAllAlternatesSweepsOverShownLights() {
		sp.edit().putBoolean("light_1", true).putInt("lightNum", 5).commit();
		ControlActivity a = control();
		View light = a.findViewById(R.id.btn_light_switcher);
		// One press sends -109 to light 1 and, 300 ms later, to light 2; the next press starts
		// with -108, so successive presses alternate between the two codes.
		touch(light, ACTION_DOWN);
		idle(0);
		assertSent(1, -109);
		idle(300);
		assertSent(2, -109);
		touch(light, ACTION_UP);
		idle(1000);
		assertFalse(advertising());
		touch(light, ACTION_DOWN);
		idle(0);
		assertSent(1, -108);
	}

	@Test
	public void lightKeysSendTheirCodesAndLight1HeldSwitchesCode() {
		ControlActivity a = control();
		View light1 = a.findViewById(R.id.iv_light1);
		// Held, the light 1 key sends -128 at once and -126 after 1000 ms; release stops the send
		// within 200 ms. The light 2 key sends -127, still to the selected light 1.
		touch(light1, ACTION_DOWN);
		assertSent(1, -128);
		idle(1000);
		assertSent(1, -126);
		touch(light1, ACTION_UP);
		idle(200);
		assertFalse(advertising());
		touch(a.findViewById(R.id.iv_light2), ACTION_DOWN);
		assertSent(1, -127);
	}

	@Test
	public void sliderReleaseSendsTheStepForTheLevelAndSavesIt() {
		sp.edit().putBoolean("fanSpeedFlag", true).commit();
		ControlActivity a = control();
		SeekBar bar = a.findViewById(R.id.seekbar1);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Slider level and expected command. The pairs fit 0x30 plus (level - 1) / 5 in integer
		// division: 5 gives 0x30, 6 gives 0x31, 73 gives 0x30 + 14 = 0x3E, 100 gives 0x30 + 19 =
		// 0x43.
		int[][] stepOfLevel = {{1, 0x30}, {5, 0x30}, {6, 0x31}, {73, 0x3E}, {100, 0x43}};
		for (int[] step : stepOfLevel) {
			listener.onStartTrackingTouch(bar);
			bar.setProgress(step[0]);
			listener.onStopTrackingTouch(bar);
			assertSent(1, step[1]);
			assertEquals(step[0], sp.getInt("progress1", 0));
		}
		assertEquals("100%", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());

		touch(a.findViewById(R.id.btnAll), ACTION_DOWN);
		listener.onStartTrackingTouch(bar);
		listener.onStopTrackingTouch(bar);
		assertFalse("nothing is sent while all lights are selected", advertising());
	}

	@Test
	public void fanSpeedBoxSendsAndSwitchesTheControls() {
		ControlActivity a = control();
		CheckBox fan = a.findViewById(R.id.cb_fan_speed);
		// The fan keys start disabled while fan speed is off.
		assertFalse(a.findViewById(R.id.iv_fan1).isEnabled());
		// Ticking the box sends 0x11 to light 1, saves fanSpeedFlag, shows seekbar1 instead of
		// seekbar2 and enables the second fan key and the timer box.
		fan.performClick();
		assertSent(1, 0x11);
		assertTrue(sp.getBoolean("fanSpeedFlag", false));
		assertEquals(View.VISIBLE, a.findViewById(R.id.seekbar1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.seekbar2).getVisibility());
		assertTrue(a.findViewById(R.id.iv_fan2).isEnabled());
		assertTrue(a.findViewById(R.id.cb_timer).isEnabled());
		// Lets the 0x11 send end; a start during a running send keeps the old data, as
		// BleHelperTest shows.
		idle(200);

		// With all lights selected, unticking sends 0x10 to light 1 first and has reached light 4
		// 1100 ms later; the timer box is disabled again.
		touch(a.findViewById(R.id.btnAll), ACTION_DOWN);
		fan.performClick();
		idle(0);
		assertSent(1, 0x10);
		idle(1100);
		assertSent(4, 0x10);
		assertFalse(a.findViewById(R.id.cb_timer).isEnabled());
	}

	@Test
	public void fanKeysSendTheirCodesOnlyWhileFanSpeedIsOn() {
		ControlActivity a = control();
		// While fan speed is off the fan key sends nothing.
		touch(a.findViewById(R.id.iv_fan1), ACTION_DOWN);
		assertFalse(advertising());
		((CheckBox) a.findViewById(R.id.cb_fan_speed)).setChecked(true);
		// setChecked fires the box's listener, which sends; 200 ms let that send end before the
		// key press.
		idle(200);
		// The first fan key sends 80 (0x50), the second 81.
		press(a.findViewById(R.id.iv_fan1));
		assertSent(1, 80);
		touch(a.findViewById(R.id.iv_fan2), ACTION_DOWN);
		assertSent(1, 81);
	}

	@Test
	public void timerBoxAndKeysSendHoursAndStayWithin1To24() {
		sp.edit().putBoolean("fanSpeedFlag", true).commit();
		ControlActivity a = control();
		// Ticking the timer box sends 0x60; the up key sends 0x61 on touch down.
		a.findViewById(R.id.cb_timer).performClick();
		assertSent(1, 0x60);
		idle(200);
		View up = a.findViewById(R.id.iv_timer_up);
		View down = a.findViewById(R.id.iv_timer_down);
		touch(up, ACTION_DOWN);
		assertSent(1, 0x61);
		touch(up, ACTION_UP);
		idle(200);
		TextView timer = a.findViewById(R.id.tv_timer);
		// One step up shows 2 h and saves timerH; two steps down end at 1 h, not 0, and 30 steps
		// up stop at 24.
		assertEquals("2 h", timer.getText().toString());
		assertEquals(2, sp.getInt("timerH", 0));
		down.performClick();
		down.performClick();
		assertEquals("1 h", timer.getText().toString());
		for (int i = 0; i < 30; i++) {
			up.performClick();
		}
		assertEquals("24 h", timer.getText().toString());
		assertEquals(24, sp.getInt("timerH", 0));
	}

	@Test
	public void scannedCodeBecomesTheSelectedLightsIdentity() {
		// MainActivity is built first because the camera permission request is recorded on it; the
		// control screen only sees the system request-permissions activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ControlActivity a = control();
		View scan = a.findViewById(R.id.iv_scan);
		scan.performClick();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		assertEquals("no scanner before the permission", PackageManager.ACTION_REQUEST_PERMISSIONS,
				shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		// With the camera permission granted, the same click opens CaptureActivity for a result.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		scan.performClick();
		ShadowActivity.IntentForResult scanner = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
		// A code not in the "0x12,0x34,0x56,0x78,0x9A" form leaves phone_identity1 empty; the
		// formatted one is stored as bare hex digits.
		shadowOf(a).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("code", "12345"));
		assertEquals("", sp.getString("phone_identity1", ""));
		shadowOf(a).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("code", "0x12,0x34,0x56,0x78,0x9A"));
		assertEquals("123456789A", sp.getString("phone_identity1", ""));
		// The send carries the scanned five bytes as light 1's identity in place of the generated
		// one.
		touch(a.findViewById(R.id.iv_light2), ACTION_DOWN);
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, -127}, sent());

		// The ACTION_SCAN_CODE broadcast opens the scanner just as the click does.
		app.sendBroadcast(new Intent(ControlActivity.ACTION_SCAN_CODE));
		idle(0);
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void bluetoothIconsFollowStateAndSendingAndRefusalCloses() {
		// Built without startApp, so Bluetooth is off: the off icon shows and the screen asks for
		// Bluetooth to be enabled, for a result.
		ControlActivity a = Robolectric.buildActivity(ControlActivity.class).setup().get();
		ImageView bt = a.findViewById(R.id.iv_bt);
		assertEquals(R.drawable.ble_off_car8, drawableOf(bt));
		ShadowActivity.IntentForResult enable = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

		// Once the service runs and STATE_ON is broadcast, the icon switches to on.
		startApp();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle(0);
		assertEquals(R.drawable.ble_on_car8, drawableOf(bt));
		View light2 = a.findViewById(R.id.iv_light2);
		// Holding a key shows the full signal icon; 200 ms after release it drops to the empty
		// one.
		touch(light2, ACTION_DOWN);
		idle(0);
		assertEquals(R.drawable.icon_net_signal_5, drawableOf(a.findViewById(R.id.iv_signal)));
		touch(light2, ACTION_UP);
		idle(200);
		assertEquals(R.drawable.icon_net_signal_0, drawableOf(a.findViewById(R.id.iv_signal)));

		// Refusing the enable request finishes the screen.
		shadowOf(a).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}
}
