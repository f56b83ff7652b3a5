/*
 * Builds the manifacturer-data bytes of a BLE advertisement so that a 2.4G receiver finds a plain
 * frame once the controller has whitened the packet. getRfPayload writes the frame into the
 * caller's buffer, appends the CRC, then bit-reverses and whitens the same bytes in place.
 */
package com.aldevo.appcontrol.util;

/**
 * 把2.4G接收器的数据帧装进BLE广播的厂商数据
 */
public class BLEUtil {
	private static final byte[] SYNC = {0x71, 0x0F, 0x55};
	/**
	 * 广播信道37
	 */
	private static final int CHANNEL = 37;
	/**
	 * 厂商数据之前的PDU字节数：头2、广播地址6、flags 3、AD长度和类型2、公司id 2
	 */
	private static final int PDU_BYTES_BEFORE = 15;

	/**
	 * output: 同步字节、倒序地址、数据、CRC16（高字节在前），每字节位反转后再做信道37的白化，
	 * 以便控制器自己的白化把它还原后发送
	 */
	public static void getRfPayload(byte[] address, int addressLength, byte[] data, int dataLength, byte[] output) {
		// The output array must hold crcEnd + 2 bytes: with 5 address and 6 data bytes that is 3 +
		// 5 + 6 + 2 = 16.
		int crcEnd = SYNC.length + addressLength + dataLength;
		System.arraycopy(SYNC, 0, output, 0, SYNC.length);
		for (int i = 0; i < addressLength; i++) {
			// The address goes out last byte first: {C0, C1, C2, C3, C4} is written as C4 C3 C2 C1
			// C0.
			output[SYNC.length + i] = address[addressLength - 1 - i];
		}
		System.arraycopy(data, 0, output, SYNC.length + addressLength, dataLength);

		// CRC-16 with polynomial 0x1021 and start value 0xFFFF, over the address and data only;
		// the sync bytes are left out.
		int crc = 0xFFFF;
		for (int i = SYNC.length; i < crcEnd; i++) {
			crc ^= (output[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		output[crcEnd] = (byte) (crc >> 8);
		output[crcEnd + 1] = (byte) crc;

		// BLE先发低位，接收器先读高位
		for (int i = 0; i < crcEnd + 2; i++) {
			output[i] = (byte) (Integer.reverse(output[i] & 0xFF) >>> 24);
		}

		// x^7+x^4+1，位0为1，位1~6为信道号（高位在位1）
		int lfsr = (Integer.reverse(CHANNEL) >>> 24) | 2;
		// The first 15 byte passes only advance the register, so the key stream lines up with
		// where the payload sits in the PDU; bytes change from index 0 on.
		for (int i = -PDU_BYTES_BEFORE; i < crcEnd + 2; i++) {
			// m runs from the lowest bit up, the same low-bit-first order in which BLE sends each
			// byte.
			for (int m = 1; m < 0x100; m <<= 1) {
				if ((lfsr & 0x80) != 0) {
					lfsr ^= 0x11;
					if (i >= 0) {
						output[i] ^= m;
					}
				}
				lfsr = (lfsr << 1) & 0xFF;
			}
		}
	}
}
