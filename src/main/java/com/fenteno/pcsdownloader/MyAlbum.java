/*
 * Shows the signed-in user's albums in a list, opens a photo screen for the tapped album, and
 * mirrors a running download service's progress in a panel. onCreate registers a broadcast
 * receiver, loads an ad, reads the access token from the active session and sends one FQL request.
 * The response callback fills fb_photo_List and builds the adapter, and the click listener reads
 * that same list by position. onResume rebinds the progress views and fills them from static
 * fields on Dwnloadings when that service is running. The receiver then updates them on each
 * broadcast until a completed flag hides the panel.
 */
package com.fenteno.pcsdownloader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MyAlbum extends SherlockActivity {
	String token;
	JSONArray fb_my_albums;
	LayoutInflater inflater;
	/**
	 * Album rows in display order. After the load callback this is the adapter's backing list, so
	 * a list view position indexes it directly.
	 */
	private ArrayList<ArrayInfoClass> fb_photo_List = null;
	ListView listView;
	AQuery aq;
	/**
	 * Assigned by setlistener right after loadMyAlbum is called. It is read only inside the
	 * response callback, where it is attached to the list.
	 */
	AdapterView.OnItemClickListener listener;
	private Context context;
	/*ads*/

	private AdView mAdView;
	/*download variable*/
	private ViewGroup downloadView;
	/**
	 * These views are looked up again in initDownloadVariable on every resume. The receiver and
	 * the cancel button rely on them being set by then.
	 */
	private ProgressBar pBar;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	/*end*/
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String percentStr = bundle.getString("Percent");
				String comFile = bundle.getString("CompleteFile");
				String totFile = bundle.getString("TotalFile");
				// The percent and file counts arrive as strings and are shown as, for example,
				// "42%" and "3/10". The bar value is a double cut to an int, so 57.9 shows as 57.
				double propercent = bundle.getDouble("ProgresBarPercent");
				pBar.setProgress((int) propercent);
				txtViewPercent.setText(percentStr + "%");
				txtViewProgress.setText(comFile + "/" + totFile);
				// getBoolean gives false when the extra is absent, so the panel stays up until a
				// broadcast sets completed to true.
				boolean isCompleted = bundle.getBoolean("completed");
				if (isCompleted) {
					downloadView.setVisibility(View.GONE);
				}
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_album);
		initOnCreateActivity();
	}

	public void initOnCreateActivity() {
		// Any exception here is only printed and the remaining steps are skipped. A failure before
		// loadMyAlbum therefore leaves the list empty with no message.
		try {
			context = this;
			// Registered here and unregistered in onDestroy, so progress broadcasts with this
			// action are received for the whole life of the activity, even while it is paused.
			registerReceiver(receiver, new IntentFilter("com.fnx.service"));
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			// Ad
			ADI.adjustAdContainer(MyAlbum.this);
			mAdView = (AdView) findViewById(R.id.adView);
			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
			// Start loading the ad in the background.
			mAdView.loadAd(adRequest);
			// End Ad
			fb_photo_List = new ArrayList<ArrayInfoClass>();
			// Read once and reused, both in the request URL and as an extra for the next screen.
			token = Session.getActiveSession().getAccessToken();
			listView = (ListView) findViewById(R.id.my_album_listView);
			aq = new AQuery(this);
			// loading
			loadMyAlbum();
			setlistener();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setlistener() {
		listener = new AdapterView.OnItemClickListener() {
			@Override
			@SuppressLint("InlinedApi")
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				try {
					// The position maps straight into fb_photo_List because the adapter is backed
					// by this same list.
					ArrayInfoClass fb = fb_photo_List.get(position);
					Intent intent = new Intent(context, MyUploadPhoto.class);
					intent.putExtra("Access_token", token);
					intent.putExtra("User_Name", fb.getName());
					intent.putExtra("aid", fb.getAID());
					startActivity(intent);
					// Sets the animation for the activity start just made, so it must come right
					// after startActivity.
					overridePendingTransition(R.anim.in, R.anim.up);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		initDownloadVariable();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The panel is hidden on pause; onResume shows it again only if the service is still
		// running.
		downloadView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing the menu leaves only the Up button in the action bar.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}

	public void initDownloadVariable() {
		downloadView = (ViewGroup) findViewById(R.id.lay);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewProgress = (TextView) findViewById(R.id.downtxtView);
		txtViewPercent = (TextView) findViewById(R.id.percentTxtView);
		// The receiver only reacts to new broadcasts, so on resume the current values are read
		// from static fields to show progress at once.
		if (isMyServiceRunning()) {
			String percentStr = Dwnloadings.Percent;
			String comFile = Dwnloadings.CompleteFile;
			String totFile = Dwnloadings.TotalFile;
			double propercent = Dwnloadings.ProgresBarPercent;
			pBar.setProgress((int) propercent);
			txtViewPercent.setText(percentStr + "%");
			txtViewProgress.setText(comFile + "/" + totFile);
			downloadView.setVisibility(View.VISIBLE);
		}
		Button button = (Button) findViewById(R.id.cancelBtn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyAlbum.this, Dwnloadings.class);
				// The panel is hidden right away rather than waiting for a completed broadcast.
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});
	}

	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for Integer.MAX_VALUE entries lists every running service, and each is matched by
		// its fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (Dwnloadings.class.getName()
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void loadMyAlbum() {
		// An FQL multi-query: query2 refers to query1's cover ids through #query1, so albums and
		// cover photos come back in one request, each under its own fql_result_set.
		String fql = "{\"query1\":\"Select aid, owner,cover_pid, name, photo_count From album Where owner = me()\",\"query2\":\"select src, owner From photo Where pid in(Select cover_pid From #query1)\"}";
		String fb_my_album_url = "https://graph.facebook.com/fql?q="
				+ URLEncoder.encode(fql);
		fb_my_album_url += "&access_token=";
		fb_my_album_url += token;
		aq.progress(R.id.my_album_progressBar).ajax(fb_my_album_url,
				JSONObject.class, new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						super.callback(url, object, status);
						// A null object means the request failed or the body was not JSON. In that
						// case only a toast is shown and no adapter is set.
						if (object != null) {
							try {
								fb_my_albums = object.optJSONArray("data");
								// optJSONArray returns null when "data" is missing or is not an
								// array.
								if (fb_my_albums == null) {
									Toast.makeText(context,
											"No Album Found!",
											Toast.LENGTH_SHORT).show();
								} else if (fb_my_albums != null) {
									// Result index 0 is taken as query1 and index 1 as query2.
									// With fewer than two entries getJSONObject throws, the catch
									// below prints it, and the adapter is still built over
									// whatever the list holds.
									JSONObject fql_query_1 = fb_my_albums
											.getJSONObject(0);
									JSONObject fql_query_2 = fb_my_albums
											.getJSONObject(1);
									JSONArray pfql_result_set_1 = fql_query_1
											.getJSONArray("fql_result_set");
									JSONArray pfql_result_set_2 = fql_query_2
											.getJSONArray("fql_result_set");
									// Holds album name, count, aid and owner. Cover rows are
									// appended to fb_photo_List first and later replaced by these
									// objects.
									ArrayList<ArrayInfoClass> albumList = new ArrayList<ArrayInfoClass>();
									// fql result 1
									for (int i = 0; i < pfql_result_set_1
											.length(); i++) {

										JSONObject pfql_result = pfql_result_set_1
												.getJSONObject(i);
										ArrayInfoClass fbUser = new ArrayInfoClass();
										String name = pfql_result
												.getString("name");
										fbUser.setName(name);
										fbUser.setPhotoCunt(pfql_result
												.getString("photo_count"));
										fbUser.setAID(pfql_result
												.getString("aid"));
										fbUser.setOwnerID(pfql_result
												.getString("owner"));
										albumList.add(fbUser);
									}
									// These rows carry only src and owner and serve as temporary
									// holders for the cover URL.
									for (int j = 0; j < pfql_result_set_2
											.length(); j++) {
										ArrayInfoClass fbUser = new ArrayInfoClass();
										JSONObject pfql_result = pfql_result_set_2
												.getJSONObject(j);
										fbUser.setSRCURL(pfql_result
												.getString("src"));
										fbUser.setOwnerID(pfql_result
												.getString("owner"));
										fb_photo_List.add(fbUser);
									}
									// Pairs albums with cover photos by position, not by
									// cover_pid. The j-th cover row is taken to belong to the j-th
									// album, so query2 rows must come back in query1's order.
									// Albums past the last cover row are listed without one.
									for (int j = 0; j < fb_photo_List.size(); j++) {
										ArrayInfoClass fb_Name = fb_photo_List
												.get(j);
										ArrayInfoClass f_u_details = albumList
												.get(j);
										f_u_details.setSRCURL(fb_Name
												.getSRCURL());
										fb_photo_List.set(j, f_u_details);
									}
									// Example: with 5 albums and 3 covers, slots 0 to 2 already
									// hold albums with covers, and this loop appends albums 3 and
									// 4 without a cover URL.
									for (int j = fb_photo_List.size(); j < albumList
											.size(); j++) {
										fb_photo_List.add(albumList.get(j));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Built even after a JSONException, so partial results still display.
							ArrayAdapter<ArrayInfoClass> adapter = new ArrayAdapter<ArrayInfoClass>(
									MyAlbum.this, R.layout.activity_albm_row,
									fb_photo_List) {
								public View getView(int position,
										View convertView, ViewGroup parent) {
									ViewHolder holder;
									// A new row is inflated once and its child views are cached in
									// its tag. Recycled rows reuse those views instead of looking
									// them up again.
									if (convertView == null) {
										convertView = aq
												.inflate(
														convertView,
														R.layout.activity_albm_row,
														parent);
										holder = new ViewHolder();
										holder.iv = (ImageView) convertView
												.findViewById(R.id.imageView_album);
										holder.tv = (TextView) convertView
												.findViewById(R.id.name_album);
										holder.photo_count = (TextView) convertView
												.findViewById(R.id.photo_count);
										convertView.setTag(holder);
									} else {
										holder = (ViewHolder) convertView
												.getTag();
									}
									ArrayInfoClass fb = fb_photo_List
											.get(position);
									aq.id(holder.tv).text(fb.getName());
									aq.id(holder.photo_count).text(
											"Photo " + fb.getPhotoCunt());
									Bitmap default_image = aq
											.getCachedImage(R.drawable.ic_def);
									// shouldDelay is true while the list is scrolling fast and the
									// image is not already cached. The placeholder is shown in
									// that case so no fetch starts mid-fling.
									if (aq.shouldDelay(position, convertView,
											parent, fb.getSRCURL())) {
										aq.id(holder.iv).image(default_image,
												-1);
									} else {
										// Uses memory and file caching, a target width of 0 so no
										// downsampling, and the default image as a preset while
										// the cover loads.
										aq.id(holder.iv)
												.image(fb.getSRCURL(), true,
														true, 0, 0,
														default_image, 0, -1);
									}
									return convertView;
								}
							};
							// The click listener is attached only here, once the data and adapter
							// exist.
							aq.id(listView).adapter(adapter)
									.itemClicked(listener);
						} else {
							Toast.makeText(MyAlbum.this, R.string.no_my_album,
									Toast.LENGTH_SHORT).show();
						}

					}
				});

	}

	/**
	 * Caches a row's child views in the row's tag so that binding a recycled row skips
	 * findViewById.
	 */
	static class ViewHolder {
		ImageView iv;
		TextView tv;
		TextView photo_count;
		CheckBox cb;
	}
}
