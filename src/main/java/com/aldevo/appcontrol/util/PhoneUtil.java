/*
 * Collects static helpers for device facts (brand and model checks, app version, Android ID,
 * running services and process name), a locally stored account list, QR bitmap creation and pixel
 * metrics. Accounts live in one default-preference string of "address#password|" entries:
 * getAccountInfo splits it, and add, delete and update rebuild or edit that string and commit it
 * again. The phone identity path derives five bytes from the Android ID in getIdentifyId, lets a
 * stored preference override them in getPhoneIdentityStr, and turns the text back into bytes in
 * getPhoneIdentity. Helpers without a Context reach resources and preferences through the
 * LorlaNiaCarApp instance, so that instance must exist before they run.
 */
package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.aldevo.appcontrol.LorlaNiaCarApp;
import com.aldevo.appcontrol.bean.User;
import com.lorlania.satellite_temp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class PhoneUtil {
    private static final String TAG = PhoneUtil.class.getSimpleName();
    /**
     * One shared generator, used to draw the hex digits of the persisted phone serial.
     */
    private static final Random RANDOM = new Random();

    /**
     * Each device check matches the brand anywhere in its lowercased text and requires the
     * uppercased model to start with the given prefix.
     */
    public static boolean isSamsungNote3() {
        return Build.BRAND.toLowerCase().indexOf("samsung") != -1 && Build.MODEL.toUpperCase().startsWith("SM-N9");
    }

    public static boolean isGioneeF5() {
        return Build.BRAND.toLowerCase().indexOf("gionee") != -1 && Build.MODEL.toUpperCase().startsWith("F5");
    }

    public static boolean isHonorCAM() {
        return Build.BRAND.toLowerCase().indexOf("honor") != -1 && Build.MODEL.toUpperCase().startsWith("CAM");
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string and logs it on every call.
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        LogUtil.log("SatelliteTemp getAndroidId androidId:" + androidId);
        return androidId;
    }

    /**
     * 获取软件版本码
     */
    public static int getAppVersionCode(Context context) {
        // Stays -1 when the package lookup throws, so callers can tell a failed lookup from a real
        // code.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogUtil.log(TAG + " getAppVersionCode err:" + e.getMessage());
        }
        return versionCode;
    }

    /**
     * 获取软件版本名
     */
    public static String getAppVersionName(Context context) {
        // Stays empty when the lookup throws.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.log(TAG + " getAppVersionName err:" + e.getMessage());
        }
        return versionName;
    }


    /**
     * 判断服务是否开启,类名**.class.getName()
     */
    public static boolean isServiceRunning(Context context,
                                           String serviceClassName) {
        if (TextUtils.isEmpty(serviceClassName))
            return false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only up to 100 running services are examined, and the match is against the exact fully
        // qualified class name.
        ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager
                .getRunningServices(100);
        // A null list is treated as empty, so the method returns false.
        int size = serviceList == null ? 0 : serviceList.size();
        for (int i = 0; i < size; i++) {
            if (serviceList.get(i).service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;

    }

    /**
     * 获取账号
     */
    public static String[] getAccountInfo(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String string = defaultSharedPreferences.getString("", "");
        if (TextUtils.isEmpty(string)) {
            return new String[0];
        } else {
            // Splitting on "|" drops the trailing empty piece, so "a#1|b#2|" yields ["a#1",
            // "b#2"].
            return string.split("\\|");
        }
    }

    /**
     * 获取已登录的地址
     */
    public static String[] getAddress(Context context) {
        String[] info = getAccountInfo(context);
        int len = info.length;
        if (len > 0) {
            String[] strings = new String[len];
            for (int i = 0; i < len; i++) {
                // Keeps only the text before the first '#', so "a#1" gives "a".
                strings[i] = info[i].split("#")[0];
            }
            return strings;
        } else {
            return new String[0];
        }

    }

    /**
     * 获取已登录的密码
     */
    public static String getPassword(Context context, String address) {
        String[] info = getAccountInfo(context);
        for (int i = 0; i < info.length; ++i) {
            if (info[i].split("#")[0].equals(address)) {
                // The limit -1 keeps an empty password as a second, empty piece.
                return info[i].split("#", -1)[1];
            }
        }
        return "";
    }

    /**
     * 添加账号
     */
    public static void addAccount(Context context, String address, String password) {
        // An address already on file is left unchanged; an existing password is not replaced here.
        for (String tmp : getAddress(context)) {
            if (tmp.equals(address)) {
                return;
            }
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // New entries are appended, so the stored order is insertion order.
        String pre = defaultSharedPreferences.getString("", "");
        pre += buildAccount(address, password);
        defaultSharedPreferences.edit().putString("", pre).commit();
    }

    /**
     * 构建账号
     */
    private static String buildAccount(String address, String password) {
        // Every entry ends with "|", which keeps entries separated when strings are concatenated
        // and lets delete and update match a whole entry.
        return address + "#" + password + "|";
    }

    /**
     * 删除账号
     */
    public static void delAccount(Context context, String address) {
        // The entry is rebuilt from the stored password so it matches the text exactly; for an
        // unknown address the password is "", so "x#|" is built and normally matches nothing,
        // leaving the string as it was.
        String account = buildAccount(address, getPassword(context, address));
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pre = defaultSharedPreferences.getString("", "");
        // Matched from an entry's start, so "b#p|" leaves "ab#p|" whole.
        pre = ("|" + pre).replace("|" + account, "|").substring(1);
        defaultSharedPreferences.edit().putString("", pre).commit();
    }

    /**
     * 修改密码
     */
    public static void updateAccount(Context context, String address, String password) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String oldAccount = buildAccount(address, getPassword(context, address));
        String newAccount = buildAccount(address, password);
        String pre = defaultSharedPreferences.getString("", "");
        // Same leading "|" trick as in delete: "a#1|b#2|" updating b to 9 becomes "|a#1|b#9|" and
        // then "a#1|b#9|".
        pre = ("|" + pre).replace("|" + oldAccount, "|" + newAccount).substring(1);
        defaultSharedPreferences.edit().putString("", pre).commit();
    }


    /**
     * 安装应用
     */
    public static void installApk(Activity context, File apkFile) {
        // The new-task flag lets the installer start as its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 因为下载下来的是apk文件，所以这里是将下载的文件转换为intent能识别的uri，然后进行解析
        intent.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static User getUser(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String data = defaultSharedPreferences.getString("", "");
        if (!TextUtils.isEmpty(data)) {
            // The stored text is parsed as JSON into a User; an empty value returns null.
            return new Gson().fromJson(data, User.class);
        } else {
            return null;
        }
    }

    /**
     * 获取当前进程的进程名
     *
     * @return 进程名
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am
                .getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            // Picks the entry whose pid equals this process; null when the list is null or no
            // entry matches.
            if (procInfo.pid == android.os.Process.myPid()) {
                if (procInfo.processName != null) {
                    return procInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * 获取手机标识id
     */
    public static byte[] getIdentifyId(int flag) {
        String androidId = Settings.System.getString(LorlaNiaCarApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Flag 1 takes the first five bytes of the ID, 2 the last five, 3 the middle byte and the
        // four before it in reverse order, and 4 the middle byte and the four after it; any other
        // flag leaves temp all zero.
        byte[] bytes = androidId.getBytes();
        byte[] bId = new byte[5];
        byte[] temp = new byte[5];

        if (flag == 1) {
            System.arraycopy(bytes, 0, temp, 0, 5);
        } else if (flag == 2) {
            System.arraycopy(bytes, bytes.length - 5, temp, 0, 5);
        } else if (flag == 3) {
            int center = bytes.length / 2;
            temp[0] = bytes[center];
            temp[1] = bytes[center - 1];
            temp[2] = bytes[center - 2];
            temp[3] = bytes[center - 3];
            temp[4] = bytes[center - 4];
        } else if (flag == 4) {
            int center = bytes.length / 2;
            temp[0] = bytes[center];
            temp[1] = bytes[center + 1];
            temp[2] = bytes[center + 2];
            temp[3] = bytes[center + 3];
            temp[4] = bytes[center + 4];
        }

        // All five results are bytes, so sums and complements wrap around at the byte range.
        byte sum = 0;
        byte per = 1;
        byte intX = 0;
        byte union = 0;
        byte id = 0;
        for (int i = 0; i < 5; i++) {
            sum += temp[i];
            // The product is taken in int, reduced with Java's sign-keeping %, then cast, so it
            // stays within -126..126; for temp {1,2,3,4,5} it runs 1, 2, 6, 24, 120.
            per = (byte) (per * temp[i] % 127);
            // Adds each complement (-x-1), so {1,2,3,4,5} gives -20.
            intX += ~temp[i];
            union |= temp[i];//按位或
            id ^= temp[i];// 按位异或
        }
        // For {1,2,3,4,5} the result is sum 15, product 120, complements -20, OR 7 and XOR 1.
        bId[0] = sum;
        bId[1] = per;
        bId[2] = intX;
        bId[3] = union;
        bId[4] = id;
        return bId;
    }

    /**
     * 随机生成生成这个手机的序列号
     */
    private static String getPhoneSerial() {
        LorlaNiaCarApp app = LorlaNiaCarApp.getInstance();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(app);
        String serial = sp.getString("phoneSerial", "");
        // A serial is made only once and is then reused from preferences on later calls.
        if (TextUtils.isEmpty(serial)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 16; i++) {
                // Sixteen draws of 0..15, each written as one uppercase hex digit.
                sb.append(Integer.toHexString(RANDOM.nextInt(16)).toUpperCase());
            }
            serial = sb.toString();
            PreferenceManager
                    .getDefaultSharedPreferences(app).edit()
                    .putString("phoneSerial", serial).commit();
        }
        return serial;
    }

    /**
     * 得到手机ID
     */
    public static String getPhoneIdentityStr(int flag) {
        String pi = PreferenceManager
                .getDefaultSharedPreferences(LorlaNiaCarApp.getInstance())
                .getString("phone_identity" + flag, "");
        if (TextUtils.isEmpty(pi)) {
            // With no stored value for this flag, the identity is derived afresh from the Android
            // ID on every call.
            pi = StringUtil.formatPhoneIdentity(getIdentifyId(flag));
        } else {
            // A stored value has its "0x" prefixes and commas removed, leaving a run of hex
            // digits.
            pi = pi.replace("0x", "").replace(",", "");
        }

        return pi;
    }

    public static byte[] getPhoneIdentity(int flag) {
        String phoneIdentityStr = getPhoneIdentityStr(flag);
        // Full-width commas are turned into ASCII commas so both separators split; each piece
        // becomes one byte. A stored value has lost its commas, so it is read two digits a byte.
        phoneIdentityStr = phoneIdentityStr.replace("，", ",");
        // The lookbehind on \G splits every two characters, so "0A1B2C" gives "0A", "1B", "2C"; an
        // odd length leaves a one-character last piece.
        String[] split = phoneIdentityStr.contains(",") ? phoneIdentityStr.split(",") : phoneIdentityStr.split("(?<=\\G..)");
        byte[] bytes = new byte[split.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = StringUtil.str2Byte(split[i]);
        }
        return bytes;
    }

    /**
     * 通过指令名字获得指令
     */
    public static byte getCmd(String cmdName) {
        // A code saved under the command name wins over the built-in default from
        // Constant.DEFAULT_CODE.
        String code = PreferenceManager
                .getDefaultSharedPreferences(LorlaNiaCarApp.getInstance())
                .getString(cmdName, Constant.DEFAULT_CODE.get(cmdName));
        return StringUtil.str2Byte(code);
    }

    /**
     * 获取APP名字
     */
    public static String getAppName() {
        Context context = LorlaNiaCarApp.getInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored brand name replaces the app_name string resource.
        return sp.getString("brand_logo", context.getString(R.string.app_name));
    }


    /**
     * 创建二维码图片
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String character_set,
                                            String errorCorrectionLevel, int margin, int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            // Returns null for empty content, a negative size, or an encoding failure.
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(errorCorrectionLevel)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            }
            // 空白边距设置
            hints.put(EncodeHintType.MARGIN, margin);
            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            // Pixels are filled row by row, so cell (x, y) lands at index y * width + x; with
            // width 200, (3, 2) goes to 403.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = color_black;// 黑色色块像素设置
                    } else {
                        pixels[y * width + x] = color_white;// 白色色块像素设置
                    }
                }
            }
            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,之后返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only when encoding throws WriterException.
        return null;
    }


    public static int dp2px(int dp) {
        DisplayMetrics dm = LorlaNiaCarApp.getInstance().getResources()
                .getDisplayMetrics();
        // Rounds to the nearest pixel: density 2.75 and 10 dp give 27.5, which rounds to 28.
        return Math.round(dm.density * dp);
    }


    public static int getScreenWidth() {
        DisplayMetrics dm = LorlaNiaCarApp.getInstance().getResources()
                .getDisplayMetrics();
        return dm.widthPixels;
    }

}
