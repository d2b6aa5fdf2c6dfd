/*
 * First registration step: reads the device serial number, refuses a blank one with a toast, and
 * otherwise passes it to Register2 as the sn extra. Finishing after the hand-off keeps this screen
 * out of the back stack.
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

public class Register1 extends Activity {

	private EditText etSN;
	private Button btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register1);

		etSN = findViewById(R.id.etSN);
		btnNext = findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Register1.this, Register2.class);
				// The input is trimmed first, so one made only of spaces counts as empty.
				String sn = etSN.getText().toString().trim();
				if (TextUtils.isEmpty(sn)) {
					Toast.makeText(Register1.this, R.string.input_device_sn, Toast.LENGTH_SHORT).show();
				} else {
					intent.putExtra("sn", sn);
					startActivity(intent);
					finish();
				}
			}
		});

	}
}
