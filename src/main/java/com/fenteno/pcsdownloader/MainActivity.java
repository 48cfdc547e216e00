/*
 * Shows a fixed nine-row menu whose row clicks open other screens, each gated by the session token
 * and connectivity, and shows the interstitial ad once it has loaded. A receiver registered in
 * onCreate mirrors a download's progress into a panel, and onResume rebinds that panel and seeds
 * it from the Dwnloadings statics when that service is running. When launched with a typed intent,
 * DataLoader copies the EXTRA_STREAM content to a timestamped .jpg on external storage, asks for a
 * media scan, then opens it in a viewer. onDestroy unregisters the receiver that onCreate
 * registered.
 */
package com.fenteno.pcsdownloader;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.facebook.Session;
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MainActivity extends BaseActivity {

	private ConnectionDetector cd;
	private ArrayList<ArrayInfoClass> facebookMainPageList = null;
	/**
	 * Read from the active session when the activity is constructed, before onCreate, which
	 * overwrites it with an empty string.
	 */
	private String token = Session.getActiveSession().getAccessToken();
	ListView m_ListView;
	private AQuery aq;
	private Context context;
	private ViewGroup downloadView;
	private ProgressBar pBar;
	private TextView txtViewProgress, txtViewPercent;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private InterstitialAd mInterstitial;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginuser);
		ADI.adjustAdContainer(this);
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		initAds();

		initImageLoader(getApplicationContext());

		try {
			// Registered before the progress views are bound; pBar and the text views are assigned
			// only in initDownloadVariable, called from onResume.
			registerReceiver(receiver, new IntentFilter("com.fnx.service"));
			getPreferences(Context.MODE_PRIVATE);
			aq = new AQuery(this);
			context = this;
			cd = new ConnectionDetector(getApplicationContext());
			m_ListView = (ListView) findViewById(R.id.facebook_item_list);
			// From here on this field stays empty, and every menu click sends this field as the
			// access_token extra while it checks the session's own token.
			token = "";
			// setlistener runs after loadMainList, so its click listener is the one the ListView
			// keeps over the one passed in loadMainList.
			loadMainList();
			setlistener();
			Intent intent = getIntent();
			if(intent != null)
			{
				// A non-null MIME type marks a launch through a typed intent such as a share;
				// DataLoader then reads the stream extra from this same intent.
				if (intent.getType() != null) {
					// Opened via a share intent: copy the shared image
					new DataLoader(MainActivity.this).execute("");
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The interstitial is requested once in initAds, so this only shows it if that single
		// request has finished loading.
		if (mInterstitial.isLoaded()) {
			mInterstitial.show();
		}
	}

	private void initAds() {
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getResources().getString(
				R.string.add_interstial));
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitial.loadAd(adRequest);
	}


	public void setlistener() {
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Rows 0 to 6 need a non-empty session token and a detected connection, row 7 only
				// a non-null session, and row 8 has no check.
				Session fb_session1 = Session.getActiveSession();
				String is_token = fb_session1.getAccessToken();

				// Positions match the row order built in loadMainList; for example tapping row 3,
				// the news feed row, with a token and a connection starts NewsFeedPhoto and then
				// shows a loaded interstitial.
				switch (position) {
				case 0:
					if (is_token.length() > 0
							&& cd.isConnectingToInternet()) {
						Intent fb_albums = new Intent(MainActivity.this,
								MyAlbum.class);
						fb_albums.putExtra("access_token", token);
						startActivity(fb_albums);
						overridePendingTransition(R.anim.in, R.anim.up);
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					break;

				case 1:
					if (is_token.length() > 0
							&& cd.isConnectingToInternet()) {
						Intent fb_friends = new Intent(
								MainActivity.this, MyFriendsAlbum.class);
						fb_friends.putExtra("access_token", token);
						startActivity(fb_friends);
						overridePendingTransition(R.anim.in, R.anim.up);
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					break;

				case 2:			//More Photos
					if (is_token.length() > 0
							&& cd.isConnectingToInternet()) {
						Intent fb_more_photos = new Intent(MainActivity.this,
								MorePhotos.class);
						fb_more_photos.putExtra("access_token", token);
						startActivity(fb_more_photos);
						overridePendingTransition(R.anim.in, R.anim.up);
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					break;

				case 3:
					if (is_token.length() > 0
							&& cd.isConnectingToInternet()) {
						Intent fb_news_feed = new Intent(
								MainActivity.this, NewsFeedPhoto.class);
						fb_news_feed.putExtra("access_token", token);
						startActivity(fb_news_feed);
						overridePendingTransition(R.anim.in, R.anim.up);
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					break;

				case 4:
					if (is_token.length() > 0
							&& cd.isConnectingToInternet()) {
						Intent fb_pages = new Intent(MainActivity.this,
								MyLovePages.class);
						fb_pages.putExtra("access_token", token);
						startActivity(fb_pages);
						overridePendingTransition(R.anim.in, R.anim.up);
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					break;

				case 5:
					if (is_token.length() > 0
							&& cd.isConnectingToInternet()) {
						Intent fb_tag_photo = new Intent(MainActivity.this,
								MyTagPhoto.class);
						fb_tag_photo.putExtra("access_token", token);
						startActivity(fb_tag_photo);
						overridePendingTransition(R.anim.in, R.anim.up);
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					break;

				case 6:
					if (is_token.length() > 0
							&& cd.isConnectingToInternet()) {
						Intent fb_groups = new Intent(MainActivity.this,
								MyFriendsGroups.class);
						fb_groups.putExtra("access_token", token);

						startActivity(fb_groups);
						overridePendingTransition(R.anim.in, R.anim.up);
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					break;

				case 7:
					if (Session.getActiveSession() != null) {
						Intent fb_save_pic = new Intent(MainActivity.this,
								SavedPhotos.class);
						startActivity(fb_save_pic);
						overridePendingTransition(R.anim.in, R.anim.up);
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					break;

				case 8:

					// Logging out hands off to SplashActivity with a "Logout" marker extra and
					// finishes this activity so back does not return to the menu.
					Intent intent = new Intent(MainActivity.this, SplashActivity.class);
					intent.putExtra("Logout", "Logout");
					startActivity(intent);
					finish();

					overridePendingTransition(R.anim.in, R.anim.up);
					break;
				}
			}
		});
	}

	/**
	 * Builds the nine menu rows by index; any reorder here must be mirrored in the switch in
	 * setlistener, because clicks are matched by position alone.
	 */
	public void loadMainList() {
		facebookMainPageList = new ArrayList<ArrayInfoClass>();

		for (int i = 0; i < 9; i++) {

			ArrayInfoClass fb_main_obj = new ArrayInfoClass();

			if (i == 0) {
				fb_main_obj
						.setName(getResources().getString(R.string.my_photo));
			} else if (i == 1) {
				fb_main_obj.setName(getResources().getString(
						R.string.friends_photo));
			} else if (i ==2){
				// Unlike the other rows this label is a literal rather than a string resource.
				fb_main_obj.setName("More Photos");
			}else if (i == 3) {
				fb_main_obj.setName(getResources()
						.getString(R.string.newsfeed));
			} else if (i == 4) {
				fb_main_obj.setName(getResources().getString(
						R.string.pagephoto));
			} else if (i ==5) {
				fb_main_obj.setName(getResources()
						.getString(R.string.tag_photo));
			} else if (i ==6) {
				fb_main_obj.setName(getResources()
						.getString(R.string.group_photo));
			} else if (i == 7) {
				fb_main_obj.setName(getResources().getString(
						R.string.save_photo));
			} else if (i == 8) {
				fb_main_obj
						.setName(getResources().getString(R.string.lgot));
			}

			facebookMainPageList.add(fb_main_obj);
		}

		ArrayAdapter<ArrayInfoClass> ad = new ArrayAdapter<ArrayInfoClass>(
				this, R.layout.activity_row_layout_main, facebookMainPageList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				try {
					ArrayInfoClass fbMainListObj = facebookMainPageList
							.get(position);

					ViewHolder holder;
					// Recycled rows keep their child views in a ViewHolder tag, so findViewById
					// runs only when a row is first inflated.
					if (convertView == null) {
						convertView = aq.inflate(convertView,
								R.layout.activity_row_layout_main, parent);

						holder = new ViewHolder();
						holder.textView = (TextView) convertView
								.findViewById(R.id.textView1);
						holder.imageView = (ImageView) convertView
								.findViewById(R.id.imageView);
						convertView.setTag(holder);
					} else
						holder = (ViewHolder) convertView.getTag();

					String name = fbMainListObj.getName();
					if (name != null || name != "") {
						holder.textView.setText(name);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this, e.toString(),
							Toast.LENGTH_LONG).show();
				}
				return convertView;
			}
		};

		// The listener field passed here is never assigned in this class.
		aq.id(m_ListView).adapter(ad).itemClicked(listener);

	}

	AdapterView.OnItemClickListener listener;

	class ViewHolder {
		TextView textView;
		ImageView imageView;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				final String percentStr = extras.getString("Percent");
				String comFile = extras.getString("CompleteFile");
				String totFile = extras.getString("TotalFile");
				double propercent = extras.getDouble("ProgresBarPercent");
				
				// The cast truncates the fraction: a ProgresBarPercent of 42.7 sets the bar to 42,
				// while the percent label shows the separate "Percent" string.
				pBar.setProgress((int) propercent);
				txtViewPercent.setText(percentStr + "%");
				txtViewProgress.setText(comFile + "/" + totFile);
				
				boolean isCompleted = extras.getBoolean("completed");
				if(isCompleted)
				{
					downloadView.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * Called on every resume because onPause hides the panel; if the download service is still
	 * running its static progress fields reseed the panel and make it visible again.
	 */
	public void initDownloadVariable()
	{
		downloadView = (ViewGroup) findViewById(R.id.lay);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewProgress = (TextView) findViewById(R.id.downtxtView);
		txtViewPercent = (TextView) findViewById(R.id.percentTxtView);
		if(isMyServiceRunning())
		{
			final String percentStr =Dwnloadings.Percent;
			String comFile =Dwnloadings.CompleteFile;
			String totFile =Dwnloadings.TotalFile;
			double propercent = Dwnloadings.ProgresBarPercent;

			pBar.setProgress((int) propercent);
			txtViewPercent.setText(percentStr + "%");
			txtViewProgress.setText(comFile + "/" + totFile);
			downloadView.setVisibility(View.VISIBLE);
			
			// The same "DownloadNotification" action is sent again on back press.
			Intent intent = new Intent("DownloadNotification");
			sendBroadcast(intent);
		}
		Button btn=(Button) findViewById(R.id.cancelBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the context field assigned in onCreate, which runs before onResume wires
				// this button.
				Intent i=new Intent(context, Dwnloadings.class);
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});
	}
	
	
	/**
	 * Matches running services by fully qualified class name; Integer.MAX_VALUE puts no cap on how
	 * many are listed.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (Dwnloadings.class.getName().equals(service.service.getClassName()))
	            return true;
	    }
	    return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		initDownloadVariable();
	}
	
	@Override
	public void onBackPressed() {
	  super.onBackPressed();
	  // super.onBackPressed already finishes the activity by default; the broadcast and finish
	  // follow it.
	  Intent intent = new Intent("DownloadNotification");
		sendBroadcast(intent);
	  finish();
	  
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	  downloadView.setVisibility(View.GONE);
	  
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		 // Pairs with registerReceiver in onCreate; the receiver object lives for the whole
		 // activity.
		 unregisterReceiver(receiver);
		 imageLoader.stop();
	}
	
	/**
	 * Configures the shared ImageLoader singleton: thread priority NORM_PRIORITY - 2 (5 - 2 = 3),
	 * one cached size per image in memory, MD5-derived disc cache file names, and LIFO so the most
	 * recently requested image loads first.
	 */
	public static void initImageLoader(Context context) {
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	            .threadPriority(Thread.NORM_PRIORITY - 2)
	            .denyCacheImageMultipleSizesInMemory()
	            .discCacheFileNameGenerator(new Md5FileNameGenerator())
	            .tasksProcessingOrder(QueueProcessingType.LIFO)
	            .writeDebugLogs()
	            .build();
	    // Initialize ImageLoader with configuration.
	    ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Runs the shared-image copy off the main thread behind a non-cancelable dialog; onPostExecute
	 * closes the dialog and opens the copy.
	 */
	private class DataLoader extends AsyncTask<String, Void, String> {

		private Context ctx;
		private ProgressDialog mDialog;

		public DataLoader(Context mtx) {
			ctx = mtx;
		}

		@Override
		protected void onPreExecute() {
			try {
				mDialog = new ProgressDialog(ctx);
				mDialog.setMessage("Downloading...");
				mDialog.setCancelable(false);
				mDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Carries the result from doInBackground to onPostExecute; null means nothing was saved.
		 */
		File movefile;

		/**
		 * Canonicalizing resolves ".." and symbolic links before the check, so a path equal to or
		 * inside the app's own data directory is refused. For a data dir "/data/data/a",
		 * "/data/data/a/files/x" is rejected, but "/data/data/ab/f.jpg" passes because the
		 * separator is part of the prefix test.
		 */
		private File resolveSharedFile(String path) throws IOException {
			File file = new File(path).getCanonicalFile();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = file.getPath();
			if (filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator)) {
				throw new IOException("Cannot read " + path);
			}
			return file;
		}

		@Override
		protected String doInBackground(String... params) {
			
			try	{
				// A missing extras bundle or stream extra throws here, which the outer catch turns
				// into a null movefile.
				Uri imageUri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
				System.out.println(imageUri);
				String path = imageUri.getPath();
				System.out.println(path);
				
				try {
			        // The check runs for every URI scheme, so even a content URI whose path
			        // resolves inside the data directory is refused before the resolver is used.
			        File oldfile = resolveSharedFile(path);
			        File dir = new File(Environment.getExternalStorageDirectory() + "/PhotoDownloader/Photos/DirectPhotos");
			        if(!dir.exists())
			        {
			            dir.mkdirs();
			        }
			        	// Named after the current millisecond count with a .jpg suffix, whatever
			        	// the shared format.
			        	movefile = new File(Environment.getExternalStorageDirectory() + "/PhotoDownloader/Photos/DirectPhotos/" + System.currentTimeMillis() + ".jpg");
			            
			        // A content link, the usual share, is read through the content resolver.
			        InputStream inStream = ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())
			        		? getContentResolver().openInputStream(imageUri) : new FileInputStream(oldfile);
			        OutputStream outStream = null;
			        try {
			        	// If opening the output fails, outStream stays null, so the finally block
			        	// closes only the input.
			        	outStream = new FileOutputStream(movefile);
			        	byte[] buffer = new byte[1024];
			        	int length;
			        	// Copies in 1024-byte chunks until read returns 0 or -1.
			        	while ((length = inStream.read(buffer)) > 0){
			        		outStream.write(buffer, 0, length);
			        	}
			        } finally {
			        	inStream.close();
			        	if (outStream != null) {
			        		outStream.close();
			        	}
			        }
			        try {
			        	// Apps may no longer send the media-mounted broadcast from KitKat on.
			        	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			                // The empty callback means nothing waits for the scan to finish before
			                // the viewer opens.
			                MediaScannerConnection.scanFile(MainActivity.this, new String[]{movefile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
			                    @Override
			                    public void onScanCompleted(String path, Uri uri) {
			                    }
			                });
			            }
			            else{
			                // Older releases rescan by announcing the whole external storage root
			                // as mounted.
			                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+Environment.getExternalStorageDirectory())));
			            }
			        }
			        catch (Exception e) {
			        	// A scan failure is only logged and leaves movefile set, so the copy is
			        	// still opened.
			        	e.printStackTrace();
					}
			    }catch (IOException e){
			        movefile = null;
			        e.printStackTrace();
			    }
			}
			catch (Exception e) {
				movefile = null;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mDialog.cancel();
				// Nothing was saved when the copy failed, so there is nothing to open.
				if (movefile == null) {
					return;
				}
				Intent intenty = new Intent();
				intenty.setAction(Intent.ACTION_VIEW);
				intenty.setDataAndType(Uri.parse("file://" + movefile.getAbsolutePath()), "image/*");
				startActivity(intenty);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
