/*
 * A preference screen that sends commands over Bluetooth LE and edits stored settings. onCreate
 * loads the items from a resource and registers the activity as a SharedPreferences listener,
 * which onDestroy removes again. Hold-to-send items start a send through the shared BleHelper when
 * pressed and stop it on release, but never before the configured send duration has passed. One
 * Handler runs all the delayed tasks. Four quick taps on the version item followed by a password
 * add a block of code items, and onPause takes them away again; checkbox changes come back through
 * onSharedPreferenceChanged, which asks for parameters and passes the state on to AppService.
 */
package com.aldevo.appcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.InputDialog;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.view.MyPreference;
import com.lorlania.satellite_temp.R;

import java.util.Arrays;

/**
 * 参数设置界面
 */
public class SettingActivity extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
    ActivityCompat.OnRequestPermissionsResultCallback {
  private static final String TAG = SettingActivity.class.getSimpleName();
  /**
   * Singleton from BleHelper.getInstance; the touch listeners call startSend on press and
   * stopSend, directly or through stopSendTask, on release.
   */
  private BleHelper bleHelper;
  /**
   * The code-menu items stay null until addCodeMenu first runs, and each unlock replaces them with
   * new instances.
   */
  private MyPreference prefSendCodeDuration;
  private MyPreference prefLock;
  private MyPreference prefUnlock;
  private MyPreference prefMute;
  private MyPreference prefFindCar;
  private MyPreference prefTailbox;
  private MyPreference prefFreq;
  private MyPreference prefAutoCode;
  private MyPreference prefShakeCode;
  private MyPreference prefBrandLogo;
  private MyPreference preShowHideLight;
  /**
   * Found by key in onCreate. onSharedPreferenceChanged sets both checkboxes so that auto unlock
   * and shake lock are never on together.
   */
  private CheckBoxPreference autoUnlockPre;
  private CheckBoxPreference shakePre;
  /**
   * Created while the activity is constructed, so its posted Runnables run on the main thread.
   * stopSendTask, showQRCodeTask and clearCounterTask all share it, and each is cancelled by
   * reference before it is posted again.
   */
  private Handler handler = new Handler();
  /**
   * True while the code items are on screen and also while the password dialog is open, which
   * keeps further version taps from opening a second dialog.
   */
  private boolean showCodeMenu;
  /**
   * Tap counters for the version item and the frequency item. clearCounterTask resets both after a
   * pause in tapping.
   */
  private int appVerClickCount = 0;
  private int freqCodeClickCount = 0;
  /**
   * Holds only the most recent dialog; each tap that opens an InputDialog replaces it.
   */
  private InputDialog inputDialog;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bleHelper = BleHelper.getInstance(this);
    addPreferencesFromResource(R.layout.activity_setting);
    final PreferenceScreen pScreen = getPreferenceScreen();
    final SharedPreferences sharedPreferences = pScreen.getSharedPreferences();
    // The listener must stay registered for the whole life of the activity, because the checkbox
    // logic in onSharedPreferenceChanged runs only through it.
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    autoUnlockPre = (CheckBoxPreference) findPreference("auto_unlock");
    shakePre = (CheckBoxPreference) findPreference("shake_lock");
    MyPreference mPrefStudyCode = (MyPreference) findPreference("study_code");
    // Uses a touch listener rather than a click listener, because the send has to start on press
    // and end on release.
    mPrefStudyCode.setOnTouchListener(studyCodeOnTouch);
    mPrefStudyCode.setTitleColor(Color.RED);
    MyPreference indentityCode = (MyPreference) findPreference("phone_identity");
    indentityCode.setOnTouchListener(indentityCodeOnTouch);

    Preference prefAppVer = findPreference("app_ver");
    // Shows the app version name followed by a beta or release label, chosen by
    // Constant.isTestVersion.
    prefAppVer.setSummary(PhoneUtil.getAppVersionName(this) + " " + getString(
        Constant.isTestVersion ? R.string.app_ver_beat : R.string.app_ver_release));
    prefAppVer.setOnPreferenceClickListener(this);

    preShowHideLight = (MyPreference) findPreference("show_hide_light");
    preShowHideLight.setOnPreferenceClickListener(this);
    findPreference("send_way").setOnPreferenceClickListener(this);

    // The list uses a translucent color drawable as its divider; the height is set separately so
    // the color shows at the intended thickness.
    final int divider =
        SettingActivity.this.getResources().getDimensionPixelSize(R.dimen.divider_height);
    Drawable background = SettingActivity.this.getResources().getDrawable(R.color.white_30);
    getListView().setBackgroundResource(R.drawable.background);
    getListView().setDivider(background);
    getListView().setDividerHeight(divider);
    LogUtil.log(TAG + " onCreate----------pScreen:" + pScreen);
  }

  @Override protected void onResume() {
    super.onResume();
    LogUtil.log(TAG + " onResume----------");
  }

  /**
   * Appends new items to the end of the screen in a fixed order. Each has a key that
   * onPreferenceClick does not handle itself, so a tap falls through to its last branch and opens
   * an InputDialog for that key. Calling this twice without removeCodeMenu in between would add a
   * second set.
   */
  private void addCodeMenu() {
    PreferenceScreen pScreen = getPreferenceScreen();
    //发送码持续时间
    prefSendCodeDuration = new MyPreference(this);
    prefSendCodeDuration.setKey("send_code_duration");
    prefSendCodeDuration.setTitle(R.string.send_code_duration);
    prefSendCodeDuration.setSummary(R.string.send_code_duration_desc);
    prefSendCodeDuration.setOnPreferenceClickListener(this);
    prefSendCodeDuration.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefSendCodeDuration);
    //add menu below
    prefLock = new MyPreference(this);
    prefLock.setKey("lock_code");
    prefLock.setTitle(R.string.lock_code);
    prefLock.setSummary(R.string.lock_code_desc);
    prefLock.setOnPreferenceClickListener(this);
    prefLock.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefLock);

    prefUnlock = new MyPreference(this);
    prefUnlock.setKey("unlock_code");
    prefUnlock.setTitle(R.string.unlock_code);
    prefUnlock.setSummary(R.string.unlock_code_desc);
    prefUnlock.setOnPreferenceClickListener(this);
    prefUnlock.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefUnlock);

    prefMute = new MyPreference(this);
    prefMute.setKey("mute_code");
    prefMute.setTitle(R.string.mute_code);
    prefMute.setSummary(R.string.mute_code_desc);
    prefMute.setOnPreferenceClickListener(this);
    prefMute.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefMute);

    prefFindCar = new MyPreference(this);
    prefFindCar.setKey("find_car_code");
    prefFindCar.setTitle(R.string.find_car_code);
    prefFindCar.setSummary(R.string.find_car_code_desc);
    prefFindCar.setOnPreferenceClickListener(this);
    prefFindCar.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefFindCar);

    prefTailbox = new MyPreference(this);
    prefTailbox.setKey("tailbox_code");
    prefTailbox.setTitle(R.string.tailbox_code);
    prefTailbox.setSummary(R.string.tailbox_code_desc);
    prefTailbox.setOnPreferenceClickListener(this);
    prefTailbox.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefTailbox);

    prefFreq = new MyPreference(this);
    prefFreq.setKey("freq_code");
    prefFreq.setTitle(R.string.freq_code);
    prefFreq.setSummary(R.string.freq_code_desc);
    // The frequency item takes a touch listener instead of the click listener, so it works like
    // the study-code item: hold to send, with four quick presses opening its input dialog.
    prefFreq.setOnTouchListener(freqCodeOnTouch);
    prefFreq.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefFreq);

    prefAutoCode = new MyPreference(this);
    prefAutoCode.setKey("auto_code");
    prefAutoCode.setTitle(R.string.auto_code);
    prefAutoCode.setSummary(R.string.auto_code_desc);
    prefAutoCode.setOnPreferenceClickListener(this);
    prefAutoCode.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefAutoCode);

    prefShakeCode = new MyPreference(this);
    prefShakeCode.setKey("shake_code");
    prefShakeCode.setTitle(R.string.shake_code);
    prefShakeCode.setSummary(R.string.shake_code_desc);
    prefShakeCode.setOnPreferenceClickListener(this);
    prefShakeCode.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefShakeCode);

    prefBrandLogo = new MyPreference(this);
    prefBrandLogo.setKey("brand_logo");
    prefBrandLogo.setTitle(R.string.brand_logo);
    prefBrandLogo.setSummary(R.string.summ_brand_logo);
    prefBrandLogo.setOnPreferenceClickListener(this);
    prefBrandLogo.setLayoutResource(R.layout.layout_pre_pre);
    pScreen.addPreference(prefBrandLogo);
  }

  private void removeCodeMenu() {
    // Guarded by the flag so nothing is removed when the menu was never unlocked. Pausing
    // therefore always hides it again. The flag is also set while the password dialog is open,
    // before the items exist, so they are checked too.
    if (showCodeMenu && prefSendCodeDuration != null) {
      showCodeMenu = false;
      PreferenceScreen pScreen = getPreferenceScreen();
      pScreen.removePreference(prefSendCodeDuration);
      pScreen.removePreference(prefLock);
      pScreen.removePreference(prefUnlock);
      pScreen.removePreference(prefMute);
      pScreen.removePreference(prefFindCar);
      pScreen.removePreference(prefTailbox);
      pScreen.removePreference(prefFreq);
      pScreen.removePreference(prefAutoCode);
      pScreen.removePreference(prefShakeCode);
      pScreen.removePreference(prefBrandLogo);
    }
  }

  /**
   * Hold-to-send for the study code. Suppose the send duration is 500 ms: a release after 200 ms
   * posts stopSendTask for 300 ms later, while a release after 800 ms stops the send at once.
   * CANCEL is handled like UP, so a scroll that steals the touch still stops the send.
   */
  private View.OnTouchListener studyCodeOnTouch = new View.OnTouchListener() {
    @Override public boolean onTouch(final View view, MotionEvent event) {
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          LogUtil.log(TAG + " studyCode down----------");
          view.setBackgroundResource(R.drawable.list_item_press);
          studyCodeStartTouchTime = System.currentTimeMillis();
          // A stop still pending from an earlier short press would otherwise cut off the send that
          // starts now.
          handler.removeCallbacks(stopSendTask);
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
          // The selected light number, 1 when none has been stored, goes into every send and
          // identity key on this screen.
          int lightNum = sp.getInt("lightNum", 1);
          byte cmd = PhoneUtil.getCmd("study_code");
          bleHelper.startSend(lightNum, cmd, true);
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          LogUtil.log(TAG + " studyCode up--------");
          view.setBackgroundResource(R.drawable.transparent);
          long duration = Constant.getSendCodeDuration(SettingActivity.this);
          long time = System.currentTimeMillis() - studyCodeStartTouchTime;
          if (time < duration) {
            handler.postDelayed(stopSendTask, duration - time);
          } else {
            bleHelper.stopSend();
          }
          break;
      }
      // Returning true consumes the DOWN event, which is what makes the matching UP or CANCEL come
      // back to this listener.
      return true;
    }
  };
  /**
   * Press start times, compared with the release time to measure how long the item was held.
   */
  private long studyCodeStartTouchTime = 0l;
  private long identityCodeStartTouchTime = 0l;
  /**
   * Kept so that showQRCodeTask, which runs from the Handler and has no view of its own, can clear
   * the pressed background.
   */
  private View identityCodeItemView = null;
  /**
   * A long press of one second shows the phone identity as a QR code. A shorter tap opens an
   * InputDialog keyed by light; with lightNum 2 the key is "phone_identity2".
   */
  private View.OnTouchListener indentityCodeOnTouch = new View.OnTouchListener() {
    @Override public boolean onTouch(final View view, MotionEvent event) {
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          LogUtil.log(TAG + " indentityCode down----------");
          view.setBackgroundResource(R.drawable.list_item_press);
          identityCodeStartTouchTime = System.currentTimeMillis();
          identityCodeItemView = view;
          // Cancelling first leaves at most one pending QR task, even if DOWN events repeat.
          handler.removeCallbacks(showQRCodeTask);
          handler.postDelayed(showQRCodeTask, 1000);
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          view.setBackgroundResource(R.drawable.transparent);
          long time = System.currentTimeMillis() - identityCodeStartTouchTime;
          // A release before 900 ms counts as a tap. It cancels the QR task and opens the input
          // dialog instead; a cancel (the list taking the touch to scroll) only cancels the QR task.
          // A release between 900 and 1000 ms does neither, so the QR dialog still appears at the
          // 1000 ms mark.
          if (time < 900) {
            handler.removeCallbacks(showQRCodeTask);
            if (action == MotionEvent.ACTION_UP) {
              int lightNum = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this)
                  .getInt("lightNum", 1);
              inputDialog = new InputDialog(SettingActivity.this, "phone_identity" + lightNum);
              inputDialog.showDialog();
            }
          }
          break;
      }
      return true;
    }
  };
  /**
   * Encodes the identity string of the current light as a square QR bitmap in UTF-8, black on
   * opaque white. Its side is the screen width less 45 dp on each side; if dp2px(45) gives 135 px
   * on a 1080 px screen, the side is 1080 - 270 = 810 px.
   */
  private Runnable showQRCodeTask = new Runnable() {
    @Override public void run() {
      if (identityCodeItemView != null) {
        identityCodeItemView.setBackgroundResource(R.drawable.transparent);
      }
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
      int lightNum = sp.getInt("lightNum", 1);
      String phoneIdentityStr = PhoneUtil.getPhoneIdentityStr(lightNum);
      LogUtil.log(TAG + " indentityCode long press phoneIdentity:" + phoneIdentityStr);
      int dp = PhoneUtil.dp2px(45);
      int width = PhoneUtil.getScreenWidth() - 2 * dp;
      final Bitmap logo =
          PhoneUtil.createQRCodeBitmap(phoneIdentityStr, width, width, "UTF-8", null, 1,
              0xff000000, 0xffffffff);
      ImageView iv = new ImageView(SettingActivity.this);
      iv.setImageBitmap(logo);
      // Bottom padding keeps the image clear of the dialog's cancel button.
      iv.setPadding(0, 0, 0, PhoneUtil.dp2px(20));
      AlertDialog dialog =
          new AlertDialog.Builder(SettingActivity.this).setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(R.string.qrcode)
              .setView(iv)
              .setNegativeButton(android.R.string.cancel, null)
              .create();
      dialog.show();
    }
  };
  private long freqCodeStartTouchTime = 0l;
  /**
   * Every DOWN counts a press. The fourth press within the one-second reset window opens the
   * frequency InputDialog and sends nothing; the other presses send like the study-code item. The
   * release still schedules or calls stopSend in either case.
   */
  private View.OnTouchListener freqCodeOnTouch = new View.OnTouchListener() {
    @Override public boolean onTouch(final View view, MotionEvent event) {
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          LogUtil.log(TAG + " freqCode down----------");
          view.setBackgroundResource(R.drawable.list_item_press);
          freqCodeStartTouchTime = System.currentTimeMillis();
          handler.removeCallbacks(stopSendTask);
          // Cancelling the pending reset on every press restarts the one-second window. Presses at
          // 0, 0.6, 1.2 and 1.8 s reach the count of 4, but any gap over a second sets the count
          // back to 0.
          handler.removeCallbacks(clearCounterTask);
          freqCodeClickCount++;
          if (freqCodeClickCount >= 4) {
            freqCodeClickCount = 0;
            inputDialog = new InputDialog(SettingActivity.this, "freq_code");
            inputDialog.showDialog();
          } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
            int lightNum = sp.getInt("lightNum", 1);
            byte cmd = PhoneUtil.getCmd("freq_code");
            bleHelper.startSend(lightNum, cmd, true);
          }
          handler.postDelayed(clearCounterTask, 1000);
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          LogUtil.log(TAG + " freqCode up--------");
          view.setBackgroundResource(R.drawable.transparent);
          long duration = Constant.getSendCodeDuration(SettingActivity.this);
          long time = System.currentTimeMillis() - freqCodeStartTouchTime;
          if (time < duration) {
            handler.postDelayed(stopSendTask, duration - time);
          } else {
            bleHelper.stopSend();
          }
          break;
      }
      return true;
    }
  };
  /**
   * Runs for any key change in the shared preferences, including the values this screen writes
   * itself, but acts only on the two checkbox keys. Setting a checkbox from inside the handler
   * writes its key again and re-enters this method.
   */
  @Override public void onSharedPreferenceChanged(final SharedPreferences sp, String param) {
    LogUtil.log(TAG + " onSharedPreferenceChanged param:" + param);
    if ("auto_unlock".equals(param)) {
      boolean autoLock = sp.getBoolean(param, false);
      LogUtil.log(TAG + " onSharedPreferenceChanged autoLock:" + autoLock + ",param:" + param);
      // Keeps the checkbox in line with the stored value. An unchecked box writes false, which
      // comes back here through the else branch and tells the service that auto unlock is off.
      autoUnlockPre.setChecked(autoLock);
      if (autoLock) {
        // The dialog is built only when ActivityUtil.isActivityAlive reports true, so no window is
        // opened for an activity that is going away.
        if (ActivityUtil.isActivityAlive(this)) {
          int interval = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this)
              .getInt("send_cmd_interval", Constant.DEF_SEND_CMD_INTERVAL);
          final EditText et = new EditText(SettingActivity.this);
          et.setText(String.valueOf(interval));
          et.setMaxLines(1);
          et.setInputType(InputType.TYPE_CLASS_NUMBER);
          // Number input plus a two-character limit keeps the value to at most two digits, 0 to
          // 99, so Integer.valueOf below cannot overflow.
          et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
          et.setSelection(et.length());
          final AlertDialog lockIntervalDialog = new AlertDialog.Builder(SettingActivity.this) //
              .setTitle(R.string.summ_auto_unlock)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setView(et)
              .setPositiveButton(android.R.string.ok, null)
              .setNegativeButton(android.R.string.cancel, null)
              .create();
          lockIntervalDialog.setCancelable(false);
          lockIntervalDialog.setCanceledOnTouchOutside(false);
          lockIntervalDialog.show();
          // getButton returns the buttons only after show(). Replacing their listeners at that
          // point keeps the dialog open when the input is empty, which the default button handling
          // would not.
          lockIntervalDialog.getButton(AlertDialog.BUTTON_POSITIVE)
              .setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                  String inputTxt = et.getText().toString();
                  if (!TextUtils.isEmpty(inputTxt)) {
                    lockIntervalDialog.dismiss();
                    // Turning shake lock off keeps the two modes exclusive. The write re-enters
                    // this method on the shake_lock key and sends action_shake_lock with false.
                    shakePre.setChecked(false);
                    // Leading zeros parse away, so "07" is stored as 7.
                    int inputValue = Integer.valueOf(inputTxt);
                    PreferenceManager.getDefaultSharedPreferences(SettingActivity.this)
                        .edit()
                        .putInt("send_cmd_interval", inputValue)
                        .commit();
                    Intent service = new Intent(SettingActivity.this, AppService.class);
                    service.setAction("action_auto_lock");
                    service.putExtra("auto_unlock", autoUnlockPre.isChecked());
                    startService(service);
                  } else {
                    Toast.makeText(SettingActivity.this,
                        getString(R.string.send_cmd_interval_err), Toast.LENGTH_SHORT).show();
                  }
                }
              });
          lockIntervalDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
              .setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                  lockIntervalDialog.dismiss();
                  // Cancelling clears auto unlock. That write re-enters this method and reaches
                  // the else branch, which sends the off state to the service.
                  autoUnlockPre.setChecked(false);
                }
              });
        }
      } else {
        Intent service = new Intent(this, AppService.class);
        service.setAction("action_auto_lock");
        service.putExtra("auto_unlock", autoUnlockPre.isChecked());
        startService(service);
      }
    } else if ("shake_lock".equals(param)) {
      // Turning shake lock on first clears auto unlock. That write re-enters the auto_unlock
      // branch with false and sends its off intent before the level dialog appears.
      if (sp.getBoolean(param, false)) {
        autoUnlockPre.setChecked(false);
        if (ActivityUtil.isActivityAlive(this)) {
          int shakeIndex = sp.getInt("shake_level_index", Constant.DEF_SHAKE_LEVEL_INDEX);
          String[] shakeLevel = getResources().getStringArray(R.array.shake_level);
          AlertDialog shakeDialog =
              new AlertDialog.Builder(this).setTitle(R.string.title_shake_dialog)
                  .setIcon(android.R.drawable.ic_dialog_info)
                  .setSingleChoiceItems(shakeLevel, shakeIndex, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                      sp.edit().putInt("shake_level_index", which).commit();
                      dialog.dismiss();
                      Intent service = new Intent(SettingActivity.this, AppService.class);
                      service.setAction("action_shake_lock");
                      service.putExtra("shake_lock", shakePre.isChecked());
                      startService(service);
                    }
                  })
                  .create();
          shakeDialog.setCancelable(false);
          shakeDialog.setCanceledOnTouchOutside(false);
          shakeDialog.show();
        }
      } else {
        Intent service = new Intent(this, AppService.class);
        service.setAction("action_shake_lock");
        service.putExtra("shake_lock", shakePre.isChecked());
        startService(service);
      }
    }
  }

  /**
   * Posted by the hold-to-send listeners when a press is shorter than the send duration, so the
   * send lasts at least that long.
   */
  private Runnable stopSendTask = new Runnable() {
    @Override public void run() {
      bleHelper.stopSend();
    }
  };
  /**
   * Shared by both tap counters. Either counter's pause resets the other as well.
   */
  private Runnable clearCounterTask = new Runnable() {
    @Override public void run() {
      appVerClickCount = 0;
      freqCodeClickCount = 0;
    }
  };

  /**
   * Sends each click to a handler chosen by its key; any key not matched below, including the
   * code-menu items, opens an InputDialog for that key. Returns true in every case to mark the
   * click handled.
   */
  @Override public boolean onPreferenceClick(Preference preference) {
    final String key = preference.getKey();
    LogUtil.log(TAG + " onPreferenceClick key:" + key);
    if ("app_ver".equals(key)) {
      // Cancelling the pending reset lets consecutive taps add up. Four taps, each within 3 s of
      // the one before, open the password dialog.
      handler.removeCallbacks(clearCounterTask);
      appVerClickCount++;
      LogUtil.log(
          TAG + " onPreferenceClick appver count:" + appVerClickCount + ",showCodeMenu:" + showCodeMenu);
      if (appVerClickCount >= 4 && !showCodeMenu) {
        // Setting the flag before the password is checked blocks repeat dialogs. The null check in
        // removeCodeMenu covers the time before any items exist.
        showCodeMenu = true;
        appVerClickCount = 0;
        final EditText et = new EditText(SettingActivity.this);
        et.setText("");
        et.setHint(R.string.hint_pwd);
        et.setMaxLines(1);
        et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setTransformationMethod(new PasswordTransformationMethod());
        // Input is masked and limited to six characters.
        et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        et.setSelection(et.length());
        final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setTitle(
            R.string.admin_dialog_title)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(et)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) {
                // Checks against a fixed string in the code. A match closes the dialog and adds
                // the items; a wrong entry keeps the dialog open and shows a toast.
                if ("112233".equals(et.getText().toString())) {
                  showCodeMenu = true;
                  dialog.dismiss();
                  addCodeMenu();
                } else {
                  showCodeMenu = false;
                  Toast.makeText(SettingActivity.this, getString(R.string.tips_pwd_err),
                      Toast.LENGTH_SHORT).show();
                }
              }
            });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) {
                dialog.dismiss();
                showCodeMenu = false;
              }
            });
      }
      // Posted after every tap, so the count resets 3 s after the last one.
      handler.postDelayed(clearCounterTask, 3000L);
    } else {
      if ("scan_code".equals(key)) {
        // scan_code needs no action here
      } else if ("send_way".equals(key)) {
        if (ActivityUtil.isActivityAlive(this)) {
          final String[] sendWay = {
              getString(R.string.send_way_def), getString(R.string.send_way_1),
              getString(R.string.send_way_2)
          };
          final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
          // Loads the stored choice, 0 when none is stored. Radio taps change only sendWayPos; OK
          // saves it and cancel drops it. The OK listener is attached in onShow, because the
          // buttons exist only once the dialog is shown.
          sendWayPos = sp.getInt("send_way", 0);
          final AlertDialog sendWayDialog = new AlertDialog.Builder(this) //
              .setTitle(R.string.send_way)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setSingleChoiceItems(sendWay, sendWayPos, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  sendWayPos = which;
                }
              })
              .setPositiveButton(android.R.string.ok, null)
              .setNegativeButton(android.R.string.cancel, null)
              .create();
          sendWayDialog.setCancelable(false);
          sendWayDialog.setCanceledOnTouchOutside(false);
          sendWayDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
              sendWayDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                  .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                      sendWayDialog.dismiss();
                      sp.edit().putInt("send_way", sendWayPos).commit();
                    }
                  });
            }
          });
          sendWayDialog.show();
        }
      } else if ("show_hide_light".equals(key)) {
        if (ActivityUtil.isActivityAlive(this)) {
          // Four lights, stored as light_0 to light_3 and titled 1 to 4. When nothing is stored
          // only the first light is shown.
          final String[] showHideItems = new String[4];
          final boolean[] showHideValues = new boolean[4];
          final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
          for (int i = 0; i < showHideItems.length; i++) {
            showHideItems[i] = getString(R.string.light_, i + 1);
            boolean value = i == 0;
            showHideValues[i] = sp.getBoolean("light_" + i, value);
          }
          final AlertDialog showHideDialog = new AlertDialog.Builder(this) //
              .setTitle(R.string.show_hide_light)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setMultiChoiceItems(showHideItems, showHideValues,
                  new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                      LogUtil.log(TAG + " light show hide pos:" + which + ",isChecked:" + isChecked);
                      // Ticks change only this array until OK is pressed, so cancel leaves the
                      // stored flags as they were.
                      showHideValues[which] = isChecked;
                    }
                  })
              .setPositiveButton(android.R.string.ok, null)
              .setNegativeButton(android.R.string.cancel, null)
              .create();
          showHideDialog.setCancelable(false);
          showHideDialog.setCanceledOnTouchOutside(false);
          showHideDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
              showHideDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                  .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                      int lightCount = 0;
                      for (int i = 0; i < showHideValues.length; i++) {
                        if (showHideValues[i]) {
                          lightCount++;
                        }
                      }
                      LogUtil.log(TAG
                          + " light ok lightCount:"
                          + lightCount
                          + ",items:"
                          + Arrays.toString(showHideValues));
                      // At least one light must stay visible. With none ticked the dialog stays
                      // open and shows a toast.
                      if (lightCount > 0) {
                        showHideDialog.dismiss();
                        for (int i = 0; i < showHideValues.length; i++) {
                          sp.edit().putBoolean("light_" + i, showHideValues[i]).commit();
                        }
                        int light = sp.getInt("lightNum", 1);
                        // lightNum counts from 1, and 5 is left alone. If light 2 is selected and
                        // has just been hidden, light_1 is false and getLightNum(2) picks the
                        // replacement.
                        if (light != 5 && !showHideValues[light - 1]) {
                          int newValue = getLightNum(light);
                          LogUtil.log(TAG + " light ok oldNum:" + light + ",newNum:" + newValue);
                          sp.edit().putInt("lightNum", newValue).commit();
                        }
                      } else {
                        Toast.makeText(SettingActivity.this, getString(R.string.light_tips),
                            Toast.LENGTH_SHORT).show();
                      }
                    }
                  });
            }
          });
          showHideDialog.show();
        }
      } else {
        // Covers the code-menu keys and any other key that was not matched above.
        inputDialog = new InputDialog(SettingActivity.this, key);
        inputDialog.showDialog();
      }
    }
    return true;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Holds -1 until the send-way dialog loads the stored choice, then the radio selection while
   * that dialog is open.
   */
  private int sendWayPos = -1;

  /**
   * Searches upward from num for the first light whose flag is stored as true and returns its
   * number. It reaches 5 when no higher light is shown, since light_4 is not among the dialog's
   * keys and defaults to false. For example, num 2 with light_2 false and light_3 true gives 4;
   * num 3 with only light 1 shown gives 5.
   */
  private int getLightNum(int num) {
    if (num < 5) {
      num++;
      if (PreferenceManager.getDefaultSharedPreferences(this)
          .getBoolean("light_" + (num - 1), false)) {
        return num;
      } else {
        return getLightNum(num);
      }
    } else {
      return num;
    }
  }

  /**
   * Every pause hides the code items, so they have to be unlocked again after the screen returns.
   */
  @Override protected void onPause() {
    super.onPause();
    LogUtil.log(TAG + " onPause----------");
    removeCodeMenu();
  }

  /**
   * Pairs with the registration in onCreate; without it the preferences would keep calling back
   * into a destroyed activity.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    LogUtil.log(TAG + " onDestroy----------");
  }
}
