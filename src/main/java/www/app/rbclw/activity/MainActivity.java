/*
 * Hosts three tabs (control, locate and setting), each backed by its own activity, and keeps
 * checking that the stored login is still valid. A Handler ticks once a second and calls
 * validLogin when its countdown runs out. A 3002 answer sends the user back to LoginActivity and
 * stops both the Alert service and the ticks. A broadcast receiver records Home key presses in
 * homeState and in the AppData lock flag, and onResume reads both to open the gesture unlock
 * screen. Selecting the locate tab warns when the stored hire date has passed.
 */
package www.app.rbclw.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.service.Alert;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

public class MainActivity extends TabActivity {

    private TabHost tabHost;
    /**
     * homeState is 1 normally and 2 after the Home key was pressed; onResume reads it and then
     * sets it back to 1.
     */
    int homeState = 1;

    /**
     * 倒计时 时间到了之后重新校验登录状态
     */
    private int countdown = 30;
    /**
     * countdownTime is the value countdown is reset to after each login check.
     */
    private int countdownTime = 30;
    /**
     * Each message decrements countdown and posts the next one 1000 ms later, so the loop runs
     * until its messages are removed. Starting at 30, countdown reaches 0 on the 30th tick. The
     * 31st tick sees 0, resets it to 30, validates and drops it to 29, so checks repeat about
     * every 31 seconds.
     */
    private Handler handler = new Handler () {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage (msg);
            if (countdown <= 0) {
                countdown = countdownTime;
                validLogin ();
            }
            countdown = countdown - 1;
            handler.sendEmptyMessageDelayed (0, 1000);
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        this.requestWindowFeature (Window.FEATURE_NO_TITLE);
        this.setContentView (R.layout.activity_main);
        initView ();
    }

    private void initView () {
        // Registered here and unregistered in onDestroy; ACTION_CLOSE_SYSTEM_DIALOGS carries the
        // reason extra that the receiver uses to spot the Home key.
        registerReceiver (mHomeKeyEventReceiver, new IntentFilter (Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        tabHost = getTabHost ();
        View _view_home = LayoutInflater.from (this).inflate (R.layout.main_tab_item_view, null);
        TextView _textView_home = _view_home.findViewById (R.id.tab_item_view_textview);
        ImageView _imageview_home = _view_home.findViewById (R.id
                .tab_item_view_imageview);
        _textView_home.setText (R.string.control);
        _imageview_home.setImageResource (R.drawable.selector_control);
        Intent _intent_home = new Intent ().setClass (this, HomeActivity.class);
        // Each tab inflates the same item layout afresh, sets its own label and selector icon, and
        // gets an intent naming the activity to show; onTabChanged compares against these tab
        // tags.
        tabHost.addTab (tabHost.newTabSpec ("tab_home").setIndicator (_view_home).setContent (_intent_home));
        View _view_locate = LayoutInflater.from (this).inflate (R.layout.main_tab_item_view, null);
        TextView _textView_locate = _view_locate.findViewById (R.id.tab_item_view_textview);
        ImageView _imageview_locate = _view_locate.findViewById (R.id
                .tab_item_view_imageview);
        _textView_locate.setText (R.string.locate);
        _imageview_locate.setImageResource (R.drawable.selector_locate);
        Intent _intent_locate = new Intent ().setClass (this, LocateActivity.class);
        tabHost.addTab (tabHost.newTabSpec ("tab_position").setIndicator (_view_locate).setContent (_intent_locate));
        View _view_setting = LayoutInflater.from (this).inflate (R.layout.main_tab_item_view, null);
        TextView _textView_setting = _view_setting.findViewById (R.id.tab_item_view_textview);
        ImageView _imageview_setting = _view_setting.findViewById (R
                .id.tab_item_view_imageview);
        _textView_setting.setText (R.string.setting);
        _imageview_setting.setImageResource (R.drawable.selector_setting);
        Intent _intent_setting = new Intent ();
        _intent_setting.setClass (this, SettingActivity.class);
        tabHost.addTab (tabHost.newTabSpec ("tab_more").setIndicator (_view_setting).setContent
                (_intent_setting));

        tabHost.setOnTabChangedListener (new TabHost.OnTabChangeListener () {
            @Override
            public void onTabChanged (String tabId) {
                Log.e ("print", "---tabId---" + tabId);
                // Only the locate tab, tagged tab_position, triggers the hire date check.
                if (tabId.equals ("tab_position")) {
                    String hireDate = AppData.GetInstance (MainActivity.this).getHireDate ();
                    // The hire date must be in yyyy-MM-dd HH:mm:ss form and is read in the
                    // device's default time zone; a string that does not parse lands in the catch,
                    // and no dialog appears.
                    SimpleDateFormat one = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                    Date date1 = new Date (System.currentTimeMillis ());
                    try {
                        Date date2 = one.parse (hireDate);
                        // A hire date earlier than now shows the reminder, and it shows again
                        // every time the tab is selected. The confirm button only closes it, and
                        // the other button opens PayActivity.
                        if (date2.before (date1)) {
                            new AlertDialog.Builder (MainActivity.this).setTitle (R.string.promot)
                                    .setMessage (R.string
                                            .owe_tips).setPositiveButton (R
                                    .string.confirm, new DialogInterface.OnClickListener () {
                                public void onClick (DialogInterface dialog, int which) {
                                    dialog.dismiss ();
                                }
                            }).setNegativeButton (R.string.xufei, new DialogInterface.OnClickListener () {
                                public void onClick (DialogInterface dialog, int which) {
                                    Intent _intent = new Intent ();
                                    _intent.setClass (MainActivity.this, PayActivity.class);
                                    startActivity (_intent);
                                }
                            }).show ();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace ();
                    }
                }
            }
        });
        // The first tick is posted a second from now, and validLogin also runs once right away, so
        // a stale login is caught at start.
        handler.sendEmptyMessageDelayed (0, 1000);
        validLogin ();
    }

    @Override
    protected void onResume () {
        super.onResume ();
        IntentFilter filter = new IntentFilter ();
        filter.addAction ("com.fw.gps.device");
        // The lock is checked only on the first resume after a Home press; JiesuoActivity gets the
        // stored gesture code as mima and home as the activity extra.
        if (homeState == 2) {
            Intent _intent = new Intent ();
            String pass = AppData.GetInstance (this).getPass ();
            // With no stored gesture code there is no lock screen, even when the lock flag is set.
            if (!TextUtils.isEmpty (pass)) {
                if (AppData.GetInstance (this).getLock ()) {
                    _intent.setClass (this, JiesuoActivity.class);
                    _intent.putExtra ("mima", pass);
                    _intent.putExtra ("activity", "home");
                    startActivity (_intent);
                }
            }
        }
        // Resetting here means resumes that did not follow a Home press skip the lock check.
        homeState = 1;
    }

    /**
     * 校验登录状态
     */
    private void validLogin () {
        // The answer is handled by the anonymous listener below, not by the activity itself.
        WebService web = new WebService (MainActivity.this, 10, false, "ValidLoginAPP");
        HashMap<String, Object> property = new HashMap<String, Object> ();
        property.put ("UserID", AppData.GetInstance (this).getUserId ());
        property.put ("LoginKey", AppData.GetInstance (this).getLoginKey ());
        property.put ("Key", AppData.GetInstance (this).getKey ());
        web.addWebServiceListener (new WebService.WebServiceListener () {
            @Override
            public void onWebServiceReceive (String methodName, int requestid, String result) {
                Log.e ("print", "_----result--" + result);
                // An empty result is ignored, and any state other than 3002 leaves the session
                // running.
                if (!TextUtils.isEmpty (result)) {
                    try {
                        JSONObject jo = new JSONObject (result);
                        int state = jo.getInt ("state");
                        switch (state) {
                            // 3002 ends the session: LoginActivity opens, this activity finishes,
                            // the Alert service stops and queued ticks are removed, so validLogin
                            // is not called again.
                            case 3002:
                                startActivity (new Intent (MainActivity.this, LoginActivity
                                        .class));
                                MainActivity.this.finish ();
                                Intent s2Intent = new Intent (MainActivity.this, Alert
                                        .class);
                                s2Intent.setPackage (getPackageName ());
                                stopService (s2Intent);
                                // handler is set to null in onDestroy, so it is checked before
                                // use.
                                if (handler != null) {
                                    handler.removeMessages (0);
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace ();
                    }
                }
            }
        });
        web.SyncGet (property);
    }

    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver () {
        // These are the values matched against the reason extra of the close-system-dialogs
        // broadcast.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";//home key
        String SYSTEM_HOME_KEY_LONG = "recentapps";//long home key

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if (action.equals (Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra (SYSTEM_REASON);
                if (TextUtils.equals (reason, SYSTEM_HOME_KEY)) {
                    //表示按了home键,程序到了后台
                    homeState = 2;
                    // Setting the lock flag together with homeState = 2 is what makes onResume
                    // show the unlock screen.
                    AppData.GetInstance (MainActivity.this).setLock (true);
                }
            }
        }
    };

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        if (mHomeKeyEventReceiver != null) {
            // unregisterReceiver throws when the receiver is not registered, so the call is
            // wrapped.
            try {
                unregisterReceiver (mHomeKeyEventReceiver);
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }
        if (handler != null) {
            // Removing queued ticks and dropping the reference stops the one-second loop once the
            // activity is gone.
            handler.removeMessages (0);
            handler = null;
        }
    }
}
