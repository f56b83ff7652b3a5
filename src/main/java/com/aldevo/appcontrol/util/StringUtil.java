/*
 * Converts setting strings to bytes and byte arrays to text.
 */
package com.aldevo.appcontrol.util;

public class StringUtil {
	/**
	 * 一个十六进制字节转为byte，可带0x前缀，如"0x80"、"c0"、"17"
	 */
	public static byte str2Byte(String str) {
		// Keeps only the low 8 bits: "0x80" parses to 128 and becomes -128; text that is not hex
		// throws NumberFormatException.
		return (byte) Integer.parseInt(str.trim().replace("0x", "").replace("0X", ""), 16);
	}

	/**
	 * 手机标识格式化为"0x12,0x34,0x56,0x78,0x9A"
	 */
	public static String formatPhoneIdentity(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Commas go only between entries, so an empty array gives an empty string.
			if (i > 0) {
				sb.append(',');
			}
			AESHelper.appendHex(sb.append("0x"), bytes[i]);
		}
		return sb.toString();
	}
}
