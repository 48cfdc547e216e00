/*
 * The app's start in its host, Robolectric (README): starts the Graph replacement on
 * stubs/graph-data.json, points AQuery at it, launches SplashActivity, signs in and prints the
 * entries of the main menu it reaches.
 */
package com.fenteno.host;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.fenteno.fbpicdownload.R;
import com.fenteno.pcsdownloader.ArrayInfoClass;
import com.fenteno.pcsdownloader.MainActivity;
import com.fenteno.pcsdownloader.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		GraphServer graph = new GraphServer(new File("stubs/graph-data.json"));
		AjaxCallback.setSSF(graph.socketFactory());
		System.out.println("Graph replacement on http://127.0.0.1:" + graph.getPort());
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		System.out.println("SplashActivity: Log in");
		splash.findViewById(R.id.login_btn).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		ListView menu = (ListView) Robolectric.buildActivity(MainActivity.class, next).setup().get()
				.findViewById(R.id.facebook_item_list);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(next.getComponent().getClassName() + ":");
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("  " + i + ". " + ((ArrayInfoClass) menu.getAdapter().getItem(i)).getName());
		}
		graph.stop();
	}
}
