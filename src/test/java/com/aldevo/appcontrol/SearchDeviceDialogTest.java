/*
 * Opens SearchDeviceDialog on a plain activity with Bluetooth on, feeds BLE scan results straight
 * into the callback the dialog registered, and checks that a repeated address gives one row, that
 * a tap hands the chosen device to the callback and closes the dialog, and that closing it stops
 * the scan.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevo.appcontrol.bean.BleDevice;
import com.aldevo.appcontrol.util.SearchDeviceDialog;
import com.lorlania.satellite_temp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics and a fixed 360dp-wide screen make text layout real, so the one-line address
 * check below measures actual wrapping.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class SearchDeviceDialogTest extends AppTestSupport {

	@Test
	public void scanListsEachDeviceOnceAndATapReportsIt() {
		bluetooth(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final BleDevice[] selected = new BleDevice[1];
		SearchDeviceDialog dialog = new SearchDeviceDialog(activity, device -> selected[0] = device);
		dialog.show();
		dialog.findViewById(R.id.button_scan).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pb).getVisibility());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// The callback is taken from the shadow scanner, so the scan button must have started an
		// LE scan before this.
		ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
		callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -50, 0));
		// The second result repeats the first address with another RSSI and must not add a row, so
		// three results give two rows.
		callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -40, 1));
		callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("66:77:88:99:AA:BB"), null, -60, 2));

		ListView list = dialog.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// getChildAt needs the list laid out first, hence the idle before it.
		idle(0);
		assertEquals("the address fits on one line", 1, ((TextView) list.getChildAt(0).findViewById(R.id.tv_mac)).getLineCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("66:77:88:99:AA:BB", ((TextView) row.findViewById(R.id.tv_mac)).getText().toString());

		list.performItemClick(row, 1, 0);
		assertEquals("66:77:88:99:AA:BB", selected[0].address);
		assertFalse(dialog.isShowing());
		assertTrue("the scan stops with the dialog", shadowOf(scanner).getScanCallbacks().isEmpty());
	}
}
