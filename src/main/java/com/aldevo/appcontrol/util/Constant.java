/*
 * Shared constants: preference keys, default command codes written as "0x" hex strings, and
 * numeric defaults. A static block fills DEFAULT_CODE, mapping code keys to their defaults, plus
 * the send duration as a string. getSendCodeDuration reads the stored duration from the default
 * preferences, falls back to that default, and parses it to an int.
 */
package com.aldevo.appcontrol.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Constant {
	public static final String KEY_CAR_NUM = "car_num";
	public static final String KEY_SCAN_CODE = "scan_code";
	public static final String KEY_LOCK_CODE = "lock_code";
	public static final String KEY_UNLOCK_CODE = "unlock_code";
	public static final String KEY_MUTE_CODE = "mute_code";
	public static final String KEY_FIND_CAR_CODE = "find_car_code";
	public static final String KEY_TAILBOX_CODE = "tailbox_code";
	public static final String KEY_FREQ_CODE = "freq_code";
    public static final String KEY_AUTO_CODE = "auto_code";
    public static final String KEY_SHAKE_CODE = "shake_code";
    public static final String KEY_STUDY_CODE = "study_code";

	public static final String KEY_AUTO_INDEX = "auto_index";
	public static final String KEY_SHAKE_LEVEL_INDEX = "shake_level_index";
	public static final String KEY_AUTO_UNLOCK = "auto_unlock";
	public static final String KEY_SHAKE_LOCK = "shake_lock";

	public static final String KEY_APP_VER = "app_ver";
	public static final String KEY_APP_VITERATE = "app_viberate";
	public static final String KEY_PHONE_IDENTITY = "phone_identity";

	public static final String KEY_SEND_WAY = "send_way";

	public static final String KEY_BRAND_LOGO = "brand_logo";
	public static final String KEY_APP_SPLASH = "app_splash";

	public static final String KEY_SHOW_HIDE_LIGHT = "show_hide_light";

	public static final String KEY_SEND_CODE_DURATION = "send_code_duration";
	public static final String KEY_SEND_CMD_INTERVAL = "send_cmd_interval";

	/**
	 * Codes are kept as "0x"-prefixed strings and parsed elsewhere. Find-car and tailbox share
	 * "0x10".
	 */
	public static final String DEFAULT_LOCK_CODE = "0x80";
	public static final String DEFAULT_UNLOCK_CODE = "0x40";
	public static final String DEFAULT_MUTE_CODE = "0x20";
	public static final String DEFAULT_FIND_CAR_CODE = "0x10";
	public static final String DEFAULT_TAILBOX_CODE = "0x10";
	public static final String DEFAULT_FREQ_CODE = "0x14";
	public static final String STUDY_CODE = "0x17";
	public static final String DEFAULT_AUTO_CODE = "0xE0";
	public static final String DEFAULT_SHAKE_CODE = "0xD0";

	public static final String ADMIN_PWD = "ADMIN_PASSWORD_PLACEHOLDER";
	/**
	 * A mutable static, so any code may change it at run time.
	 */
	public static boolean isTestVersion;

	public static final int DEF_SHAKE_LEVEL_INDEX = 1;

	/**
	 * 自动开锁距离设置默认值
	 */
	public static final int DEF_AUTO_DISTANCE_INDEX = 2;
	
	/**
	 * 命令发送间隔
	 */
	public static final int DEF_SEND_CMD_INTERVAL = 3;

	/**
	 * Computed once, when the class loads, from the external storage directory.
	 */
	public static final String DIR_DOWNLOAD = Environment.getExternalStorageDirectory() + "/SatelliteTemp/download";
	/**
	 * Public and mutable; the static block fills it, and each key is present once.
	 */
	public static final HashMap<String, String> DEFAULT_CODE = new HashMap<>();
	
	/**
	 * 发送命令时长的缺省值
	 */
	private final static int MIN_DURATION_OF_SEND_CMD = 150;


	static {
		DEFAULT_CODE.put(Constant.KEY_LOCK_CODE, Constant.DEFAULT_LOCK_CODE);
		DEFAULT_CODE.put(Constant.KEY_UNLOCK_CODE, Constant.DEFAULT_UNLOCK_CODE);
		DEFAULT_CODE.put(Constant.KEY_MUTE_CODE, Constant.DEFAULT_MUTE_CODE);
		DEFAULT_CODE.put(Constant.KEY_FIND_CAR_CODE, Constant.DEFAULT_FIND_CAR_CODE);
		DEFAULT_CODE.put(Constant.KEY_TAILBOX_CODE, Constant.DEFAULT_TAILBOX_CODE);
		DEFAULT_CODE.put(Constant.KEY_FREQ_CODE, Constant.DEFAULT_FREQ_CODE);
        DEFAULT_CODE.put(Constant.KEY_STUDY_CODE, Constant.STUDY_CODE);
		DEFAULT_CODE.put(Constant.KEY_AUTO_CODE, Constant.DEFAULT_AUTO_CODE);
        DEFAULT_CODE.put(Constant.KEY_SHAKE_CODE, Constant.DEFAULT_SHAKE_CODE);
        DEFAULT_CODE.put(Constant.KEY_SEND_CODE_DURATION, String.valueOf(MIN_DURATION_OF_SEND_CMD));
	}
	
	/**
	 * 获取发送命令的时长
	 * @param context
	 * @return
	 */
	public static int getSendCodeDuration(Context context) {
		//获取缺省的命令时长
		String str = Constant.DEFAULT_CODE.get(Constant.KEY_SEND_CODE_DURATION);
		//获取用户设置的命令时长
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// With no stored value the default "150" comes back and parses to 150. A non-decimal
		// stored value such as "0x96" makes Integer.valueOf throw NumberFormatException, and a
		// value stored under this key as a non-string makes getString throw ClassCastException.
		str = pref.getString(Constant.KEY_SEND_CODE_DURATION, str);
		
		int duration = Integer.valueOf(str);
		return duration;
	}
}
