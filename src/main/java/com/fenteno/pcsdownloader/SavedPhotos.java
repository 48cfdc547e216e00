/*
 * Lists the device's images grouped by their media-store bucket (folder) and shows a panel with
 * the progress of a background download. onCreate sets up the action bar, ad and list, then starts
 * DataLoader, whose background step loadGalleryImage fills sd_albumList; onPostExecute reverses
 * that list and loadPicture binds it to the ListView. Tapping a row sends that album's file paths
 * to MyImageGridActivity. Progress comes from broadcasts on the "com.fnx.service" action while the
 * activity lives, and on each resume from static fields of the Dwnloadings service if it is
 * running. The receiver is registered in initOnCreateActivity and unregistered in onDestroy.
 */
package com.fenteno.pcsdownloader;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SavedPhotos extends  SherlockActivity 
{
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private ArrayList<ArrayInfoClass> albumList = null;
	private ArrayList<PhotoAlbumClass> sd_albumList = null;
	private AQuery aq;
	Context context;
	CustomAdapter adapter;
	ListView list_view;
	AdapterView.OnItemClickListener listener;
	private AdView mAdView;
	
	//Progress bar init value
	private ViewGroup downloadView;
	private ProgressBar pBar;
	private TextView txtViewProgress;
	private TextView txtViewPercent;
	
	
	// Receiver for progressbar on image download
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	      // Percent and the file counts arrive as strings, and the bar value as a double cut to
	      // int, so 42.7 sets the bar to 42 and a count of "3" of "10" shows "3/10". It writes to
	      // the views that initDownloadVariable looks up. A true "completed" extra hides the whole
	      // panel.
	      Bundle bundle = intent.getExtras();
	      if (bundle != null) 
	      {
	        String percentStr = bundle.getString("Percent");
			String comFile = bundle.getString("CompleteFile");
			String totFile = bundle.getString("TotalFile");
			double propercent = bundle.getDouble("ProgresBarPercent");
	        pBar.setProgress((int)propercent);
	        txtViewPercent.setText(percentStr+"%");
	        txtViewProgress.setText(comFile+"/"+totFile);
	        
	        boolean isCompleted = bundle.getBoolean("completed");
	        if(isCompleted)
	        {
	        	downloadView.setVisibility(View.GONE);
	        }
	      }
	    }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_photos);
		initOnCreateActivity();
	}
	
	public void initOnCreateActivity()
	{
		try
		{
			// Registered once per creation so that it pairs with the single unregisterReceiver in
			// onDestroy.
			registerReceiver(receiver, new IntentFilter("com.fnx.service"));
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
	    	actionBar.show();
	    	
	    	ADI.adjustAdContainer(this);
			
			mAdView = (AdView) findViewById(R.id.adView);
	        mAdView.loadAd(new AdRequest.Builder().build());
	    	
			context = this;
			list_view = (ListView) findViewById(R.id.save_pic_listView);
			albumList = new ArrayList<ArrayInfoClass>();
			sd_albumList = new ArrayList<PhotoAlbumClass>();
			aq = new AQuery(context);
			// The loading, empty-URI and failure cases all show ic_def. RGB_565 stores 2 bytes per
			// pixel instead of the 4 of ARGB_8888, which halves bitmap memory for the thumbnails.
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_def)
					.showImageForEmptyUri(R.drawable.ic_def)
					.showImageOnFail(R.drawable.ic_def)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).
					build();
			
			//Call Asyn task
			new DataLoader(context).execute("");
			
			// The click handler indexes sd_albumList, the same list loadPicture's adapter is built
			// over, so row positions line up with albums.
			setlistener();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// init image loader...
		public static void initImageLoader(Context context) 
		{
			// Sets up the shared ImageLoader singleton, which has to be initialized before any
			// displayImage call in the adapters. LIFO loads the most recently requested images
			// first, which are the rows just scrolled into view. Disk cache files are named by an
			// MD5 hash of the image URI. The threads run at priority NORM_PRIORITY - 2, which is
			// 3.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config);
		}
	
	public void setlistener()
	{
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			 
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) 
            {
            	try
            	{
            		 // sd_albumList was reversed before it was bound, so position 0 is the album
            		 // that loadGalleryImage created last.
            		 PhotoAlbumClass pha = sd_albumList.get(position);
            		 ArrayList<String> image_list = pha.getImageList();
            		 Intent intent = new Intent(SavedPhotos.this,
                             MyImageGridActivity.class);
            		 // An ArrayList of Strings is Serializable, so the album's absolute file paths
            		 // travel as one extra under "PhotoListArray".
            		 intent.putExtra("PhotoListArray", image_list);
            		 
            		 startActivity(intent);
		     	     overridePendingTransition(R.anim.in, R.anim.up);
            		 
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        });
	}
	
	/**
	 * Each entry under FacebookPhotos on external storage becomes an ArrayInfoClass in albumList,
	 * with a 70x70 thumbnail from its first file and the absolute paths of all its files. A plain
	 * file lists as null and is skipped. A subfolder with no files makes fileList[0] throw, and
	 * the outer catch logs it, which ends the scan at that folder.
	 */
	public void getImageFromSDCard()
	{
		File dir = new File(Environment.getExternalStorageDirectory().getPath()+"/FacebookPhotos/");
		boolean exists = dir.exists();
		try
		{
			if(exists)
			{
				String[]  fileNames = dir.list();
				for(int i=0;i<fileNames.length;i++)
				{
					String image_path = fileNames[i];
					File speicific_path = new File(Environment.getExternalStorageDirectory().getPath()+"/FacebookPhotos/"+image_path);
					if(speicific_path.exists())
					{
						ArrayInfoClass savePalbum = new ArrayInfoClass();
						savePalbum.setAlbumName(image_path);
						ArrayList<String> aList = new ArrayList<String>();
						String[] fileList = speicific_path.list();
						
						if(fileList != null)
						{
							String ab_path = speicific_path.getAbsolutePath();
							// The thumbnail source is whichever name File.list returns first, and
							// that order is not guaranteed to be sorted.
							ab_path = ab_path+"/"+fileList[0];
							String pathstr = "file://";
							pathstr = pathstr+ab_path;
							savePalbum.setLocalThumbURL(pathstr);
							Bitmap b = BitmapFactory.decodeFile(ab_path);
							// Scales to exactly 70x70 without keeping the aspect ratio, and with
							// filtering off.
							Bitmap out = Bitmap.createScaledBitmap(b, 70, 70, false);
							savePalbum.setBitmap(out);
							for (int j = 0; j < fileList.length; j++)
							{
								String final_image_path = speicific_path.getAbsolutePath();
								final_image_path = final_image_path+"/"+fileList[j];
								aList.add(final_image_path);
							}
							int imgcount = aList.size();
							savePalbum.setImageCount(String.valueOf(imgcount));
							savePalbum.setImageList(aList);
								
							albumList.add(savePalbum);
						}
					}
				}
			
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds albumList rows to the same row layout that loadPicture uses. getItemId returns 0 for
	 * every row.
	 */
	public class CustomAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		public CustomAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return albumList.size();
		}

		public Object getItem(int position) {
			return albumList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				ViewHolder holder;
				// A null convertView means no recycled row is available. The child views found
				// here are cached in the tag, so a recycled row skips findViewById.
				if (convertView == null) {

					convertView = SavedPhotos.this.aq.inflate(convertView, R.layout.activity_save_pic_album_row, parent);
					holder = new ViewHolder();
					holder.imageView = (MyImageView) convertView
							.findViewById(R.id.photo);
					holder.folder_name = (TextView) convertView
							.findViewById(R.id.title);
					holder.p_count = (TextView) convertView
							.findViewById(R.id.photo_count);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				ArrayInfoClass savePalbum = albumList.get(position);
				String name = savePalbum.getAlbumName();
				if (name == null && name == "") {
					if (name.equals(null) || name.equals("")) {
						holder.folder_name.setText("Images");
					}
				} else {
					holder.folder_name.setText(name);
				}
				String imgcount = savePalbum.getImageCount();
				if (imgcount == null && imgcount == "") {
					if (name.equals(null) || name.equals("")) {
						holder.p_count.setText("0");
					}
				} else {
					holder.p_count.setText(imgcount);
				}
				imageLoader.displayImage(savePalbum.getLocalThumbURL(), holder.imageView, options);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
	 }
	}
	
	/**
	 * Shows a modal, non-cancellable "Fetching..." dialog while the gallery is queried.
	 * doInBackground always returns null, so onPostExecute reads the shared sd_albumList rather
	 * than its result.
	 */
	private class DataLoader extends AsyncTask<String, Void, String> 
	{
		private ProgressDialog mDialog;
		private Context ctx;
		
		public DataLoader(Context mtx) {
			ctx = mtx;
		}

		@Override
		protected String doInBackground(String... params) 
		{
			try
			{
				loadGalleryImage();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() 
		{
			try
			{
				mDialog = new ProgressDialog(ctx);
				mDialog.setMessage("Fetching...");
				mDialog.setCancelable(false);
				mDialog.show();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		protected void onPostExecute(String result)
		{
			try
			{
				mDialog.dismiss();
				// With no images, the list is left without an adapter. The query passes an empty
				// sort order, so the albums come in the provider's default order, and reversing it
				// flips the order of the rows.
				if(sd_albumList.size() > 0)
				{
					Collections.reverse(sd_albumList);
					loadPicture();
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Groups the rows of the query by bucket name, with a linear search of sd_albumList for each
	 * row. For example, the rows (A, p1), (B, p2), (A, p3) give the albums A with [p1, p3] and B
	 * with [p2]. Because TextUtils.equals treats two nulls as equal, all rows without a bucket
	 * name fall into one album.
	 */
	private void loadGalleryImage() 
	{
		try
		{
			String[] projection =
			{
					MediaStore.Images.Media._ID,
				    MediaStore.Images.Media.DATA,
				    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				    MediaStore.Images.Media.DATE_TAKEN,
				    MediaStore.MediaColumns.TITLE
			};
		
			Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Log.i("URI", images.toString());
			// uri,projection(array of columns to return for each row),selection,selectionargs,sortorder
			Cursor cur = managedQuery(images, projection, null, null, "");
			Log.i("ListingImages", " query count=" + cur.getCount());
			if (cur.moveToFirst()) 
			{
				PhotoAlbumClass pPlbum = null;
				String picPath1;
				ArrayList<String> aList = new ArrayList<String>();
				boolean status;
				//Query returns individual column not a array
				int bucketColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				int columnIndx = cur.getColumnIndex(MediaStore.Images.Media.DATA);
				do 
				{
					status = false;
					String buckets = cur.getString(bucketColumn);
					String picPath = cur.getString(columnIndx);
					picPath1 = picPath;
				
					for(int i=0;i<sd_albumList.size();i++)
					{
						final PhotoAlbumClass isExist = sd_albumList.get(i);
						// A picture at the storage root has no bucket name.
						if(TextUtils.equals(isExist.getAlbumName(), buckets))
						{
							status = true;
							System.out.println("how");
							pPlbum = isExist;
							break;
						}
					}
				
					if(!status)
					{
						try
						{
							pPlbum = new PhotoAlbumClass();
							pPlbum.setAlbumName(buckets);
							// Every album made here is flagged default, and loadPicture draws a
							// thumbnail only for albums with that flag.
							pPlbum.setIsDefault(true);
							aList = new ArrayList<String>();
							aList.add(picPath1);
							pPlbum.setImageList(aList);
							sd_albumList.add(pPlbum);
						}catch(Exception e)
						{
							Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						// New paths are added to the album's stored list, which is then set back
						// on the album.
						aList = pPlbum.getImageList();
						aList.add(picPath1);
						pPlbum.setImageList(aList);
						System.out.println("how");
					}
					
				}while (cur.moveToNext());
			}
		}catch(final Exception e)
		{
			// This runs on the loader's background thread; a toast needs the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		}
	}
	
	public void loadPicture() 
	{
		try {
			ArrayAdapter<PhotoAlbumClass> adapter = 
			new ArrayAdapter<PhotoAlbumClass>(this, R.layout.activity_save_pic_album_row, sd_albumList) {
				@Override
				public View getView(int position, View convertView,ViewGroup parent) 
				{
					try {
						
						ViewHolder holder;
						PhotoAlbumClass p_album = sd_albumList.get(position);
						if (convertView == null) {
						
							convertView = SavedPhotos.this.aq.inflate(convertView, R.layout.activity_save_pic_album_row, parent);
							holder = new ViewHolder();
							holder.imageView = (MyImageView) convertView.findViewById(R.id.photo);
							holder.folder_name = (TextView) convertView.findViewById(R.id.title);
							holder.p_count = (TextView) convertView.findViewById(R.id.photo_count);
							convertView.setTag(holder);
							} 
						else 
						{
							holder = (ViewHolder) convertView.getTag();
						}
						String name = p_album.getAlbumName();
						if (name != null && !name.equals("")) 
						{
							holder.folder_name.setText(name);
						}
			
						if ((name == null || name.equals("")))
						{
							holder.folder_name.setText("XYZ");
						}
							
							ArrayList<String> image_list =  p_album.getImageList();
							int co = image_list.size();
							String countStr = String.valueOf(co);
							holder.p_count.setText(countStr);
							// For first image loading
							if(p_album.getIsDefault())
							{	
								String url = image_list.get(0);
								String pathstr = "file://";
								pathstr = pathstr+url;
							
								imageLoader.displayImage(pathstr, holder.imageView, options);
								
							}
					    
					} catch (Exception e) {
						e.printStackTrace();
					}
					return convertView;
				}
			};
			// AQuery attaches the adapter to list_view, which replaces any adapter the list had
			// before.
			aq.id(list_view).adapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
       
        // onPause hides the panel, so every resume looks the views up again and, if the download
        // service is still running, fills them from its static fields.
        initDownloadVariable();
    }

    @Override
    public void onPause() {
        
    	super.onPause();
    	// Once hidden here, the panel only comes back through initDownloadVariable on resume.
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
    	 txtViewProgress = (TextView)findViewById(R.id.downtxtView);
    	 txtViewPercent = (TextView)findViewById(R.id.percentTxtView);
    	 if(isMyServiceRunning())
    	 {
    		 String percentStr = Dwnloadings.Percent;
    		 String comFile = Dwnloadings.CompleteFile;
    		 String totFile = Dwnloadings.TotalFile;
    		 double propercent = Dwnloadings.ProgresBarPercent;
    	     pBar.setProgress((int)propercent);
    	     txtViewPercent.setText(percentStr+"%");
    	     txtViewProgress.setText(comFile+"/"+totFile);
    	     downloadView.setVisibility(View.VISIBLE);
    	 }
    	 
    	 // Cancel stops the Dwnloadings service and hides the panel. The listener is set again on
    	 // every resume and replaces the previous one.
    	 Button button= (Button) findViewById(R.id.cancelBtn);
 		 button.setOnClickListener(new View.OnClickListener() 
 		 {
 			@Override
 			public void onClick(View v)
 			{
 				 Intent i = new Intent(SavedPhotos.this, Dwnloadings.class);
 				 context.stopService(i);
 				 downloadView.setVisibility(View.GONE);
			 
 	        }
 	      });
    }
    
    /**
     * Walks every running service the system reports (Integer.MAX_VALUE sets no limit) and matches
     * on the full class name of Dwnloadings.
     */
    private boolean isMyServiceRunning() 
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
        {
            if (Dwnloadings.class.getName().equals(service.service.getClassName())) 
            {
                return true;
            }
        }
        return false;
    }
	
	@Override
	public boolean onOptionsItemSelected(
			final MenuItem item) {
		// Only the home button is handled, where it closes the activity. The method returns true
		// for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	/**
	 * Shared by both adapters, since both of them inflate activity_save_pic_album_row.
	 */
	static class ViewHolder {
		MyImageView imageView;
		TextView folder_name;
		TextView p_count;
	}

}
