/*
 * Downloads a list of pictures in the background as a started service and saves each fetched
 * picture as a PNG on external storage. onStartCommand takes the ArrayInfoClass list from the
 * PICURL extra, sets up a progress notification and starts SaveProfileData, which fetches each
 * item through downloadBitmap and storeInSDCard and reports progress in the notification and
 * through publishResults broadcasts. While it runs, broadReceiver can append items to the same
 * list and sets isAdded so the task rescales its progress step. When the loop ends the task stops
 * the service, and onDestroy cancels the task and unregisters both receivers.
 */
package com.fenteno.pcsdownloader;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.fenteno.fbpicdownload.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("SimpleDateFormat")
public class Dwnloadings extends Service {

	public static final String PROGRESSBARPERCENT = "ProgresBarPercent";
	public static double ProgresBarPercent;
	public static final String PERCENT = "Percent";
	public static final String COMPLETEFILE = "CompleteFile";
	public static final String TOTALFILE = "TotalFile";
	public static String Percent;
	public static String CompleteFile;
	public static String TotalFile;

	NotificationManager notifyManager;
	NotificationCompat.Builder builder;
	// / value for local broadcaster
	public static final String ISCOMPLETED = "completed";
	public static final String NOTIFICATION = "com.fnx.service";
	public static final String LOCALNOTIFICATION = "com.android";
	public static final String DOWNLOADNOTIFICATION = "DownloadNotification";
	public static final String FILENAME = "filename";
	public static final String FILEPATH = "filepath";

	// The receiver appends on the main thread while the download task reads in the background.
	private List<ArrayInfoClass> fb_user_detais = null;
	/**
	 * Volatile because broadReceiver sets it on the main thread and the download task clears it on
	 * a worker thread, so each side sees the other's write.
	 */
	private volatile boolean isAdded = false;
	Context context;

	SaveProfileData downloadTask = null;

	private BroadcastReceiver broadReceiverForNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Appends additional picture urls to the running download list.
	 */

	private BroadcastReceiver broadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			if (extras != null) {

				ArrayList<String> unique_urls = new ArrayList<String>();
				ArrayList<ArrayInfoClass> reviewList = (ArrayList<ArrayInfoClass>) intent
						.getSerializableExtra("PICURL");

				if (reviewList != null && reviewList.size() != 0) {
					for (int i = 0; i < reviewList.size(); i++) {
						ArrayInfoClass url = reviewList.get(i);
						// Goes into the synchronized list the task is walking; since the loop
						// re-reads size on every pass, new items are downloaded in this run if the
						// loop has not yet ended.
						fb_user_detais.add(url);
					}
					isAdded = true;
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			fb_user_detais = new ArrayList<ArrayInfoClass>();
			// Wrapping keeps adds from broadReceiver and reads by the task from interleaving
			// within one call; a missing extra makes synchronizedList throw NullPointerException,
			// which the catch below logs, and no task starts.
			fb_user_detais = Collections.synchronizedList((ArrayList<ArrayInfoClass>) intent
					.getSerializableExtra("PICURL"));
			context = this;
			String ns = Context.NOTIFICATION_SERVICE;
			notifyManager = (NotificationManager) getSystemService(ns);
			// ///// notification setup
			builder = new NotificationCompat.Builder(this);
			builder.setContentTitle("Photo Download")
					.setContentText("Downloading")
					.setSmallIcon(R.drawable.ic_launcher);
			String notifStr = "1" + "/"
					+ String.valueOf(fb_user_detais.size() + "");
			builder.setContentInfo(notifStr);
			downloadTask = new SaveProfileData();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				downloadTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} // else execute is fine and parallel downloads will not work
			else {
				downloadTask.execute((Void[]) null);
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Not sticky, so if the system kills the service it is not restarted and the unfinished
		// batch is dropped.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// ////receiver for update download list; a sender needs the signature permission
		// DOWNLOAD, so only this app's own screens reach it
		registerReceiver(broadReceiver, new IntentFilter(LOCALNOTIFICATION),
				"com.fenteno.fbpicdownload.permission.DOWNLOAD", null);

		registerReceiver(broadReceiverForNotification, new IntentFilter(
				DOWNLOADNOTIFICATION));

		super.onCreate();
		int duration = Toast.LENGTH_SHORT;
		Toast.makeText(this, R.string.downloading_start, duration).show();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loop checks isCancelled before each item, so after this no new download is started.
		downloadTask.cancel(true);
		unregisterReceiver(broadReceiver);
		unregisterReceiver(broadReceiverForNotification);
		int duration = Toast.LENGTH_SHORT;
		Toast.makeText(this, R.string.downloading_complete, duration).show();
		builder.setContentText("Download complete").setProgress(0, 0, false);
		notifyManager.notify(0, builder.build());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		int duration = Toast.LENGTH_SHORT;
		Toast.makeText(this, R.string.service_low_memory, duration).show();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		CharSequence text = "Service start";
		int duration = Toast.LENGTH_SHORT;
		Toast.makeText(this, text, duration).show();
	}

	/**
	 * BackGround Async download
	 * 
	 */
	private class SaveProfileData extends AsyncTask<Void, Integer, Void> {

		public SaveProfileData() {

		}

		@Override
		protected void onPreExecute() {

		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			// b is the percent step per item and a and c add it up, e.g. 4 items give b = 25 and
			// totals of 25, 50, 75 and 100; with an empty list the loop never runs.
			double a = 0;
			double c = 0;
			double b = (100 / (double) fb_user_detais.size());

			for (int i = 0; i < fb_user_detais.size(); i++) {
				if (isCancelled()) {
					break;
				}
				boolean comp = false;
				// comp marks the item that is last at the time of this check; items appended later
				// can still follow it.
				if (fb_user_detais.size() == (i + 1)) {
					comp = true;
				}
				a += b;
				c += b;
				// recompute the step when urls were appended meanwhile
				if (isAdded == true) {
					isAdded = false;
					b = (100 / (double) fb_user_detais.size());
					a = b * (i + 1);
					c = b * (i + 1);
				}
				builder.setProgress(100, (int) a, false);
				notifyManager.notify(0, builder.build());

				String notifStr = String.valueOf((i + 1) + "");
				String notifStr1 = "/"
						+ String.valueOf(fb_user_detais.size() + "");
				builder.setContentInfo(notifStr + notifStr1);

				// The pattern has no fraction digits and rounds half-even, e.g. c = 12.5 formats
				// as 12 and 37.5 as 38.
				String per = new DecimalFormat("##").format(c);
				String persent = String.valueOf(per);
				String comFile = String.valueOf((i + 1) + "");
				String totFile = String.valueOf(fb_user_detais.size() + "");
				Percent = String.valueOf(per);
				CompleteFile = String.valueOf((i + 1) + "");
				TotalFile = String.valueOf(fb_user_detais.size() + "");
				ProgresBarPercent = a;
				ArrayInfoClass frnd = fb_user_detais.get(i);

				String url = frnd.getSRCBigUrl();
				try {
					// The standard URL is used only when the large one is null or empty; results
					// are broadcast either way, since downloadBitmap returns null on failure
					// instead of throwing.
					if (url == null || url.isEmpty()) {
						url = frnd.getSRCURL();
						downloadBitmap(url, frnd.getName());
						publishResults(persent, comFile, totFile, a, comp);
					} else {
						downloadBitmap(url, frnd.getName());
						publishResults(persent, comFile, totFile, a, comp);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Stopping the service runs onDestroy, which unregisters broadReceiver; items appended
			// after the loop's last size check are not downloaded.
			stopSelf();
			int duration = Toast.LENGTH_SHORT;
			Toast.makeText(context, R.string.downloading_complete, duration).show();
			builder.setContentText("Download complete").setProgress(0, 0, false);
			notifyManager.notify(0, builder.build());

		}
	}

	/**
	 * Method for downloading images bitmaps from remote url.
	 * 
	 * @param url
	 * @param name
	 *            name of the sub folder the photo is stored in
	 */
	public Bitmap downloadBitmap(String url, String name) {

		final DefaultHttpClient client;
		final HttpGet getRequest;
		// HttpGet rejects a malformed or missing URL with an exception, so such a URL returns null
		// here before any request is sent.
		try {
			client = new DefaultHttpClient();
			getRequest = new HttpGet(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode
						+ " while retrieving bitmap from " + url);
				return null;
			}
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					final Bitmap bitmap = BitmapFactory
							.decodeStream(inputStream);
					storeInSDCard(bitmap, name);
					return bitmap;

				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();

				}
			}
		} catch (Exception e) {
			getRequest.abort();
		} finally {
			// Runs on every path, including the early non-200 return, so each call's client is
			// shut down.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Stores the bitmap as a PNG file in the download folder on external
	 * storage.
	 * 
	 * @param finalBitmap
	 * @param name
	 */
	public void storeInSDCard(Bitmap finalBitmap, String name) {
		try {
			String rootPath = getResources().getString(R.string.download_path);
			String root = Environment.getExternalStorageDirectory().toString();
			// rootPath is joined to name with no separator, so a rootPath ending in / makes name a
			// subfolder, while one without makes name a suffix of the last folder's name.
			File myDir = new File(root + "/" + rootPath + name);
			String basePath = new File(root + "/" + rootPath).getCanonicalPath();
			String dirPath = myDir.getCanonicalPath();
			String prefix = rootPath.endsWith("/") ? basePath + File.separator
					: basePath;
			// Canonical paths resolve .. and links, so a name such as ../x that escapes the base
			// is logged and nothing is saved; when rootPath ends in /, the prefix carries a
			// trailing separator so a sibling folder like base + Other does not pass.
			if (!dirPath.equals(basePath) && !dirPath.startsWith(prefix)) {
				Log.w("ImageDownloader", "Folder outside download path: "
						+ name);
				return;
			}
			if (!myDir.isDirectory()) {
				myDir.mkdirs();
			}
			// Files are named by the time to the second; when that name exists, the loop tries
			// stamp_1.png, stamp_2.png and so on until one is free.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentDateandTime = sdf.format(new Date());
			String fName = currentDateandTime;
			String fname = fName + ".png";
			File file = new File(myDir, fname);
			for (int n = 1; file.exists(); n++) {
				file = new File(myDir, fName + "_" + n + ".png");
			}

			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				} finally {
					out.close();
				}
				MediaScannerConnection.scanFile(
						getApplicationContext(),
						new String[] { file.getAbsolutePath() },
						null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String path, Uri uri) {

							}

						});

			} catch (Exception ex) {
				ex.printStackTrace();

			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}

	}

	/**
	 * Broadcasts one item's progress on the NOTIFICATION action: the percent text, done and total
	 * counts as strings, the raw percent as a double and whether this was the last item.
	 */
	private void publishResults(String perstr, String comFile,
			String totFile, double pro, boolean comp) {
		Intent intent = new Intent(NOTIFICATION);
		intent.putExtra(PERCENT, perstr);
		intent.putExtra(COMPLETEFILE, comFile);
		intent.putExtra(TOTALFILE, totFile);
		intent.putExtra(PROGRESSBARPERCENT, pro);
		intent.putExtra(ISCOMPLETED, comp);

		sendBroadcast(intent);
	}
}
