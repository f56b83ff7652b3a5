/*
 * Maps a command byte to the callback type reported for it, reading the current lock and unlock
 * codes from settings on each call.
 */
package com.aldevo.appcontrol.bluetooth;

import com.aldevo.appcontrol.util.PhoneUtil;

public class CallbackType {
	public static final int CONTROL_LOCK = 1003;
	public static final int CONTROL_UNLOCK = 1004;

	/**
	 * 锁、开锁命令按当前设置的命令码判断，其他命令返回命令码本身（0~255）
	 */
	public static Integer getControlMethod(byte command) {
		if (command == PhoneUtil.getCmd("lock_code")) {
			return CONTROL_LOCK;
		} else if (command == PhoneUtil.getCmd("unlock_code")) {
			return CONTROL_UNLOCK;
		}
		// Reached only when neither code matches; the mask gives the unsigned value, e.g. (byte)
		// 0xFF returns 255, not -1, so results stay within 0 to 255 and never equal 1003 or 1004.
		return command & 0xFF;
	}
}
