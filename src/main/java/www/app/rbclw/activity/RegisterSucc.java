package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import www.app.rbclw.R;

/**
 * Shown after a registration succeeds; its button goes back to the login screen.
 */
public class RegisterSucc extends Activity {

	private TextView tvTitle;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_succ);

		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.register_succ);

		btnLogin = findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LoginActivity is normally still below the register screens: bring it back
				// rather than stacking a second one.
				Intent intent = new Intent(RegisterSucc.this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}
}
