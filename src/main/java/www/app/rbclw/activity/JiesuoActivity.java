/*
 * Verifies a drawn gesture pattern against the pattern string passed in the launching Intent, then
 * acts on the match according to two other extras. On a match in reset mode it asks the web
 * service to clear the stored gesture password and, on success, opens the screen for setting a new
 * one. On a match otherwise, a "pay" origin just closes the screen, while a "home" origin requests
 * the device list, clears the lock flag and closes. Repeated mismatches send the user to the login
 * screen with the stored user password emptied. Web service replies come back through
 * onWebServiceReceive, keyed by request id.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.lock.LocusPassWordView;
import www.app.rbclw.lock.SetPasswordActivity;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

public class JiesuoActivity extends Activity implements WebService.WebServiceListener {

	private LocusPassWordView lpwv;
	/**
	 * Parallel arrays indexed alike, rebuilt from each successful device list reply.
	 */
	String[] names, serialNumbers, phones;

	int[] deviceIds;

	/**
	 * Chooses between clearing the server-side gesture password and simply unlocking.
	 */
	private boolean isReset;

	private Toast toast;

	private String password;

	/**
	 * Mismatches counted so far; it is compared against 3 before each increment.
	 */
	private int count = 0;

	private String origin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jiesuo);
		Intent intent = getIntent();
		// Expected pattern, compared with the string the lock view reports when drawing completes.
		password = intent.getStringExtra("mima");
		isReset = intent.getBooleanExtra("isReset", false);
		origin = intent.getStringExtra("activity");
		lpwv = this.findViewById(R.id.mLocusPassWordView);
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public boolean isSucc(boolean isSucc) {
				return false;
			}

			@Override
			public void onComplete(String mPassword) {
				// Comparing in this order means a missing "mima" extra raises an exception instead
				// of counting as a mismatch.
				if (password.equals(mPassword)) {
					if (isReset) {
						WebService ws = new WebService(JiesuoActivity.this, 10,
								true, "SetShoushimm");
						HashMap<String, Object> property = new HashMap<String, Object>();
						property.put("Key", AppData.GetInstance(
								JiesuoActivity.this).getKey());
						property.put("UserID", AppData.GetInstance(
								JiesuoActivity.this).getUserId());
						// An empty Shoushimm value is what the request sends to clear the gesture
						// password.
						property.put("Shoushimm", "");
						ws.addWebServiceListener(JiesuoActivity.this);
						ws.SyncGet(property);
					} else {

						// Any origin other than "pay" or "home" leaves the activity open after a
						// correct pattern.
						if (origin.equals("pay")) {
							finish();
						} else if (origin.equals("home")) {
							WebService ws = new WebService(JiesuoActivity.this,
									100, true, "GetDeviceList");
							HashMap<String, Object> property = new HashMap<String, Object>();
							property.put("ID", AppData.GetInstance(null)
									.getUserId());
							property.put("PageNo", "1");
							property.put("PageCount", "1000");
							property.put("TypeID", "0");
							property.put("IsAll", true);
							property.put("TimeZone", AppData.GetInstance(null)
									.getTimeZone());
							property.put("Key", AppData.GetInstance(
									JiesuoActivity.this).getKey());
							ws.addWebServiceListener(JiesuoActivity.this);
							ws.SyncGet(property);

							// The lock flag is cleared right after the device list request is
							// issued, before its reply arrives.
							AppData.GetInstance(JiesuoActivity.this).setLock(
									false);
							finish();
						}
					}
				} else {
					// Attempts with count 0, 1, 2 and 3 each show an error, so the fifth mismatch
					// (count 4) goes to login.
					if (count <= 3) {
						showToast(getResources().getString(R.string.pass_error));
						lpwv.markError();
						count++;
					} else {
						showToast(getResources().getString(R.string.pass_fre));
						goLogin();
					}
				}
			}
		});
	}

	private void goLogin() {
		Intent intent = new Intent(JiesuoActivity.this, LoginActivity.class);
		// Resets the view and empties the stored user password before login opens.
		lpwv.resetPassWord("");
		AppData.GetInstance(JiesuoActivity.this).setUserPass("");
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// Request 100 loads the device list, request 10 clears the gesture password.
	@Override
	public void onWebServiceReceive(String method, final int id, final String rs) {
		Log.d("print", "---rs-" + rs);

		if (id == 100) {
			try {
				JSONObject obj = new JSONObject(rs);

				// A nonzero state takes the branch that shows the network error toast.
				int state = Integer.parseInt(obj.getString("state"));
				if (state == 0) {

					Log.d("print", "-----" + state);
					JSONArray arr = obj.getJSONArray("arr");
					names = new String[arr.length()];
					deviceIds = new int[arr.length()];
					serialNumbers = new String[arr.length()];
					phones = new String[arr.length()];
					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						names[i] = o.getString("name");
						deviceIds[i] = o.getInt("id");

						serialNumbers[i] = o.getString("sn");
						phones[i] = o.getString("phone");
					}
					// Only the first device's serial number is kept, and an empty list leaves the
					// stored one unchanged.
					if (serialNumbers.length > 0) {
						AppData.GetInstance(JiesuoActivity.this).setDeviceSN(
								serialNumbers[0]);
					}
				} else {
					Toast.makeText(JiesuoActivity.this,
							R.string.waring_internet_error, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (id == 10) {
			// This reply is plain text holding a number, where 1 means the clear succeeded.
			int i = Integer.parseInt(rs);
			if (i == 1) {
				AppData.GetInstance(JiesuoActivity.this).setPass("");
				Intent it1 = new Intent(JiesuoActivity.this,
						SetPasswordActivity.class);
				startActivity(it1);
				finish();

			} else {
				Toast.makeText(JiesuoActivity.this, R.string.reset_fail,
						Toast.LENGTH_SHORT).show();
				JiesuoActivity.this.finish();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void showToast(CharSequence msg) {
		// Reuses a single Toast so rapid failures replace its text rather than stacking new
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(JiesuoActivity.this, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}

		toast.show();
	}
}
