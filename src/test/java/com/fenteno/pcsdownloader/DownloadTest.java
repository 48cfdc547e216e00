/*
 * Drives the photo download flow of MyUploadPhoto, ViewPhoto and the Dwnloadings service through
 * Robolectric, with Graph requests answered by GraphServer. Every AsyncTask stays queued until
 * runDownloads. So each test first checks what the screen asked for, then starts the service by
 * hand with startService, and only then lets downloads run and the main looper deliver progress.
 * Files are saved under FacebookPhotos/Holidays on external storage, and the tests check how many
 * that folder holds.
 */
package com.fenteno.pcsdownloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenteno.fbpicdownload.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppHost {

	/** The service's download task runs only when the test says so. */
	PausedExecutorService tasks = new PausedExecutorService();
	/**
	 * The counts on this folder assume it holds only what the current test downloaded.
	 */
	File holidays = new File(Environment.getExternalStorageDirectory(), "FacebookPhotos/Holidays");

	@Before
	public void holdTasks() {
		// Installed before each test, so tasks the service starts wait on this executor instead of
		// running.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** My photos, album Holidays (3 photos). */
	MyUploadPhoto holidaysGrid() throws InterruptedException {
		// Menu entry 0 opens MyAlbum, and row 0 of its list is Holidays, as the data file orders
		// it.
		MyAlbum albums = entry(0, MyAlbum.class);
		ListView list = (ListView) albums.findViewById(R.id.my_album_listView);
		awaitList(list);
		click(list, 0);
		MyUploadPhoto photos = next(albums, MyUploadPhoto.class);
		awaitList((GridView) photos.findViewById(R.id.album_gridView));
		return photos;
	}

	/** Starts the service the screen asked for, the way the system does, and returns its photos. */
	static ArrayList<ArrayInfoClass> startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Dwnloadings.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records startService, so the service is created and given start id 1
		// here by hand.
		Robolectric.buildService(Dwnloadings.class, intent).create().startCommand(0, 1);
		return (ArrayList<ArrayInfoClass>) intent.getSerializableExtra("PICURL");
	}

	void runDownloads() {
		// Runs the queued tasks, then idles the looper so results posted back to the main thread
		// reach the screen.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void selectAllDownloadsEachPhotoWithProgress() throws Exception {
		MyUploadPhoto photos = holidaysGrid();
		menu(photos, R.id.select_deselect);
		menu(photos, R.id.item_photo_down);
		View screen = photos.getWindow().getDecorView();
		// The progress layout shows while the download is pending and is gone after the last
		// photo.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lay).getVisibility());
		assertEquals(3, startService().size());
		runDownloads();
		assertEquals(3, holidays.list().length);
		assertEquals("3/3", text(screen, R.id.downtxtView));
		assertEquals("100%", text(screen, R.id.percentTxtView));
		assertEquals(View.GONE, screen.findViewById(R.id.lay).getVisibility());
	}

	@Test
	public void cancelStopsTheService() throws Exception {
		MyUploadPhoto photos = holidaysGrid();
		menu(photos, R.id.select_deselect);
		menu(photos, R.id.item_photo_down);
		photos.findViewById(R.id.cancelBtn).performClick();
		// Cancel must both stop the service and hide the progress layout.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(Dwnloadings.class.getName(), stopped.getComponent().getClassName());
		assertEquals(View.GONE, photos.findViewById(R.id.lay).getVisibility());
	}

	@Test
	public void nothingSelectedStartsNothing() throws Exception {
		MyUploadPhoto photos = holidaysGrid();
		menu(photos, R.id.item_photo_down);
		assertEquals(photos.getString(R.string.select_photo_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void aSelectionWhileTheServiceRunsIsAppended() throws Exception {
		MyUploadPhoto photos = holidaysGrid();
		menu(photos, R.id.select_deselect);
		menu(photos, R.id.item_photo_down);
		startService();
		// Lists Dwnloadings as running, so the screen's second download hands its selection to the
		// service instead of starting it again.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(photos, Dwnloadings.class);
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		services.add(running);
		shadowOf((ActivityManager) photos.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
		menu(photos, R.id.item_photo_down);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Idling first lets the handed-over selection arrive before the tasks run; six files and
		// 6/6 show both selections of three.
		shadowOf(Looper.getMainLooper()).idle();
		runDownloads();
		assertEquals(6, holidays.list().length);
		assertEquals("6/6", text(photos.getWindow().getDecorView(), R.id.downtxtView));
	}

	@Test
	public void viewerDownloadsThePhotoOnScreen() throws Exception {
		MyUploadPhoto photos = holidaysGrid();
		// Tapping grid cell 1 opens the viewer on the second photo, p2.
		click((GridView) photos.findViewById(R.id.album_gridView), 1);
		ActivityController<ViewPhoto> viewer = Robolectric.buildActivity(ViewPhoto.class,
				shadowOf(photos).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewPager) viewer.get().findViewById(R.id.pager)).getCurrentItem());
		menu(viewer.get(), R.id.item_photo_down);
		List<ArrayInfoClass> chosen = startService();
		assertEquals(1, chosen.size());
		assertTrue(chosen.get(0).getSRCBigUrl().endsWith("/photos/p2_b.png"));
		runDownloads();
		assertEquals(1, holidays.list().length);
		// A rotation re-creates the viewer and its pages from their saved state.
		viewer.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation the download item must still pick p2, so the pager position has to
		// survive the saved state.
		menu(viewer.get(), R.id.item_photo_down);
		assertTrue(startService().get(0).getSRCBigUrl().endsWith("/photos/p2_b.png"));
	}

	@Test
	public void leavingAScreenUnregistersItsProgressReceiver() {
		for (Class<? extends Activity> screen : List.of(MyFriendPhoto.class, NewsFeedPhoto.class, MyTagPhoto.class,
				MyFriendsGroups.class)) {
			Robolectric.buildActivity(screen).setup().destroy();
			// Once each screen is destroyed, no receiver may remain for the service's NOTIFICATION
			// broadcast.
			Intent progress = new Intent(Dwnloadings.NOTIFICATION);
			assertEquals(screen.getName(), 0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(progress).size());
		}
	}
}
