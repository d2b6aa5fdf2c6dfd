/*
 * Collects a login name, SN and device phone number, checks them with the "ValidForgetPass" web
 * service and, when that succeeds, opens ResetPwdActivity with the same values. The confirm
 * handler keeps the trimmed inputs in fields so the reply callback can forward them. The reply is
 * read as a plain integer code that picks a toast or the next screen.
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

public class ForgetPwd extends Activity implements WebService.WebServiceListener {
	// 标题
	private TextView tvTitle;
	// 返回
	private ImageButton btnBack;
	private EditText etUsername;
	private EditText etSN;
	private EditText etSNTel;
	private Button btnConfirm;
	private String username;
	private String sn;
	private String snTel;
	/**
	 * Request id given to the web call and checked again in onWebServiceReceive.
	 */
	private static final int FORGET = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget);
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.forget_pwd);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		etUsername = findViewById(R.id.et_username);
		etSN = findViewById(R.id.et_sn);
		etSNTel = findViewById(R.id.et_sn_tel);
		btnConfirm = findViewById(R.id.btn_comfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				username = etUsername.getText().toString().trim();
				sn = etSN.getText().toString().trim();
				snTel = etSNTel.getText().toString().trim();
				// Any empty field after trimming blocks the request and shows a single input_em
				// toast.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(sn)
						|| TextUtils.isEmpty(snTel)) {
					Toast.makeText(ForgetPwd.this, R.string.input_em, Toast.LENGTH_SHORT)
							.show();
				} else {
					WebService web = new WebService(ForgetPwd.this, FORGET,
							true, "ValidForgetPass");
					HashMap<String, Object> property = new HashMap<String, Object>();
					property.put("LoginName", username);
					property.put("SN", sn);
					property.put("Key", "YOUR_API_KEY");
					property.put("DevicePhone", snTel);
					web.addWebServiceListener(ForgetPwd.this);
					web.SyncGet(property);
				}
			}
		});
	}

	@Override
	public void onWebServiceReceive(String methodName, int id, String result) {
		if (id == FORGET) {
			// The result is expected to be integer text; Integer.parseInt throws
			// NumberFormatException otherwise.
			int state = Integer.parseInt(result);
			switch (state) {
			// Code -1 shows zd_error, 0 shows name_empty, 1 moves on to the reset screen, and any
			// other code does nothing.
			case -1:
				Toast.makeText(this, R.string.zd_error, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Forwards the values stored at confirm time, then finishes so going back from the
				// reset screen skips this form.
				Intent intent = new Intent(this, ResetPwdActivity.class);
				intent.putExtra("name", username);
				intent.putExtra("tel", snTel);
				intent.putExtra("sn", sn);
				startActivity(intent);
				finish();
				break;
			}
		}
	}

}
