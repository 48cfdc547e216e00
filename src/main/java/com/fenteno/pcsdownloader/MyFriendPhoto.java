/*
 * Shows a grid of one owner's photos fetched from the Graph FQL endpoint, lets the user tick
 * photos, and hands the ticked ones to the Dwnloadings service while showing its progress.
 * onCreate sets up the ad and calls initView, which reads the token and user name from the intent,
 * registers the progress receiver and builds the click listener; LoadAlbum then sends an async
 * request whose callback rebuilds fb_photo_List and the adapter and attaches that listener.
 * Selection lives on the ArrayInfoClass items in fb_photo_List, which the cell checkboxes, the
 * select-all menu item and downloadStart all read or write. Progress arrives two ways: onResume
 * reads the service's static fields, and the receiver applies each broadcast.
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
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendPhoto extends BaseActivity {
	
	
	/**
	 * Holds the "data" array of the last response; it becomes null when the response has no such
	 * key.
	 */
	JSONArray fb_my_albums;
	GridView grid_view;
	/**
	 * Stays null until the first non-null response arrives, which is why checkUnchecked tests it.
	 */
	ArrayAdapter<ArrayInfoClass> adapter = null;
	String token;
	/**
	 * Replaced with a new list on each non-null response that has a "data" array; the listener,
	 * checkboxes and downloadStart read this field, so they always use the latest list.
	 */
	private ArrayList<ArrayInfoClass> fb_photo_List = new ArrayList<ArrayInfoClass>();
	
	private AQuery aq;
	ProgressDialog mDialog;
	ConnectionDetector cd;
	String user_name;
	private ViewGroup downloadView;
	private ProgressBar pBar;
	AdapterView.OnItemClickListener listener;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	private Context context = this;
	/**
	 * Broadcast action used to pass newly selected photos to a service that is already running,
	 * instead of starting it again.
	 */
	private String LOCALNOTIFICATION = "com.android";
	String RootDir;
	File RootFile;
	
	private AdView mAdView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p_friend_photo);
		
		
		 // Any exception here skips the remaining steps, including initView and LoadAlbum, and is
		 // only printed.
		 try{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		
		ADI.adjustAdContainer(this);
		//banner ad
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		initView();
		// Must follow initView, because the request uses aq and token, and its callback attaches
		// listener; all three are set there.
		LoadAlbum();
		 }catch(Exception e){
			   e.printStackTrace();
		   }
	}

	public void initView(){
		
		try{
		// Stays registered from here until onDestroy, so progress broadcasts still update the
		// views while the activity is paused.
		registerReceiver(receiver, new IntentFilter("com.fnx.service"));
		token = getIntent().getStringExtra("Access_token");
		user_name=getIntent().getStringExtra("User_Name");
		grid_view = (GridView) findViewById(R.id.p_fb_friend);
		aq = new AQuery(this);
		cd = new ConnectionDetector(getApplicationContext());
		
		// Passes the whole list, the tapped index as a string (position 3 becomes "3") and that
		// item's big URL and owner, so ViewPhoto can page from the tapped photo.
		listener = new AdapterView.OnItemClickListener() {
		    @SuppressLint("InlinedApi")
			@Override
		    public void onItemClick(AdapterView<?> parent, View v,
		            int position, long id) {
		      try{
				ArrayInfoClass fb = fb_photo_List.get(position);
				Intent intent = new Intent(MyFriendPhoto.this,
						ViewPhoto.class);
				intent.putExtra("PhotoListArray", fb_photo_List);
				intent.putExtra("Access_token", token);
				intent.putExtra("Selected_Position", String
						.valueOf(position));
				intent.putExtra("big_url", fb.getSRCBigUrl());
				intent.putExtra("Owner", fb.getOwnerID());
				intent.putExtra("User_Name", user_name);
				startActivity(intent);
				overridePendingTransition(R.anim.in, R.anim.up);
		      }catch(Exception e){
					e.printStackTrace();
					}
		    }
		};
		}catch(Exception e){
			e.printStackTrace();
			}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the progress views and reads the service's current values each time the activity
		// returns to the front, so the panel is correct even if no broadcast has arrived yet.
		initDownloadVariable();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.downloadp, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	          
	      default:
	         break;
	   }
	   // Returns true for every item, including ones not handled above.
	   return true;
	}
	
	/**
	 * Toggles the menu item and applies its new state to every photo: an unchecked item becomes
	 * checked and selects all, a checked one deselects all.
	 */
	public void checkUnchecked(MenuItem item){
		boolean selection =false;
		if(!item.isChecked()){
			item.setChecked(true);
			selection = true;
		}else{
			item.setChecked(false);
		}
		
		for (int i = 0; i < fb_photo_List.size(); i++) {
			try {
				ArrayInfoClass fb = fb_photo_List.get(i);
					fb.setSelected(selection);
					fb_photo_List.set(i, fb);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Before the photos have loaded there is no adapter yet.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	public void initDownloadVariable(){
		downloadView = (ViewGroup)findViewById(R.id.lay);
        pBar = (ProgressBar)findViewById(R.id.progressBar);
        txtViewProgress = (TextView) findViewById(R.id.downtxtView);
        txtViewPercent = (TextView) findViewById(R.id.percentTxtView);
        // When no download service is running, the panel keeps whatever visibility the layout or
        // an earlier step gave it.
        if(isMyServiceRunning()){
        	String percentStr = Dwnloadings.Percent;
	       	String comFile =Dwnloadings.CompleteFile;
	       	String totFile = Dwnloadings.TotalFile;
	       	double propercent =Dwnloadings.ProgresBarPercent;
	       	// The cast truncates the fraction, so 42.7 shows as 42.
	       	pBar.setProgress((int)propercent);
			txtViewPercent.setText(percentStr+"%");
			txtViewProgress.setText(comFile+"/"+totFile);
			downloadView.setVisibility(View.VISIBLE);
        }
		
		Button button = (Button)findViewById(R.id.cancelBtn);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stopping the service ends the download; the panel is hidden here because no
				// completion broadcast is relied on after a cancel.
				Intent i = new Intent(context, Dwnloadings.class);
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});		
	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Missing keys yield null strings and 0.0; a missing "completed" flag reads as
				// false, so the panel stays visible.
				String percentStr = bundle.getString("Percent");
		       	String comFile =bundle.getString("CompleteFile");
		       	String totFile = bundle.getString("TotalFile");
		       	double propercent =bundle.getDouble("ProgresBarPercent");
		       	pBar.setProgress((int)propercent);
				txtViewPercent.setText(percentStr+"%");
				txtViewProgress.setText(comFile+"/"+totFile);
			       
			boolean isCompleted =	bundle.getBoolean("completed");
			if(isCompleted){
				downloadView.setVisibility(View.GONE);	
			}
			}
			
		}
	};

	BroadcastReceiver onComplete=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
        	
        }
      };
      
    
      	
      	BroadcastReceiver onNotificationClick=new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
            	
            	Toast.makeText(ctxt, "Download Photo", Toast.LENGTH_LONG).show();
            }
          };

      /**
       * Collects every selected photo; if none is selected, it only shows a toast. If the service
       * is already running, the list goes out as a broadcast so that no second start happens;
       * otherwise the panel is shown and the service is started with the list.
       */
      public void downloadStart(){
      	try{
		ArrayInfoClass fb;
		ArrayList<ArrayInfoClass> url_List=new ArrayList<ArrayInfoClass>();
		boolean isSelect =false;
		for (int i = 0; i < fb_photo_List.size(); i++) {
			fb = fb_photo_List.get(i);
			
			if (fb.isSelected() == true) {
				url_List.add(fb);
				isSelect =true;
				}
		}
		if(isSelect){
			Intent i =new Intent(this, Dwnloadings.class);
			if(isMyServiceRunning()){
				Intent intent = new Intent(LOCALNOTIFICATION);
				intent.putExtra("PICURL", url_List);
				context.sendBroadcast(intent);
			}else{
				downloadView.setVisibility(View.VISIBLE);
				i.putExtra("PICURL", url_List);
				context.startService(i);	
			}
			
		}else{
			Toast.makeText(this, R.string.select_photo_first, Toast.LENGTH_SHORT).show();
		}
      	}catch(Exception e){
      		e.printStackTrace();
      		}
      }
      /**
       * Scans all running services (Integer.MAX_VALUE asks for as many as exist) and matches the
       * Dwnloadings class name exactly.
       */
      private boolean isMyServiceRunning() {
      	boolean isService = false;
      	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      		if (Dwnloadings.class.getName().equals(service.service.getClassName())) {
      			isService = true;
      		}
      	}
      	
      	return isService;
      }
      
	/**
	 * Builds an FQL query for the owner passed in the intent, URL-encodes it and appends the token
	 * unencoded.
	 */
	public void LoadAlbum() {
		String owner=getIntent().getStringExtra("Owner");
		String fql = String.format(
				"SELECT owner,src,src_big FROM photo WHERE owner = '%s'",owner);
		String fb_my_album_url = "https://graph.facebook.com/fql?q="
				+ URLEncoder.encode(fql);
		fb_my_album_url += "&access_token=";
		fb_my_album_url += token;
		// aq.progress shows the given progress bar while the request is in flight.
		aq.progress(R.id.fb_p_album_progressBar).ajax(
				fb_my_album_url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						super.callback(url, object, status);
						if (object != null) {
							try {

								fb_my_albums = object.optJSONArray("data");

								String frnd_name = getIntent()
										.getStringExtra("User_Name");
								// With no "data" array, the list is left as it was (empty on first
								// load), and the adapter below is still built over it.
								if (fb_my_albums == null) {
									Toast.makeText(MyFriendPhoto.this,
											R.string.no_friends_album,
											Toast.LENGTH_SHORT).show();
								} else if (fb_my_albums != null) {

									fb_photo_List = new ArrayList<ArrayInfoClass>();

									// getString throws on a missing key, which ends the loop;
									// photos added before that stay in the list and still get an
									// adapter.
									for (int i = 0; i < fb_my_albums.length(); i++) {

										JSONObject res = fb_my_albums
												.getJSONObject(i);
										ArrayInfoClass fbUser = new ArrayInfoClass();
										fbUser.setName(frnd_name);
										fbUser.setSRCURL(res.getString("src"));
										fbUser.setSRCBigUrl(res
												.getString("src_big"));
										fbUser.setOwnerID(res
												.getString("owner"));

										fb_photo_List.add(fbUser);

									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

							// A new adapter is made on every non-null response and bound to the
							// list instance created for that response.
							adapter = new ArrayAdapter<ArrayInfoClass>(
									MyFriendPhoto.this,
									R.layout.activity_grid_view_image,
									fb_photo_List) {
								@Override
								public View getView(final int position,
										View convertView, ViewGroup parent) {
									try{
									ViewHolder holder;
									// Inflates a cell and wires its checkbox only once per
									// recycled view; reused cells get their holder back from the
									// tag.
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
										// The row index is read from the checkbox tag, so a
										// recycled cell updates whichever photo it currently
										// shows.
										holder.cb
												.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
													@Override
													public void onCheckedChanged(
															CompoundButton buttonView,
															boolean isChecked) {
														int getPosition = (Integer) buttonView
																.getTag();
														ArrayInfoClass fb =  fb_photo_List.get(getPosition);
														fb.setSelected(buttonView.isChecked());
														}
												});
										convertView.setTag(holder);
									} else {
										holder = (ViewHolder) convertView
												.getTag();
									}
									ArrayInfoClass fb = fb_photo_List.get(position);

									// The tag must be set before setChecked, because setChecked
									// can fire the listener, which would otherwise write the state
									// to the cell's previous row.
									holder.cb.setTag(position);
									holder.cb.setChecked(fb_photo_List.get(position).isSelected());

									
									Bitmap placeholder = aq.getCachedImage(R.drawable.ic_def);
									
									// While the grid is scrolling fast, shouldDelay is true and
									// only the placeholder is drawn; the real image loads once
									// scrolling settles.
									if (aq.shouldDelay(position, convertView, parent, fb.getSRCURL())) {
										aq.id(holder.iv).image(placeholder, -1);
									} else {
										// Loads the thumbnail with memory and file caching,
										// showing the placeholder until it arrives.
										aq.id(holder.iv).image(fb.getSRCURL(), true, true, 0, 0, placeholder, 0, -1);
									}

									return convertView;
								}catch (Exception e) {
									e.printStackTrace();
								}
								return convertView;    
								}
								

								
							};

							// Rebinds the grid to the fresh adapter and the listener built in
							// initView.
							aq.id(grid_view).adapter(adapter).itemClicked(listener);
						} else {
							Toast.makeText(MyFriendPhoto.this,
									R.string.no_friends_album,
									Toast.LENGTH_SHORT).show();
						}

					}
				});
	}
	
	
	

	/**
	 * Collects the selected photos off the UI thread behind a non-cancelable dialog, then warns if
	 * none was selected. Each task instance starts with its own empty result and isSelect set to
	 * false.
	 */
	public class FBPhotoDownload extends AsyncTask<Void, Void, Void> {
		
		ArrayList<ArrayInfoClass> url_List=null;
		 boolean isSelect =false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(MyFriendPhoto.this);
			mDialog.setMessage("Loading...");
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				
				url_List=new ArrayList<ArrayInfoClass>();
				ArrayInfoClass fb;
				for (int i = 0; i < fb_photo_List.size(); i++) {
					fb = fb_photo_List.get(i);
					
					if (fb.isSelected() == true) {
						url_List.add(fb);
						isSelect = true;

					}
				}

			} catch (Exception e) {
				mDialog.dismiss();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			 		mDialog.dismiss();
			 		if (!isSelect) {
						Toast.makeText(MyFriendPhoto.this, R.string.select_photo_first,
								Toast.LENGTH_SHORT).show();
			 		}
		}
		
		}
	
	/**
	 * Caches a cell's views so getView avoids repeated findViewById calls on recycled cells.
	 */
	static class ViewHolder {
		ImageView iv;
		TextView tv;
		CheckBox cb;
	}
}
