/*
 * Lets the user compose two SMS configuration messages for a device whose number arrives in the
 * "phone" intent extra. Each send button checks that its two fields are filled, builds the message
 * body and hands it to the system messaging app through ACTION_SENDTO with an smsto: URI; the user
 * still sends the text from that app. onResume repeats the lock check used by the other screens
 * and starts JiesuoActivity when a pass is stored and the lock flag is set.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import www.app.rbclw.R;
import www.app.rbclw.util.AppData;

public class DeviceSetActivity extends Activity implements View.OnClickListener {

	SharedPreferences sp;

	private ImageButton btnBack;

	private TextView tvTitle;

	/**
	 * Recipient number for both messages, read once in init from the launching intent.
	 */
	private String phone;

	private EditText editText_simBD;

	private EditText editText_passwordBD;

	private Button button_sendBD;

	private EditText editText_passwordXG;

	private EditText editText_passwordNXG;

	private Button button_sendXG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_set);
		init();
	}

	private void init() {
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.deviceSetting);

		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		// 接收设备号码
		phone = getIntent().getStringExtra("phone");

		editText_simBD = findViewById(R.id.editText_simBD);
		editText_passwordBD = findViewById(R.id.editText_passwordBD);
		editText_passwordXG = findViewById(R.id.editText_passwordXG);
		editText_passwordNXG = findViewById(R.id.editText_passwordNXG);
		button_sendBD = findViewById(R.id.button_sendBD);
		button_sendXG = findViewById(R.id.button_sendXG);

		button_sendBD.setOnClickListener(this);
		button_sendXG.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_sendBD:
			// Password is checked before the SIM number; the first empty field shows its own toast
			// and no intent is started.
			if (editText_passwordBD.getText().toString().trim().length() == 0) {
				Toast.makeText(DeviceSetActivity.this, R.string.dev_pass, Toast.LENGTH_SHORT).show();
			} else if (editText_simBD.getText().toString().trim().length() == 0) {
				Toast.makeText(DeviceSetActivity.this, R.string.GSM_pass, Toast.LENGTH_SHORT).show();
			} else {
				// The trimmed device number becomes the recipient in the smsto: URI.
				Uri uri = Uri.parse("smsto:" + phone.trim());
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				// Body is "BG" + password + "N" + SIM number; password 123456 and number
				// 13800000000 give "BG123456N13800000000".
				it.putExtra("sms_body", "BG"
						+ editText_passwordBD.getText().toString().trim()
						+ "N" + editText_simBD.getText().toString().trim());
				startActivity(it);
			}
			break;
		case R.id.button_sendXG:
			// Old password is checked before the new one, with a separate toast for each.
			if (editText_passwordXG.getText().toString().trim().length() == 0) {
				Toast.makeText(DeviceSetActivity.this, R.string.dev_old_pass, Toast.LENGTH_SHORT).show();
			} else if (editText_passwordNXG.getText().toString().trim().length() == 0) {
				Toast.makeText(DeviceSetActivity.this, R.string.dev_new_pass, Toast.LENGTH_SHORT).show();
			} else{
				Uri uri = Uri.parse("smsto:" + phone.trim());
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				// Body is "MM" + old password + "N" + new password; 123456 and 654321 give
				// "MM123456N654321".
				it.putExtra("sms_body", "MM"+editText_passwordXG.getText().toString().trim()
						+"N"+editText_passwordNXG.getText().toString().trim());
				startActivity(it);
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}
	/**
	 * Every time the screen returns, a stored pass together with the lock flag sends the user to
	 * JiesuoActivity, with the pass under "mima".
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(AppData.GetInstance(this).getPass())
				&& AppData.GetInstance(this).getLock()) {
			intent.setClass(this, JiesuoActivity.class);
			intent.putExtra("mima", AppData.GetInstance(this).getPass());
			intent.putExtra("activity", "home");
			startActivity(intent);
		}
	}
}
