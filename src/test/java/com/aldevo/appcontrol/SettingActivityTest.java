/*
 * Runs SettingActivity on top of a started AppService and checks its preferences end to end: a
 * hidden password gate for the code items, value dialogs that refuse empty input, press-and-hold
 * sends, auto and shake modes that switch each other off and start the service, the send-way
 * choice, and which lights ControlActivity shows. Helpers click preferences by key and drive the
 * latest alert dialog, so each step acts on whichever dialog was shown last.
 */
package com.aldevo.appcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorlania.satellite_temp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestSupport {
	private ActivityController<SettingActivity> controller;
	private SettingActivity settings;

	/**
	 * The service must be started before the activity is built, and is returned so tests can feed
	 * it the intents the screen starts.
	 */
	private AppService open() {
		AppService service = startApp();
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
		settings = controller.get();
		return service;
	}

	private void click(String key) {
		// Clicks go through the preference itself, then idle(0) so work the click queued runs
		// before the next check.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		idle(0);
	}

	private View row(String key) {
		return settings.findPreference(key).getView(null, settings.getListView());
	}

	/**
	 * Always the most recent dialog, so after a dialog closes this still returns it, which tests
	 * use to check isShowing.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void type(String text, int button) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(button).performClick();
	}

	/**
	 * Four quick taps on the version open the password dialog, and the accepted password then
	 * unlocks the code items.
	 */
	private void unlockCodeItems() {
		for (int i = 0; i < 4; i++) {
			click("app_ver");
		}
		type("112233", DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void versionTapsAskThePasswordThatShowsTheCodeItemsUntilLeaving() {
		open();
		assertEquals("1.0.2 release", settings.findPreference("app_ver").getSummary().toString());
		for (int i = 0; i < 3; i++) {
			click("app_ver");
		}
		// Waiting 3 s between the third and fourth tap resets the count, so the fourth tap shows
		// no dialog.
		idle(3000);
		click("app_ver");
		assertNull("taps more than 3 s apart start the count again", dialog());
		for (int i = 0; i < 3; i++) {
			click("app_ver");
		}
		assertEquals("Admin password", shadowOf(dialog()).getTitle().toString());
		controller.pause().resume();
		type("123456", DialogInterface.BUTTON_POSITIVE);
		// A wrong password shows a toast and leaves the dialog open, with the code items still
		// hidden.
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog().isShowing());
		assertNull(settings.findPreference("lock_code"));
		type("112233", DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		for (String key : new String[] {"send_code_duration", "lock_code", "unlock_code", "mute_code", "find_car_code",
				"tailbox_code", "freq_code", "auto_code", "shake_code", "brand_logo"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		controller.pause();
		assertNull(settings.findPreference("lock_code"));
	}

	@Test
	public void codeItemsEditTheirValueAndFreqCodeSendsWhilePressed() {
		open();
		unlockCodeItems();
		click("lock_code");
		EditText value = (EditText) shadowOf(dialog()).getView();
		assertEquals("0x80", value.getText().toString());
		// Empty input is refused with a toast and the dialog stays open; the value is saved as
		// typed, so 0x81 stays the string "0x81".
		type("", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter a value", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog().isShowing());
		type("0x81", DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		assertEquals("0x81", sp.getString("lock_code", ""));

		View freq = row("freq_code");
		AlertDialog lockDialog = dialog();
		touch(freq, ACTION_DOWN);
		assertSent(1, 0x14);
		// Three more release-and-press pairs make four quick presses, which open the freq code's
		// own value dialog.
		for (int i = 0; i < 3; i++) {
			touch(freq, ACTION_UP);
			touch(freq, ACTION_DOWN);
		}
		assertTrue("the 4th quick press opens the freq code's dialog", dialog() != lockDialog && dialog().isShowing());
		assertEquals("0x14", ((EditText) shadowOf(dialog()).getView()).getText().toString());
	}

	@Test
	public void studyCodeSendsForAtLeastTheSendDuration() {
		// With a 1000 ms send duration, a press and release still keeps advertising past 500 ms
		// and stops by 1100 ms.
		sp.edit().putString("send_code_duration", "1000").commit();
		open();
		View study = row("study_code");
		touch(study, ACTION_DOWN);
		touch(study, ACTION_UP);
		assertSent(1, 0x17);
		idle(500);
		assertTrue(advertising());
		idle(600);
		assertFalse(advertising());
	}

	@Test
	public void phoneIdentityTapEditsTheSelectedLightsAndHoldShowsQrCode() {
		// lightNum 2 selects the second light, so the edited identity is stored under
		// phone_identity2.
		sp.edit().putInt("lightNum", 2).commit();
		open();
		View identity = row("phone_identity");
		touch(identity, ACTION_DOWN);
		touch(identity, ACTION_UP);
		type("123456789A", DialogInterface.BUTTON_POSITIVE);
		assertEquals("123456789A", sp.getString("phone_identity2", ""));
		touch(row("study_code"), ACTION_DOWN);
		// Study code sends are prefixed with the selected light's five identity bytes: 12 34 56 78
		// 9A, then 0x17.
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x17}, sent());

		touch(identity, ACTION_DOWN);
		idle(1000);
		assertEquals("QR code", shadowOf(dialog()).getTitle().toString());
		ImageView qr = (ImageView) shadowOf(dialog()).getView();
		assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
	}

	@Test
	public void autoModeAsksTheIntervalTurnsShakeOffAndTheServiceSendsTheAutoCode() {
		AppService service = open();
		click("shake_lock");
		// Shake mode is turned on first, so the auto step below can be seen switching it off.
		shadowOf(dialog()).clickOnItem(1);
		click("auto_unlock");
		type("", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter the interval", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog().isShowing());
		type("5", DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, sp.getInt("send_cmd_interval", 0));
		assertFalse(sp.getBoolean("shake_lock", true));
		Intent auto = startedService(AppService.ACTION_AUTO_LOCK);
		assertTrue(auto.getBooleanExtra("auto_unlock", false));

		service.onStartCommand(auto, 0, 1);
		// The auto code 0xE0 goes out at 5000 ms: nothing is advertising at 4900 ms, and the send
		// lands in the next 100 ms.
		idle(4900);
		assertFalse(advertising());
		idle(100);
		assertSent(1, 0xE0);

		// Two clicks toggle the check box off and then on again; the negative button of the dialog
		// the second click opens leaves auto mode off.
		click("auto_unlock");
		click("auto_unlock");
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(sp.getBoolean("auto_unlock", true));
		assertFalse(((android.preference.CheckBoxPreference) settings.findPreference("auto_unlock")).isChecked());
	}

	@Test
	public void shakeModeAsksTheLevelAndTwoStrongShakesVibratePlayAndSend() throws Exception {
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The create listener captures the shadow of the player the service makes, so its data
		// source and state can be checked after the shake.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		DataSource sound = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.yaoyiyao));
		// Registering media info for the bundled sound lets the shadow player prepare and start
		// it; 300 is its duration in ms.
		ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(300, 0));
		AppService service = open();
		click("auto_unlock");
		// Auto mode is turned on with OK first, so choosing a shake level can be seen turning it
		// off.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(sp.getBoolean("auto_unlock", false));
		click("shake_lock");
		assertEquals("Shake level", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(2, sp.getInt("shake_level_index", 0));
		assertFalse(sp.getBoolean("auto_unlock", true));
		Intent shake = startedService(AppService.ACTION_SHAKE_LOCK);
		assertTrue(shake.getBooleanExtra("shake_lock", false));

		service.onStartCommand(shake, 0, 1);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Each event has 31 on one axis, enough at level index 2 to count as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {31, 0, 0}).build());
		assertFalse("one shake is not enough", advertising());
		Thread.sleep(150);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, -31, 0}).build());
		// The second shake sends the shake code 0xD0, vibrates for 300 ms and starts the
		// registered sound.
		assertSent(1, 0xD0);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		assertEquals(sound, player[0].getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
	}

	@Test
	public void sendWayIsSavedOnOkOnly() {
		open();
		click("send_way");
		// Choosing item 2 then Cancel leaves send_way at its default 0; only OK saves the choice.
		shadowOf(dialog()).clickOnItem(2);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(0, sp.getInt("send_way", 0));
		click("send_way");
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, sp.getInt("send_way", 0));
	}

	@Test
	public void showHideLightsKeepsOneMovesTheSelectionAndControlShowsOnlyThose() {
		open();
		click("show_hide_light");
		// With item 0 unticked no light is left shown, so OK shows a toast and keeps the dialog
		// open.
		shadowOf(dialog()).clickOnItem(0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("At least one light must be shown", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog().isShowing());
		shadowOf(dialog()).clickOnItem(2);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog().isShowing());
		assertFalse(sp.getBoolean("light_0", true));
		assertTrue(sp.getBoolean("light_2", false));
		// Ticking item 2 and pressing OK saves light_2 shown and light_0 hidden, and moves the
		// selected light to 3, the one-based number of item 2.
		assertEquals(3, sp.getInt("lightNum", 0));

		ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
		assertEquals(View.GONE, control.findViewById(R.id.btn1).getVisibility());
		assertEquals(View.GONE, control.findViewById(R.id.btn2).getVisibility());
		assertEquals(View.VISIBLE, control.findViewById(R.id.btn3).getVisibility());
		assertEquals(View.GONE, control.findViewById(R.id.btn4).getVisibility());
	}
}
