/*
 * Static helpers used across the app. They read package and process info, show one reusable
 * centered toast, and store strings in one private preferences file. They also build and show
 * popups, toggle the soft keyboard, check foreground, network and GPS state, vibrate, and play the
 * notification sound. The rest convert dp and sp to pixels and format money, numbers and phone
 * numbers. Every popup method stores its popup in the shared static mPopupWindow, so dismiss()
 * only reaches the most recently created one. The toast, that popup field and the last click time
 * are static state shared by every caller in the process.
 */
package com.jalrarex.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * app工具类
 * 提供popuwindow 的调用 获取软件版本号
 * 逻辑模块，不要有太多，主要对上层提供接口
 */
public class AppUtil {

    /**
     * Holds the most recently created popup from any method below. The outside-touch handlers read
     * this field when the touch arrives, so they act on whatever popup it holds at that moment.
     */
    public static PopupWindow mPopupWindow;
    /**
     * One toast reused by makeText so repeated messages replace the text rather than creating new
     * toasts. It keeps the Context passed on the first call.
     */
    private static  Toast toast;
    /**
     * Time in ms of the last click accepted by isFastDoubleClick. Starting at 0 means the first
     * call is never treated as fast.
     */
    private static long        lastClickTime   = 0;
    /**
     * Clicks that arrive within this many ms of the last accepted click count as fast.
     */
    private static final int   MIN_CLICK_DELAY_TIME = 800;
    /**
     * Scans the running processes for the entry whose pid matches this process and returns its
     * name, or an empty string when no entry matches.
     */
    public static String getCurrentProcessName(Context ctx){
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager =
            (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    /**
     * [获取应用程序版本名称信息]
     * 
     * @param ctx
     * @return 当前应用的版本名称
     */
    public static String getVersionName(Context ctx) {
        // Stays null when the package lookup throws, so callers can receive null.
        String versionName = null;
        try {
            PackageInfo packageInfo = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 提示框
     *
     * @param context
     * @param msg
     *            提示信息
     */
    public static void makeText(Context context, String msg) {
        // Only the first call creates the toast and sets its gravity; later calls reuse it and
        // just change the text.
        if (null == toast) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        else {
            toast.setText(msg);
        }
        toast.show();

    }

    /**
     * 有序字符串保存（pref）
     *
     * @param context
     * @param value
     *            要保存的值
     * @param fileName
     *            文件名
     */
    public static void putString(Context context, String value, String fileName) {
        // Every key goes into the single private preferences file named "assist", and the fileName
        // argument is used as the key inside it. commit() writes synchronously, so a getString
        // right after sees the value.
        SharedPreferences sp = context.getSharedPreferences("assist", Activity.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString(fileName, value);
        edit.commit();
    }

    /**
     * 获取保存的有序字符串
     *
     * @param context
     * @param fileName
     *            文件名
     * @param defaultValue
     *            默认值
     * @return 字符串
     */
    public static String getString(Context context, String fileName, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("assist", Activity.MODE_PRIVATE);
        // Reads from the same "assist" file as putString and returns defaultValue when the key was
        // never stored.
        return sp.getString(fileName, defaultValue);

    }

    /**
     * 获取通知栏高度
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework's status bar height dimension by name. An id of 0 means it was
        // not found, and the method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 在屏幕底部居中显示
     */
    public static void showPopupWindowBottom(View view, View popView) {
        mPopupWindow = new PopupWindow(popView,
                LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE is delivered because the popup is outside-touchable. Returning
                // true consumes it after dismissing; other events return false and go on to the
                // popup's content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        mPopupWindow.setTouchable(true);
        // Focusable lets the popup take key events, so the back key can close it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * PopupWindow
     */
    public static PopupWindow getPopupWindow(View view, View popView) {
        // Same setup as showPopupWindowBottom, but only as tall as its content and not shown. The
        // caller must show the returned popup itself. It is also stored in mPopupWindow so
        // dismiss() can close it.
        mPopupWindow = new PopupWindow(popView,
            LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        return mPopupWindow;
    }

    public static void showPopupWindowCenter(View view, View popView) {
        mPopupWindow = new PopupWindow(popView,
                LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // Neither focusable nor outside-touchable, so neither the back key nor outside touches
        // close it; it stays until dismiss() runs or its content closes it.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    // 拨打电话第一层确认
    public static void callDialog(final Context context, View view, final String phone){
        // Inflates the call confirmation layout and fills in the number. Tapping the root layout
        // closes the popup; tapping the call button dials.
        View popView = View.inflate(context, R.layout.layout_call, null);
        TextView tv_phone = (TextView) popView.findViewById(R.id.tv_phone);
        tv_phone.setText(phone);
        popView.findViewById(R.id.rl_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        popView.findViewById(R.id.tv_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL dials without another prompt and needs CALL_PHONE at runtime.
                // Without the permission the tap does nothing and the popup stays open. The
                // context must be an Activity for the cast below.
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + phone);
                intent.setData(data);
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    ((Activity)context).startActivity(intent);
                }
            }
        });
        mPopupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Focusable but not outside-touchable, so the back key can close it while outside touches
        // cannot.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * 显示PopupWindow，充满屏幕
     */
    public static void showPopupWindowFull(Context context,View view, View popView,int displayWidth,
                                           int displayHeight) {
        // The height leaves out the status bar and the popup is placed that far down, so it covers
        // the screen just below the status bar. For example, displayHeight 1920 with a 72 px
        // status bar gives a 1848 px popup at y 72. The last constructor argument makes it
        // focusable.
        mPopupWindow = new PopupWindow(popView,displayWidth,
            displayHeight - getStatusBarHeight(context),true);
        mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, getStatusBarHeight(context));
    }

    /**
     * 在指定View的正上方显示
     *
     */
    public static void showPopupWindowViewCenter(View view, View popView) {
        // The fixed height of 100 px is also how far the popup is lifted above the view.
        mPopupWindow = new PopupWindow(popView,LayoutParams.WRAP_CONTENT, 100);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Measuring with UNSPECIFIED gives the content its natural width, which the centering
        // below needs before the popup has been laid out.
        popView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // For a view at (300, 800) that is 200 px wide and a popup 100 px wide, the popup goes to
        // (350, 700).
        mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
            location[0] + (view.getWidth() - popView.getMeasuredWidth()) / 2, location[1] - mPopupWindow.getHeight());
    }

    /**
     * 隐藏
     */
    public static void dismiss() {
        // The field is cleared only when the popup is showing. A popup already closed some other
        // way stays referenced until the next one replaces it.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * 点击软键盘（状态的切换，不隐藏回有，隐藏回没有）
     * @param context
     */
    public static void switchKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS keeps the toggle from hiding a keyboard that was opened with
        // SHOW_FORCED.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /// 关闭键盘事件
    public static void closeInputMethod(Context context, View editText) {
        InputMethodManager imm = (InputMethodManager) context
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view attached to the target window works here; its window token picks which
            // window's keyboard is hidden.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    // 打开输入法
    public static void openInputMethod(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The request targets this EditText, which needs to be focused in an attached window
            // for the keyboard to appear.
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * 判断程序是否在前台运行
     */
    public static boolean isForeground(Context ctx) {
        ActivityManager mActivityManager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the most recent task only, and compares the package of its top activity with
        // this app's package.
        List<RunningTaskInfo> task = mActivityManager.getRunningTasks(1);
        ComponentName componentInfo = task.get(0).topActivity;
        if (componentInfo.getPackageName().equals(ctx.getPackageName())) {
            // 程序正在前台
            return true;
        }
        return false;
    }

    // 震动
    public static void vibrate(Context context) {
        Vibrator vv = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The first value is the delay before starting, so the pattern is: wait 1000 ms, vibrate
        // 1000 ms, wait 1000 ms, vibrate 1000 ms. Repeat index -1 plays it once.
        vv.vibrate(new long[] {
                1000, 1000, 1000, 1000
        }, -1);
    }

    // 播放默认的通知提示音
    public static void startAlarm(Context context) {
        // MediaPlayer.create 返回的播放器已准备好，可直接播放
        MediaPlayer mMediaPlayer = MediaPlayer.create(context, getSystemDefultRingtoneUri(context));
        // When MediaPlayer.create fails it returns null. The resulting exception from the next
        // call is caught here and only logged, so no sound plays.
        try {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // No reference to the player is kept, so it is released in the completion
                    // callback once the sound ends.
                    mp.release();
                }
            });
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Uri getSystemDefultRingtoneUri(Context context) {
        // Returns the user's current default notification sound, which can be null when no default
        // is set.
        return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    public static boolean gPSIsOPen(Context context) {
        // Only the GPS provider is checked, so the result is false when only network-based
        // location is enabled.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * 程序是否在后台运行
     *
     * @param context
     * @return
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for the entry whose process name equals the package name, which is the app's main
        // process. Any importance other than IMPORTANCE_FOREGROUND counts as background, and no
        // matching entry gives false.
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    static public final String getPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, int dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The int cast truncates toward zero, so the 0.5 takes the sign of dip to round half away
        // from zero. With density 1.5, 3 dp gives (int)(4.5 + 0.5) = 5 and -3 dp gives (int)(-4.5
        // - 0.5) = -5.
        return (int) (dip * scale + 0.5f * (dip >= 0 ? 1 : -1));
    }
    /**
     * 将sp值转换为px值
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds to nearest for non-negative values. scaledDensity
        // includes the user's font size setting; 14 sp at 3.0 gives (int)42.5 = 42.
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * [分转成元]
     *
     * @param cent
     * @return
     */
    public static Float centToYuan(int cent) {
        // The division happens in float, so the BigDecimal holds the float's exact binary value
        // before rounding half up to two places. 1999 cents becomes 19.98999977..., which rounds
        // to 19.99.
        return new BigDecimal(Float.valueOf(cent) / 100).setScale(2, BigDecimal.ROUND_HALF_UP)
            .floatValue();
    }

    /**
     *    格式化手机号 13511112222=>135****2222
     */
    public static String formatPhone(String phone) {
        // Only strings of 11 or more characters are masked. The first 3 stay, indexes 3 to 6
        // become four asterisks, and everything from index 7 on is kept, so a 13-character input
        // keeps its last 6 characters. Null, empty or shorter input comes back unchanged.
        if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
            phone = phone.substring(0, 3) + "****" + phone.substring(7, phone.length());
        }
        return phone;
    }

    //判断网络是否可用
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Requires an actual connection, not just an active network. NetWorkStatus below only
        // checks that a network exists.
        return (info != null && info.isConnected());
    }

    public static String getUUID() {
        String s = UUID.randomUUID().toString();
        // Removes the four hyphens from the 36-character UUID, leaving 32 hexadecimal characters.
        return s.replace("-", "");
    }

    /**
     * 是否快速点击
     */
    public static boolean isFastDoubleClick() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        boolean isFastDoubleClick;
        // Only an accepted click moves lastClickTime, and the timer is shared by every caller.
        // Taps 500 ms apart at 1000, 1500 and 2000 are accepted, rejected, then accepted again.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            isFastDoubleClick = false;
        } else {
            isFastDoubleClick = true;
        }
        return isFastDoubleClick;
    }

    public static boolean NetWorkStatus(Context context) {
        ConnectivityManager cwjManager = (ConnectivityManager) context.
            getSystemService(Context.CONNECTIVITY_SERVICE);
        cwjManager.getActiveNetworkInfo();
        // Any active network counts, even one that is still connecting, unlike isNetworkConnected.
        return cwjManager.getActiveNetworkInfo() != null;
    }

    public static String formatNumber(float num) {
        // Always two decimals with at least one integer digit, using DecimalFormat's default
        // HALF_EVEN rounding and the default locale's separator. 3.5f gives "3.50" and 0.125f
        // gives "0.12".
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(num);
    }

    public static String formatNumber(float num, int detail) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Divides by detail first, so 1999 with detail 100 gives "19.99". A detail of 0 does not
        // throw, because float division yields infinity or NaN.
        return df.format(1.0f * num / detail);
    }
}
