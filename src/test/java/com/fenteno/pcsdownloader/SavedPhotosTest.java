/*
 * Checks the saved-photo screens and the share target. MediaRows stands in for the MediaStore
 * images provider and serves one row per file the test wrote to external storage. The saved
 * screens group those rows into albums and page through a chosen album's files. share sends an
 * image to MainActivity and expects it copied under PhotoDownloader/Photos/DirectPhotos, passed to
 * the media scanner and opened with ACTION_VIEW.
 */
package com.fenteno.pcsdownloader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.fenteno.fbpicdownload.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavedPhotosTest extends AppHost {

	/** The device's MediaStore images, which Robolectric has no provider for. */
	public static class MediaRows extends ContentProvider {
		static List<File> files = new ArrayList<File>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row fills id, path, bucket, modification time and file name in that order, so
			// the caller's projection must name exactly five columns with those meanings.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (File file : files) {
				// A picture at the storage root has no bucket name.
				File folder = file.getParentFile();
				String bucket = folder.equals(Environment.getExternalStorageDirectory()) ? null : folder.getName();
				// indexOf serves as the id, so two equal files in the list would share one.
				cursor.addRow(new Object[] { files.indexOf(file), file.getPath(), bucket, file.lastModified(), file.getName() });
			}
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static File file(String path, byte[] content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	@Test
	public void savedPhotosGroupFoldersAndPageFromTheTappedFile() throws Exception {
		// files is static and shared by all tests, so it is cleared first.
		MediaRows.files.clear();
		// Five files in three folders (the root, Holidays with three, DCIM/Camera with one) give
		// three albums.
		for (String path : new String[] { "0.png", "FacebookPhotos/Holidays/1.png", "FacebookPhotos/Holidays/2.png",
				"DCIM/Camera/3.png", "FacebookPhotos/Holidays/4.png" }) {
			MediaRows.files.add(file(path, new byte[] { 1 }));
		}
		// Registered under the MediaStore authority, so the screen's image queries reach
		// MediaRows.
		Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY);
		SavedPhotos saved = entry(7, SavedPhotos.class);
		ListView albums = (ListView) saved.findViewById(R.id.save_pic_listView);
		awaitList(albums);
		// Row 1 is Holidays with its three files; the order of the other two rows is not asserted.
		assertEquals(3, albums.getAdapter().getCount());
		PhotoAlbumClass holidays = (PhotoAlbumClass) albums.getAdapter().getItem(1);
		assertEquals("Holidays", holidays.getAlbumName());
		assertEquals(3, holidays.getImageList().size());
		click(albums, 1);
		MyImageGridActivity grid = next(saved, MyImageGridActivity.class);
		GridView files = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(3, files.getAdapter().getCount());
		// Tapping the third file opens the pager at index 2 over all three of the album's files.
		click(files, 2);
		ViewPager pager = (ViewPager) next(grid, ImagePagerActivity.class).findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
	}

	/** Shares the image to MainActivity and returns what the copy it opens holds. */
	byte[] share(Uri image) throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		// The copy is made asynchronously, so the test waits until MainActivity starts the viewer.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File copy = new File(view.getData().getPath());
		assertTrue(copy.getPath().contains("/PhotoDownloader/Photos/DirectPhotos/"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getAbsolutePath()));
		return Files.readAllBytes(copy.toPath());
	}

	@Test
	public void aSharedImageIsCopiedScannedAndOpened() throws Exception {
		File shared = file("Download/shared.png", new byte[] { 7, 8, 9 });
		assertArrayEquals(new byte[] { 7, 8, 9 }, share(Uri.fromFile(shared)));
		Uri gallery = Uri.parse("content://media/external/images/media/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(gallery,
				new ByteArrayInputStream(new byte[] { 4, 5 }));
		assertArrayEquals(new byte[] { 4, 5 }, share(gallery));
	}
}
