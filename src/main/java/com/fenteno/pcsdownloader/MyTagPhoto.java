/*
 * Shows a grid of the photos the signed-in user is tagged in and lets them pick photos to send to
 * the Dwnloadings service for download. onCreate reads the active session's access token and
 * starts an asynchronous Graph API FQL request. Its callback refills fb_photo_List and builds the
 * grid adapter on that list. The per-cell checkboxes and the select-all menu item set selection
 * flags on the same list, and downloadStart reads those flags. Progress from the service comes in
 * through broadcastReceiver and fills the download panel that onResume binds.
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
public class MyTagPhoto	extends SherlockActivity {

	private GridView grid_view;
	private AQuery aq;
	private String token;
	/**
	 * Replaced with a new list each time the request callback runs. The click listener, the
	 * checkbox listener and downloadStart read this field on every use, so they always see the
	 * current list.
	 */
	private ArrayList<ArrayInfoClass> fb_photo_List = new ArrayList<ArrayInfoClass>();
	View v, view;
	/**
	 * Stays null until the request callback runs. Until then, checkUnchecked's call to
	 * notifyDataSetChanged throws, and its outer catch swallows the error.
	 */
	ArrayAdapter<ArrayInfoClass> adapter = null;
	AdapterView.OnItemClickListener listener;
	JSONArray fb_frnd_albums = null;
	private ProgressDialog pDialog;
	private Context context = this;
	/**
	 * Broadcast action used to hand new URLs to a Dwnloadings service that is already running,
	 * instead of starting it again.
	 */
	private String LOCALNOTIFICATION = "com.android";
	private AdView mAdView;

	//For Loading Image in Download Menu
	private ProgressBar pBar;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	private ViewGroup downloadView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_album);
		initOnCreateActivity();
	}

	public void initOnCreateActivity(){
		try {
			// Registered here for the life of the activity and unregistered in onDestroy.
			// Broadcasts with this action carry the download progress extras read in onReceive.
			registerReceiver(broadcastReceiver, new IntentFilter("com.fnx.service"));
			
			final ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.show();
			
			//Load Ad
            ADI.adjustAdContainer(MyTagPhoto.this);
            
            //Add Ad		
    		mAdView = (AdView) findViewById(R.id.adView);
    		AdRequest adRequest = new AdRequest.Builder().build();
    		mAdView.loadAd(adRequest);
    		
			//Getting Access Token
    		grid_view = (GridView) findViewById(R.id.p_fb_friend);
    		Session session = Session.getActiveSession();
    		// The token goes into the request URL and is also passed on to ViewPhoto.
    		token = session.getAccessToken();// Getting Access Token
    		aq = new AQuery(this);

    		loadTagPhoto();

    		listener = new AdapterView.OnItemClickListener() {
    			@Override
    			@SuppressLint("InlinedApi")
    			public void onItemClick(AdapterView<?> parent, View v, int position,
    					long id) {
    				try {
    					// position indexes fb_photo_List directly, because the adapter wraps that
    					// same list and keeps its order.
    					ArrayInfoClass fb = fb_photo_List.get(position);
    					Intent intent = new Intent(context,
    							ViewPhoto.class);
    					// An ArrayList is added through the Serializable overload, so every
    					// element must be serializable when the intent is delivered. The position
    					// is sent as a String.
    					intent.putExtra("PhotoListArray", fb_photo_List);
    					intent.putExtra("Access_token", token);
    					intent.putExtra("Selected_Position", String.valueOf(position));
    					intent.putExtra("big_url", fb.getSRCBigUrl());
    					intent.putExtra("Owner", fb.getOwnerID());
    					intent.putExtra("User_Name", "TagPhoto");
    					startActivity(intent);
    					overridePendingTransition(R.anim.in, R.anim.up);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		};
		
  		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// downloadView is bound in onResume, which always runs before onPause. The panel is hidden
		// here and shown again on resume only if the service is still running.
		downloadView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		//Initialize Download Variable from Start
		initDownloadVariable();
	}
	
	//Menu in Action Bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.downloadp, menu);
		return super.onCreateOptionsMenu(menu);
	}

	//When Item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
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
	
	public void checkUnchecked(MenuItem item){
		try {
			boolean selection;
			// Toggles the menu item and applies the new state to every photo. For example, the
			// first press on an unchecked item selects all photos, and the next press clears them
			// all.
			if(!item.isChecked()) {
				item.setChecked(true);
				selection = true;
			}else{
				item.setChecked(false);
				selection = false;
			}
			for(int i = 0; i < fb_photo_List.size(); i++) {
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
	
	/**
	 * Runs on every resume and rebinds the panel views. If the service is running, it restores the
	 * panel from static fields on Dwnloadings.
	 */
	public void initDownloadVariable(){
		downloadView = (ViewGroup) findViewById(R.id.lay);
		// initialize your UI
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewProgress = (TextView) findViewById(R.id.downtxtView);
		txtViewPercent = (TextView) findViewById(R.id.percentTxtView);
		if(isMyServiceRunning()){
			String perCent = Dwnloadings.Percent;
			String comFil = Dwnloadings.CompleteFile;
			String sumFil = Dwnloadings.TotalFile;
			double propercent = Dwnloadings.ProgresBarPercent;
			// The cast truncates, so a value of 42.7 shows as 42.
			pBar.setProgress((int) propercent);
			txtViewPercent.setText(perCent + "%");
			txtViewProgress.setText(comFil + "/" + sumFil);
			downloadView.setVisibility(View.VISIBLE);//To Make Visible 
		}
		
		final Button button = (Button)findViewById(R.id.cancelBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				downloadView.setVisibility(View.VISIBLE);
				Intent i = new Intent(context, Dwnloadings.class);
				// Stops the download service outright. The panel is then hidden, whatever progress
				// had been shown.
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});
	}
	
	//Handling Progress Broadcast Result
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the extras Percent, CompleteFile, TotalFile, ProgresBarPercent and completed.
			// A missing string shows as the text "null". A missing double becomes 0 and a missing
			// boolean becomes false, so the panel stays visible.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String perCent = bundle.getString("Percent");// Progress of indicator
				String comFil = bundle.getString("CompleteFile");// Download file complete                                                    
				String sumFil = bundle.getString("TotalFile");// Total                                                   
				double propercent = bundle.getDouble("ProgresBarPercent");// TO set proges bar value
				pBar.setProgress((int)propercent);
				txtViewPercent.setText(perCent + "%");
				txtViewProgress.setText(comFil + "/" + sumFil);
				boolean completed = bundle.getBoolean("completed");// Complete Work Status
				if(completed){
					downloadView.setVisibility(View.GONE);					
				}
        	} 
		}
	};
	
	/**
	 * Collects the selected photos in list order. If the service is already running, the new list
	 * is broadcast to it. Otherwise the panel is shown and the service is started with the list.
	 */
	public void downloadStart(){
		try {
			boolean isSelect = false;
			ArrayList<ArrayInfoClass> url_List = new ArrayList<ArrayInfoClass>();
			for(int i = 0; i < fb_photo_List.size(); i++) {
				ArrayInfoClass fb = fb_photo_List.get(i);
				if(fb.isSelected()){
					url_List.add(fb);
					isSelect = true;
				}
			}
			if(isSelect){
					Intent i = new Intent(context, Dwnloadings.class);
					if(isMyServiceRunning()){
						Intent in = new Intent(LOCALNOTIFICATION);
						in.putExtra("PICURL", url_List);
						context.sendBroadcast(in);
					}else{
						downloadView.setVisibility(View.VISIBLE);
						i.putExtra("PICURL", url_List);
						context.startService(i);
					}
			} else {
				Toast.makeText(MyTagPhoto.this, R.string.select_photo_first,
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isMyServiceRunning() {
		boolean servicestatus = false;
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Checks every running service by comparing its class name with Dwnloadings, so any
	    // running instance counts.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (Dwnloadings.class.getName().equals(service.service.getClassName())) {
	        	servicestatus=true;
	        }
	    }
		return servicestatus;
	}

	public void loadTagPhoto(){
		// Nested subqueries: photos whose object_id appears in a tag whose subject is the current
		// user (me()). Only the query is URL-encoded, and the token is appended as it is.
		String fql = "SELECT object_id, pid, aid, src_big, src_small,modified FROM photo WHERE object_id IN (SELECT object_id FROM photo_tag WHERE subject IN (SELECT uid FROM user WHERE uid = me()))";
		String fb_my_album_url = "https://graph.facebook.com/fql?q=" + URLEncoder.encode(fql);
		fb_my_album_url = fb_my_album_url + "&access_token=";
		fb_my_album_url = fb_my_album_url + token;

		//progressing Data from Facebook
		aq.progress(R.id.fb_tag_photo_progressBar).ajax(fb_my_album_url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				super.callback(url, json, status);
				// A null json means the request or its parsing failed, so only the no_photo toast
				// is shown and the grid is left as it was.
				if(json != null){
					try {
						fb_frnd_albums = json.optJSONArray("data");// Getting data ARRAY From JSON
						// When the response has no "data" array, the toast is shown, but the
						// adapter below is still built on the previous list.
						if(fb_frnd_albums == null){
							Toast.makeText(MyTagPhoto.this, R.string.no_photo, Toast.LENGTH_SHORT).show();
						}
						else if(fb_frnd_albums != null){
							// Rows are parsed in order. If a later row lacks a field, getString
							// throws and the list keeps the rows parsed so far. For example, if
							// row three has no "pid", the grid shows two photos.
							fb_photo_List = new ArrayList<ArrayInfoClass>();
							for(int i = 0; i<fb_frnd_albums.length(); i++){
								JSONObject res = fb_frnd_albums.getJSONObject(i);
								ArrayInfoClass fbUser = new ArrayInfoClass(); //Store Data in Defined Variable
								// Every item gets the same fixed label rather than a name from the
								// response.
								fbUser.setName("Tag Phots");
								String objID = res.getString("object_id");
								fbUser.setObjectID(objID);
								String pid = res.getString("pid");
								fbUser.setPID(pid);
								String aid = res.getString("aid");
								fbUser.setAID(aid);
								String serB = res.getString("src_big");
								fbUser.setSRCBigUrl(serB);
								String src = res.getString("src_small");
								fbUser.setSRCURL(src);
								String mod = res.getString("modified");
								fbUser.setUpdatedTime(mod);
								fb_photo_List.add(fbUser);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					adapter = new ArrayAdapter<ArrayInfoClass>(MyTagPhoto.this, R.layout.activity_grid_view_image, fb_photo_List)
					{
						@Override
						public View getView(final int position, View convertView, ViewGroup parent) {
							// Recycled cells keep their holder in the view tag. The checkbox
							// listener is attached once per inflated cell and finds its item
							// through the position stored in the checkbox tag.
							ViewHolder holder;
							try {
								if (convertView == null) {

									convertView = aq.inflate(convertView, R.layout.activity_grid_view_image, parent);
									holder = new ViewHolder();
									holder.iv = (ImageView) convertView.findViewById(R.id.imageView1);
									holder.cb = (CheckBox) convertView.findViewById(R.id.image_multicheck);
									holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView,
												boolean isChecked) {
											int getPosition = (Integer) buttonView.getTag();
											fb_photo_List.get(getPosition).setSelected(buttonView.isChecked()); 
										}
									});
									convertView.setTag(holder);
								} else {
									holder = (ViewHolder) convertView.getTag();
								}
								ArrayInfoClass fb = fb_photo_List.get(position);
								// The tag must be set before setChecked. setChecked can fire the
								// listener, which then writes the flag back to this position and
								// not to the row the cell showed before.
								holder.cb.setTag(position);
								holder.cb.setChecked(fb_photo_List.get(position).isSelected());
								Bitmap preset = aq.getCachedImage(R.drawable.ic_def);
								// While AQuery reports that loading should be delayed (fast
								// scrolling), only the placeholder is shown. Otherwise the small
								// image is loaded with memory and file caching, with the
								// placeholder shown until it arrives.
								if (aq.shouldDelay(position, convertView, parent, fb.getSRCURL())) {
									aq.id(holder.iv).image(preset, -1);
								} else {
									aq.id(holder.iv).image(fb.getSRCURL(), true, true,0, 0, preset, 0, -1);
									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return convertView;
						}
					};
					
					// Attaches the new adapter and the click listener built in
					// initOnCreateActivity to the grid.
					aq.id(grid_view).adapter(adapter).itemClicked(listener);
				}
				else{
					Toast.makeText(MyTagPhoto.this, R.string.no_photo, Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Holds the image and checkbox looked up once per inflated cell, so recycled cells skip
	 * findViewById.
	 */
	static class ViewHolder {
		ImageView iv;
		TextView photo_count, tv;
		CheckBox cb;
	}

}
