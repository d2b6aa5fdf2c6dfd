/*
 * Second registration step: checks the phone number and the two password entries, then forwards
 * sn, tel, pwd and type 1 to Register3, where type 1 selects register mode. The checks run in
 * order, so an empty phone is reported before any password problem.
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
import android.widget.Toast;

import www.app.rbclw.R;

public class Register2 extends Activity {

	private EditText etTel, etPwd, etPwd2;
	private String sn;

	private Button btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register2);

		// Serial number from Register1. If it arrives empty, a valid form goes no further, because
		// the last branch needs it and shows no message.
		sn = getIntent().getStringExtra("sn");

		etTel = findViewById(R.id.etPhone);
		etPwd = findViewById(R.id.etPwd1);
		etPwd2 = findViewById(R.id.etPwd2);

		btnNext = findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tel = etTel.getText().toString().trim();
				// Both passwords are trimmed before they are compared, so surrounding spaces are
				// dropped from the password passed on.
				String pwd = etPwd.getText().toString().trim();
				String pwd2 = etPwd2.getText().toString().trim();

				if (TextUtils.isEmpty(tel)) {
					Toast.makeText(Register2.this, R.string.input_phone_num, Toast.LENGTH_SHORT)
							.show();
				} else if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwd2)) {
					Toast.makeText(Register2.this, R.string.pass_setEmp, Toast.LENGTH_SHORT)
							.show();
				} else if (!pwd.equals(pwd2)) {
					Toast.makeText(Register2.this, R.string.pwd_not_same, Toast.LENGTH_SHORT)
							.show();
				} else if (!TextUtils.isEmpty(sn)) {
					Intent intent = new Intent(Register2.this, Register3.class);
					intent.putExtra("sn", sn);
					intent.putExtra("tel", tel);
					intent.putExtra("pwd", pwd);
					intent.putExtra("type", 1);
					startActivity(intent);
					finish();
				}
			}
		});

	}
}
