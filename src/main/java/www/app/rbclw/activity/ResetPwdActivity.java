/*
 * Lets a user set a new password for an account identified by the sn, tel and name extras that
 * onCreate reads from the launching intent. The confirm button checks that both password fields
 * are filled and equal, then sends the new password with those extras to the SetPassword web
 * method. WebService reports back through onWebServiceReceive, which turns the numeric reply into
 * a toast and closes the screen.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import www.app.rbclw.R;
import www.app.rbclw.util.WebService;

public class ResetPwdActivity extends Activity implements WebService.WebServiceListener {
    private TextView tvTitle;
    private Button btnConfirm;
    private EditText etPwd, etPwd2;
    private ImageButton ivBack;
    /**
     * Request id given to WebService and checked in onWebServiceReceive, so only the reply to this
     * call is handled.
     */
    private static final int RESET = 100;
    /**
     * Account identifiers read from the intent in onCreate; they are sent unchanged as LoginName,
     * SN and DevicePhone.
     */
    private String sn, tel, name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_resetpwd);
        Intent intent = getIntent();
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.resetpwd);
        sn = intent.getStringExtra("sn");
        tel = intent.getStringExtra("tel");
        name = intent.getStringExtra("name");
        btnConfirm = findViewById(R.id.btn_comfirm);
        etPwd = findViewById(R.id.et_pwd);
        etPwd2 = findViewById(R.id.et_pwd2);
        ivBack = findViewById(R.id.btnBack);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so input made only of spaces counts as empty, and
                // leading or trailing spaces are not part of the new password.
                String pwd = etPwd.getText().toString().trim();
                String pwd2 = etPwd2.getText().toString().trim();
                if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwd2)) {
                    Toast.makeText(ResetPwdActivity.this, R.string.input_newPwd,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The comparison happens after trimming, so "abc " and "abc" count as the same
                // password.
                if (!pwd.equals(pwd2)) {
                    Toast.makeText(ResetPwdActivity.this, R.string.pwd_not_same,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // 调用重置密码接口
                WebService web = new WebService(ResetPwdActivity.this, RESET, true, "SetPassword");
                HashMap<String, Object> property = new HashMap<String, Object>();
                property.put("LoginName", name);
                property.put("SN", sn);
                property.put("DevicePhone", tel);
                property.put("Key", "<API_KEY>");
                property.put("NewPass", pwd);
                // The listener is registered before SyncGet is issued, so the reply is delivered
                // to this activity's onWebServiceReceive.
                web.addWebServiceListener(ResetPwdActivity.this);
                web.SyncGet(property);
            }
        });
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        // The reply is read as a bare integer: 1 means success, 0 means an unknown user and -1
        // means a wrong SN. Any other value shows no toast.
        if (id == RESET) {
            int status = Integer.parseInt(result);
            switch (status) {
                case 1:
                    Toast.makeText(ResetPwdActivity.this, R.string.pwd_reset_succ,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(ResetPwdActivity.this, R.string.user_not_exist,
                            Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    Toast.makeText(ResetPwdActivity.this, R.string.sn_error,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            // The screen closes after every reply to RESET, whatever the status, so a failed
            // attempt also returns to the previous screen.
            finish();
        }
    }
}
