/*
 * Stand-in for the Facebook SDK's Session (sign-in is not rebuilt here). It holds the members the
 * app calls: there is always an active session; signing in opens it at once with a token made
 * then, and closing it clears the token.
 */
package com.facebook;

import android.app.Activity;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession = new Session();

	private SessionState state = SessionState.CREATED;
	private String accessToken = "";

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		activeSession.state = SessionState.OPENED;
		activeSession.accessToken = UUID.randomUUID().toString().replace("-", "");
		callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = "";
	}
}
