/*
 * Shows the signed-in user's friends whose is_app_user is 0 in a searchable list, and opens
 * MyFriendPhoto for a tapped friend with the access token, the friend's name and uid. onCreate
 * registers a receiver for "com.fnx.service" broadcasts, loads an ad and reads the token from the
 * active Session. It then starts the asynchronous query in loadAlbum and builds the click
 * listener, which the query callback attaches along with the adapter. tempFriendsList keeps every
 * loaded friend, while fb_photo_List, the adapter's backing list, keeps only rows matching the
 * search text. A download panel mirrors the progress of the Dwnloadings service.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MyFriendsAlbum extends BaseActivity{

	private ProgressDialog pDialog;
	private ProgressBar pBar;
	/**
	 * The same object as this, kept in a field so the anonymous listeners and the toast can reach
	 * the activity rather than their own inner class.
	 */
	private Context context = this;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	private ViewGroup downloadView;
	/**
	 * Read once in initOnCreateActivity. It goes into the query URL and is also passed on as the
	 * Access_token extra.
	 */
	String token;

	ListView list_view;
	AdapterView.OnItemClickListener listener;
	/**
	 * Full copy of the loaded friends, filled in the load callback. filter rebuilds fb_photo_List
	 * from it, so it must keep every friend.
	 */
	private List<ArrayInfoClass> tempFriendsList = null;
	/**
	 * Backing list of the adapter. filter clears and refills this same object rather than
	 * assigning a new list, because the adapter holds its own reference and would not see a
	 * replacement.
	 */
	private ArrayList<ArrayInfoClass> fb_photo_List = new ArrayList<ArrayInfoClass>();
	JSONArray fb_frnd_albums = null;

	private AQuery aq;

	EditText editsearch;

	View v;
	View view;

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById. Only iv and tv are
	 * filled in this screen.
	 */
	static class ViewHolder {
		ImageView iv;
		TextView tv;
		TextView photo_count;
		CheckBox cb;
	}

	private AdView mAdView;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_album);
		initOnCreateActivity();

	}
	
	
	public void initOnCreateActivity(){
		try {
			// Paired with unregisterReceiver in onDestroy. Broadcasts from the download service
			// update the progress panel for as long as this screen exists.
			this.registerReceiver(broadcastReceiver, new IntentFilter("com.fnx.service"));

			ActionBar actionBar=getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			
			ADI.adjustAdContainer(this);
			mAdView = (AdView) findViewById(R.id.adView);
			mAdView.loadAd(new AdRequest.Builder().build());

			// If no Session is active this throws, and the catch below shows the error as a toast,
			// so the list is never loaded.
			token = Session.getActiveSession().getAccessToken();

			list_view = (ListView) findViewById(R.id.album_listView);

			aq = new AQuery(this);

			// loadAlbum returns before the response arrives, so setlistener has already built
			// listener by the time the callback hands it to the list.
			loadAlbum();
			setlistener();

		}catch(Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}
	
	public void setlistener(){
		
		listener = new AdapterView.OnItemClickListener() {

			@Override
			@SuppressLint("InlinedApi")
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {

				try{

					// position indexes fb_photo_List, which holds only the filtered rows, so a tap
					// maps to the friend actually shown.
					ArrayInfoClass fbPhoto = fb_photo_List.get(position);

					Intent intent = new Intent(context, MyFriendPhoto.class); 
					intent.putExtra("Access_token", token);
					intent.putExtra("User_Name", fbPhoto.getName());
					intent.putExtra("Owner", fbPhoto.getOwnerID());

					startActivity(intent);
					overridePendingTransition(R.anim.in, R.anim.up);

				}catch(Exception e){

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
		// onResume shows the panel again only if the service is still running.
		downloadView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.broadcastReceiver);
	}

	public void initDownloadVariable() {

		// Looked up again on every resume. The receiver and the cancel button act on these fields.
		downloadView = (ViewGroup)findViewById(R.id.lay);
		pBar = (ProgressBar)findViewById(R.id.progressBar);
		txtViewProgress = (TextView)findViewById(R.id.downtxtView);
		txtViewPercent = (TextView)findViewById(R.id.percentTxtView);

		// Restores the panel hidden in onPause, but only while Dwnloadings still runs, using the
		// progress values it keeps in static fields.
		if(isMyServiceRunning()){
			String percent = Dwnloadings.Percent;
			String comFile = Dwnloadings.CompleteFile;
			String totFile = Dwnloadings.TotalFile;
			double propercent = Dwnloadings.ProgresBarPercent;
			// The cast truncates, so 66.7 puts the bar at 66.
			pBar.setProgress((int)propercent);
			txtViewPercent.setText(percent+"%");
			txtViewProgress.setText(comFile + "/" + totFile);

			downloadView.setVisibility(View.VISIBLE);	

		}

		// Stops Dwnloadings and hides the panel at once, without waiting for a completed
		// broadcast.
		Button button = (Button) findViewById(R.id.cancelBtn);
		button.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {

				Intent i = new Intent(context, Dwnloadings.class);
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});

	}


	/**
	 * Scans all running services, with Integer.MAX_VALUE as the limit, for one whose class name
	 * equals that of Dwnloadings. Returns false when none matches.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (Dwnloadings.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Example: extras Percent "40", CompleteFile "2", TotalFile "5" and ProgresBarPercent
			// 40.0 give a bar at 40, "40%" and "2/5". An intent without extras changes nothing.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String percent = bundle.getString("Percent");
				String comFile = bundle.getString("CompleteFile");
				String totFile = bundle.getString("TotalFile");
				double propercent = bundle.getDouble("ProgresBarPercent");
				pBar.setProgress((int)propercent);
				txtViewPercent.setText(percent+"%");
				txtViewProgress.setText(comFile + "/" + totFile);

				// A missing completed key reads as false, so the panel stays visible.
				boolean complete=bundle.getBoolean("completed");
				if(complete){
					downloadView.setVisibility(View.GONE);
				}

			}
		}

	};

	public void loadAlbum(){

		// The server orders friends by name. filter keeps that order, so filtered lists stay
		// alphabetical.
		String fql = "SELECT uid, name, pic_square FROM user WHERE is_app_user=0 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY name";
		// The query text is URL-encoded into the q parameter, and the token is appended as its own
		// parameter.
		String fb_my_album_url = "https://graph.facebook.com/fql?q="+URLEncoder.encode(fql);
		fb_my_album_url = fb_my_album_url + "&access_token=";
		fb_my_album_url = fb_my_album_url + token;

		// aq.progress shows the given progress bar while the request runs. The callback receives a
		// null object when the request fails.
		aq.progress(R.id.fb_f_album_progressBar).ajax(fb_my_album_url, JSONObject.class, new AjaxCallback<JSONObject>(){
			public void callback(String url, JSONObject object, AjaxStatus status) {

				super.callback(url, object, status);

				if(object !=null){

					try {
						// optJSONArray gives null when there is no data array. That case shows the
						// toast and leaves the list empty.
						fb_frnd_albums =object.optJSONArray("data");
						tempFriendsList=new ArrayList<ArrayInfoClass>();

						if(fb_frnd_albums==null){
							Toast.makeText(MyFriendsAlbum.this,R.string.no_photo, Toast.LENGTH_SHORT).show();

						}else if(fb_frnd_albums!=null){
							
							// A fresh list is made here, before the adapter is created at the end
							// of this callback, so the adapter ends up bound to this list.
							fb_photo_List = new ArrayList<ArrayInfoClass>();
							
							for (int i = 0; i < fb_frnd_albums.length(); i++) {

								JSONObject res = fb_frnd_albums.getJSONObject(i);
								ArrayInfoClass fbUser= new ArrayInfoClass();

								// getString throws JSONException when a key is missing. The loop
								// then stops, and only the friends parsed so far are kept.
								String name = res.getString("name");
								fbUser.setName(name);
								String uid = res.getString("uid");
								fbUser.setOwnerID(uid);
								String imageUrl = res.getString("pic_square");
								fbUser.setImageUrl(imageUrl);

								fb_photo_List.add(fbUser);

							}
							
						}

						
					} catch (JSONException e) {
						e.printStackTrace();

					}
					finally{

						// Runs even after a JSONException, so tempFriendsList gets the same
						// friends the list shows and search works on that set.
						if(fb_photo_List.size()>0){
							tempFriendsList.addAll(fb_photo_List);
							
						}
					}

					adapter = new ArrayAdapter<ArrayInfoClass>(MyFriendsAlbum.this, R.layout.activity_album_row , fb_photo_List){

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {

							ViewHolder holder;

							if(convertView==null){
								// Only a new row is inflated and given a holder. A recycled row
								// reuses the holder stored in its tag.
								convertView = aq.inflate(convertView, R.layout.activity_album_row, parent);
								holder= new ViewHolder();
								holder.iv = (ImageView)convertView.findViewById(R.id.photo);
								holder.tv = (TextView)convertView.findViewById(R.id.title);
								convertView.setTag(holder);

							}else{
								holder = (ViewHolder) convertView.getTag();
							}

							// Reads fb_photo_List at call time, so after filter runs the rows
							// follow the filtered contents.
							ArrayInfoClass fb =fb_photo_List.get(position);

							aq.id(holder.tv).text(fb.getName());

							Bitmap placeholder = aq.getCachedImage(R.drawable.ic_def);

							// While shouldDelay is true, only the cached placeholder is set and no
							// download starts. Otherwise the picture is fetched with memory and
							// file caching, and the placeholder is shown until it arrives.
							if(aq.shouldDelay(position, convertView, parent, fb.getImageUrl())){
								aq.id(holder.iv).image(placeholder, -1.0f);

							}else{
								aq.id(holder.iv).image(fb.getImageUrl(), true, true, 0, 0, placeholder, 0, -1.0f);
							}
							return convertView;
						}
					};
					 
					aq.id(list_view).adapter(adapter).itemClicked(listener);


				}else{

					Toast.makeText(MyFriendsAlbum.this,R.string.no_photo, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Created in the load callback. filter calls notifyDataSetChanged on it after changing
	 * fb_photo_List.
	 */
	ArrayAdapter<ArrayInfoClass> adapter=null;
	
	private TextWatcher textWatcher=new TextWatcher() {
		// Runs after every edit, so each keystroke filters the list again.
		public void afterTextChanged(Editable s) {
			String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
			filter(text);
		}

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		} 
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		
		listenerOnMenuItem(menu);
		return super.onCreateOptionsMenu(menu);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Returns true for every item, so no selection falls through to the superclass.
		return true;
	}
	
	private void listenerOnMenuItem(Menu menu) {
		// The search item's action view exists only once the menu is inflated, which is why the
		// text watcher is attached here.
		editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		editsearch.addTextChangedListener(textWatcher);
		final MenuItem menuSearch = menu.findItem(R.id.menu_search);
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the text triggers the watcher with an empty string, which restores the
				// full list.
				editsearch.setText("");
				editsearch.clearFocus();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				editsearch.requestFocus();
			 	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Forces the soft keyboard open when the search field expands.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
				return true;
			}
		});		
	}
	
	/**
	 * Example: with Anna, Ben and Hannah loaded, "AN" becomes "an" and leaves Anna and Hannah,
	 * while an empty string restores all three. Matching is a case-insensitive substring test in
	 * the default locale.
	 */
	public void filter(String charText) {
		try {
			charText = charText.toLowerCase(Locale.getDefault());
			fb_photo_List.clear();
			if (charText.length() == 0) {
				fb_photo_List.addAll(tempFriendsList);
				
			} else {
				for (ArrayInfoClass albums : tempFriendsList) {

					if (albums.getName().toLowerCase(Locale.getDefault()).contains(charText)) {

						fb_photo_List.add(albums);
					}

				}
			}

			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
