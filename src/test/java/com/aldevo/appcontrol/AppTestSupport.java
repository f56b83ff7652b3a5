package com.aldevo.appcontrol;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.aldevo.appcontrol.bluetooth.BleHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the app under Robolectric and the decoding of what BleHelper puts on air. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	static final String ANDROID_ID = "0123456789abcdef";
	/** Identities that PhoneUtil generates from ANDROID_ID for lights 1 to 4, worked out by hand. */
	static final byte[][] IDENTITY = {
			{(byte) 0xFA, 0x1E, 0x01, 0x37, 0x34}, {(byte) 0xF4, 0x46, 0x07, 0x67, 0x66},
			{0x0E, 0x7A, (byte) 0xED, 0x3F, 0x38}, {(byte) 0x97, 0x1B, 0x64, 0x7B, 0x61}};

	Application app;
	SharedPreferences sp;

	@Before
	public void setUpApp() throws Exception {
		// BleHelper is a process-wide singleton: each test starts with a new one, as a new process would.
		Field instance = BleHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
	}

	static void bluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	/** Bluetooth on and the service created, as the launcher leaves the app. */
	AppService startApp() {
		bluetooth(true);
		return Robolectric.buildService(AppService.class).create().get();
	}

	static boolean advertising() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount() > 0;
	}

	/** The last advertisement, decoded: 5 identity bytes and the command byte. */
	static byte[] sent() {
		AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
		return decode(data.getManufacturerSpecificData().get(0xFFF0));
	}

	static void assertSent(int light, int cmd) {
		assertArrayEquals(IDENTITY[light - 1], Arrays.copyOf(sent(), 5));
		assertEquals((byte) cmd, sent()[5]);
	}

	/**
	 * Undoes the channel-37 whitening (the Core spec's 7-bit register, 15 PDU bytes before the payload)
	 * and the bit order, checks sync, receiver address and CRC, and returns the data bytes.
	 */
	static byte[] decode(byte[] payload) {
		int[] reg = {1, 1, 0, 0, 1, 0, 1}; // position 0 is 1, positions 1..6 hold 37, most significant first
		byte[] frame = new byte[payload.length];
		for (int i = -15; i < payload.length; i++) {
			int value = i < 0 ? 0 : payload[i] & 0xFF;
			int plain = 0;
			for (int bit = 0; bit < 8; bit++) {
				int out = reg[6];
				System.arraycopy(reg, 0, reg, 1, 6);
				reg[0] = out;
				reg[4] ^= out;
				plain |= (((value >> bit) & 1) ^ out) << (7 - bit);
			}
			if (i >= 0) {
				frame[i] = (byte) plain;
			}
		}
		assertArrayEquals(new byte[] {0x71, 0x0F, 0x55, (byte) 0xC4, (byte) 0xC3, (byte) 0xC2, (byte) 0xC1, (byte) 0xC0},
				Arrays.copyOf(frame, 8));
		int crc = 0xFFFF;
		for (int i = 3; i < frame.length; i++) {
			crc ^= (frame[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		assertEquals("CRC over address, data and CRC leaves no remainder", 0, crc);
		return Arrays.copyOfRange(frame, 8, frame.length - 2);
	}

	/** The last service start with this action since the last call; the others are dropped. */
	Intent startedService(String action) {
		Intent found = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
	}
}
