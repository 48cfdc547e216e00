/*
 * Lists the groups the signed-in user belongs to, and opens MyFriendPhoto for a tapped group with
 * its name, its gid under the Owner key and the access token. onCreate sets context, registers a
 * receiver for "com.fnx.service" broadcasts and loads an ad. It then creates fb_group_list, reads
 * the token, starts the asynchronous query and builds the click listener that the query callback
 * attaches with the adapter. A download panel tracks the Dwnloadings service: onResume seeds it
 * from the service's static fields, the receiver updates it and onPause hides it.
 */
package com.fenteno.pcsdownloader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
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

public class MyFriendsGroups extends SherlockActivity{

	private ProgressBar pBar;
	/**
	 * Set at the start of initOnCreateActivity. isMyServiceRunning, the cancel button and the
	 * error toast all use it, and onResume always runs after onCreate.
	 */
	private Context context;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	private ViewGroup downloadView;

	ListView list_view;
	AdapterView.OnItemClickListener listener;
	/**
	 * Created once in initOnCreateActivity and appended to by the load callback. The adapter is
	 * bound to this same list, and the click listener indexes it by position.
	 */
	private ArrayList<ArrayInfoClass> fb_group_list=null;
	JSONArray fb_groups = null;

	private AQuery aq;
	String token,url;

	static class ViewHolder {
		TextView page_name;
	}

	private AdView mAdView;
	/**
	 * Example: extras Percent "75", CompleteFile "3", TotalFile "4" and ProgresBarPercent 75.0
	 * show a bar at 75, "75%" and "3/4". A completed value of true hides the panel.
	 */
	private BroadcastReceiver receiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String percent = bundle.getString("Percent");
				String comFile = bundle.getString("CompleteFile");
				String totFile = bundle.getString("TotalFile");
				double propercent = bundle.getDouble("ProgresBarPercent");
				pBar.setProgress((int)propercent);
				txtViewPercent.setText(percent+"%");
				txtViewProgress.setText(comFile + "/" + totFile);

				boolean complete=bundle.getBoolean("completed");
				if(complete){
					downloadView.setVisibility(View.GONE);
				} 
			}
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);
		initOnCreateActivity();

	}

	public void initOnCreateActivity(){
		try	 {

			context = this;
			// Unregistered in onDestroy. The receiver stays registered while paused, so the texts
			// keep updating behind the hidden panel.
			registerReceiver(receiver, new IntentFilter("com.fnx.service"));

			ActionBar actionBar=getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();

			ADI.adjustAdContainer(this);
			mAdView = (AdView) findViewById(R.id.adView);
			mAdView.loadAd(new AdRequest.Builder().build());

			fb_group_list = new ArrayList<ArrayInfoClass>();
			aq = new AQuery(this);
			list_view=(ListView) findViewById(R.id.fb_group_listView);
			// If no Session is active this throws, and the catch prints and toasts the error,
			// leaving the list unloaded.
			token = Session.getActiveSession().getAccessToken();
			loadFriendGroups();
			setlistener();

		} catch (Exception e) {
			// Failures here are printed and shown as a toast.
			System.out.println(e);
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}

	}

	public void setlistener(){

		listener = new AdapterView.OnItemClickListener(){

			@Override
			@SuppressLint("InlinedApi")
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {

				try{

					ArrayInfoClass fb_g_pphoto = fb_group_list.get(position);

					Intent fb_grups_photo =new Intent(MyFriendsGroups.this,MyFriendPhoto.class);
					// The gid goes under the Owner key, the same key MyFriendsAlbum uses for a
					// friend's uid, so MyFriendPhoto receives either kind of id the same way.
					fb_grups_photo.putExtra("User_Name",fb_g_pphoto.getName());
					fb_grups_photo.putExtra("Access_token",token);
					fb_grups_photo.putExtra("Owner", fb_g_pphoto.getGID());
					startActivity(fb_grups_photo);

					overridePendingTransition(R.anim.in, R.anim.up);


				}catch(Exception e){

					e.printStackTrace();
				}

			}

		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Consumes every item; only the home button has an effect.
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initDownloadVariable();
	}


	@Override
	public void onPause() {
		super.onPause();
		// onResume shows the panel again only while the service runs.
		downloadView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void initDownloadVariable() {

		downloadView = (ViewGroup)findViewById(R.id.lay);
		pBar = (ProgressBar)findViewById(R.id.progressBar);
		txtViewProgress = (TextView)findViewById(R.id.downtxtView);
		txtViewPercent = (TextView)findViewById(R.id.percentTxtView);

		// Restores the panel hidden in onPause only while Dwnloadings still runs. The int cast
		// truncates, so 66.7 shows as 66.
		if(isMyServiceRunning()){
			String percent = Dwnloadings.Percent;
			String comFile = Dwnloadings.CompleteFile;
			String totFile = Dwnloadings.TotalFile;
			double propercent = Dwnloadings.ProgresBarPercent;
			pBar.setProgress((int)propercent);
			txtViewPercent.setText(percent+"%");
			txtViewProgress.setText(comFile + "/" + totFile);

			downloadView.setVisibility(View.VISIBLE);	

		}

		// Stops Dwnloadings and hides the panel immediately.
		Button button = (Button) findViewById(R.id.cancelBtn);
		button.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {

				Intent i = new Intent(context, Dwnloadings.class);
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});

	}


	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and the match is on the full class
		// name of Dwnloadings.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (Dwnloadings.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void loadFriendGroups(){

		// Only name and gid are requested, so the rows carry no picture.
		String fql = "SELECT name,gid FROM group WHERE gid IN (SELECT gid FROM group_member WHERE uid=me())";

		// The query is URL-encoded into q, and the token is appended as its own parameter.
		String fb_group_url = "https://graph.facebook.com/fql?q="+ URLEncoder.encode(fql); 
		fb_group_url = fb_group_url + "&access_token=";
		fb_group_url = fb_group_url + token;

		aq.progress(R.id.fb_f_groups_progressBar).ajax(fb_group_url, JSONObject.class, new AjaxCallback<JSONObject>(){

			public void callback(String url, JSONObject object, AjaxStatus status) {

				super.callback(url, object, status);

				if(object !=null){

					try {
						// getJSONArray throws when data is missing or is not an array. The
						// exception is printed, and the adapter below is still set with whatever
						// was added.
						fb_groups =object.getJSONArray("data");

						if(fb_groups==null){
							Toast.makeText(MyFriendsGroups.this,"No Album Found!", Toast.LENGTH_SHORT).show();

						}else		if(fb_groups !=null){

							for (int i = 0; i < fb_groups.length(); i++) {

								JSONObject c =fb_groups.getJSONObject(i);
								ArrayInfoClass fb_group = new ArrayInfoClass();

								// A missing name or gid throws and ends the loop, keeping only the
								// groups parsed so far.
								String name = c.getString("name");
								fb_group.setName(name);
								String gid = c.getString("gid");
								fb_group.setGID(gid);
								fb_group_list.add(fb_group);

							}

						}

					} catch (JSONException e) {
						e.printStackTrace();

					}

					// Built on fb_group_list itself, so the rows reflect exactly what the loop
					// appended.
					ArrayAdapter<ArrayInfoClass> adapter = new ArrayAdapter<ArrayInfoClass>(MyFriendsGroups.this, R.layout.activity_g_row , fb_group_list) {

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {

							ViewHolder holder;

							if(convertView==null){
								// Only a new row is inflated and given a holder. A recycled row
								// reuses the holder stored in its tag.
								convertView = aq.inflate(convertView, R.layout.activity_g_row, parent);
								holder= new ViewHolder();
								holder.page_name = (TextView)convertView.findViewById(R.id.page_title);
								convertView.setTag(holder);

							}else{
								holder = (ViewHolder) convertView.getTag();
							}

							ArrayInfoClass fbPage =fb_group_list.get(position);
							String gp_name = fbPage.getName();
							// Example: a group named "" shows as "Facebook", and any other name is
							// shown as it is.
							if(gp_name.length()>0){
								holder.page_name.setText(gp_name);
							}else{
								holder.page_name.setText("Facebook");
							}

							return convertView;
						}
					};


					aq.id(list_view).adapter(adapter).itemClicked(listener);


				}else{

					// A null object from the request shows the no-groups message and leaves the
					// list without an adapter.
					Toast.makeText(MyFriendsGroups.this,R.string.no_groups, Toast.LENGTH_SHORT).show();
				}

			}

		});

	}
}
