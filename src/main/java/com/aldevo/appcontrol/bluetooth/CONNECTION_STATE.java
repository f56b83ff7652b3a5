/*
 * Bluetooth states given to IBaseCallback.onBleStateChanged; CONNECTED is the only value.
 */
package com.aldevo.appcontrol.bluetooth;

public enum CONNECTION_STATE {
	CONNECTED
}
