/*
 * Shows the sign-in form, filled in from AppData, and sends the typed name and password to the
 * Login2 web method. The activity is its own WebServiceListener, so both of its requests answer in
 * onWebServiceReceive and are told apart by request id: 10 for the login and 0 for the device
 * list. A state of 0 starts the background services, stores the returned user fields in AppData,
 * asks for the device list and opens MainActivity. Any other state shows an error toast.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.service.Alert;
import www.app.rbclw.service.Message;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

/**
 * 登陆页面
 */
public class LoginActivity extends Activity implements View.OnClickListener, WebService.WebServiceListener {
    private EditText etUser;
    private EditText etPwd;
    private TextView tvForget;
    private Button btnLogin;
    private Button btnRegister;
    /**
     * The remember-password box; its state is loaded from AppData here and written back after a
     * successful login.
     */
    private CheckBox cb;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        this.requestWindowFeature (Window.FEATURE_NO_TITLE);
        this.setContentView (R.layout.activity_login);
        initView ();
    }

    private void initView () {
        etUser = findViewById (R.id.etUser);
        etPwd = findViewById (R.id.etPwd);
        etUser.setText (AppData.GetInstance (this).getUserName ());
        // The user name is always restored, but the saved password is shown only when remember was
        // on at the last successful login.
        etPwd.setText (AppData.GetInstance (this).getLoginRemember () ? AppData.GetInstance (this).getUserPass () : "");

        etUser.setOnEditorActionListener (new TextView.OnEditorActionListener () {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action or a key event with an unknown code,
                // so nothing else handles it; other actions return false and get the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode () == KeyEvent.KEYCODE_UNKNOWN)) {
                    return true;
                }
                return false;
            }
        });

        cb = findViewById (R.id.cb_rem);
        cb.setChecked (AppData.GetInstance (this).getLoginRemember ());
        tvForget = findViewById (R.id.tv_forget);
        btnLogin = findViewById (R.id.btn_login);
        btnRegister = findViewById (R.id.btn_register);
        tvForget.setOnClickListener (this);
        btnLogin.setOnClickListener (this);
        btnRegister.setOnClickListener (this);
    }

    @Override
    public void onClick (View v) {
        switch (v.getId ()) {
            case R.id.tv_forget:
                startActivity (new Intent (LoginActivity.this, ForgetPwd.class));
                break;
            case R.id.btn_register:
                startActivity (new Intent (LoginActivity.this, Register1.class));
                break;
            case R.id.btn_login:
                // Both fields are trimmed first, so input of only spaces counts as empty and gets
                // the toast instead of a request.
                if (!TextUtils.isEmpty (etUser.getText ().toString ().trim ()) && !TextUtils
                        .isEmpty (etPwd.getText ().toString ().trim ())) {
                    login ();
                } else {
                    Toast.makeText (LoginActivity.this, R.string.input_not_empty, Toast.LENGTH_SHORT).show ();
                }
                break;
        }
    }

    /**
     * 登陆
     */
    private void login () {
        // Request id 10 is the value onWebServiceReceive checks to recognise the login answer.
        WebService web = new WebService (LoginActivity.this, 10, false, "Login2");
        web.setURL ("http://203.0.113.10:8080/openapiv3.asmx");
        HashMap<String, Object> property = new HashMap<String, Object> ();
        property.put ("LoginName", etUser.getText ().toString ().trim ());
        // The trimmed password is sent, and the same trimmed text is what setUserPass stores after
        // success.
        property.put ("Pass", etPwd.getText ().toString ().trim ());
        property.put ("LoginAPP", "");
        property.put ("Key", "YOUR_SERVICE_KEY");
        web.addWebServiceListener (this);
        web.SyncGet (property);
    }

    @Override
    public void onWebServiceReceive (String methodName, int requestid, String result) {
        // Only id 10 is parsed as a login answer; id 0 belongs to the device list request made in
        // getDeviceList.
        if (requestid == 10) {
            try {
                JSONObject jo = new JSONObject (result);
                int state = jo.getInt ("state");
                // Any state other than 0 only shows the error toast and leaves the form as it is.
                if (state == 0) {
                    JSONObject o = jo.getJSONObject ("userInfo");
                    int userId = o.getInt ("userID");
                    String userName = o.getString ("userName");
                    // 这些字段不使用, 但缺少时登陆失败
                    o.getString ("loginName");
                    String timeZone = o.getString ("timeZone");
                    o.getString ("version");
                    o.getString ("appUrl");
                    String shoushi = o.getString ("shoushimm");
                    String loginKey = o.getString ("loginKey");
                    String key = o.getString ("key2018");

                    Intent s1Intent = new Intent (this, Message.class);
                    s1Intent.setPackage (getPackageName ());
                    // The Alert service starts only when alarms are enabled in AppData, while
                    // Message starts on every successful login.
                    if (AppData.GetInstance (this).getAlarmOpen ()) {
                        Intent s2Intent = new Intent (this, Alert.class);
                        s2Intent.setPackage (getPackageName ());
                        startService (s2Intent);
                    }
                    startService (s1Intent);

                    // These writes must come before getDeviceList, which reads the user id, time
                    // zone and key back from AppData to build its request.
                    AppData.GetInstance (this).setUserId (userId);
                    AppData.GetInstance (this).setTimeZone (timeZone);
                    AppData.GetInstance (this).setUserName (userName);
                    AppData.GetInstance (this).setLoginKey (loginKey);
                    AppData.GetInstance (this).setKey (key);
                    AppData.GetInstance (this).setPass (shoushi);
                    // Gesture unlock is turned on exactly when the server returned a non-empty
                    // gesture code.
                    AppData.GetInstance (this).setGestureState (!TextUtils.isEmpty (shoushi));
                    // The password is saved even when remember is off; initView uses the remember
                    // flag only to decide whether to show it.
                    AppData.GetInstance (this).setUserPass (etPwd.getText ().toString ().trim ());
                    AppData.GetInstance (this).setLoginRemember (cb.isChecked ());
                    getDeviceList ();
                    startActivity (new Intent (LoginActivity.this, MainActivity.class));
                    // Finishing removes the login screen, so Back from MainActivity does not
                    // return to it.
                    finish ();
                } else {
                    Toast.makeText (LoginActivity.this, R.string.waring_login_error, Toast.LENGTH_SHORT).show ();
                }
            } catch (JSONException e) {
                e.printStackTrace ();
            }
        } else if (requestid == 0) {
            new JSONException (result);
        }
    }

    /**
     * 初始化拿到所有设备
     */
    private void getDeviceList () {
        // Request id 0 sends this answer to the second branch of onWebServiceReceive.
        WebService ws = new WebService (LoginActivity.this, 0, true, "GetDeviceList");
        HashMap<String, Object> property = new HashMap<String, Object> ();
        property.put ("ID", AppData.GetInstance (this).getUserId ());
        property.put ("PageNo", "1");
        property.put ("PageCount", "1000");
        property.put ("TypeID", "0");
        property.put ("IsAll", true);
        property.put ("TimeZone", AppData.GetInstance (this).getTimeZone ());
        property.put ("Key", AppData.GetInstance (this).getKey ());
        ws.addWebServiceListener (this);
        ws.SyncGet (property);
    }
}
