package com.fenteno.pcsdownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.fenteno.fbpicdownload.R;
import com.fenteno.host.GraphServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as its host would: against the Graph replacement on stubs/graph-data.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	static GraphServer graph;

	@Before
	public void pointAtGraph() throws Exception {
		if (graph == null) {
			graph = new GraphServer(new File("stubs/graph-data.json"));
		}
		AjaxCallback.setSSF(graph.socketFactory());
	}

	MainActivity signIn() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		splash.findViewById(R.id.login_btn).performClick();
		return next(splash, MainActivity.class);
	}

	/** Signs in, taps the main menu's entry and returns the screen it starts. */
	<T extends Activity> T entry(int position, Class<T> screen) {
		MainActivity main = signIn();
		click((ListView) main.findViewById(R.id.facebook_item_list), position);
		return next(main, screen);
	}

	/** Starts the activity that from started last, with the intent it gave. */
	<T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Creates the options menu as the device does on start, then selects the item. */
	static void menu(Activity screen, int itemId) {
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(screen).clickMenuItem(itemId);
	}

	static void click(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	/** Idles the main looper until the condition holds, so AQuery's callbacks can run. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static void awaitList(AdapterView<?> list) throws InterruptedException {
		await(() -> list.getAdapter() != null);
	}
}
