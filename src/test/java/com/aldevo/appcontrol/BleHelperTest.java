/*
 * Tests BleHelper's send cycle, its controlCar reports and shake flag, and the round trip of
 * BLEUtil.getRfPayload through the shared decoder.
 */
package com.aldevo.appcontrol;

import android.content.Intent;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.appcontrol.util.BLEUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BleHelperTest extends AppTestSupport {

	/**
	 * Actions of every broadcast the app has sent since the test began, in sending order.
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void startAndStopSendAdvertiseAndTellOthers() {
		startApp();
		BleHelper ble = BleHelper.getInstance(app);
		// false marks the send as automatic, so no ACTION_OPT_FROM_USER start is expected.
		ble.startSend(3, (byte) 0x17, false);
		assertSent(3, 0x17);
		assertTrue(broadcasts().contains("action_start_send"));
		assertNull("an automatic send is not a user's", startedService(AppService.ACTION_OPT_FROM_USER));
		// A second start while the first still advertises leaves the last data as light 3 with
		// 0x17.
		ble.startSend(4, (byte) 0x18, true);
		assertSent(3, 0x17);
		ble.stopSend();
		assertFalse(advertising());
		assertTrue(broadcasts().contains("action_stop_send"));
		// After stopSend the same call goes out, and true makes it a user send that starts the
		// service with ACTION_OPT_FROM_USER.
		ble.startSend(4, (byte) 0x18, true);
		assertSent(4, 0x18);
		assertTrue(startedService(AppService.ACTION_OPT_FROM_USER) != null);
	}

	@Test
	public void controlCarReportsBluetoothOffAndKeepsShakeOnlyForLockAndUnlock() {
		BleHelper ble = BleHelper.getInstance(app);
		final List<String> reports = new ArrayList<>();
		ble.registListener(new IBaseCallback() {
			@Override
			public void onBleStateChanged(CONNECTION_STATE state) {
			}

			@Override
			public void onDataCallback(CallbackData callbackData) {
				reports.add(callbackData.toString());
			}
		});
		// Bluetooth is still off: the single report has type 1003, CallbackType.CONTROL_LOCK, so
		// 0x80 matched the lock code in force, with status 4, and the shake flag stays clear.
		ble.controlCar((byte) 0x80, true);
		assertEquals(1, reports.size());
		assertTrue(reports.get(0), reports.get(0).contains("type=1003") && reports.get(0).contains("status=4"));
		assertFalse(ble.isFromShake());

		bluetooth(true);
		// With Bluetooth on, 0x40 sets the shake flag, 0x20 clears it, and after lock_code is
		// saved as "0x21", 0x21 sets it; none of these adds a report.
		ble.controlCar((byte) 0x40, true);
		assertTrue(ble.isFromShake());
		ble.controlCar((byte) 0x20, true);
		assertFalse(ble.isFromShake());
		sp.edit().putString("lock_code", "0x21").commit();
		ble.controlCar((byte) 0x21, true);
		assertTrue("the lock code follows its setting", ble.isFromShake());
		assertEquals(1, reports.size());
	}

	@Test
	public void rfPayloadDecodesBackToSyncAddressDataAndCrc() {
		byte[] address = {(byte) 0xC0, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4};
		byte[] data = {0x00, (byte) 0xFF, 0x5A, (byte) 0xA5, 0x01, (byte) 0x80};
		// 16 bytes: 3 sync, 5 address, 6 data and 2 CRC.
		byte[] output = new byte[16];
		BLEUtil.getRfPayload(address, 5, data, 6, output);
		// decode also checks the sync bytes, the reversed address and a zero CRC remainder before
		// returning the data.
		assertArrayEquals(data, decode(output));
	}
}
