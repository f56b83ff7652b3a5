/*
 * Unit tests of AESHelper's string, file and hex helpers, with a temporary folder that JUnit
 * deletes after each test.
 */
package com.aldevo.appcontrol;

import com.aldevo.appcontrol.util.AESHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class AESHelperTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void stringsEncryptToHexAndDecryptOnlyWithTheirKey() {
		String secret = AESHelper.encrypt("key", "lamp 1 on");
		// The test expects 18 hex characters for the 9-character text, two per byte, and a
		// different key must not give the text back.
		assertEquals(18, secret.length());
		assertNotEquals(AESHelper.toHex("lamp 1 on"), secret);
		assertEquals("lamp 1 on", AESHelper.decrypt("key", secret));
		assertNotEquals("lamp 1 on", AESHelper.decrypt("other", secret));
	}

	@Test
	public void filesEncryptAndDecryptBack() throws Exception {
		byte[] content = "brightness 50%".getBytes(StandardCharsets.UTF_8);
		File plain = folder.newFile();
		Files.write(plain.toPath(), content);
		File secret = new File(folder.getRoot(), "secret");
		File back = new File(folder.getRoot(), "back");
		assertEquals(true, AESHelper.encryptFile(plain, secret, "key"));
		assertFalse("the source is removed", plain.exists());
		assertNotEquals(new String(content), new String(Files.readAllBytes(secret.toPath())));
		// The target is prefilled with 100 zero bytes, so the comparison below fails unless
		// decryption replaces the whole file with the 14 bytes of content.
		Files.write(back.toPath(), new byte[100]);
		assertEquals(true, AESHelper.decryptFile(secret, back, "key"));
		assertArrayEquals(content, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void hexHelpers() {
		// -1 must print as FF and 127 as 7F, two upper-case digits per byte.
		assertEquals("00FF7F", AESHelper.toHex(new byte[] {0, -1, 127}));
		assertArrayEquals(new byte[] {0, -1, 127}, AESHelper.toByte("00FF7F"));
		assertEquals("Lamp", AESHelper.fromHex(AESHelper.toHex("Lamp")));
	}
}
