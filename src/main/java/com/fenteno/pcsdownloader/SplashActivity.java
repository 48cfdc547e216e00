/*
 * Shows a login button that opens the active Facebook session with a login UI. The status callback
 * starts MainActivity and finishes this screen once the session is open. A "Logout" extra of any
 * value first closes the session and clears its token.
 */
package com.fenteno.pcsdownloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.fenteno.fbpicdownload.R;

/**
 * Signs in with Facebook and opens MainActivity. Started with the extra "Logout", it first closes
 * the active session and clears its token.
 */
public class SplashActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		if (getIntent().getStringExtra("Logout") != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.openActiveSession(SplashActivity.this, true, statusCallback);
			}
		});
	}

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Callbacks for states that are not open do nothing, so the button stays in place.
			if (session.isOpened()) {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}
	};
}
