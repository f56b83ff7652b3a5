/*
 * Robolectric tests of AppService working with BleHelper. Bluetooth state broadcasts arm and
 * release the advertiser, and auto mode sends command 0xE0 to light 1 on the saved interval.
 * Service intents pause, resume or postpone that timer, and a shake sends 0xD0. Time passes only
 * through idle, so each timing check is exact in looper milliseconds.
 */
package com.aldevo.appcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.aldevo.appcontrol.bluetooth.BleHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppServiceTest extends AppTestSupport {

	/**
	 * Broadcasts an adapter state and runs the main looper's due tasks, so the service has handled
	 * it before the caller goes on.
	 */
	private void bluetoothState(int state) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle(0);
	}

	@Test
	public void bluetoothOnInitsAndOffReleasesTheAdvertiser() {
		Robolectric.buildService(AppService.class).create();
		BleHelper ble = BleHelper.getInstance(app);
		bluetooth(true);
		BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
		// The adapter is enabled, but until the STATE_ON broadcast arrives startSend makes no
		// advertisement.
		ble.startSend(1, (byte) 0x17, false);
		assertEquals("no advertiser before Bluetooth comes on", 0, shadowOf(advertiser).getAdvertisementRequestCount());
		bluetoothState(BluetoothAdapter.STATE_ON);
		ble.startSend(1, (byte) 0x17, false);
		assertSent(1, 0x17);
		// After STATE_OFF the running advertisement is stopped, and later sends are dropped.
		bluetoothState(BluetoothAdapter.STATE_OFF);
		assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
		ble.startSend(1, (byte) 0x17, false);
		assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
	}

	@Test
	public void touchesPauseAndResumeAutoModeAndAUserSendPostponesIt() {
		sp.edit().putBoolean("auto_unlock", true).putInt("send_cmd_interval", 3).commit();
		AppService service = startApp();
		// Interval 3 puts the first auto send 3000 ms after the service starts.
		idle(3000);
		assertSent(1, 0xE0);
		idle(500);
		assertFalse("each auto send stops after 500 ms", advertising());

		// Timeline: the first send at 3000 ms is stopped at 3500; while paused, 3000 ms pass with
		// no send; after the resume the next send comes a full 3000 ms later.
		service.onStartCommand(new Intent(AppService.ACTION_PAUSE_DWON_AUTO_LOCK), 0, 1);
		idle(3000);
		assertFalse(advertising());
		service.onStartCommand(new Intent(AppService.ACTION_PAUSE_UP_AUTO_LOCK), 0, 1);
		idle(3000);
		assertTrue(advertising());
		idle(500);

		idle(1500);
		// The user action comes 1500 ms into the interval. The next auto send then follows 1200 +
		// 1800 = 3000 ms after it rather than 1500, so a user send restarts the full interval.
		service.onStartCommand(new Intent(AppService.ACTION_OPT_FROM_USER), 0, 1);
		idle(1200);
		assertFalse("a user send postpones the next auto send", advertising());
		idle(1800);
		assertTrue(advertising());
		idle(500);

		service.onStartCommand(new Intent(AppService.ACTION_PAUSE_DWON_AUTO_LOCK), 0, 1);
		service.onStartCommand(new Intent(AppService.ACTION_AUTO_LOCK).putExtra("auto_unlock", false), 0, 1);
		service.onStartCommand(new Intent(AppService.ACTION_PAUSE_UP_AUTO_LOCK), 0, 1);
		idle(3000);
		assertFalse("auto mode switched off while paused stays off", advertising());
	}

	/**
	 * Thread.sleep advances the real clock, not Robolectric's looper clock, so the two readings of
	 * 31 on the x axis arrive 150 ms apart in wall-clock time.
	 */
	private static void shakeTwice(SensorManager sensors) throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			Thread.sleep(150);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {31, 0, 0}).build());
		}
	}

	@Test
	public void aTouchDuringAShakeUnlockLeavesShakingWorking() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sp.edit().putBoolean("auto_unlock", true).putBoolean("shake_lock", true).commit();
		AppService service = startApp();
		shakeTwice(sensors);
		assertSent(1, 0xD0);
		// A touch on the Control screen stops the send, then pauses and resumes auto mode.
		BleHelper.getInstance(app).stopSend();
		service.onStartCommand(new Intent(AppService.ACTION_PAUSE_DWON_AUTO_LOCK), 0, 1);
		service.onStartCommand(new Intent(AppService.ACTION_PAUSE_UP_AUTO_LOCK), 0, 1);
		// 1500 ms pass after the resume before the second shake, which must again advertise 0xD0
		// for light 1.
		idle(1500);
		shakeTwice(sensors);
		assertTrue(advertising());
		assertSent(1, 0xD0);
	}

	@Test
	public void connectedStartsAutoModeWithTheSavedInterval() {
		Robolectric.buildService(AppService.class).create();
		// Ticked on the Settings screen while Bluetooth is off: saved, the service not told yet.
		sp.edit().putBoolean("auto_unlock", true).putInt("send_cmd_interval", 2).commit();
		bluetooth(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Delivers only the queued STATE_ON broadcast, which schedules the first auto send.
		looper.runOneTask();
		// Checked before idling: a task that reposts itself with no delay would never let idle return.
		assertEquals(2000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
		// Trace with interval 2: nothing at 1999 ms, 0xE0 at 2000, that send over before 3999, the
		// next at 4000.
		idle(1999);
		assertFalse(advertising());
		idle(1);
		assertSent(1, 0xE0);
		idle(1999);
		assertFalse(advertising());
		idle(1);
		assertTrue(advertising());
	}
}
