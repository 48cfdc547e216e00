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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyImageGridActivity extends SherlockActivity {
	
	String[] imageUrls;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Assigned from the "PhotoListArray" extra in onCreate. The adapter reads it directly, so the
	 * extra must be present before the grid is laid out.
	 */
	private ArrayList<String> fb_photo_List = null;
	private GridView gview;
	AQuery aq;
	private AdView mAdView;
	private ViewGroup downloadView;
	private ProgressBar pBar;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	Context context = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		registerReceiver(receiver, new IntentFilter("com.fnx.service"));
		aq = new AQuery(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		
		ADI.adjustAdContainer(this);
		mAdView = (AdView) findViewById(R.id.adView);
		mAdView.loadAd(new AdRequest.Builder().build());

		fb_photo_List = (ArrayList<String>) getIntent().getSerializableExtra("PhotoListArray");
		
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the memory
		// of each cached bitmap but drops transparency. The stub drawable is shown while an image
		// loads, for an empty URI and when loading fails.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_def).showImageForEmptyUri(R.drawable.ic_def)
				.showImageOnFail(R.drawable.ic_def).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		gview = (GridView) findViewById(R.id.gridview);
		gview.setAdapter(new ImageAdapter());

		gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startImagePagerActivity(position);
				overridePendingTransition(R.anim.in, R.anim.up);
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();
		// Looks the panel views up again on every return to the foreground, so a download started
		// from another screen shows here too.
		initDownloadVariable();
	}
	@Override
	public void onPause() {
		super.onPause();
		// The panel is hidden on pause and shown again on resume only if the service is still
		// running.
		downloadView.setVisibility(View.GONE);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	/**
	 * Reads "Percent", "CompleteFile" and "TotalFile" as strings, "ProgresBarPercent" as a double
	 * and "completed" as a boolean. For example, "40", "2", "5" and 40.0 give a bar at 40, "40%"
	 * and "2/5". The int cast truncates, so 39.9 shows as 39.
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
				if(isCompleted){
					downloadView.setVisibility(View.GONE);
				}
			}
		}
	};
	
	public void initDownloadVariable() {
		downloadView = (ViewGroup) findViewById(R.id.lay);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewProgress = (TextView) findViewById(R.id.downtxtView);
		txtViewPercent = (TextView) findViewById(R.id.percentTxtView);
		// When the service is not running, the panel keeps its current visibility. The cancel
		// button is wired either way.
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
				Intent i = new Intent(MyImageGridActivity.this,Dwnloadings.class);
				// Stopping the service by its class ends the download for every screen that shows
				// this panel. The panel is hidden at once, without waiting for a "completed"
				// broadcast.
				context.stopService(i);
				downloadView.setVisibility(View.GONE);
			}
		});
	}
	/*******************************************
	 *		Service
	 ******************************************/
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Passing Integer.MAX_VALUE asks for all running services, which are then matched by the
		// Dwnloadings class name. Returns false when none matches.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (Dwnloadings.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	public class ImageAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return fb_photo_List.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Reuses the recycled cell when one is given. Otherwise it inflates a new ImageView,
			// passing the parent for layout parameters without attaching to it.
			if (convertView == null) {
				imageView = (ImageView) getLayoutInflater().inflate(R.layout.activity_grid_image, parent, false);
			} else {
				imageView = (ImageView) convertView;
			}
			String pathStr = fb_photo_List.get(position);
			String pathstr = "file://";
			pathstr = pathstr+pathStr;
			imageLoader.displayImage(pathstr, imageView, options);
			return imageView;
		}
	}

	static class ViewHolder {
		ImageView image;
	}

	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("PhotoListArray", fb_photo_List);
		// The position is sent as a String, so the pager has to parse it back into a number.
		intent.putExtra("Selected_Position", String.valueOf(position));
		startActivity(intent);
	}
	
}
