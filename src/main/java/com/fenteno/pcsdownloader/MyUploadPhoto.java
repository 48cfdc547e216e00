/*
 * Shows the photos of one album in a selectable grid and passes the selected ones to the
 * Dwnloadings service for download. onCreate reads the token, user name and album id from the
 * launching intent, and loadAlbum then queries the Facebook Graph FQL endpoint to fill
 * fb_photo_List. The grid adapter, the checkboxes, the select-all menu item and downloadStart all
 * read and change the selection flags in that one list. Download progress reaches the screen two
 * ways: onResume copies the service's static progress fields when the service is already running,
 * and the registered receiver updates the same bar and texts on each broadcast.
 */
package com.fenteno.pcsdownloader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUploadPhoto extends SherlockActivity {
	ArrayAdapter<ArrayInfoClass> adapter;
	String aid, token, user_name;
	GridView list_view;

	AdapterView.OnItemClickListener listener;
	JSONArray fb_my_albums;
	/**
	 * One entry per photo returned by the query, each carrying its own selection flag; it starts
	 * empty and is replaced by a new list once the query answers.
	 */
	private ArrayList<ArrayInfoClass> fb_photo_List = null;
	AQuery aq;
	private AdView mAdView;

	private ViewGroup downloadView;
	private ProgressBar pBar;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	private Context context = this;
	/**
	 * Broadcast action used to hand a new selection to a Dwnloadings service that is already
	 * running, instead of starting it again.
	 */
	private String LOCALNOTIFICATION = "com.android";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_upload_photo);
		initView();
		loadAlbum();
	}

	public void initView() {
		try {
			// Registered here and unregistered in onDestroy, so progress broadcasts are received
			// for the whole life of the activity.
			registerReceiver(receiver, new IntentFilter("com.fnx.service"));

			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.show();

			ADI.adjustAdContainer(this);
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

			list_view = (GridView) findViewById(R.id.album_gridView);
			fb_photo_List = new ArrayList<ArrayInfoClass>();
			// aid and token go into the album query URL; user_name is stored on each photo and
			// forwarded to ViewPhoto.
			token = getIntent().getStringExtra("Access_token");
			user_name = getIntent().getStringExtra("User_Name");
			aid = getIntent().getStringExtra("aid");
			aq = new AQuery(this);
			listener = new AdapterView.OnItemClickListener() {
				@SuppressLint("InlinedApi")
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					try {

						ArrayInfoClass fb = fb_photo_List.get(position);
						Intent intent = new Intent(MyUploadPhoto.this,
								ViewPhoto.class);
						// The whole list goes along with the tapped position, so ViewPhoto
						// receives the entire album rather than only the tapped photo.
						intent.putExtra("PhotoListArray", fb_photo_List);
						intent.putExtra("Access_token", token);
						intent.putExtra("Selected_Position",
								String.valueOf(position));
						intent.putExtra("big_url", fb.getSRCBigUrl());
						intent.putExtra("Owner", fb.getOwnerID());
						intent.putExtra("User_Name", user_name);
						startActivity(intent);
						overridePendingTransition(R.anim.in, R.anim.up);
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.downloadp, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, unknown ids included, so no selection is passed on to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.select_deselect:
			checkUnchecked(item);
			break;
		case R.id.item_photo_down:
			downloadStart();
			break;
		}
		return true;
	}

	/**
	 * Toggles the menu item's check mark and gives every photo the new state, so an unchecked item
	 * selects all and a checked one clears all. notifyDataSetChanged then makes the visible
	 * checkboxes redraw from those flags.
	 */
	public void checkUnchecked(MenuItem item) {
		try {
			boolean selection;
			if (!item.isChecked()) {
				item.setChecked(true);
				selection = true;
			} else {
				item.setChecked(false);
				selection = false;
			}
			for (int i = 0; i < fb_photo_List.size(); i++) {
				try {
					ArrayInfoClass fb = fb_photo_List.get(i);
					fb.setSelected(selection);
					fb_photo_List.set(i, fb);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The views are looked up on every resume, so a download started earlier shows its current
		// progress when the user comes back to this screen.
		initDownloadVariable();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hidden while paused; onResume shows it again only if the service is still running.
		this.downloadView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void initDownloadVariable() {
		downloadView = (ViewGroup) findViewById(R.id.lay);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewProgress = (TextView) findViewById(R.id.downtxtView);
		txtViewPercent = (TextView) findViewById(R.id.percentTxtView);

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
		// Cancel stops the download service, and the progress panel ends up hidden whichever state
		// it was in.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadView.setVisibility(View.VISIBLE);
				Intent i = new Intent(MyUploadPhoto.this, Dwnloadings.class);
				context.stopService(i);
				downloadView.setVisibility(View.GONE);

			}
		});

	}

	/**
	 * Collects the selected photos into url_List; with none selected only a toast is shown and
	 * nothing is started.
	 */
	public void downloadStart() {
		try {
			boolean isSelect = false;
			ArrayList<ArrayInfoClass> url_List = new ArrayList<ArrayInfoClass>();
			for (int i = 0; i < fb_photo_List.size(); i++) {
				ArrayInfoClass fb = fb_photo_List.get(i);
				if (fb.isSelected()) {
					url_List.add(fb);
					isSelect = true;
				}
			}
			if (isSelect) {

				Intent i = new Intent(this, Dwnloadings.class);

				// A running service gets the new selection through a LOCALNOTIFICATION broadcast,
				// and the method returns early, leaving the progress panel as it is. Otherwise the
				// service is started with the list as its extra.
				if (isMyServiceRunning()) {
					Intent intent = new Intent(LOCALNOTIFICATION);
					intent.putExtra("PICURL", url_List);
					context.sendBroadcast(intent);
					return;
				}
				downloadView.setVisibility(View.VISIBLE);
				i.putExtra("PICURL", url_List);
				this.context.startService(i);
			} else {
				Toast.makeText(MyUploadPhoto.this, R.string.select_photo_first,
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Compares the class name of every running service with Dwnloadings; passing Integer.MAX_VALUE
	 * puts no cap on how many services are returned.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (Dwnloadings.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads Percent, CompleteFile and TotalFile as strings and ProgresBarPercent as a double that
	 * is truncated for the bar, so 42.7 shows as 42. A true completed flag hides the panel, and an
	 * intent without extras is ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String percentStr = bundle.getString("Percent");
				String comFile = bundle.getString("CompleteFile");
				String totFile = bundle.getString("TotalFile");
				double propercent = bundle.getDouble("ProgresBarPercent");
				pBar.setProgress((int) propercent);
				txtViewPercent.setText(percentStr + "%");
				txtViewProgress.setText(comFile + "/" + totFile);
				boolean isCompleted = bundle.getBoolean("completed");
				if (isCompleted) {
					downloadView.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Builds an FQL query for owner, src and src_big of the album, URL-encodes it with the
	 * one-argument URLEncoder form, which uses the platform default charset, and appends the
	 * token.
	 */
	public void loadAlbum() {
		String fql = String
				.format("SELECT owner,src,src_big FROM photo WHERE aid = '%s'",
						aid);
		String fql_Encode = URLEncoder.encode(fql);
		String fb_my_album_url = "https://graph.facebook.com/fql?q="
				+ fql_Encode;
		fb_my_album_url += "&access_token=";
		fb_my_album_url += token;

		// AQuery shows the given progress bar during the request, and the callback runs on the
		// main thread, so it may touch views and fields directly.
		aq.progress(R.id.fb_up_album_progressBar).ajax(fb_my_album_url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						super.callback(url, object, status);
						// A null object means the request or the JSON parse failed; the else
						// branch then shows the no-album toast.
						if (object != null) {
							try {
								fb_my_albums = object.getJSONArray("data");
								String nameStr = getIntent().getStringExtra(
										"User_Name");
								// getJSONArray throws JSONException instead of returning null when
								// "data" is missing. Such a response goes to the catch, and the
								// grid is still built from the list as it then stands.
								if (fb_my_albums == null) {
									Toast.makeText(MyUploadPhoto.this,
											R.string.no_my_album,
											Toast.LENGTH_SHORT).show();

								} else if (fb_my_albums != null) {
									// The adapter below wraps this same list instance, so flags
									// set through the checkboxes, the menu or this list are seen
									// by all of them.
									fb_photo_List = new ArrayList<ArrayInfoClass>();
									for (int i = 0; i < fb_my_albums.length(); i++) {
										JSONObject res = fb_my_albums
												.getJSONObject(i);
										ArrayInfoClass fbUser = new ArrayInfoClass();
										fbUser.setName(nameStr);
										fbUser.setSRCURL(res.getString("src"));
										fbUser.setSRCBigUrl(res
												.getString("src_big"));
										fbUser.setOwnerID(res.getString("owner"));
										fb_photo_List.add(fbUser);

									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

							adapter = new ArrayAdapter<ArrayInfoClass>(
									MyUploadPhoto.this,
									R.layout.activity_grid_view_image,
									fb_photo_List) {

								@Override
								public View getView(final int position,
										View convertView, ViewGroup parent) {
									ViewHolder holder;
									// The checkbox listener is attached only once per inflated
									// cell. It finds its photo through the checkbox tag, not a
									// captured position, because the cell is later reused for
									// other positions.
									if (convertView == null) {
										convertView = aq
												.inflate(
														convertView,
														R.layout.activity_grid_view_image,
														parent);
										holder = new ViewHolder();
										holder.iv = (ImageView) convertView
												.findViewById(R.id.imageView1);
										holder.cb = (CheckBox) convertView
												.findViewById(R.id.image_multicheck);

										holder.cb
												.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
													public void onCheckedChanged(
															CompoundButton buttonView,
															boolean isChecked) {

														int getPosition = (Integer) buttonView
																.getTag();

														fb_photo_List
																.get(getPosition)
																.setSelected(
																		buttonView.isChecked());

													}

												});
										convertView.setTag(holder);
									} else {
										holder = (ViewHolder) convertView
												.getTag();
									}

									ArrayInfoClass fb = fb_photo_List
											.get(position);
									// The tag must be updated before setChecked. setChecked can
									// fire the listener, which would otherwise write this row's
									// state into the photo the cell showed before.
									holder.cb.setTag(position);
									holder.cb.setChecked(fb_photo_List.get(
											position).isSelected());

									Bitmap placeholder = aq
											.getCachedImage(R.drawable.ic_def);

									// AQuery delays network loads while the grid is flinging and
									// the image is not cached; the cell gets the placeholder until
									// a later getView.
									if (aq.shouldDelay(position, convertView,
											parent, fb.getSRCURL())) {
										aq.id(holder.iv).image(placeholder,
												-1.0F);
									} else {
										// Loads the thumbnail with both memory and file caching
										// on, showing the placeholder until the image arrives.
										aq.id(holder.iv).image(fb.getSRCURL(),
												true, true, 0, 0, placeholder,
												0, -1.0F);
									}

									return convertView;
								}
							};

							// The click listener built in initView is attached together with the
							// adapter, so clicks only work once the album has loaded.
							aq.id(list_view).adapter(adapter).itemClicked(listener);

						} else {
							Toast.makeText(MyUploadPhoto.this,
									R.string.no_my_album, Toast.LENGTH_SHORT)
									.show();

						}
					}
				});

	}

	/**
	 * Counts the selected photos off the UI thread and returns no result; onPreExecute shows its
	 * toast before the count starts.
	 */
	public class FBMYUploadDownload extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(MyUploadPhoto.this, "Downloading Started.",
					Toast.LENGTH_SHORT).show();

		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Void doInBackground(Void... params) {
			int selectCount = 0;
			for (int i = 0; i < fb_photo_List.size(); i++) {
				ArrayInfoClass fb = fb_photo_List.get(i);
				if (fb.isSelected()) {
					selectCount += 1;
				}

			}
			if (selectCount == 0)
				Toast.makeText(MyUploadPhoto.this, "Select a Photo.",
						Toast.LENGTH_SHORT).show();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Caches a grid cell's child views in the cell's tag so that reused cells skip findViewById;
	 * getView fills only cb and iv.
	 */
	static class ViewHolder {

		CheckBox cb;
		ImageView iv;
		TextView tv;

		TextView photo_count;

	}
}
