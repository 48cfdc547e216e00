/*
 * Shows the photos of the signed-in user's news feed in a checkable grid and hands the selected
 * ones to the Dwnloadings service for download. onCreate registers a progress receiver, loads an
 * ad, reads the session access token and sends one asynchronous FQL query. The query's callback
 * turns each media entry into an ArrayInfoClass in fb_feeds_photoList and binds the grid adapter.
 * That list is shared state: grid checkboxes and the select-all menu item write each entry's
 * selected flag, downloadStart reads it, and a tap passes the whole list to ViewPhoto. onResume
 * binds the progress panel views that the receiver and downloadStart update.
 */
package com.fenteno.pcsdownloader;

import android.app.ActivityManager;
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
import android.widget.EditText;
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

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedPhoto extends SherlockActivity {

	GridView list_view;
	EditText editsearch;
	private AQuery aq;
	private ArrayList<ArrayInfoClass> fb_feeds_photoList = null;
	ArrayAdapter<ArrayInfoClass> adapter = null;
	AdapterView.OnItemClickListener listener;
	Context ctx = this;
	View view;
	String RootDir;
	File RootFile;
	static String file_Name;
	int click_position;
	ConnectionDetector cd;
	private String LOCALNOTIFICATION = "com.android";
	private AdView mAdView;
	String token;
	private ViewGroup downloadView;
	private ProgressBar pBar ;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	  /**
	   * Handles broadcasts with action com.fnx.service. The bundle carries the percent and file
	   * counts as strings and the bar value as a double, which is cut to an int. For example,
	   * Percent "40", CompleteFile "2" and TotalFile "5" show "40%" and "2/5". An intent without
	   * extras is ignored, and a completed flag of true hides the panel.
	   */
	  private BroadcastReceiver receiver = new BroadcastReceiver()
	{

			@Override
			public void onReceive(Context context, Intent intent) {
									
					Bundle extraData = intent.getExtras();
					if (extraData == null) {
						
					} 
					else 
					{
									String percent = extraData.getString("Percent");
									String comFile = extraData.getString("CompleteFile");
									String totalfile = extraData.getString("TotalFile");
									double Pbpercent = extraData.getDouble("ProgresBarPercent");
									
									pBar.setProgress((int) Pbpercent);
									txtViewPercent.setText(percent+"%");
									txtViewProgress.setText(comFile+"/"+totalfile);
										boolean Complete = extraData.getBoolean("completed");
										if(Complete == true)
										{
											downloadView.setVisibility(View.GONE);
										}
						
					}
							
					
			}
			
			
	
	};   

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p_friend_photo);
		initOnCreateActivity();
	}

	public void initOnCreateActivity() {
		// Any exception during setup is printed, and the steps after the failing one are skipped.
		try {
			 // The receiver is registered in onCreate and unregistered in onDestroy, so progress
			 // broadcasts are still handled while the activity is paused.
			 registerReceiver(receiver, new IntentFilter("com.fnx.service"));
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.show();

			
			ADI.adjustAdContainer(this);
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			
			
			aq = new AQuery(this);
			list_view = (GridView) findViewById(R.id.p_fb_friend);
			
			// The token is read once here. It is used both in the feed query URL and in the extras
			// sent to ViewPhoto.
			token = Session.getActiveSession().getAccessToken();
			
			// The list must exist before loadFeedsPhoto runs, because the callback appends to it
			// and the adapter wraps this same instance.
			fb_feeds_photoList = new ArrayList<ArrayInfoClass>();
			loadFeedsPhoto();
			// The listener is only created here. It is attached to the grid at the end of the
			// query callback.
			setlistener();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setlistener() {
		// Opens ViewPhoto at the tapped cell. It passes the whole list so that screen can page
		// through it, along with the position as a string, the tapped entry's large URL and owner,
		// and the fixed name NewsFeed.
		listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				try {

					ArrayInfoClass fb = fb_feeds_photoList.get(position);
					Intent ViewPhotoIntent = new Intent(ctx, ViewPhoto.class);
					ViewPhotoIntent.putExtra("PhotoListArray", fb_feeds_photoList);
					ViewPhotoIntent.putExtra("Access_token",token);
					ViewPhotoIntent.putExtra("Selected_Position",String.valueOf(position));
					ViewPhotoIntent.putExtra("big_url",fb.getSRCBigUrl());
					ViewPhotoIntent.putExtra("Owner",fb.getOwnerID());
					ViewPhotoIntent.putExtra("User_Name","NewsFeed");
					
					startActivity(ViewPhotoIntent);
					overridePendingTransition(R.anim.in,R.anim.up);
				} catch (Exception e) {
				   e.printStackTrace();
				}
				
			}
		};

	}

	
	 
	public void onResume()
	{
		super.onResume();
		
		initDownloadVariable();
	}
	
	
	 public void onPause()
	    {   
	    	
	    	super.onPause();
						
	    	// The panel is hidden on pause. initDownloadVariable in onResume shows it again if the
	    	// service is still running.
	    	downloadView.setVisibility(View.GONE);
	    	
	    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void initDownloadVariable()
	{
		
		downloadView = (ViewGroup) findViewById(R.id.lay);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewProgress =(TextView) findViewById(R.id.downtxtView);
		txtViewPercent = (TextView) findViewById(R.id.percentTxtView);
		
		
		// When a download is already running, the panel is filled from the static fields of
		// Dwnloadings instead of waiting for the next broadcast. A DownloadNotification broadcast
		// is then sent.
		if(isMyServiceRunning())
		{
		
			String percent = Dwnloadings.Percent;
			String comFile = Dwnloadings.CompleteFile;
			String totalfile = Dwnloadings.TotalFile;
			double Pbpercent = Dwnloadings.ProgresBarPercent;
			
			pBar.setProgress((int) Pbpercent);
			txtViewPercent.setText(percent+"%");
			txtViewProgress.setText(comFile+"/"+totalfile);
			
			
			downloadView.setVisibility(View.VISIBLE);
		
			Intent i = new Intent("DownloadNotification");			
	    	sendBroadcast(i);
		
			
		
		}
		
		
		Button CancelBtn = (Button) findViewById(R.id.cancelBtn);
		
		
		CancelBtn.setOnClickListener(new View.OnClickListener() {
			
			

			public void onClick(View v) {				
				
				// Stops the Dwnloadings service and hides the panel at once, without waiting for a
				// completed broadcast.
				Intent i = new Intent(NewsFeedPhoto.this,Dwnloadings.class);
					ctx.stopService(i);
				
					downloadView.setVisibility(View.GONE);
			}
		});
		
		
		
	}

	
	
	/**
	 * Collects the selected entries in list order, so with entries 0 and 3 of five checked,
	 * Url_List holds those two. If no entry is selected, only a toast is shown.
	 */
	public void downloadStart()
	{
		try
		{
			boolean is_select = false;
  		    ArrayList<ArrayInfoClass> Url_List = new ArrayList<ArrayInfoClass>();
  		    for (int i = 0; i < fb_feeds_photoList.size(); i++) {
				ArrayInfoClass  fb = fb_feeds_photoList.get(i);
  		     if (fb.isSelected()) {
					 Url_List.add(fb);
  				   is_select = true;
				}
				}
  		  if(is_select)
  		  {
  		     Intent i = new Intent(ctx,Dwnloadings.class);
  		     
  		     // A running download service receives the new list by broadcast
  		     if(isMyServiceRunning())
 		     {
  		    	// setPackage limits this broadcast to receivers inside this app.
  		    	Intent job = new Intent(LOCALNOTIFICATION);
  		    	job.setPackage(ctx.getPackageName());
				job.putExtra("PICURL", Url_List);
  		    	
  		      ctx.sendBroadcast(job);
 		     }
 		      else
 		      {
 		    	downloadView.setVisibility(View.VISIBLE);
 		    	i.putExtra("PICURL",Url_List);
 		    	ctx.startService(i);
 		          } 
  		  }
  		  else
  		  {
  			  Toast.makeText(this,R.string.select_photo_first, Toast.LENGTH_SHORT).show();
  		  }
		}
		catch (Exception e) 
		 {
			e.printStackTrace();
		}
		}
	  
	  /**
	   * Checks each running service against the Dwnloadings class name. It returns true on the
	   * first match and false when none matches.
	   */
	  private boolean isMyServiceRunning() {
			ActivityManager manager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
			   for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			            if (Dwnloadings.class.getName().equals(service.service.getClassName())) {
			                return true;
			            }
			           }
			            return false;
			   
			        }
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
		}
		// Returns true for every id, including ids that no case handles, so every selection is
		// reported as consumed.
		return true;
	}

	
	
	/**
	 * Flips the menu item's checked state and copies the new state onto every entry, so one tap
	 * selects all and the next tap clears all. notifyDataSetChanged then redraws the cells, and
	 * getView copies each entry's isSelected onto its checkbox.
	 */
	public void checkUnchecked(MenuItem cm)
	{
		try
		{
		boolean chk_value;
  		if(cm.isChecked())
  		{
  			cm.setChecked(false);
  			chk_value = false;
  		}  		
  		else
  		{
  			cm.setChecked(true);
  			chk_value = true;
  			
  		}
  		
  		for(int i = 0;i < fb_feeds_photoList.size();i++ )
  		{
  			try {
				
				ArrayInfoClass fb = fb_feeds_photoList.get(i);
				fb.setSelected(chk_value);
				fb_feeds_photoList.set(i, fb);
				} 
  			     catch (Exception e) 
  			     {
				e.printStackTrace();
  			     }
  			
  		}
  		 adapter.notifyDataSetChanged();
		} 
  		catch (Exception ex) 
  		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Holds the child views of one grid cell. It is stored as the cell's tag, so a recycled cell
	 * skips findViewById.
	 */
	static class ViewHolder {
		ImageView feed_image;
		CheckBox cb;
	}

	
	
	
	public void loadFeedsPhoto() {
		// Selects the stream posts of the user's newsfeed-type filters. The query is URL-encoded
		// into the Graph API fql endpoint with the token appended, and the progress bar is shown
		// while the request runs.
		String fql = "SELECT post_id, app_id, source_id," +
				"actor_id, updated_time,attachment, filter_key, attribution, message," +
				" action_links, likes, permalink FROM stream WHERE filter_key IN" +
				" (SELECT filter_key FROM stream_filter WHERE uid = me() AND type = 'newsfeed')";
		String feed_url = "https://graph.facebook.com/fql?q="
				+ URLEncoder.encode(fql);
		feed_url += "&access_token=";
		feed_url += token;
		
		aq.progress(R.id.fb_p_album_progressBar).ajax(feed_url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				super.callback(url, object, status);
				// A null object means no JSON came back. In that case the no_album toast is shown
				// and no adapter is bound.
				if (object != null) {

					try {
						JSONArray responceArr = object
								.getJSONArray("data");
						for (int i = 0; i < responceArr.length(); i++) {

							JSONObject c = responceArr.getJSONObject(i);
							// One object per media entry, so a post with three media entries
							// appears three times, each with its own photo.
							String actor_id = c.getString("actor_id");						
							
							// A post without an attachment object is skipped, not the rest of the feed.
							JSONObject attachmentArr = c.optJSONObject("attachment");

							// A post whose attachment has no media, or a null media value, adds no
							// entries.
							if(attachmentArr != null && !attachmentArr.isNull("media"))
							{
							JSONArray mediaArr = attachmentArr.getJSONArray("media");
								for(int k = 0;k <mediaArr.length();k++){
								JSONObject m = mediaArr.getJSONObject(k);
								// A media entry without a src adds no grid entry.
								if (m.isNull("src")) {
									continue;
								}
								ArrayInfoClass fb_photo = new ArrayInfoClass();
								fb_photo.setOwnerID(actor_id);
								// src serves as the thumbnail, download URL and large URL until
								// the photo's images replace the last two.
								String src_url = m.getString("src");
								fb_photo.setImageUrl(src_url);
								fb_photo.setSRCURL(src_url);
								fb_photo.setSRCBigUrl(src_url);
								fb_photo.setName("NewsFeed");

								if(!m.isNull("photo")){
								JSONObject photo = m.getJSONObject("photo");
							
								if(!photo.isNull("images")){
								JSONArray images = photo.getJSONArray("images");
								// Only the first two images are used. With images [a, b, c], index
								// 0 sets the download and large URLs to a, then index 1 changes
								// the large URL to b. With one image, both URLs are a. The grid
								// loads SRCURL, so it shows image 0 rather than src.
								for (int j = 0; j < images.length(); j++) {
									JSONObject imgU = images.getJSONObject(j);
									if(j == 0){
										String srcImg = imgU.getString("src");
										fb_photo.setSRCURL(srcImg);
										fb_photo.setSRCBigUrl(srcImg);		
									}
									if(j == 1){
										String srcImg = imgU.getString("src");
										fb_photo.setSRCBigUrl(srcImg);
									}
								}
							}
							}
							fb_feeds_photoList.add(fb_photo);
								}	
							}
						}
						
					} catch (JSONException e1) {
						// A parse error stops the loop over the remaining posts. Entries added
						// before it are still shown by the adapter below.
						e1.printStackTrace();
					}
					adapter = new ArrayAdapter<ArrayInfoClass>(NewsFeedPhoto.this,
							R.layout.activity_grid_view_image, fb_feeds_photoList) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							try{
							final ViewHolder holder;
							ArrayInfoClass fb_photo = fb_feeds_photoList
									.get(position);

							if (convertView == null) {

								convertView = aq.inflate(convertView,
										R.layout.activity_grid_view_image, parent);

								holder = new ViewHolder();

								holder.feed_image = (ImageView) convertView.findViewById(R.id.imageView1);
								holder.cb = (CheckBox) convertView.findViewById(R.id.image_multicheck);
									// The listener is attached once per newly inflated cell. It
									// reads the position from the checkbox tag, so a recycled cell
									// updates the entry it currently shows.
									holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            	                    
									@Override
									public void onCheckedChanged(CompoundButton buttonView,
											boolean isChecked) {
										int getPosition = (Integer) buttonView.getTag();  
										ArrayInfoClass fb = fb_feeds_photoList.get(getPosition);         
										fb.setSelected(buttonView.isChecked());
									}
								});
							

								convertView.setTag(holder);
							
							} 
							else {
								holder = (ViewHolder) convertView.getTag();
							}
							
							
							// The tag must be set before setChecked. setChecked fires the listener
							// when the state changes, and the listener reads the tag, so an old
							// tag would make it write to another entry.
							holder.cb.setTag(position); 
							holder.cb.setChecked(fb_feeds_photoList.get(position).isSelected());	
							Bitmap placeHolder = aq.getCachedImage(R.drawable.ic_def);
							// While the grid scrolls fast, shouldDelay is true and only the cached
							// placeholder is set. Otherwise the SRCURL image is loaded with both
							// cache flags on, and the placeholder is shown meanwhile.
							if(aq.shouldDelay(position, convertView, parent, fb_photo.getSRCURL()))
							{
								aq.id(holder.feed_image).image(placeHolder, -1);

							}
							else
							{
								aq.id(holder.feed_image).image(fb_photo.getSRCURL(),true, true, 0, 0,placeHolder, 0, -1);
							}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
								// A failure while building a cell is shown as a long toast, and
								// the cell is still returned.
								Toast.makeText(ctx, ex.toString(), Toast.LENGTH_LONG).show();
							}
							return convertView;
						}
					};
					// The adapter and the tap listener are bound only here, after all posts have
					// been parsed.
					aq.id(list_view).adapter(adapter).itemClicked(listener);
					} else {
						Toast.makeText(ctx,
								R.string.no_album, Toast.LENGTH_SHORT).show();
					}
				}

		});

	}

	 
}
