/*
 * Checks each main-menu entry's list and grid screens against stubs/graph-data.json as GraphServer
 * serves it, by reading the ArrayInfoClass items behind each adapter. names and photos first wait
 * for the screen's asynchronous load to set an adapter, then collect item names or thumbnail URLs.
 * photos strips the server's base, so the expected values are the data file's /photos/ paths.
 * Entries 0 to 6 open MyAlbum, MyFriendsAlbum, MorePhotos, NewsFeedPhoto, MyLovePages, MyTagPhoto
 * and MyFriendsGroups.
 */
package com.fenteno.pcsdownloader;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.facebook.Session;
import com.fenteno.fbpicdownload.R;
import com.fenteno.host.GraphServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PhotoListsTest extends AppHost {

	static List<String> names(AdapterView<?> list) throws InterruptedException {
		awaitList(list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((ArrayInfoClass) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** The photos a grid shows, as paths on the Graph replacement. */
	static List<String> photos(AdapterView<?> grid) throws InterruptedException {
		awaitList(grid);
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String url = ((ArrayInfoClass) grid.getAdapter().getItem(i)).getSRCURL();
			// String.valueOf turns a missing URL into "null", which is how the Empty album, which
			// has no cover, appears in the expected list.
			urls.add(String.valueOf(url).replace("http://127.0.0.1:" + graph.getPort(), ""));
		}
		return urls;
	}

	@Test
	public void myPhotosListsAlbumsThenAnAlbumsPhotos() throws Exception {
		MyAlbum albums = entry(0, MyAlbum.class);
		ListView list = (ListView) albums.findViewById(R.id.my_album_listView);
		assertEquals(List.of("Holidays", "Family", "Empty"), names(list));
		assertEquals(List.of("/photos/p1_s.png", "/photos/p4_s.png", "null"), photos(list));
		// The photo count is kept as text.
		assertEquals("3", ((ArrayInfoClass) list.getAdapter().getItem(0)).getPhotoCunt());
		click(list, 0);
		GridView grid = (GridView) next(albums, MyUploadPhoto.class).findViewById(R.id.album_gridView);
		assertEquals(List.of("/photos/p1_s.png", "/photos/p2_s.png", "/photos/p3_s.png"), photos(grid));
		assertEquals("Holidays", names(grid).get(0));
		ImageView thumbnail = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView1);
		// Thumbnails load asynchronously; GraphServer's images are 64 pixels wide, so a width of
		// 64 shows the bitmap came from the server.
		await(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 64);
	}

	@Test
	public void friendsPhotosWithSearch() throws Exception {
		MyFriendsAlbum friends = entry(1, MyFriendsAlbum.class);
		ListView list = (ListView) friends.findViewById(R.id.album_listView);
		assertEquals(List.of("Anna Smith", "Brenda Lee", "Carlos Diaz", "Dana White"), names(list));
		menu(friends, R.id.menu_search);
		// The filter matches part of a name regardless of case: "AN" keeps Anna Smith and Dana
		// White, but not Brenda Lee or Carlos Diaz.
		friends.editsearch.setText("AN");
		assertEquals(List.of("Anna Smith", "Dana White"), names(list));
		// With "lee" only Brenda Lee is left, in row 0, so the click opens her photos.
		friends.editsearch.setText("lee");
		click(list, 0);
		GridView grid = (GridView) next(friends, MyFriendPhoto.class).findViewById(R.id.p_fb_friend);
		assertEquals(List.of("/photos/p10_s.png", "/photos/p11_s.png"), photos(grid));
		assertEquals("Brenda Lee", names(grid).get(0));
	}

	@Test
	public void morePhotosShowsAPageWithSixteenPhotos() throws Exception {
		MorePhotos more = entry(2, MorePhotos.class);
		GridView grid = (GridView) more.findViewById(R.id.p_fb_friend);
		List<String> photos = photos(grid);
		assertEquals(16, photos.size());
		assertEquals("/photos/p30_s.png", photos.get(0));
		assertEquals("TopPhotos", names(grid).get(0));
	}

	@Test
	public void morePhotosStopsWhenNoPageHasSixteenPhotos() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/graph-data.json")), "UTF-8"));
		JSONArray photos = data.getJSONArray("photo");
		// Keeps the first ten photos owned by 500 and removes the rest; the i-- revisits the index
		// that each removal shifts the next row into.
		for (int i = 0, kept = 0; i < photos.length(); i++) {
			if (photos.getJSONObject(i).getString("owner").equals("500") && ++kept > 10) {
				photos.remove(i--);
			}
		}
		File few = File.createTempFile("graph-data", ".json");
		Files.write(few.toPath(), data.toString().getBytes("UTF-8"));
		// A second server over the trimmed data: AjaxCallback points at it for this test only, and
		// finally stops it.
		GraphServer server = new GraphServer(few);
		try {
			AjaxCallback.setSSF(server.socketFactory());
			MorePhotos more = entry(2, MorePhotos.class);
			await(() -> ShadowToast.getLatestToast() != null);
			// With no page of sixteen photos left, the screen shows its no_friends_album toast and
			// sets no adapter.
			assertEquals(more.getString(R.string.no_friends_album), ShadowToast.getTextOfLatestToast());
			assertEquals(null, ((GridView) more.findViewById(R.id.p_fb_friend)).getAdapter());
		} finally {
			server.stop();
		}
	}

	@Test
	public void newsFeedShowsEachPhotoOfThePosts() throws Exception {
		GridView grid = (GridView) entry(3, NewsFeedPhoto.class).findViewById(R.id.p_fb_friend);
		assertEquals(List.of("/photos/f1_a.png", "/photos/f2_a.png", "/photos/f3_s.png"), photos(grid));
		// Big URLs come back resolved to absolute URLs, so the port is part of the expected value.
		String big = ((ArrayInfoClass) grid.getAdapter().getItem(0)).getSRCBigUrl();
		assertEquals("http://127.0.0.1:" + graph.getPort() + "/photos/f1_b.png", big);
	}

	@Test
	public void pagePhotosWithSearch() throws Exception {
		MyLovePages pages = entry(4, MyLovePages.class);
		ListView list = (ListView) pages.findViewById(R.id.facebook_pg);
		assertEquals(List.of("Mountain Hikers", "Jazz Club"), names(list));
		menu(pages, R.id.menu_search);
		pages.editsearch.setText("jazz");
		assertEquals(List.of("Jazz Club"), names(list));
		click(list, 0);
		// A page's photos open in MyFriendPhoto, the same grid as a friend's.
		GridView grid = (GridView) next(pages, MyFriendPhoto.class).findViewById(R.id.p_fb_friend);
		assertEquals(List.of("/photos/p52_s.png"), photos(grid));
	}

	@Test
	public void taggedPhotos() throws Exception {
		GridView grid = (GridView) entry(5, MyTagPhoto.class).findViewById(R.id.p_fb_friend);
		assertEquals(List.of("/photos/p10_s.png", "/photos/p12_s.png"), photos(grid));
	}

	@Test
	public void groupPhotos() throws Exception {
		MyFriendsGroups groups = entry(6, MyFriendsGroups.class);
		ListView list = (ListView) groups.findViewById(R.id.fb_group_listView);
		assertEquals(List.of("Photo Walkers", "Cyclists"), names(list));
		click(list, 0);
		GridView grid = (GridView) next(groups, MyFriendPhoto.class).findViewById(R.id.p_fb_friend);
		assertEquals(List.of("/photos/p20_s.png", "/photos/p21_s.png", "/photos/p22_s.png"), photos(grid));
		assertEquals("Photo Walkers", names(grid).get(0));
	}

	@Test
	public void aGraphErrorLeavesTheScreenWithItsOwnToast() throws Exception {
		// Closing the session leaves an empty token, which GraphServer rejects, so the screen must
		// show its own toast and set no adapter.
		Session.getActiveSession().closeAndClearTokenInformation();
		MyAlbum albums = Robolectric.setupActivity(MyAlbum.class);
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(albums.getString(R.string.no_my_album), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ((ListView) albums.findViewById(R.id.my_album_listView)).getAdapter());
	}

	@Test
	public void selectAllAndDownloadBeforeThePhotosLoadAskForASelection() throws Exception {
		Session.getActiveSession().closeAndClearTokenInformation();
		for (Class<? extends Activity> grid : List.of(MorePhotos.class, MyFriendPhoto.class)) {
			// Each screen gets an empty token and its menu is used at once, so no photos have
			// loaded when select-all runs.
			Activity screen = Robolectric.buildActivity(grid, new Intent().putExtra("Access_token", "")).setup().get();
			menu(screen, R.id.select_deselect);
			menu(screen, R.id.item_photo_down);
			assertEquals(grid.getName(), screen.getString(R.string.select_photo_first), ShadowToast.getTextOfLatestToast());
		}
	}
}
