/*
 * Picks a random search phrase and queries Facebook FQL for matching pages, then picks a random
 * page from that result and shows its photos in a grid where each photo can be ticked. The ticked
 * photos go to the Dwnloadings service, and the service's progress comes back through a broadcast
 * receiver that updates a progress panel. fb_page_List holds the pages still to try, and LoadAlbum
 * takes a page out of it each time it moves on to another one. fb_photo_List backs the grid
 * adapter, the checkboxes, the select-all item, downloadStart and the photo viewer intent.
 * initView must run before loadPages because both Facebook requests go through the AQuery instance
 * it creates.
 */
package com.fenteno.pcsdownloader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MorePhotos extends BaseActivity {
	GridView grid_view;
	JSONArray fb_my_albums;
	ArrayAdapter<ArrayInfoClass> adapter = null;
	private AQuery aq;

	AdapterView.OnItemClickListener listener;
	/**
	 * Replaced by a new list in each LoadAlbum response, so the adapter, item clicks and
	 * downloadStart all read the list from the latest page.
	 */
	private ArrayList<ArrayInfoClass> fb_photo_List = new ArrayList<ArrayInfoClass>();
	private Context context = this;
	ConnectionDetector cd;
	ProgressDialog mDialog;

	private ViewGroup downloadView;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	private ProgressBar pBar;
	/**
	 * Broadcast action that downloadStart uses to pass more photos to a Dwnloadings service that
	 * is already running, instead of starting the service again.
	 */
	private String LOCALNOTIFICATION = "com.android";
	String token;
	String user_name;
	String RootDir;
	File RootFile;
	private AdView mAdView;
	/**
	 * Candidate pages from the last loadPages search, reset at the start of each search.
	 */
	ArrayList<ArrayInfoClass> fb_page_List;
	private ArrayList<String> searchTerms = new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p_friend_photo);

		try {

			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			ADI.adjustAdContainer(this);
			mAdView = (AdView) findViewById(R.id.adView);
			mAdView.loadAd(new AdRequest.Builder().build());
			
			initView();
			     
			searchTerms.add("Top 50 Photos Taken at ThePerfect Time");
			searchTerms.add("Funny Photo Collection");
			searchTerms.add("Quality Pixels Photography");
			searchTerms.add("Best photos of the world");
			searchTerms.add("Mohan Thomas Photography");
			searchTerms.add("Amazing things in world");
			searchTerms.add("Photo Crazy");
			searchTerms.add("Photos Of Instagram");
			searchTerms.add("Photos Of Flicker");
			searchTerms.add("Flowers");
			
			
			// Math.random() is in [0,1), so the index is 0 to size-1; with ten terms, 0.37 gives
			// 3.7, which truncates to 3, "Best photos of the world".
			int index = (int) ( Math.random() * searchTerms.size() );
			
			String content = searchTerms.get(index);
			// Must come after initView, which creates aq and the grid click listener that the page
			// and photo requests use.
			loadPages(content);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	
	}

	public void initView() {

		try {

			
			// Paired with unregisterReceiver in onDestroy; progress updates from the download
			// service arrive on this action.
			registerReceiver(receiver, new IntentFilter("com.fnx.service"));
			// Stored here, but both FQL requests and the photo viewer read the token of the active
			// Facebook Session instead.
			token = getIntent().getStringExtra("Access_token");
			user_name = getIntent().getStringExtra("User_Name");

			grid_view = (GridView) findViewById(R.id.p_fb_friend);

			aq = new AQuery(this);
			cd = new ConnectionDetector(getApplicationContext());

			// Attached to the grid only when LoadAlbum shows a page's photos; it opens ViewPhoto
			// with the whole list and the tapped position, sent as a String.
			listener = new AdapterView.OnItemClickListener() {
				@SuppressLint("InlinedApi")
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					try {
					
						ArrayInfoClass fb = fb_photo_List.get(position);
						Intent intent = new Intent(MorePhotos.this,
								ViewPhoto.class);
						intent.putExtra("PhotoListArray", fb_photo_List);
						intent.putExtra("Access_token", Session.getActiveSession().getAccessToken());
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
	public void onResume(){
		super.onResume();
		// Runs on every resume, so a download that kept running while the activity was in the
		// background shows its current progress again.
		initDownloadVariable();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		
		getSupportMenuInflater().inflate(R.menu.downloadp, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not handled here.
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
	 * Flips the menu item's checked state and applies it to every photo. fb_photo_List and adapter
	 * are only filled in LoadAlbum's callback, so before a page's photos have loaded there is
	 * nothing to select.
	 */
	public void checkUnchecked(MenuItem item) {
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
		// adapter stays null until the first page's photos arrive, so select-all before then
		// changes nothing visible.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds the progress panel; when the service is already running, it fills the panel from the
	 * static progress fields on Dwnloadings rather than waiting for the next broadcast.
	 */
	public void initDownloadVariable() {

		downloadView = (ViewGroup) findViewById(R.id.lay);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewProgress = (TextView) findViewById(R.id.downtxtView);
		txtViewPercent = (TextView) findViewById(R.id.percentTxtView);

		if (isMyServiceRunning()) {
			String Percent = Dwnloadings.Percent;
			String CompleteFile = Dwnloadings.CompleteFile;
			String TotalFile = Dwnloadings.TotalFile;
			double ProgresBarPercent = Dwnloadings.ProgresBarPercent;

			// The cast truncates, so 45.8 percent shows as 45 on the bar while the text shows the
			// service's Percent string.
			pBar.setProgress((int) ProgresBarPercent);
			txtViewPercent.setText(Percent + "%");
			txtViewProgress.setText(CompleteFile + "/" + TotalFile);
			downloadView.setVisibility(View.VISIBLE);
		}
		Button button = (Button) findViewById(R.id.cancelBtn);
		// Cancelling stops the whole service and hides the panel; the listener is set again on
		// every resume.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Dwnloadings.class);
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Only photos whose checkbox set their selected flag are sent; an empty selection shows a
	 * toast and starts nothing.
	 */
	public void downloadStart() {

		try {
			boolean isSelect = false;

			ArrayList<ArrayInfoClass> url_List = null;
			url_List = new ArrayList<ArrayInfoClass>();
			ArrayInfoClass fb;
			for (int i = 0; i < fb_photo_List.size(); i++) {
				fb = fb_photo_List.get(i);
				if (fb.isSelected()) {
					url_List.add(fb);
					isSelect = true;
				}
			}

			if (isSelect) {
				Intent i = new Intent(this, Dwnloadings.class);
				// A running service gets the new list by broadcast and the method returns, so
				// startService is only called when no instance is alive.
				if (isMyServiceRunning()) {
					Intent intent = new Intent(LOCALNOTIFICATION);
					intent.putExtra("PICURL", url_List);
					context.sendBroadcast(intent);
					return;
				}

				else {
					downloadView.setVisibility(View.VISIBLE);
					i.putExtra("PICURL", url_List);
					context.startService(i);
				}

			} else
				Toast.makeText(this, R.string.select_photo_first,
						Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks every running service and matches on the Dwnloadings class name, so it also reports
	 * true for an instance started from another screen.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (Dwnloadings.class.getName()
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			
			Bundle bundle = intent.getExtras();

			if (bundle != null) {

				// Bundle.getString gives null for a missing key, which would show as "null%";
				// getDouble and getBoolean default to 0.0 and false, so the panel hides only on an
				// explicit completed flag.
				String Percent = bundle.getString("Percent");
				String CompleteFile = bundle.getString("CompleteFile");
				String TotalFile = bundle.getString("TotalFile");
				double ProgresBarPercent = bundle
						.getDouble("ProgresBarPercent");

				pBar.setProgress((int) ProgresBarPercent);
				txtViewPercent.setText(Percent + "%");
				txtViewProgress.setText(CompleteFile + "/" + TotalFile);
				boolean completed = bundle.getBoolean("completed");

				if (completed) {
					downloadView.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Fetches src, src_big and owner of every photo owned by the page's ID. Each retry below is a
	 * new asynchronous request, not a loop, and drops the page just tried from fb_page_List, so
	 * each page is tried once.
	 */
	public void LoadAlbum(ArrayInfoClass pageobj) {
		// The page's ID is stored as owner ID by loadPages, so this selects photos owned by that
		// page.
		String owner = pageobj.getOwnerID();
		String fql = String.format(
				"SELECT owner,src,src_big FROM photo WHERE owner = '%s'",
				owner);

		String fb_my_album_url = "https://graph.facebook.com/fql?q="
				+ URLEncoder.encode(fql);
		fb_my_album_url += "&access_token=";
		fb_my_album_url += Session.getActiveSession().getAccessToken();

		// aq.progress shows the progress bar while the request is in flight.
		aq.progress(R.id.fb_p_album_progressBar).ajax(fb_my_album_url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						super.callback(url, object, status);
						// A null object (network or parse failure) skips everything and shows the
						// no-album toast.
						if (object != null) {
							try {
								// A missing "data" key throws JSONException; the catch then lets
								// the code below run on fb_photo_List as it was before this
								// response.
								fb_my_albums = object.getJSONArray("data");
								// A page with no photos is replaced by another random page.
								// Returning here skips building the adapter for an empty result.
								// With no page left, the empty result goes on to the toast below.
								if (fb_my_albums.length() <= 0 && fb_page_List.remove(pageobj)
										&& !fb_page_List.isEmpty()){
									
									// Same random pick as in loadPages, over the pages that are
									// still left after the removal.
									int index = (int) ( Math.random() * fb_page_List.size() );
									ArrayInfoClass pageobj = fb_page_List.get(index);
									LoadAlbum(pageobj);
									return;
									
								}else {
				

									String username = getIntent()
											.getStringExtra("User_Name");

									if (fb_my_albums == null) {
										Toast.makeText(MorePhotos.this,
												R.string.no_friends_album,
												Toast.LENGTH_SHORT).show();

									} else if (fb_my_albums != null) {

										// A new list, not a cleared one, so an adapter built by an
										// earlier response keeps its own list.
										fb_photo_List = new ArrayList<ArrayInfoClass>();
										for (int i = 0; i < fb_my_albums.length(); i++) {
											JSONObject res = fb_my_albums
													.getJSONObject(i);
											ArrayInfoClass fbUser = new ArrayInfoClass();
											// Every photo gets the same name, since FQL returns no
											// title here.
											String name =  "TopPhotos" ;
											fbUser.setName(name);
											fbUser.setSRCURL(res
													.getString("src"));
											fbUser.setSRCBigUrl(res
													.getString("src_big"));
											fbUser.setOwnerID(res
													.getString("owner"));
											fb_photo_List.add(fbUser);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Built even when the size check below moves on to another page; it
							// reaches the grid only in the branch that attaches it.
							adapter = new ArrayAdapter<ArrayInfoClass>(
									MorePhotos.this, R.layout.activity_grid_view_image,
									fb_photo_List) {

								public View getView(int position,
										View convertView, ViewGroup parent) {
									ViewHolder holder;
									try {
										// Recycling: a new cell is inflated once and its child
										// views are kept in a ViewHolder tag, so later binds skip
										// findViewById.
										if (convertView == null) {
											convertView = aq.inflate(
													convertView,
													R.layout.activity_grid_view_image,
													parent);
											holder = new ViewHolder();
											holder.iv = (ImageView) convertView
													.findViewById(R.id.imageView1);
											holder.cb = (CheckBox) convertView
													.findViewById(R.id.image_multicheck);
											// The listener is set once per cell but reads the
											// position from the checkbox tag, which each bind
											// rewrites, so a recycled checkbox writes to the row
											// it now shows.
											holder.cb
													.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

														@Override
														public void onCheckedChanged(
																CompoundButton buttonView,
																boolean isChecked) {
															int getPosition = (Integer) buttonView
																	.getTag();
															fb_photo_List
																	.get(getPosition)
																	.setSelected(
																			buttonView
																					.isChecked());

														}
													});
											convertView.setTag(holder);
										} else
											holder = (ViewHolder) convertView
													.getTag();
										ArrayInfoClass fb = fb_photo_List
												.get(position);
										// The tag must be set before setChecked, because
										// setChecked can fire the listener above, and that
										// listener indexes fb_photo_List by this tag.
										holder.cb.setTag(position);
										holder.cb
												.setChecked(fb_photo_List.get(
														position).isSelected());
										Bitmap placeholder = aq
												.getCachedImage(R.drawable.ic_def);
										// While AQuery says loading should wait (during fast
										// scrolling), only the placeholder is shown; otherwise the
										// src thumbnail loads with memory and file caching and the
										// placeholder as preset.
										if (aq.shouldDelay(position,
												convertView, parent,
												fb.getSRCURL())) {
											aq.id(holder.iv).image(placeholder,
													-1);
										} else {
											aq.id(holder.iv).image(
													fb.getSRCURL(), true, true,
													0, 0, placeholder, 0, -1);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									return convertView;
								}
							};
							// Too few photos on this page: try another random page, while one is left
							if(fb_photo_List.size() < 16 && fb_page_List.remove(pageobj)
									&& !fb_page_List.isEmpty()){
								
								int index = (int) ( Math.random() * fb_page_List.size() );
								ArrayInfoClass pageobj = fb_page_List.get(index);
								LoadAlbum(pageobj);
								
								}else if(fb_photo_List.size() >= 15){
							// Reached with 16 or more photos, or with at least 15 photos once no
							// other page is left; for example, 15 photos with pages remaining
							// moves on to another page, 15 photos on the last page are shown, and
							// 10 on the last page give the toast.
							aq.id(grid_view).adapter(adapter)
									.itemClicked(listener);
								}else
									Toast.makeText(MorePhotos.this,
											R.string.no_friends_album,
											Toast.LENGTH_SHORT).show();
							

						} else
							Toast.makeText(MorePhotos.this,
									R.string.no_friends_album,
									Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * Holds a grid cell's child views in its tag; getView fills iv and cb.
	 */
	static class ViewHolder {
		TextView tv;
		ImageView iv;
		CheckBox cb;
	}

/**
 * Gathers the ticked photos off the UI thread while a non-cancellable dialog is shown, then shows
 * a toast if none were ticked.
 */
public class FBPhotoDownload extends AsyncTask<Void, Void, Void> {

	ArrayList<ArrayInfoClass> url_List = null;
	boolean isSelect = false;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Created in onPreExecute, which runs on the UI thread, so showing the dialog here is
		// allowed.
		mDialog = new ProgressDialog(MorePhotos.this);
		mDialog.setMessage("Loading...");
		mDialog.setCancelable(false);
		mDialog.show();

	}

	@Override
	protected Void doInBackground(Void... params) {

		try{
			url_List = new ArrayList<ArrayInfoClass>();

			for (int i = 0; i < fb_photo_List.size(); i++) {
				ArrayInfoClass fb = fb_photo_List.get(i);
				if (fb.isSelected()) {
					url_List.add(fb);
					isSelect = true;
				}
			}
			}catch(Exception e){
				mDialog.dismiss();
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread after doInBackground, so isSelect reflects the whole scan.
			mDialog.dismiss();
			if (!isSelect)
				Toast.makeText(MorePhotos.this, R.string.select_photo_first,
						Toast.LENGTH_SHORT).show();
		}

	}
BroadcastReceiver onComplete = new BroadcastReceiver() {
	public void onReceive(Context ctxt, Intent intent) {
	}
};

BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
	public void onReceive(Context ctxt, Intent intent) {
		Toast.makeText(ctxt, "Download Photo", Toast.LENGTH_LONG).show();
	}
};

/**
 * Searches pages whose text contains the phrase, fills fb_page_List with name, page ID and small
 * picture, then hands one random page to LoadAlbum.
 */
public void loadPages(String selectStr){
	try {
		String token = Session.getActiveSession().getAccessToken();
		// Reset before the request, so pages from an earlier search cannot be picked by
		// LoadAlbum's retries.
		fb_page_List = new ArrayList<ArrayInfoClass>();
		
		String fql = String.format("SELECT name,pic_small, page_url, page_id FROM page WHERE contains ('%s')", selectStr);
		
		String friend_url = "https://graph.facebook.com/fql?q="
				+ URLEncoder.encode(fql);
		friend_url += "&access_token=";
		friend_url += token;
		aq.progress(R.id.fb_p_album_progressBar).ajax(
				friend_url,
				JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						super.callback(url, object, status);
						if (object != null) {
							try {

								JSONArray fb_pages = object
										.getJSONArray("data");

								// An empty result shows a toast and leaves fb_page_List empty, so
								// the check below never calls LoadAlbum.
								if (fb_pages.length() <= 0) {

									Toast.makeText(MorePhotos.this, "No Pages Found", Toast.LENGTH_SHORT).show();

								} else if (fb_pages != null) {

									for (int i = 0; i < fb_pages.length(); i++) {
										JSONObject c = fb_pages
												.getJSONObject(i);
										ArrayInfoClass fb_page = new ArrayInfoClass();
										String name = c.getString("name");
										fb_page.setName(name);
										String page_id = c
												.getString("page_id");
										fb_page.setOwnerID(page_id);
										String thumb_url = c
												.getString("pic_small");
										fb_page.setImageUrl(thumb_url);
										fb_page_List.add(fb_page);
									}
								}

							} catch (JSONException e) {
								
								e.printStackTrace();
							}
							// Also reached after a JSONException, in which case only the pages
							// parsed before the bad entry are candidates.
							if (fb_page_List.size() > 0) {

								// With 4 pages, 0.6 times 4 gives 2.4, which truncates to index 2.
								int index = (int) ( Math.random() * fb_page_List.size() );
								ArrayInfoClass pageobj = fb_page_List.get(index);
								LoadAlbum(pageobj);
							}

						}

					}
				});
	} catch (Exception e) {
		e.printStackTrace();
	}
}
}
