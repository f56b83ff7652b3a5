/*
 * Runs as a foreground service that makes BleHelper send unlock commands in two modes, switched by
 * shared preferences and by intents to onStartCommand. Auto mode is a Handler chain:
 * autoUnlockTask sends, stops the send 500 ms later and reposts itself every interval seconds,
 * guarded by taskRun and paused or resumed through autoTaskRun. Shake mode counts accelerometer
 * samples at or above shakeLevel and sends at the second, and countTimeoutTask ends the send and
 * resets the count. The sensor listener serves both modes, so it is dropped only when both are
 * off.
 */
package com.aldevo.appcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.util.VibrateHelper;
import com.lorlania.satellite_temp.R;

public class AppService extends Service {

	private static final String TAG = AppService.class.getSimpleName();

	/**
	 * Intents with this action carry the boolean extras "auto_unlock" and "shake_lock"; the extra
	 * for the other mode decides whether the sensor listener may be unregistered.
	 */
	public static final String ACTION_AUTO_LOCK = "action_auto_lock";
	public static final String ACTION_SHAKE_LOCK = "action_shake_lock";
	//用户操作，重启检测任务
	public static final String ACTION_OPT_FROM_USER = "opt_from_user";

	//启动蓝牙发送数据
	public static final String ACTION_START_SEND = "action_start_send";
	//停止蓝牙发送数据
	public static final String ACTION_STOP_SEND = "action_stop_send";

	//暂停前台自动控制
	public static final String ACTION_PAUSE_DWON_AUTO_LOCK = "pause_down_auto_lock";
	//恢复前台自动控制
	public static final String ACTION_PAUSE_UP_AUTO_LOCK = "pause_up_auto_lock";

	//打开车门时间
	private static final short OPEN_LOCK_TIME = 2500;

	//自动模式 3种范围，最大最小距离
	private static final int MAX_RSSI_NEAR = 85;
	/**
	 * getRssiRangeFromIndex copies one of these pairs into maxRssi and minRssi: index 0 picks the
	 * far pair (90–92), 1 the mid pair (86–88), 2 the near pair (83–85).
	 */
	private static final int MIN_RSSI_NEAR = 83;

	private static final int MAX_RSSI_MID = 88;
	private static final int MIN_RSSI_MID = 86;

	private static final int MAX_RSSI_FAR = 92;
	private static final int MIN_RSSI_FAR = 90;

	//摇一摇 3种速度，阈值
	private static final int SPEED_SHRESHOLD = 30;

	/**
	 * getShakeLevelFromIndex picks one level/speed pair per index 0, 1 or 2; the level is compared
	 * with the absolute acceleration on each axis in onSensorChanged.
	 */
	private static final int SHAKE_LEVEL_MIN = 20;
	private static final int SHAKE_SPEED_MIN = 10;
	private static final int SHAKE_LEVEL_MID = 25;
	private static final int SHAKE_SPEED_MID = 15;
	private static final int SHAKE_LEVEL_MAX = 30;
	private static final int SHAKE_SPEED_MAX = 20;

	//检测间隔时间
	private static final int INTERVAL_TIME = 100;


	/**
	 * Partial wake lock taken in onCreate and released in onDestroy, so the CPU keeps running the
	 * Handler tasks and sensor callbacks while the screen is off.
	 */
	private PowerManager.WakeLock wakeLock;
	private final IBinder mBinder = new LocalBinder();
	private NotificationManager notifyManager;
	private BleHelper bleHelper;

	//自动解锁开关
	private boolean taskRun;

	/**
	 * Records whether the detector chain was running when a pause arrived, so the matching resume
	 * restarts it only in that case.
	 */
	private boolean autoTaskRun;
	//间隔时间
	private int interval;
	//配置文件对象
	private SharedPreferences mSetting;

	private SensorManager sensorManager;
	private int maxRssi;
	private int minRssi;
	//当前是否在摇一摇中
	private boolean shaking;
	private int lockCount = 0;
	private int unLockCount = 0;
	//音效播放
	private MediaPlayer mediaPlayer;
	//摇一摇开关
	private boolean shakeListening;
	private int shakeLevel;
	private int shakeSpeed;
	/**
	 * Time of the last sample that passed the INTERVAL_TIME check; it starts at 0, so the first
	 * sample always passes.
	 */
	private long lastUpdateTime;
	// 上次检测时，加速度在x、y、z方向上的分量，用于和当前加速度比较求差。
	private float mLastX, mLastY, mLastZ;
	//摇动次数
	private int shakeCount;

	/**
	 * Bound to the main thread's looper, where the service's lifecycle methods also run, so the
	 * posted tasks read and write the mode flags on one thread.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		// Advertising is set up here only if Bluetooth is already on; otherwise the STATE_ON
		// broadcast in mReceiver does it later.
		bleHelper = BleHelper.getInstance(this);
		LogUtil.log(TAG + " onCreate ble open:" + bleHelper.isBluetoothOpen());
		if (bleHelper.isBluetoothOpen()) {
			bleHelper.initBleAdvertise();
		}
		// Lets a CONNECTED state start auto mode through callback.
		bleHelper.registListener(callback);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mediaPlayer = new MediaPlayer();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		wakeLock.acquire();

		// Restores the saved modes: the sensor is registered if either mode is on, and interval is
		// read before startDetectorTask because that method schedules the first run interval *
		// 1000 ms ahead.
		boolean autoLock = mSetting.getBoolean("auto_unlock", false);
		boolean shakeLock = mSetting.getBoolean("shake_lock", false);
		if (autoLock || shakeLock) {
			registSensorIfNeed();
			if (autoLock) {
				interval = mSetting.getInt("send_cmd_interval", Constant.DEF_SEND_CMD_INTERVAL);
				//自动检测
				startDetectorTask();
			}
		} else {
			unregistSensorIfNeed();
		}
		//注册广播
		IntentFilter filter = new IntentFilter();
		//蓝牙开关的监听
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		//增加机器屏幕状态timeout监听
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);

		// The notification is shown while the service is being created, before any command
		// arrives.
		startForegroundService();

		// An index outside 0–2 matches no case in either lookup and leaves the fields as they
		// were.
		int autoUnlockLevel = mSetting.getInt("auto_index", Constant.DEF_AUTO_DISTANCE_INDEX);
		getRssiRangeFromIndex(autoUnlockLevel);

		int shakeLevelIndex = mSetting.getInt("shake_level_index", Constant.DEF_SHAKE_LEVEL_INDEX);
		getShakeLevelFromIndex(shakeLevelIndex);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_AUTO_LOCK.equals(action)) {
				boolean autoLock = intent.getBooleanExtra("auto_unlock", false);

				// Read on every auto-mode intent; a chain that is already running uses the new
				// value from its next repost, because autoUnlockTask reads interval each time.
				interval = mSetting.getInt("send_cmd_interval", Constant.DEF_SEND_CMD_INTERVAL);
				LogUtil.log(TAG + " onStartCommand autoLock:" + autoLock + ",taskRun:" + taskRun + ",interval:" + interval);
				if (autoLock) {
					//自动解锁
					registSensorIfNeed();
					startDetectorTask();
				} else {
					//停止自动解锁，则取消注册
					bleHelper.stopSend();
					// Shake mode needs the same listener, so it is dropped only when the intent
					// says shake mode is off as well.
					boolean shakeLock = intent.getBooleanExtra("shake_lock", false);
					if (!shakeLock) {
						unregistSensorIfNeed();
					}
					// Switched off while paused: the resume must not restart it.
					autoTaskRun = false;
					stopDetectorTask();
				}

			} else if (ACTION_SHAKE_LOCK.equals(action)) {
				boolean shakeLock = intent.getBooleanExtra("shake_lock", false);
				LogUtil.log(TAG + " onStartCommand shakeLock:" + shakeLock + ",shakeListening:" + shakeListening);
				if (shakeLock) {
					// Read again so a sensitivity changed in settings applies from the next
					// sample.
					int shakeLevelIndex = mSetting.getInt("shake_level_index", Constant.DEF_SHAKE_LEVEL_INDEX);
					getShakeLevelFromIndex(shakeLevelIndex);
					LogUtil.log(TAG + " onStartCommand shakeLevelIndex:" + shakeLevelIndex + ",level:" + shakeLevel);
					//摇一摇解锁
					registSensorIfNeed();
				} else {
					boolean autoLock = intent.getBooleanExtra("auto_unlock", false);
					if (!autoLock) {
						unregistSensorIfNeed();
					}
				}

			} else if (ACTION_PAUSE_DWON_AUTO_LOCK.equals(action)) {
				// Pauses only a running chain; autoTaskRun stays false otherwise, so a resume
				// after a pause that found nothing running starts nothing. The removal drops every
				// pending runnable on this handler, including the chain and its 500 ms stop.
				if (taskRun) {
					autoTaskRun = true;
					//暂停
					taskRun = false;
					handler.removeCallbacksAndMessages(null);
					// That also drops a pending shake timeout, so its reset is done here. Its stopSend
					// is not: the touch that pauses has already stopped the send and started its own.
					shakeCount = 0;
					shaking = false;
				} else {
					autoTaskRun = false;
				}
			} else if (ACTION_PAUSE_UP_AUTO_LOCK.equals(action)) {
				if (autoTaskRun) {
					// The first send comes a full interval after the resume, and the taskRun check
					// in startDetectorTask keeps a repeated resume from starting a second chain.
					startDetectorTask();
				}
			} else if (ACTION_OPT_FROM_USER.equals(action)) {
				// Pushes the next auto send a full interval past the user's action; nothing
				// happens while the chain is stopped or paused.
				restartDetectorTaskIfNeed();
			}
		}
		//Return START_STICKY indicates that if this service's process is killed while it is started
		// (after returning from onStartCommand(Intent, int, int)),
		// then leave it in the started state but don't retain this delivered intent.
		// Later the system will try to re-create the service.
		// Because it is in the started state,
		// it will guarantee to call onStartCommand(Intent, int, int) after creating the new service instance;
		// if there are not any pending start commands to be delivered to the service,
		// it will be called with a null intent object,
		// so you must take care to check for this.
		return START_STICKY;
	}

	private void registSensorIfNeed() {
		//摇一摇
		if (!shakeListening && sensorManager != null) {
			shakeListening = true;
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * The flag is cleared before unregistering, and an exception from the system is ignored, so a
	 * later registSensorIfNeed registers again either way.
	 */
	private void unregistSensorIfNeed() {
		if (shakeListening) {
			shakeListening = false;
			if (sensorManager != null) {
				try {
					sensorManager.unregisterListener(sensorEventListener);
				} catch (Exception e) {
				}
			}
		}
	}

	private void getRssiRangeFromIndex(int level) {
		switch (level) {
			case 0:
				maxRssi = MAX_RSSI_FAR;
				minRssi = MIN_RSSI_FAR;
				break;
			case 1:
				maxRssi = MAX_RSSI_MID;
				minRssi = MIN_RSSI_MID;
				break;
			case 2:
				maxRssi = MAX_RSSI_NEAR;
				minRssi = MIN_RSSI_NEAR;
				break;
		}
	}

	private void getShakeLevelFromIndex(int shakeLevelIndex) {
		switch (shakeLevelIndex) {
			case 0:
				// On devices that PhoneUtil flags, only a lower level (10, 15 or 18) is set and
				// shakeSpeed keeps its previous value.
				if (PhoneUtil.isGioneeF5() || PhoneUtil.isHonorCAM()) {
					shakeLevel = 10;
				} else {
					shakeLevel = SHAKE_LEVEL_MIN;
					shakeSpeed = SHAKE_SPEED_MIN;
				}
				break;
			case 1:
				if (PhoneUtil.isGioneeF5() || PhoneUtil.isHonorCAM()) {
					shakeLevel = 15;
				} else {
					shakeLevel = SHAKE_LEVEL_MID;
					shakeSpeed = SHAKE_SPEED_MID;
				}
				break;
			case 2:
				if (PhoneUtil.isGioneeF5() || PhoneUtil.isHonorCAM()) {
					shakeLevel = 18;
				} else {
					shakeLevel = SHAKE_LEVEL_MAX;
					shakeSpeed = SHAKE_SPEED_MAX;
				}
				break;
		}
	}

	@Override
	public IBinder onBind(Intent i) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//退出前台
		stopForeground(true);

		bleHelper.release();
		unregisterReceiver(mReceiver);

		wakeLock.release();
		mediaPlayer.release();
		stopDetectorTask();
		//取消注册监听
		unregistSensorIfNeed();

		LogUtil.log(TAG + " onDestroy-----------");
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Defaults to 0, which matches neither case below and so changes nothing.
				final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				LogUtil.log(TAG + " onReceive ble sate changed-------------" + blueState);
				switch (blueState) {
					case BluetoothAdapter.STATE_ON:
						//蓝牙开启时，需要刷新状态,监听
						bleHelper.initBleAdvertise();
						break;
					case BluetoothAdapter.STATE_OFF:
						bleHelper.release();
						LogUtil.log(TAG + " onReceive bluetooth off-------------");
						break;
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				LogUtil.log(TAG + " onReceive screen off-------------");
			}
		}
	};

	private void shakeUnLock() {
		LogUtil.log(TAG + " unLock----------");
		// The command comes from PhoneUtil under "shake_code" and is cast to a byte; the light
		// count defaults to 1, and the last argument is true here but false for auto sends.
		int unLockCode = PhoneUtil.getCmd("shake_code");
		int lightNum = mSetting.getInt("lightNum", 1);
		bleHelper.startSend(lightNum, (byte) unLockCode, true);
	}

	//开启检测任务
	private void startDetectorTask() {
		// Only one chain may exist; for example interval 3 posts the first run 3000 ms later.
		if (!taskRun) {
			taskRun = true;
			handler.postDelayed(autoUnlockTask, interval * 1000);
		}
	}

	private void restartDetectorTaskIfNeed() {
		//重新开始检测计时
		if (taskRun) {
			handler.removeCallbacks(autoUnlockTask);
			handler.postDelayed(autoUnlockTask, interval * 1000);
		}
	}

	//启动任务
	private Runnable autoUnlockTask = new Runnable() {
		@Override
		public void run() {
			autoUnlock();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bleHelper.stopSend();
				}
			}, 500);

			handler.postDelayed(this, interval * 1000);
		}
	};


	private void autoUnlock() {
		int lightNum = mSetting.getInt("lightNum", 1);
		int unLockCode = PhoneUtil.getCmd("auto_code");
		bleHelper.startSend(lightNum, (byte) unLockCode, false);
	}


	//停止检测任务
	private void stopDetectorTask() {
		// stopSend is called directly because the removal below also drops a pending 500 ms stop.
		if (taskRun) {
			taskRun = false;
			bleHelper.stopSend();
			handler.removeCallbacksAndMessages(null);
		}
	}

	private IBaseCallback callback = new IBaseCallback() {
		@Override
		public void onBleStateChanged(CONNECTION_STATE state) {
			if (state == CONNECTION_STATE.CONNECTED) {
				// A connection starts auto mode only if the setting is on, with the saved interval
				// like the other starts. The taskRun check avoids a second chain.
				if (mSetting.getBoolean("auto_unlock", false) && !taskRun) {
					interval = mSetting.getInt("send_cmd_interval", Constant.DEF_SEND_CMD_INTERVAL);
					startDetectorTask();
				}
			}
		}

		@Override
		public void onDataCallback(CallbackData callbackData) {
		}

	};

	/**
	 * reset returns the one shared player to its idle state so it can take a new source; prepare
	 * loads the raw resource at once, and any failure is only printed.
	 */
	private void playSound(int rawId) {
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(AppService.this, Uri.parse("android.resource://" + getPackageName() + "/" + rawId));
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startForegroundService() {
		Notification notification = null;
		String title = getString(R.string.app_name);
		String message = getString(R.string.title_LorlaNiaCarBTRunning, title);
		// Below API 22 the platform builder is used, from 22 the compat builder, and from API 26 a
		// "channel_service" channel is created first, because the notification must name a channel
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			//android4.1~android5.0
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				Notification.Builder builder = new Notification.Builder(this)
						.setSmallIcon(R.drawable.ic_app_logo)
						.setContentTitle(title)
						.setContentText(message);
				notification = builder.build();
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_app_logo)
						.setContentTitle(title)
						.setContentText(message);
				notification = builder.build();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String id = "channel_service";
				NotificationChannel notificationChannel = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT);
				notifyManager.createNotificationChannel(notificationChannel);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id)
						.setSmallIcon(R.drawable.ic_app_logo)
						.setContentTitle(title)
						.setContentText(message);
				notification = builder.build();
			}
		}
		// Replaces any flags the builder set; FLAG_NO_CLEAR keeps the user from dismissing it, and
		// DEFAULT_ALL adds the default sound, vibration and lights.
		notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
		notification.defaults |= Notification.DEFAULT_ALL;
		startForeground(100, notification);
	}

	public class LocalBinder extends Binder {
		/**
		 * Gives clients bound in the same process direct access to the running service.
		 */
		public AppService getService() {
			return AppService.this;
		}
	}

	private SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			long currentUpdateTime = System.currentTimeMillis();
			// 两次检测的时间间隔
			long timeInterval = currentUpdateTime - lastUpdateTime;
			// Samples 100 ms or less after the last accepted one are dropped before the stored
			// axes change, so each difference spans more than 100 ms.
			if (timeInterval <= INTERVAL_TIME)
				return;

			lastUpdateTime = currentUpdateTime;

			// 现在检测时刻相应的三轴加速度
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// 获得x,y,z坐标上的变化加速度
			float deltaX = x - mLastX;
			float deltaY = y - mLastY;
			float deltaZ = z - mLastZ;

			mLastX = x;
			mLastY = y;
			mLastZ = z;
			// Change in acceleration per 100 ms, used only in the logs: deltas (3, 4, 0) over 200
			// ms give 5 / 200 * 100 = 2.5.
			float delta = (float) (Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 100);
			// Read on every sample, so turning shake mode off in settings stops sends even while
			// auto mode keeps the listener registered.
			if (mSetting.getBoolean("shake_lock", false)) {
				// One axis at or above the level is enough; samples below it leave shakeCount as
				// it is, and only countTimeoutTask resets it.
				if (Math.abs(x) >= shakeLevel || Math.abs(y) >= shakeLevel || Math.abs(z) >= shakeLevel) {
					shakeCount += 1;
					LogUtil.log(TAG + " shake isLock:" + (int) bleHelper.getLockStatus() + ",shakeLevel:" + shakeLevel + ",shaking:" + shaking + ",count:" + shakeCount + ",x:" + Math.abs(x) + ",y:" + Math.abs(y) + ",z:" + Math.abs(z) + ",delta:" + delta);
					// Two samples are needed: the first arms a 1.5 s timeout, and a second one
					// before it fires starts the send. With hits at 0 ms and 150 ms, the send
					// starts at 150 ms and the timeout ends it at 1650 ms; later hits while
					// shaking do not extend it.
					if (shakeCount >= 2) {
						if (!shaking) {
							shaking = true;
							VibrateHelper.vSimple(AppService.this, 300);
							playSound(R.raw.yaoyiyao);
							shakeUnLock();
							handler.removeCallbacks(countTimeoutTask);
							handler.postDelayed(countTimeoutTask, 1500);
						}
					} else {
						handler.removeCallbacks(countTimeoutTask);
						handler.postDelayed(countTimeoutTask, 1500);
					}
				} else {
					LogUtil.log(TAG + " shake isLock:" + (int) bleHelper.getLockStatus() + ",shakeLevel:" + shakeLevel + ",shaking:" + shaking + ",count:" + shakeCount + ",x:" + Math.abs(x) + ",y:" + Math.abs(y) + ",z:" + Math.abs(z) + ",delta:" + delta);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Ends one shake: the count returns to 0, shaking is cleared so the next pair of hits can send
	 * again, and the BLE send is stopped.
	 */
	private Runnable countTimeoutTask = new Runnable() {
		@Override
		public void run() {
			shakeCount = 0;
			shaking = false;
			bleHelper.stopSend();
			LogUtil.log(TAG + " countTimeoutTask----------------");
		}
	};
}
