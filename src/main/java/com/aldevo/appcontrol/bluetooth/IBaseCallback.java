/*
 * Listener for Bluetooth state changes and for results carried in CallbackData.
 */
package com.aldevo.appcontrol.bluetooth;

public interface IBaseCallback {
	void onBleStateChanged(CONNECTION_STATE state);

	void onDataCallback(CallbackData callbackData);
}
