/*
 * Shows an about screen whose title, back button and version label are filled in at creation. The
 * label is the version string resource followed by the installed package's version name. On every
 * resume, if a stored password is non-empty and the lock flag is set, it starts JiesuoActivity
 * with the password and the tag "home". The web service callback is empty.
 */
package www.app.rbclw.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import www.app.rbclw.R;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.GPSApplication;
import www.app.rbclw.util.WebService.WebServiceListener;

public class AboutActivity extends Activity implements WebServiceListener {

	private ImageButton btnBack;
	private TextView tvTitle, tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.aboutUs);

		btnBack = findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		PackageManager pm = GPSApplication.getInstance()
				.getApplicationContext().getPackageManager();
		PackageInfo pi;
		try {
			// Flag 0 requests no extra package details. If the package lookup throws, the label
			// keeps its layout text.
			pi = pm.getPackageInfo(GPSApplication.getInstance()
					.getApplicationContext().getPackageName(), 0);
			 ((TextView) findViewById(R.id.textView_About))
			.setText(getResources().getString(R.string.version) + pi.versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onWebServiceReceive(String methodName, int requestCode, String result) {

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = new Intent();
		// This check runs on each return to the screen, not only at creation, so the lock screen
		// is shown again after the app resumes.
		if (!TextUtils.isEmpty(AppData.GetInstance(this).getPass()) 
				&& AppData.GetInstance(this).getLock()) {
			intent.setClass(this, JiesuoActivity.class);
			intent.putExtra("mima",AppData.GetInstance(this).getPass());						
			intent.putExtra("activity", "home");
			startActivity(intent);
		}
	}
}
