/*
 * Each finished pattern goes straight to save, with no second drawing to confirm it. save sends
 * the user id, key and pattern text such as "0124" through WebService, and only a reply of 1
 * stores the pass locally, turns the lock on and closes the screen.
 */
package www.app.rbclw.lock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import www.app.rbclw.R;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

/**
 * Sets the gesture pass: the drawn pattern is saved on the server with SetShoushimm
 * (reply 1 on success) and locally, and the gesture lock is turned on.
 */
public class SetPasswordActivity extends Activity {

	private TextView tvTitle;
	private TextView tvTip;
	private ImageButton btnBack;
	private LocusPassWordView lpwv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_password);

		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.gesturePwd);
		tvTip = findViewById(R.id.tvTip);
		tvTip.setText(R.string.gesture_draw);

		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lpwv = findViewById(R.id.mLocusPassWordView);
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public boolean isSucc(boolean isSucc) {
				// Returning false makes the view clear the pattern after its pause, so the user
				// can draw again after a failed save.
				return false;
			}

			@Override
			public void onComplete(String mPassword) {
				save(mPassword);
			}
		});
	}

	/**
	 * The progress dialog shows because the third argument is true; if the request fails on the
	 * network no listener runs, so neither toast appears and the screen stays open.
	 */
	private void save(final String pass) {
		// The id 10 must match the check in the callback.
		WebService web = new WebService(this, 10, true, "SetShoushimm");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("Shoushimm", pass);
		property.put("Key", AppData.GetInstance(this).getKey());
		web.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String methodName, int id, String result) {
				if (id == 10) {
					// SyncGet calls back on the main thread, which the toasts and finish need; the
					// reply is the text of the XML answer's root element, e.g. "1".
					int state = Integer.parseInt(result);
					if (state == 1) {
						AppData.GetInstance(SetPasswordActivity.this).setPass(pass);
						AppData.GetInstance(SetPasswordActivity.this).setGestureState(true);
						Toast.makeText(SetPasswordActivity.this, R.string.save_succ, Toast.LENGTH_SHORT).show();
						finish();
					} else {
						// The local pass is kept; the user may draw again.
						Toast.makeText(SetPasswordActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		web.SyncGet(property);
	}
}
