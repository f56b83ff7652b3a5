/*
 * Turns touches, check-box changes and seek-bar moves into one-byte commands sent through
 * BleHelper to the selected light slot 1 to 4, or to all of them when slot 5 is selected. A press
 * or change starts a send with startSend. The shared stopSendTask, posted on the handler after
 * Constant.getSendCodeDuration, ends it, or a release ends it once that minimum time has passed.
 * The selected slot, per-slot brightness, timer hours and both check-box flags are kept in the
 * default SharedPreferences and restored in onCreate and onResume. For slot 5, runnables walk
 * slots 1 to 4 one at a time, sendCmdDuration apart. A broadcast receiver updates the Bluetooth
 * and signal icons and can open the code scanner, whose result is stored under a per-slot key.
 */
package com.aldevo.appcontrol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zbar.lib.CaptureActivity;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.util.VibrateHelper;
import com.lorlania.satellite_temp.R;

import java.util.ArrayList;

public class ControlActivity extends Activity {

    private static final String TAG = ControlActivity.class.getSimpleName();
    /**
     * Broadcast action handled by the receiver below; it opens the scanner the same way the scan
     * icon does.
     */
    public static final String ACTION_SCAN_CODE = "action_scan_code";
    /**
     * Request code that lets onActivityResult tell the scanner result apart from the Bluetooth
     * enable prompt.
     */
    private static final int REQUEST_CODE_SCAN = 2019;
    private Button btn1, btn2, btn3, btn4, btnAll;
    private CheckBox cbFanSpeed, cbTimer;
    private ImageView ivFan1, ivFan2, ivScan, ivTimerUp, ivTimerDown,
            ivFanFlash, ivTimerFlash, ivLightFlash;

    private TextView tvProgress, tvTimer;
    /**
     * Brightness used for a slot with no saved value. Slot 5 always uses it: setLightProgress
     * stores it for slot 5 whatever the bar shows, and LightTask sends the command derived from
     * it.
     */
    private int defProgress = 50;

    private ImageView ivLight1, ivLight2;
    private Button btnLightSwitcher;
    private SeekBar sbProgress1, sbProgress2;
    private ImageView ivSignal, ivBtState;

    /**
     * Single sender shared by every path in this screen. Each new command is preceded by a
     * stopSend, either directly or inside the stepping tasks.
     */
    private BleHelper bleHelper;
    /**
     * 1 - 4，5 为全部
     */
    private int lightNum;


    /**
     * 定时器 时间，小时
     */
    private int timerH;

    /**
     * Default preferences holding lightNum, progress1 to progress5, timerH, fanSpeedFlag,
     * timerFlag, send_way, light_0 to light_3 and phone_identityN. All writes use commit, so each
     * write is finished before the next line runs.
     */
    private SharedPreferences mSetting;

    /**
     * Toggled on each press of the switcher while slot 5 is selected, and not persisted. It starts
     * false, so the first press after launch sends -109 to the slots and the next press sends
     * -108.
     */
    private boolean lightOn;

    /**
     * Gap in milliseconds between the per-slot steps of LightTask, StepTask and LightOptTask. It
     * is also the delay before their final stop.
     */
    private int sendCmdDuration = 300;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Read on every change rather than cached, so a changed send duration takes effect on
            // the next toggle.
            long sendCodeDuration = Constant.getSendCodeDuration(ControlActivity.this);
            if (buttonView == cbFanSpeed) {
                // Saved before the UI and send work so onCreate restores the same state. Listeners
                // are attached after that restore, so restoring does not resend.
                mSetting.edit().putBoolean("fanSpeedFlag", isChecked).commit();
                initSeekBar(isChecked);
                initBtnFanState(isChecked);
                // Unchecking fan speed clears and disables cbTimer. If cbTimer was checked, that
                // re-enters this listener for cbTimer, which saves timerFlag false and, for slots
                // 1 to 4, starts a 0x20 send just before the 0x10 send below.
                initCheckBoxTimerState(isChecked);
                if (!isChecked) {
                    // When fan speed is turned off, sbProgress2 becomes the visible bar, so it is
                    // reset to the slot's saved value. The setProgress call re-enters the seek-bar
                    // listener with fromUser false and writes the same value back.
                    int progress = getProgress(lightNum);
                    sbProgress2.setProgress(progress);
                }
                byte cmd = 0x10;
                if (isChecked) {
                    cmd = 0x11;
                }
                // For all slots, checking runs LightTask, which sends the default-brightness
                // command to slots 1 to 4 in turn (50 gives n = 9, so 0x39). Unchecking runs
                // StepTask with 0x10 for each slot. A single slot gets the command once, stopped
                // after the send duration.
                if (lightNum == 5) {
                    if (isChecked) {
                        handler.post(new LightTask());
                    } else {
                        handler.post(new StepTask(cmd));
                    }

                } else {
                    bleHelper.startSend(lightNum, cmd, true);
                    handler.postDelayed(stopSendTask, sendCodeDuration);
                }
            } else if (buttonView == cbTimer) {
                // The timer applies only to a single slot. For slot 5 the change is neither sent
                // nor saved, so timerFlag keeps its old value.
                if (lightNum == 5) {
                    return;
                }
                mSetting.edit().putBoolean("timerFlag", isChecked).commit();
                initTimerUpDownState(isChecked);
                byte cmd = 0x20;
                if (isChecked) {
                    cmd = 0x24;
                }
                if (isChecked) {
                    // A checked timer sends 0x60 + timerH - 1, so 1 hour gives 0x60 and 3 hours
                    // gives 0x62. An unchecked timer sends 0x20.
                    cmd = (byte) (0x60 + timerH - 1);
                }
                LogUtil.log(TAG + " onCheckedChanged isChecked:" + isChecked + ",cmd:" + cmd + ",h:" + timerH);
                bleHelper.startSend(lightNum, cmd, true);
                handler.postDelayed(stopSendTask, sendCodeDuration);
            }
        }
    };
    /**
     * <action android:name="android.bluetooth.adapter.action.STATE_CHANGED"/>
     * <action android:name="action_start_send"/>
     * <action android:name="action_stop_send"/>
     * <action android:name="action_scan_code"/>
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Only STATE_OFF and STATE_ON change the icon. Transitional states and the
                    // default 0 for a missing extra fall through unchanged.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            initBtState(false);
                            LogUtil.log(TAG + " onReceive bluetooth off-------------");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            initBtState(true);
                            LogUtil.log(TAG + " onReceive bluetooth on---------------");
                            break;
                        default:
                            break;
                    }
                    break;
                case "action_start_send":
                    // The signal icon shows level 5 after action_start_send and level 0 after
                    // action_stop_send.
                    initSignalView(R.drawable.icon_net_signal_5);
                    break;
                case "action_stop_send":
                    initSignalView(R.drawable.icon_net_signal_0);
                    break;
                case ACTION_SCAN_CODE:
                    // Lets another component request a scan by broadcast. The scanner's result
                    // still arrives in this activity's onActivityResult.
                    goScan();
                    break;
                default:
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every change is written to the selected slot's key, including the changes made by
            // setProgress in initProgressView. For slot 5 the stored value stays defProgress, so
            // the next line puts both bars back at 50.
            setLightProgress(progress);
            // Reloads the saved value into both bars and the percent text. Setting the other bar
            // re-enters this listener with fromUser false; setting a bar to the value it already
            // has does not.
            initProgressView();
            // A user drag of sbProgress2, the bar shown while fan speed is off, copies the value
            // to sbProgress1 and checks cbFanSpeed. Checking it runs checkedChangeListener, which
            // sends 0x11 and swaps the visible bar to sbProgress1.
            if (seekBar == sbProgress2) {
                if (fromUser) {
                    sbProgress1.setProgress(progress);
                    cbFanSpeed.setChecked(true);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels any pending stop and stops the current send, so an earlier command is not
            // still being sent while the new level is chosen.
            handler.removeCallbacks(stopSendTask);
            bleHelper.stopSend();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (lightNum == 5) {
                return;
            }
            int progress = getProgress(lightNum);
            // Maps progress to a 0-based step of five: 1 to 5 give 0 (0x30), 50 gives ceil(10) - 1
            // = 9 (0x39), and 100 gives 19 (0x43). A progress of 0 gives n = -1 and cmd 0x2F.
            int n = (int) Math.ceil((float) progress / (float) 5) - 1;
            byte cmd = (byte) (0x30 + n);
            bleHelper.startSend(lightNum, cmd, true);
            long sendCodeDuration = Constant.getSendCodeDuration(ControlActivity.this);
            LogUtil.log(TAG + " onStopTrackingTouch progress:" + progress + ",n:" + n + ",cmd:" + cmd + ",duration:" + sendCodeDuration);

            // The brightness command is stopped after the configured send duration, counted from
            // the release.
            handler.postDelayed(stopSendTask, sendCodeDuration);
        }
    };

    /**
     * Press start time. It is set on ACTION_DOWN and reset when a long-touch task fires, so the
     * release logic measures the minimum send time from the last command started.
     */
    private long startTouchTime = 0l;
    /**
     * True only once a long-touch task has fired during the current press. ACTION_DOWN on ivLight1
     * or the switcher sets it back to false.
     */
    private boolean longTouchTaskRun = false;

    /**
     * Returns false, so each view's own handling still runs after this listener and its click
     * listener fires on release. Android does not call touch listeners on disabled views, so the
     * fan and timer images send only while they are enabled.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.log(TAG + " onTouch down------");
                    // Each press starts AppService with action pause_down_auto_lock, and each
                    // release or cancel starts it with pause_up_auto_lock.
                    startService(new Intent(ControlActivity.this, AppService.class).setAction("pause_down_auto_lock"));
                    startTouchTime = System.currentTimeMillis();
                    // Every press first drops any pending stop and stops the sender, so each
                    // command below starts from a stopped sender.
                    handler.removeCallbacks(stopSendTask);
                    bleHelper.stopSend();
                    // The slot buttons only select a slot and send nothing. The choice is saved so
                    // onResume restores it, and so a scan result is stored under this slot.
                    if (v == btn1 || v == btn2 || v == btn3 || v == btn4 || v == btnAll) {
                        if (v == btn1) {
                            lightNum = 1;
                        } else if (v == btn2) {
                            lightNum = 2;
                        } else if (v == btn3) {
                            lightNum = 3;
                        } else if (v == btn4) {
                            lightNum = 4;
                        } else {
                            lightNum = 5;
                        }
                        LogUtil.log(TAG + " onTouch down------lightNum:" + lightNum);
                        initLightNumViewState();
                        mSetting.edit().putInt("lightNum", lightNum).commit();
                        initProgressView();
                    } else if (v == ivFan1) {
                        LogUtil.log(TAG + " onTouch down fan1 lightNum:" + lightNum);
                        // The fan images send 80 (0x50) or 81 (0x51) to a single slot only. The
                        // flash shows for 200 ms either way.
                        if (lightNum != 5) {
                            bleHelper.startSend(lightNum, (byte) 80, true);
                        }
                        splashView(ivFanFlash);
                    } else if (v == ivFan2) {
                        LogUtil.log(TAG + " onTouch down fan2 lightNum:" + lightNum);
                        if (lightNum != 5) {
                            bleHelper.startSend(lightNum, (byte) 81, true);
                        }
                        splashView(ivFanFlash);
                    } else if (v == ivTimerUp) {
                        LogUtil.log(TAG + " onTouch down timer up h:" + timerH);
                        if (lightNum != 5) {
                            // The touch fires before the click that increments timerH, so this
                            // sends the command for the next hour under the 0x60 + h - 1 rule. At
                            // 3 hours it sends 0x63, matching the 4 hours onClick then stores. At
                            // 24 hours it sends 0x78 while the value stays 24.
                            byte cmd = (byte) (0x60 + timerH);
                            bleHelper.startSend(lightNum, cmd, true);
                        }
                        splashView(ivTimerFlash);
                    } else if (v == ivTimerDown) {
                        // Sends the command for the decremented hour, 0x60 + timerH - 2. At 3
                        // hours it sends 0x61, which is 2 hours. At 1 hour it sends 0x60 again,
                        // because onClick will not go below 1.
                        byte cmd = (byte) 0x60;
                        if (timerH >= 2) {
                            cmd = (byte) (0x60 + timerH - 2);
                        }
                        LogUtil.log(TAG + " onTouch down timer down h:" + timerH + ",cmd:" + cmd);
                        if (lightNum != 5) {
                            bleHelper.startSend(lightNum, cmd, true);
                        }
                        splashView(ivTimerFlash);
                    } else if (v == ivLight1) {
                        // Sends -128 (0x80) at once and schedules light1LongTouchTask for 1000 ms
                        // later. That task switches to -126 if the finger is still down; an
                        // earlier release removes it.
                        if (lightNum != 5) {
                            bleHelper.startSend(lightNum, (byte) -128, true);
                            longTouchTaskRun = false;
                            handler.removeCallbacks(light1LongTouchTask);
                            handler.postDelayed(light1LongTouchTask, 1000);
                        }
                        setViewVisible(ivLightFlash, true);
                    } else if (v == ivLight2) {
                        if (lightNum != 5) {
                            // ivLight2 sends -127 (0x81) with no long-press variant.
                            bleHelper.startSend(lightNum, (byte) -127, true);
                        }
                        setViewVisible(ivLightFlash, true);
                    } else if (v == btnLightSwitcher) {
                        // send_way picks how the switcher sends. With 0 there is one send held
                        // until release. With 1 or 2, lightSwitcherTask re-sends every 120 ms or
                        // every 150 ms while the button is held.
                        int idx = mSetting.getInt("send_way", 0);
                        LogUtil.log(TAG + " onTouch down------btnLightSwitcher,lightNum:" + lightNum + ",sendWayPos:" + idx);
                        setViewVisible(ivLightFlash, true);
                        longTouchTaskRun = false;
                        // For all slots each press flips lightOn and sweeps slots 1 to 4 with
                        // LightOptTask. The sweep uses -109 (0x93) when lightOn becomes true and
                        // -108 (0x94) when it becomes false. Any sweep still pending is removed
                        // first so two sweeps never interleave.
                        if (lightNum == 5) {
                            if (lightOn) {
                                lightOn = false;
                                if (lightOptTask != null) {
                                    handler.removeCallbacks(lightOptTask);
                                }
                                lightOptTask = new LightOptTask((byte) -108);
                                handler.post(lightOptTask);
                            } else {
                                lightOn = true;
                                if (lightOptTask != null) {
                                    handler.removeCallbacks(lightOptTask);
                                }
                                lightOptTask = new LightOptTask((byte) -109);
                                handler.post(lightOptTask);
                            }
                        } else {
                            // Send way 0 sends -112 (0x90) once. The release branch stops it after
                            // the minimum send time.
                            if (idx == 0) {
                                bleHelper.startSend(lightNum, (byte) -112, true);
                            } else if (idx == 1) {
                                // The flag keeps lightSwitcherTask re-posting itself. Removing
                                // before posting keeps a second press from starting a second loop.
                                lightSwitcherOntouch = true;
                                handler.removeCallbacks(lightSwitcherTask);
                                handler.post(lightSwitcherTask);
                            } else {
                                lightSwitcherOntouch = true;
                                handler.removeCallbacks(lightSwitcherTask);
                                handler.post(lightSwitcherTask);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    startService(new Intent(ControlActivity.this, AppService.class).setAction("pause_up_auto_lock"));
                    // The light flash is shown only while one of the three light controls is held.
                    if (v == ivLight1 || v == ivLight2 || v == btnLightSwitcher) {
                        setViewVisible(ivLightFlash, false);
                    }
                    int idx = mSetting.getInt("send_way", 0);
                    LogUtil.log(TAG + " onTouch up------sendWayPos:" + idx);
                    // With slot 5 nothing happens on release. The LightOptTask sweep ends itself
                    // by posting stopSendTask after slot 4.
                    if (v == btnLightSwitcher) {
                        if (lightNum != 5) {
                            if (idx == 0) {
                                long sendCodeDuration = Constant.getSendCodeDuration(ControlActivity.this);
                                long times = System.currentTimeMillis() - startTouchTime;
                                // Keeps a command on air for at least the configured duration from
                                // the press. For example, with a 500 ms duration and a 200 ms
                                // press, the stop is posted 300 ms later; a press held past 500 ms
                                // stops at once.
                                if (times < sendCodeDuration) {
                                    handler.postDelayed(stopSendTask, sendCodeDuration - times);
                                } else {
                                    bleHelper.stopSend();
                                }
                            } else if (idx == 1) {
                                // Clearing the flag ends the repeat loop at its next run. That run
                                // calls stopSend before checking the flag, so the sender stops
                                // within 120 ms or 150 ms of release.
                                lightSwitcherOntouch = false;
                            } else {
                                lightSwitcherOntouch = false;
                            }
                        }
                    } else if (v == ivLight1) {
                        // The long-press case. light1LongTouchTask reset startTouchTime when it
                        // fired, so the -126 command also gets the full minimum duration, measured
                        // from its own start.
                        if (System.currentTimeMillis() - startTouchTime >= 1000 && longTouchTaskRun) {
                            if (longTouchTaskRun) {
                                long sendCodeDuration = Constant.getSendCodeDuration(ControlActivity.this);
                                long times = System.currentTimeMillis() - startTouchTime;
                                if (times < sendCodeDuration) {
                                    handler.postDelayed(stopSendTask, sendCodeDuration - times);
                                } else {
                                    bleHelper.stopSend();
                                }
                            }
                        } else {
                            // A short press: the pending long-touch task is removed so -126 is
                            // never sent after release, then -128 is stopped as usual.
                            handler.removeCallbacks(light1LongTouchTask);
                            long sendCodeDuration = Constant.getSendCodeDuration(ControlActivity.this);
                            long times = System.currentTimeMillis() - startTouchTime;
                            if (times < sendCodeDuration) {
                                handler.postDelayed(stopSendTask, sendCodeDuration - times);
                            } else {
                                bleHelper.stopSend();
                            }
                        }
                    } else {
                        // All other views, including the slot buttons that sent nothing, get the
                        // same minimum-duration stop.
                        long sendCodeDuration = Constant.getSendCodeDuration(ControlActivity.this);
                        long times = System.currentTimeMillis() - startTouchTime;
                        if (times < sendCodeDuration) {
                            handler.postDelayed(stopSendTask, sendCodeDuration - times);
                        } else {
                            bleHelper.stopSend();
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Read by lightSwitcherTask on each pass. It is set on switcher press and cleared on release
     * for send ways 1 and 2.
     */
    private boolean lightSwitcherOntouch = false;
    /**
     * Runs on the handler's thread. Each pass stops the previous send, pauses 2 ms, and, if the
     * button is still held, re-sends -112 and re-posts itself.
     */
    private Runnable lightSwitcherTask = new Runnable() {
        @Override
        public void run() {
            bleHelper.stopSend();
            SystemClock.sleep(2);
            if (!lightSwitcherOntouch) {
                return;
            }
            bleHelper.startSend(lightNum, (byte) -112, true);
            int idx = mSetting.getInt("send_way", 0);
            if (idx == 1) {
                handler.postDelayed(this, 120);
            } else {
                handler.postDelayed(this, 150);
            }
        }
    };
    private Runnable switcherLongTouchTask = new Runnable() {
        @Override
        public void run() {
            startTouchTime = System.currentTimeMillis();
            longTouchTaskRun = true;
            if (lightOptTask != null) {
                handler.removeCallbacks(lightOptTask);
            }
            bleHelper.stopSend(false);
            bleHelper.startSend(lightNum, (byte) -110, true);
        }
    };
    /**
     * Posted 1000 ms after an ivLight1 press on a single slot. It marks the press as long,
     * restarts the minimum-duration clock, stops the -128 send with stopSend(false), and starts
     * -126 (0x82).
     */
    private Runnable light1LongTouchTask = new Runnable() {
        @Override
        public void run() {
            startTouchTime = System.currentTimeMillis();
            longTouchTaskRun = true;
            bleHelper.stopSend(false);
            bleHelper.startSend(lightNum, (byte) -126, true);
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ivScan) {
                // From API 23 the camera permission is checked at run time. If it is missing, the
                // request goes through MainActivity.getMainActivity(), so that activity receives
                // the result, and the scan icon must be tapped again once permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasCameraPermission = (ContextCompat.checkSelfPermission(ControlActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                    if (!hasCameraPermission) {
                        LogUtil.log(TAG + " request camera permission----------");
                        ActivityCompat.requestPermissions(MainActivity.getMainActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                        return;
                    }
                }
                LogUtil.log(TAG + " start scan----------");
                goScan();
            } else if (v == ivTimerUp) {
                // Keeps timerH in 1 to 24, then saves it and shows it. The touch listener has
                // already sent the matching command before this click runs.
                if (timerH < 24) {
                    timerH++;
                    initTimerView();
                    mSetting.edit().putInt("timerH", timerH).commit();
                }
                LogUtil.log(TAG + " onClick timer up h:" + timerH);
            } else if (v == ivTimerDown) {
                if (timerH > 1) {
                    timerH--;
                    initTimerView();
                    mSetting.edit().putInt("timerH", timerH).commit();
                }
                LogUtil.log(TAG + " onClick timer down h:" + timerH);
            } else if (v == ivFan1) {

            } else if (v == ivFan2) {

            } else if (v == btnLightSwitcher) {

            } else if (v == ivLight1) {

            } else if (v == ivLight2) {

            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            VibrateHelper.vSimple(v.getContext());
            return true;
        }
    };

    /**
     * The single queue for every delayed task here. removeCallbacks matches by instance, which is
     * why stopSendTask, lightSwitcherTask and the long-touch task are fields. It is created during
     * construction, so the tasks run on the main thread and their sleeps block it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * One shared instance, so removeCallbacks(stopSendTask) cancels a pending stop whichever path
     * posted it.
     */
    private Runnable stopSendTask = new Runnable() {
        @Override
        public void run() {
            bleHelper.stopSend();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        // Preferences must be loaded before any widget state below is restored from them.
        mSetting = PreferenceManager.getDefaultSharedPreferences(this);
        // Created here and released in onDestroy. playSound reuses this one player for every
        // sound.
        mediaPlayer = new MediaPlayer();
        bleHelper = BleHelper.getInstance(this);
        ivSignal = (ImageView) this.findViewById(R.id.iv_signal);
        ivScan = (ImageView) this.findViewById(R.id.iv_scan);
        ivBtState = (ImageView) this.findViewById(R.id.iv_bt);

        btn1 = (Button) this.findViewById(R.id.btn1);
        btn2 = (Button) this.findViewById(R.id.btn2);
        btn3 = (Button) this.findViewById(R.id.btn3);
        btn4 = (Button) this.findViewById(R.id.btn4);
        btnAll = (Button) this.findViewById(R.id.btnAll);

        cbFanSpeed = (CheckBox) this.findViewById(R.id.cb_fan_speed);
        ivFanFlash = (ImageView) this.findViewById(R.id.iv_fengsan2);
        ivTimerFlash = (ImageView) this.findViewById(R.id.iv_timer2);
        ivLightFlash = (ImageView) this.findViewById(R.id.iv_light_2);
        ivFan1 = (ImageView) this.findViewById(R.id.iv_fan1);
        ivFan2 = (ImageView) this.findViewById(R.id.iv_fan2);
        cbTimer = (CheckBox) this.findViewById(R.id.cb_timer);
        ivTimerUp = (ImageView) this.findViewById(R.id.iv_timer_up);
        ivTimerDown = (ImageView) this.findViewById(R.id.iv_timer_down);
        tvProgress = (TextView) this.findViewById(R.id.tv_progress);
        sbProgress1 = (SeekBar) this.findViewById(R.id.seekbar1);
        sbProgress2 = (SeekBar) this.findViewById(R.id.seekbar2);
        tvTimer = (TextView) this.findViewById(R.id.tv_timer);

        ivLight1 = (ImageView) this.findViewById(R.id.iv_light1);
        ivLight2 = (ImageView) this.findViewById(R.id.iv_light2);
        btnLightSwitcher = (Button) this.findViewById(R.id.btn_light_switcher);

        initTimerView();
        boolean fanSpeedFlag = mSetting.getBoolean("fanSpeedFlag", false);
        // The saved check state is set before the listeners are attached below, so restoring does
        // not send commands or rewrite the flags.
        cbFanSpeed.setChecked(fanSpeedFlag);
        initSeekBar(fanSpeedFlag);
        initBtnFanState(fanSpeedFlag);
        boolean timerFlag = mSetting.getBoolean("timerFlag", false);
        cbTimer.setChecked(timerFlag);
        // Timer enablement follows fanSpeedFlag. When fan speed is off this unchecks cbTimer with
        // no listener attached yet, so the saved timerFlag is left unchanged.
        initCheckBoxTimerState(fanSpeedFlag);
        // The saved hour count is loaded here, with a default of 1. The second initTimerView then
        // shows the loaded value.
        timerH = mSetting.getInt("timerH", 1);
        initTimerView();

        LogUtil.log(TAG + " onCreate----------");
        cbFanSpeed.setOnCheckedChangeListener(checkedChangeListener);
        cbTimer.setOnCheckedChangeListener(checkedChangeListener);
        ivScan.setOnClickListener(onClickListener);
        btn1.setOnClickListener(onClickListener);
        btn2.setOnClickListener(onClickListener);
        btn3.setOnClickListener(onClickListener);
        btn4.setOnClickListener(onClickListener);
        btnAll.setOnClickListener(onClickListener);
        ivFan1.setOnClickListener(onClickListener);
        ivFan2.setOnClickListener(onClickListener);
        ivTimerUp.setOnClickListener(onClickListener);
        ivTimerDown.setOnClickListener(onClickListener);
        ivLight1.setOnClickListener(onClickListener);
        ivLight2.setOnClickListener(onClickListener);
        btnLightSwitcher.setOnClickListener(onClickListener);

        sbProgress1.setOnSeekBarChangeListener(seekBarChangeListener);
        sbProgress2.setOnSeekBarChangeListener(seekBarChangeListener);

        // The slot buttons also carry the click listener, which has no branch for them; selection
        // happens in the touch listener on ACTION_DOWN.
        btn1.setOnTouchListener(touchListener);
        btn2.setOnTouchListener(touchListener);
        btn3.setOnTouchListener(touchListener);
        btn4.setOnTouchListener(touchListener);
        btnAll.setOnTouchListener(touchListener);

        ivFan1.setOnTouchListener(touchListener);
        ivFan2.setOnTouchListener(touchListener);
        ivTimerUp.setOnTouchListener(touchListener);
        ivTimerDown.setOnTouchListener(touchListener);
        ivLight1.setOnTouchListener(touchListener);
        ivLight2.setOnTouchListener(touchListener);
        btnLightSwitcher.setOnTouchListener(touchListener);

        // The receiver is registered for the activity's whole life, paused or not, and
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("action_start_send");
        intentFilter.addAction("action_stop_send");
        intentFilter.addAction(ACTION_SCAN_CODE);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If Bluetooth is off, the system enable prompt is shown. onActivityResult closes the
        // screen when the user refuses.
        if (!bleHelper.isBluetoothOpen()) {
            initBtState(false);
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BleHelper.REQCODE_OPEN_BT);
        } else {
            initBtState(true);
        }
        // Button visibility and the selected slot are re-read on every resume, so changes saved
        // elsewhere show when the user returns.
        initBtnLight();
        lightNum = mSetting.getInt("lightNum", 1);
        initLightNumViewState();
        initProgressView();
        LogUtil.log(TAG + " onResume-----------");
    }

    /**
     * Reads light_0 to light_3 for btn1 to btn4. Only light_0 defaults to true, so with nothing
     * saved only btn1 shows; btnAll is never hidden. LightOptTask uses the same keys to skip
     * hidden slots.
     */
    private void initBtnLight() {
        Button[] btns = new Button[]{btn1, btn2, btn3, btn4};
        boolean[] light = new boolean[4];
        for (int i = 0; i < light.length; i++) {
            boolean defVal = i == 0;
            light[i] = mSetting.getBoolean("light_" + i, defVal);
            if (light[i]) {
                btns[i].setVisibility(View.VISIBLE);
            } else {
                btns[i].setVisibility(View.GONE);
            }
        }
    }

    private void initBtnFanState(boolean enabled) {
        ivFan1.setEnabled(enabled);
        ivFan2.setEnabled(enabled);
    }

    /**
     * Disabling clears the check, which fires the cbTimer listener if it is attached and the box
     * was checked. The up and down images are enabled only when the box is both enabled and
     * checked.
     */
    private void initCheckBoxTimerState(boolean enabled) {
        if (!enabled) {
            cbTimer.setChecked(false);
        }
        cbTimer.setEnabled(enabled);
        if (enabled) {
            initTimerUpDownState(cbTimer.isChecked());
        } else {
            initTimerUpDownState(false);
        }
    }

    private void initTimerUpDownState(boolean enabled) {
        ivTimerUp.setEnabled(enabled);
        ivTimerDown.setEnabled(enabled);
    }

    /**
     * Exactly one of the two bars is visible: sbProgress1 while fan speed is on, sbProgress2 while
     * it is off.
     */
    private void initSeekBar(boolean enabled) {
        if (enabled) {
            sbProgress1.setVisibility(View.VISIBLE);
            sbProgress2.setVisibility(View.GONE);
        } else {
            sbProgress1.setVisibility(View.GONE);
            sbProgress2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQCODE_OPEN_BT is the Bluetooth enable prompt from onResume. A refusal closes the screen,
        // except that RESULT_CANCELED is tolerated on devices PhoneUtil flags.
        if (requestCode == BleHelper.REQCODE_OPEN_BT) {
            if (PhoneUtil.isSamsungNote3() && resultCode == RESULT_CANCELED) {
            } else if (resultCode == RESULT_OK) {
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                //保存扫描到的内容
                String content = data.getStringExtra("code");
                LogUtil.log(TAG + " onActivityResult content:" + content);
                // Removes every "0x" and comma, then keeps the code only if exactly 10 characters
                // remain. For example, "0xAB,0xCD,0xEF,0x01,0x23" becomes "ABCDEF0123". It is
                // saved as phone_identity plus the slot, such as phone_identity3, and slot 5 uses
                // phone_identity5.
                if (!TextUtils.isEmpty(content)) {
                    content = content.replace("0x", "").replace(",", "");
                    if (content.length() == 10) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        int lightNum = sp.getInt("lightNum", 1);
                        sp.edit().putString("phone_identity" + lightNum, content).commit();
                    }
                }
            }
        }
    }

    private void initBtState(boolean on) {
        if (on) {
            ivBtState.setImageResource(R.drawable.ble_on_car8);
        } else {
            ivBtState.setImageResource(R.drawable.ble_off_car8);
        }
    }

    /**
     * Resets all five buttons to the normal background, then marks the selected one. A lightNum
     * outside 1 to 5 leaves none marked.
     */
    private void initLightNumViewState() {
        Button btn = null;
        if (lightNum == 1) {
            btn = btn1;
        } else if (lightNum == 2) {
            btn = btn2;
        } else if (lightNum == 3) {
            btn = btn3;
        } else if (lightNum == 4) {
            btn = btn4;
        } else if (lightNum == 5) {
            btn = btnAll;
        }
        btn1.setBackgroundResource(R.drawable.rb_bg_nor);
        btn2.setBackgroundResource(R.drawable.rb_bg_nor);
        btn3.setBackgroundResource(R.drawable.rb_bg_nor);
        btn4.setBackgroundResource(R.drawable.rb_bg_nor);
        btnAll.setBackgroundResource(R.drawable.rb_bg_nor);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.rb_bg_sel);
        }
    }

    private void initTimerView() {
        tvTimer.setText(getString(R.string.timer_, timerH));
    }

    /**
     * Both bars are set even though only one is visible, so swapping bars never shows a stale
     * value.
     */
    private void initProgressView() {
        int progress = getProgress(lightNum);
        LogUtil.log(TAG + " initProgressView lightNum:" + lightNum + ",progress:" + progress);
        sbProgress1.setProgress(progress);
        sbProgress2.setProgress(progress);
        tvProgress.setText(progress + "%");
    }

    /**
     * Keys progress1 to progress5 default to defProgress, which is 50. Any other slot number
     * returns 0.
     */
    private int getProgress(int lightNum) {
        if (lightNum == 1) {
            return mSetting.getInt("progress1", defProgress);
        } else if (lightNum == 2) {
            return mSetting.getInt("progress2", defProgress);
        } else if (lightNum == 3) {
            return mSetting.getInt("progress3", defProgress);
        } else if (lightNum == 4) {
            return mSetting.getInt("progress4", defProgress);
        } else if (lightNum == 5) {
            return mSetting.getInt("progress5", defProgress);
        } else {
            return 0;
        }
    }

    /**
     * Slot 5 always stores defProgress, whatever progress is passed in. Other slot numbers store
     * nothing.
     */
    private void setLightProgress(int progress) {
        if (lightNum == 1) {
            mSetting.edit().putInt("progress1", progress).commit();
        } else if (lightNum == 2) {
            mSetting.edit().putInt("progress2", progress).commit();
        } else if (lightNum == 3) {
            mSetting.edit().putInt("progress3", progress).commit();
        } else if (lightNum == 4) {
            mSetting.edit().putInt("progress4", progress).commit();
        } else if (lightNum == 5) {
            mSetting.edit().putInt("progress5", defProgress).commit();
        }
    }

    private void goScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /**
     * Shows the view for 200 ms. The hide step is skipped when ActivityUtil.isActivityAlive
     * reports the activity is no longer alive.
     */
    private void splashView(final View view) {
        view.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ActivityUtil.isActivityAlive(ControlActivity.this)) {
                    return;
                }
                view.setVisibility(View.GONE);
            }
        }, 200);
    }

    private void setViewVisible(View v, boolean visible) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void initSignalView(int resource) {
        ivSignal.setImageResource(resource);
    }

    private void startAnim() {
    }

    private void hideEngineStatus() {
    }

    private MediaPlayer mediaPlayer;

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log(TAG + " onPause-----------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        mediaPlayer.release();
        mediaPlayer = null;
        LogUtil.log(TAG + " onDestroy-----------");
    }

    /**
     * Holds the resource of the sound sequence in progress. It is cleared when the last repeat
     * finishes or when stopPlaySound stops playback, and clearing it cancels any remaining
     * repeats.
     */
    private ArrayList<Integer> cacheSound = new ArrayList<>();
    private Runnable playWeiXiangSoundTask = new Runnable() {
        @Override
        public void run() {
            playSound(R.raw.trunk, 1, 1);
        }
    };

    /**
     * count is the 1-based play number and repeat is the total number of plays. For example,
     * playSound(r, 1, 3) plays r, and each completion calls itself with count 2 and then 3; after
     * the third play, 3 + 1 > 3 clears the cache. A call with count above 1 for a resource no
     * longer cached does nothing.
     */
    @SuppressWarnings("deprecation")
    private void playSound(final int resId, final int count, final int repeat) {
        try {
            if (count == 1 && !cacheSound.contains(resId)) {
                stopPlaySound();
                cacheSound.add(resId);
            } else if (count > 1 && !cacheSound.contains(resId)) {
                return;
            }
            LogUtil.log(TAG + " playSound resId:" + resId + ",count:" + count + ",repeat:" + repeat);
            // The player is reset before each new data source, because MediaPlayer accepts
            // setDataSource only in its idle state. prepare is synchronous, so start follows once
            // the sound is loaded.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!cacheSound.contains(resId)) {
                        return;
                    }
                    if (count + 1 <= repeat) {
                        playSound(resId, count + 1, repeat);
                    } else {
                        cacheSound.clear();
                    }
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(TAG + " playSound err-------------:" + e.getMessage());
        }
    }

    private void stopPlaySound() {
        LogUtil.log(TAG + " stopPlaySound-------------");
        // The cache is cleared only if something is playing. A stopped or finished player keeps
        // whatever is cached.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            cacheSound.clear();
        }
    }

    /**
     * Its own counter shadows the activity's lightNum and starts at 1 for each new instance. Each
     * run stops the sender, waits 50 ms, sends the defProgress brightness command (0x39 for 50) to
     * the current slot and re-posts itself. After slot 4 it posts stopSendTask instead; hidden
     * slots are not skipped.
     */
    class LightTask implements Runnable {
        int lightNum = 1;

        @Override
        public void run() {
            LogUtil.log(TAG + " StepTask run lightNum:" + lightNum);
            if (lightNum <= 4) {
                bleHelper.stopSend();
                SystemClock.sleep(50);
                int n = (int) Math.ceil((float) defProgress / (float) 5) - 1;
                byte cmd = (byte) (0x30 + n);
                bleHelper.startSend(lightNum, cmd, true);
                lightNum++;
                LogUtil.log(TAG + " StepTask run lightNum:" + lightNum + ",cmd:" + cmd);
                if (lightNum <= 4) {
                    handler.postDelayed(this, sendCmdDuration);
                } else {
                    handler.postDelayed(stopSendTask, sendCmdDuration);
                }
            }
        }
    }

    /**
     * Same stepping as LightTask, but it sends the command given to the constructor to slots 1 to
     * 4, 300 ms apart, then posts the final stop.
     */
    class StepTask implements Runnable {
        int lightNum = 1;
        byte cmd;

        StepTask(byte cmd) {
            this.cmd = cmd;
        }

        @Override
        public void run() {
            LogUtil.log(TAG + " StepTask run lightNum:" + lightNum);
            if (lightNum <= 4) {
                bleHelper.stopSend();
                SystemClock.sleep(50);
                bleHelper.startSend(lightNum, cmd, true);
                lightNum++;
                LogUtil.log(TAG + " StepTask run lightNum:" + lightNum + ",cmd:" + cmd);
                if (lightNum <= 4) {
                    handler.postDelayed(this, sendCmdDuration);
                } else {
                    handler.postDelayed(stopSendTask, sendCmdDuration);
                }
            }
        }

    }

    /**
     * Sweeps slots 1 to 4 with one command, but sends only to slots whose light_ flag is true.
     * Slot n reads light_(n - 1), and hidden slots still take their 300 ms step. A 100 ms pause
     * comes before each send.
     */
    class LightOptTask implements Runnable {
        int lightNum;
        byte cmd;

        LightOptTask(byte cmd) {
            this.cmd = cmd;
            lightNum = 1;
        }

        @Override
        public void run() {
            LogUtil.log(TAG + " StepTask run lightNum:" + lightNum);
            if (lightNum <= 4) {
                bleHelper.stopSend();
                boolean defVal = lightNum == 1;
                boolean light = mSetting.getBoolean("light_" + (lightNum - 1), defVal);
                if (light) {
                    SystemClock.sleep(100);
                    bleHelper.startSend(lightNum, cmd, true);
                }
                lightNum++;
                LogUtil.log(TAG + " LightOptTask run lightNum:" + lightNum + ",visible:" + light + ",cmd:" + cmd);
                if (lightNum <= 4) {
                    handler.postDelayed(this, sendCmdDuration);
                } else {
                    handler.postDelayed(stopSendTask, sendCmdDuration);
                }
            }
        }
    }

    /**
     * The most recent all-slot sweep, kept so the next switcher press can remove it before
     * starting its own. It is null until the first such press.
     */
    private LightOptTask lightOptTask;

}
