/*
 * Singleton that sends commands to a car over BLE advertising and reports back to registered
 * listeners. initBleAdvertise must run first: it fetches the advertiser and builds the settings,
 * and startSend returns silently until both exist. startSend packs a phone identity and a command
 * byte into manufacturer data and advertises with no timeout until stopSend or release. controlCar
 * reports status 4 to listeners when Bluetooth is off and otherwise records the shake flag, which
 * disconnect clears along with lockStatus. Start and stop are announced to other components by
 * broadcast intents.
 */
package com.aldevo.appcontrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.aldevo.appcontrol.AppService;
import com.aldevo.appcontrol.util.BLEUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class BleHelper {
	private static final String TAG = BleHelper.class.getSimpleName();

	/**
	 * 当前是否正在广播
	 */
	private boolean advertising;
	
	/**
	 * Holds the fromUser argument of the most recent accepted startSend.
	 */
	private boolean fromUser;
	private boolean isFromShake;

	/**
	 * Starts at -1, and disconnect sets it back to -1; getLockStatus returns it unchanged.
	 */
	private byte lockStatus = -1; // 锁状态

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private Context mContext;
	private SharedPreferences mSetting;
	/**
	 * Not synchronized itself: dataCallback holds the instance lock while iterating, but
	 * registListener and unRegistListener do not.
	 */
	private ArrayList<IBaseCallback> mListeners = new ArrayList<IBaseCallback>();
	private BluetoothLeAdvertiser myAdvertiser;
	private AdvertiseSettings myAdvertiseSettings;
	private AdvertiseData myAdvertiseData;
	/**
	 * Only logs the outcome. onStartFailure leaves advertising true, so after a failed start every
	 * startSend is ignored until stopSend clears the flag.
	 */
	private AdvertiseCallback myAdvertiseCallback = new AdvertiseCallback() {

		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			super.onStartSuccess(settingsInEffect);
			LogUtil.log(TAG + " Advertise start succeeds: " + settingsInEffect.toString());
		}

		@Override
		public void onStartFailure(int errorCode) {
			super.onStartFailure(errorCode);
			LogUtil.log(TAG + " Advertise start failed: " + errorCode);
		}
	};

	public static final int REQCODE_OPEN_BT = 256;
	/**
	 * Starts true, and disconnect restores it to true.
	 */
	private boolean autoOpenLockValid = true;

	/**
	 * A zero-length array used only as a monitor, by getInstance and by controlCar.
	 */
	private static final byte[] mLock = new byte[0];
	private static BleHelper instance;

	public byte getLockStatus() {
		return lockStatus;
	}
	
	/**
	 * Returns false, without adding, when an equal listener is already registered.
	 */
	public boolean registListener(IBaseCallback listener) {
		boolean bret = false;
		if (!mListeners.contains(listener)) {
			bret = mListeners.add(listener);
		}
		return bret;
	}
	
	public boolean unRegistListener(IBaseCallback listener) {
		return mListeners.remove(listener);
	}
	
	/**
	 * The context passed here is kept for the singleton's whole life and is used for broadcasts,
	 * services and preferences.
	 */
	private BleHelper(Context context) {
		mContext = context;
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		mSetting = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Settings are built only the first time an advertiser is obtained: low latency, connectable,
	 * timeout 0 (no timeout) and high power. getBluetoothLeAdvertiser returns null while Bluetooth
	 * is off or advertising is unsupported, so calling again later retries. Listeners get
	 * CONNECTED on every call that ends with an advertiser, repeated calls included.
	 */
	public void initBleAdvertise() {
		LogUtil.log(TAG + " initBleAdvertise myAdvertiser:" + myAdvertiser);
		if (myAdvertiser == null) {
			myAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
			myAdvertiseSettings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).setTimeout(0)
					.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
		}
		if (myAdvertiser != null) {
			for (IBaseCallback listener : mListeners) {
				listener.onBleStateChanged(CONNECTION_STATE.CONNECTED);
			}
		}
	}
	
	/**
	 * 开始广播
	 * @param lightNum
	 * @param cmd
	 * @param fromUser
	 */
	public void startSend(int lightNum, byte cmd, boolean fromUser) {
		// Only one advertisement runs at a time; a call made while one is active is dropped, not
		// queued.
		if (myAdvertiser == null || myAdvertiseSettings == null || advertising) {
			return;
		}
		
		// Set before the asynchronous start, so a second call returns at once even before the
		// callback fires.
		advertising = true;
		this.fromUser = fromUser;
		
		// Six bytes: the identity from index 0 and cmd in the last slot. An identity longer than 6
		// bytes makes arraycopy throw, and a 6-byte identity would lose its last byte to cmd.
		byte[] data = new byte[6];

		// Spaces are stripped to leave 10 hex characters, so the loop converts the pairs "c0",
		// "c1", … through StringUtil.str2Byte into 5 bytes.
		String address = "c0 c1 c2 c3 c4".replace(" ", "").toLowerCase();
		byte[] addressBytes = new byte[address.length() / 2];

		for (int i = 0, j = 0; i < addressBytes.length; i++, j = j + 2) {
			addressBytes[i] = StringUtil.str2Byte(address.substring(j, j + 2));
		}

		byte[] identity = PhoneUtil.getPhoneIdentity(lightNum);
		System.arraycopy(identity, 0, data, 0, identity.length);
		data[data.length - 1] = cmd;
		LogUtil.log(TAG + " startSend cmd:" + cmd + ",lightNum:" + lightNum + ",fromUser:" + fromUser + ",ids len:" + identity.length + ",data1:" + Arrays.toString(data));
		/*
		 * Bulid receptacle of bytes for advertisement packet
		 */
		byte[] values = new byte[addressBytes.length + data.length + 5];

		/*
		 * Use helper method to combine all the different data
		 */
		BLEUtil.getRfPayload(addressBytes, addressBytes.length, data, data.length, values);

		/*
		 * Build the AdvertisementData object of the advertisement
		 */
		myAdvertiseData = new AdvertiseData.Builder().addManufacturerData(0xFFF0, values).build();
		
		// values holds 5 address bytes + 6 data bytes + 5 = 16 bytes filled by
		// BLEUtil.getRfPayload, and is sent as manufacturer data under id 0xFFF0. The result of
		// the start arrives later in myAdvertiseCallback.
		myAdvertiser.startAdvertising(myAdvertiseSettings, myAdvertiseData, myAdvertiseCallback);
		
		//通知广播已开始
		Intent intent = new Intent("action_start_send");
		// Sent right after the request, before knowing whether advertising actually started.
		mContext.sendBroadcast(intent);
		
		// Only user-triggered sends start AppService with the "opt_from_user" action.
		if (fromUser) {
			Intent service = new Intent(mContext, AppService.class);
			service.setAction("opt_from_user");
			mContext.startService(service);
		}
	}
	
	/**
	 * 停止广播
	 */
	public void stopSend() {
		// Same as stopSend(true), so receivers of "action_stop_send" are notified.
		stopSend(true);
	}
	
	/**
	 * 停止广播
	 * @param needCallback
	 */
	public void stopSend(boolean needCallback) {
		LogUtil.log(TAG + " stopSend advertising:" + advertising + ",needCallback:" + needCallback + ",myAdvertiser:" + (myAdvertiser == null));
		// Does nothing unless advertising; clearing the flag first lets the next startSend go
		// ahead.
		if (advertising && myAdvertiser != null) {
			advertising = false;
			myAdvertiser.stopAdvertising(myAdvertiseCallback);
			if (needCallback) {
				//通知广播已停止
				Intent intent = new Intent("action_stop_send");
				mContext.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Null entries are removed through the iterator while walking the list, which plain list
	 * removal inside the loop would not allow. Listeners run while this instance's lock is held.
	 */
	protected synchronized void dataCallback(CallbackData data) {
		LogUtil.log(TAG + " dataCallback:" + data);
		if (mListeners.size() > 0) {
			Iterator<IBaseCallback> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				IBaseCallback iBaseCallback = iterator.next();
				if (iBaseCallback == null) {
					iterator.remove();
				} else {
					iBaseCallback.onDataCallback(data);
				}
			}
		}
	}

	/**
	 * Double-checked creation under mLock. Only the first context ever passed is kept, and later
	 * calls ignore their argument.
	 */
	public static BleHelper getInstance (Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new BleHelper(context);
				}
			}
		}
		return instance;
	}
	
	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	public boolean isBluetoothOpen() {
		// False as well when there is no adapter at all.
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	public boolean isSupportBle() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * 重置锁状态及开锁相关标志
	 * 
	 * @param needCallback
	 * @param needReconnect
	 */
	public synchronized void disconnect(boolean needCallback, boolean needReconnect) {
		// Both preferences and both parameters are only written to the log. The effect of the call
		// is resetting lockStatus, the shake flag and autoOpenLockValid.
		boolean autoLock = mSetting.getBoolean(Constant.KEY_AUTO_UNLOCK, false);
		boolean shakeLock = mSetting.getBoolean(Constant.KEY_SHAKE_LOCK, false);
		LogUtil.log(TAG + " disconnect needCallback:" + needCallback + ",needReconnect:" + needReconnect + ",autoLock:" + autoLock + ",shakeLock:" + shakeLock + ",mBluetoothAdapter:" + (mBluetoothAdapter == null));
		
		lockStatus = -1;
		
		setFromShake(false);
		setAutoOpenLockValid(true);
	}
	
	
	/**
	 * 停止广播并释放广播器
	 */
	public void release() {
		LogUtil.log(TAG + " release------------");
		
		// Stops with the stop broadcast, then drops the advertiser so startSend does nothing until
		// initBleAdvertise fetches a new one. The settings object is kept.
		stopSend();
		myAdvertiser = null;
	}

	public void setFromShake(boolean isFromShake) {
		this.isFromShake = isFromShake;
	}

	public boolean isFromShake() {
		return isFromShake;
	}

	public void setAutoOpenLockValid(boolean autoOpenLockValid) {
		this.autoOpenLockValid = autoOpenLockValid;
	}

	public boolean isAutoOpenLockValid() {
		return this.autoOpenLockValid;
	}
	
	/**
	 * Commands sent this way never carry the shake flag.
	 */
	public void controlCar(byte command) {
		controlCar(command, false);
	}

	/**
	 * 蓝牙控制车辆
	 * 
	 * @param command the first byte
	 * @param isFromShake 是否由震动触发
	 */
	public void controlCar(final byte command, final boolean isFromShake) {
		Integer controlMethod = CallbackType.getControlMethod(command);
		// When Bluetooth is off, listeners have already received the failure, so this returns
		// without touching the shake flag.
		if (!checkBluetoothState(controlMethod)) {
			return;
		}
		
		// Lock and unlock keep the caller's shake flag, and every other control method clears it.
		synchronized (mLock) {
			LogUtil.log(TAG + " controlCar command:" + command + ",isFromShake:" + isFromShake);

			// 只有这两种控制方式保留震动标志
			if (controlMethod == CallbackType.CONTROL_LOCK
					|| controlMethod == CallbackType.CONTROL_UNLOCK) {
				setFromShake(isFromShake);
			} else {
				setFromShake(false);
			}
		}
	}


	/**
	 * At present the only condition checked is that the adapter is enabled.
	 */
	private boolean checkBluetoothState(int controlMethod) {
		if (checkBluetoothOpen(controlMethod)) {
			return true;
		}
		
		return false;
	}
	
	private boolean checkBluetoothOpen(int controlMethod) {
		if (!isBluetoothOpen()) {
			CallbackData data = new CallbackData();
			data.setType(controlMethod);
			// Status 4, with the control method as type, is what listeners receive when the
			// adapter is off.
			data.setStatus(4);
			dataCallback(data);
			return false;
		}
		
		return true;
	}
}
