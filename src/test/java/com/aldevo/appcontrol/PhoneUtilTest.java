/*
 * Checks PhoneUtil's reads of device identity, accounts, user, version, app name, QR bitmaps and
 * command codes, writing values into the shared preferences field sp first where a stored value
 * should take over from a default.
 */
package com.aldevo.appcontrol;

import android.graphics.Bitmap;

import com.aldevo.appcontrol.util.PhoneUtil;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class PhoneUtilTest extends AppTestSupport {

	@Test
	public void identityBytesPerFlagFromTheDeviceId() {
		// Flags run from 1 to 4, and flag n is compared with row n-1 of the expected table.
		for (int flag = 1; flag <= 4; flag++) {
			assertArrayEquals("flag " + flag, IDENTITY[flag - 1], PhoneUtil.getIdentifyId(flag));
		}
	}

	@Test
	public void storedIdentityOverridesTheGeneratedOneInEveryForm() {
		assertEquals("0xFA,0x1E,0x01,0x37,0x34", PhoneUtil.getPhoneIdentityStr(1));
		assertArrayEquals(IDENTITY[1 - 1], PhoneUtil.getPhoneIdentity(1));
		byte[] stored = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A};
		// The same five bytes parse from plain hex, from 0x-prefixed comma lists, and from
		// full-width commas with lower-case digits.
		for (String form : new String[] {"123456789A", "0x12,0x34,0x56,0x78,0x9A", "12，34，56，78，9a"}) {
			sp.edit().putString("phone_identity2", form).commit();
			assertArrayEquals(form, stored, PhoneUtil.getPhoneIdentity(2));
		}
		assertArrayEquals("other lights keep theirs", IDENTITY[1 - 1], PhoneUtil.getPhoneIdentity(1));
	}

	@Test
	public void accountsAddListUpdateAndDelete() {
		PhoneUtil.addAccount(app, "a", "p");
		PhoneUtil.addAccount(app, "b", "q");
		// Adding an existing address keeps the first password, as the next asserts show, and the
		// list keeps insertion order.
		PhoneUtil.addAccount(app, "a", "x");
		assertArrayEquals(new String[] {"a", "b"}, PhoneUtil.getAddress(app));
		assertEquals("p", PhoneUtil.getPassword(app, "a"));
		PhoneUtil.updateAccount(app, "a", "z");
		assertEquals("z", PhoneUtil.getPassword(app, "a"));
		PhoneUtil.delAccount(app, "b");
		assertArrayEquals(new String[] {"a"}, PhoneUtil.getAddress(app));
		assertEquals("", PhoneUtil.getPassword(app, "b"));
		PhoneUtil.addAccount(app, "c", "");
		assertEquals("", PhoneUtil.getPassword(app, "c"));
		PhoneUtil.delAccount(app, "c");
		assertArrayEquals(new String[] {"a"}, PhoneUtil.getAddress(app));
	}

	@Test
	public void userVersionAndAppName() {
		assertNull(PhoneUtil.getUser(app));
		sp.edit().putString("", "{}").commit();
		assertNotNull(PhoneUtil.getUser(app));
		assertEquals("1.0.2", PhoneUtil.getAppVersionName(app));
		assertEquals(102, PhoneUtil.getAppVersionCode(app));
		assertEquals("SatelliteTemp", PhoneUtil.getAppName());
		sp.edit().putString("brand_logo", "Lumen").commit();
		assertEquals("Lumen", PhoneUtil.getAppName());
	}

	@Test
	public void qrBitmapIsDrawnInTheGivenColours() {
		Bitmap qr = PhoneUtil.createQRCodeBitmap("0x12,0x34", 60, 60, "UTF-8", null, 1, 0xff000000, 0xffffffff);
		assertEquals(60, qr.getWidth());
		// The corner pixel gets the last colour passed and pixel (10,10) the one before it.
		assertEquals(0xffffffff, qr.getPixel(0, 0));
		assertEquals(0xff000000, qr.getPixel(10, 10));
		// Empty content or a negative width yields null rather than an exception.
		assertNull(PhoneUtil.createQRCodeBitmap("", 60, 60, null, null, 1, 0, 0));
		assertNull(PhoneUtil.createQRCodeBitmap("x", -1, 60, null, null, 1, 0, 0));
	}

	@Test
	public void commandsHaveDefaultsThatSettingsOverride() {
		// Defaults come back as signed bytes, so 0x80 is compared as (byte) 0x80; a stored "c1" is
		// read as hex without a prefix.
		assertEquals((byte) 0x80, PhoneUtil.getCmd("lock_code"));
		assertEquals(0x17, PhoneUtil.getCmd("study_code"));
		sp.edit().putString("lock_code", "c1").commit();
		assertEquals((byte) 0xC1, PhoneUtil.getCmd("lock_code"));
	}
}
