/*
 * Checks that signing in through SplashActivity reaches MainActivity's nine-entry menu, from My
 * Photos to Log Out, and that entry 8 returns to SplashActivity with the session closed and its
 * token cleared to an empty string.
 */
package com.fenteno.pcsdownloader;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.Session;
import com.fenteno.fbpicdownload.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppHost {

	@Test
	public void signInReachesTheMainMenu() {
		MainActivity main = signIn();
		assertTrue(Session.getActiveSession().isOpened());
		ListAdapter menu = ((ListView) main.findViewById(R.id.facebook_item_list)).getAdapter();
		assertEquals(9, menu.getCount());
		assertEquals("My Photos", ((ArrayInfoClass) menu.getItem(0)).getName());
		assertEquals("Log Out", ((ArrayInfoClass) menu.getItem(8)).getName());
	}

	@Test
	public void logOutClosesTheSession() {
		entry(8, SplashActivity.class);
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals("", Session.getActiveSession().getAccessToken());
	}
}
