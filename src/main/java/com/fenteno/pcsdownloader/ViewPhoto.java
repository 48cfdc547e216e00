/*
 * Shows a swipeable pager of the photos passed in the launching intent, opening at the selected
 * position, and lets the user download the photo on screen through the Dwnloadings service. The
 * pager adapter stores the page made primary in image_url_obj, and downloadStart reads it when the
 * download menu item is tapped. If the service is already running, the one-photo list is broadcast
 * to it; otherwise the service is started with it. Progress comes back as "com.fnx.service"
 * broadcasts that update the progress panel, and onResume refills the panel from the service's
 * static fields.
 */
package com.fenteno.pcsdownloader;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenteno.fbpicdownload.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ViewPhoto extends SherlockFragmentActivity
{
    private  ActionBar actionBar;
    /**
     * Set by the adapter's setPrimaryItem to the page currently shown; downloadStart sends it as
     * the photo to fetch.
     */
    ArrayInfoClass image_url_obj=null;           //Single PicURLObject
    private ArrayList<ArrayInfoClass> fb_photo_List=null;   //holds FB photo's Object Information class
    private int selectedIndex=0;
    private PagerAdapter adapter;
    Context context=this;
    Context contex;
    /**
     * Action of the broadcast that hands a new photo to a Dwnloadings service that is already
     * running.
     */
    private String LOCALNOTIFICATION = "com.android";   //localnotification for broadcast recevoir
    private Context ctx;
    ViewPager viewPager;
    private AdView mAdView;
    String bigurl;
    String image_name;
    ConnectionDetector cd;
    private ViewGroup downloadView;
    private ProgressBar pBar;
    private TextView txtViewPercent;
    private TextView txtViewProgress;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        initOnCreateActivity();
    }
    public void initOnCreateActivity()
    {
        try
        {
            // Registered here and unregistered in onDestroy, so progress broadcasts reach the
            // activity for its whole life; the views the receiver updates are looked up later, in
            // initDownloadVariable.
            registerReceiver(receiver, new IntentFilter("com.fnx.service"));
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            ADI.adjustAdContainer(this);
            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            ctx=this;
            // The position arrives as a string and is parsed; a missing or non-numeric extra
            // throws, and the catch below skips the rest of the setup.
            selectedIndex=Integer.parseInt(getIntent().getStringExtra("Selected_Position"));
            fb_photo_List=(ArrayList<ArrayInfoClass>)getIntent().getSerializableExtra("PhotoListArray");    //Gets photo list object from the intent
            viewPager = (ViewPager)findViewById(R.id.pager);   //sets viewpager addpter
            adapter = new FBPageAdapter(getSupportFragmentManager(), fb_photo_List);
            viewPager.setAdapter(adapter);
            // Opens the pager at the tapped photo, e.g. index 3 shows the fourth photo.
            viewPager.setCurrentItem(selectedIndex);
            cd=new ConnectionDetector(getApplicationContext());
            bigurl=getIntent().getStringExtra("big_url");
            image_name=getIntent().getStringExtra("Owner");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    public void initDownloadVariable()
    {
        // Runs on every onResume, so the views are looked up and the cancel listener is rebound
        // each time the activity returns to the front.
        downloadView=(ViewGroup)findViewById(R.id.lay);
        pBar = (ProgressBar) findViewById(R.id.progressBar);
        txtViewProgress=(TextView)findViewById(R.id.downtxtView);
        txtViewPercent=(TextView)findViewById(R.id.percentTxtView  );
        // Broadcasts sent while the activity was paused are missed, so the panel is refilled from
        // the service's static progress fields.
        if (isMyServiceRunning())
        {
            String percentStr = Dwnloadings.Percent;
            String comFile = Dwnloadings.CompleteFile;
            String totFile = Dwnloadings.TotalFile;
            double propercent = Dwnloadings.ProgresBarPercent;
            // The cast drops the fraction, e.g. 42.7 shows as 42.
            pBar.setProgress((int) propercent);
            txtViewPercent.setText(percentStr+"%");
            txtViewProgress.setText(comFile+"/"+totFile);
            downloadView.setVisibility(View.VISIBLE);
        }
        Button button=(Button)findViewById(R.id.cancelBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(context, Dwnloadings.class);
                // Stops the whole service and hides the panel at once, without waiting for a
                // completion broadcast.
                context.stopService(i);
                downloadView.setVisibility(View.GONE);
            }
        });
    }
    private boolean isMyServiceRunning()
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the cap on how many running services are listed, so a match by
        // class name is not missed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (Dwnloadings.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
    public void downloadStart()
    {
        try {
            // The service reads a list under "PICURL", so the single photo is wrapped in a
            // one-element list.
            ArrayList<ArrayInfoClass> urlList = new ArrayList<ArrayInfoClass>();
            urlList.add(image_url_obj);
            Intent i = new Intent(this, Dwnloadings.class);
            // A running service gets the photo by broadcast instead of a second startService; the
            // panel is shown here only on a fresh start, since onResume already shows it while the
            // service runs.
            if (isMyServiceRunning()) {

                Intent intent = new Intent(LOCALNOTIFICATION);
                intent.putExtra("PICURL", urlList);
                context.sendBroadcast(intent);
            } else
            {
                downloadView.setVisibility(View.VISIBLE);
                i.putExtra("PICURL", urlList);
                context.startService(i);
            }
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        initDownloadVariable();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hidden on pause; initDownloadVariable shows it again on resume if the service is still
        // running.
        downloadView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.downloadp, menu);
        // The shared menu also holds a select/deselect item, which is hidden here.
        menu.findItem(R.id.select_deselect).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.item_photo_down:
                downloadStart();
                break;
            default:
                break;
        }
        // Returning true marks every item as handled, including unknown ones.
        return true;
    }
    private class FBPageAdapter extends FragmentPagerAdapter
    {
        private ArrayList<ArrayInfoClass> photo_list;
        /**
         * Holds only the most recently created fragment; each getItem call replaces it.
         */
        ViewPagerFragment pObj=null;
        public FBPageAdapter(FragmentManager fm, ArrayList<ArrayInfoClass> photo_List)
        {
            super(fm);
            this.photo_list=photo_List;
        }
        @Override
        public Fragment getItem(int position)
        {
            // Each page gets the whole list and its own index.
            pObj=new ViewPagerFragment(photo_list,ctx,position,actionBar);
            return pObj;
        }
        @Override
        public int getCount()
        {
            return photo_list.size();
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            // Called as the user settles on a page, which keeps image_url_obj and bigurl in step
            // with the photo displayed.
            image_url_obj=photo_list.get(position);
            bigurl=image_url_obj.getSRCBigUrl();
        }
    }
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                String percentStr=bundle.getString("Percent");
                String comFile=bundle.getString("CompleteFile");
                String totFile=bundle.getString("TotalFile");
                double propercent=bundle.getDouble("ProgresBarPercent");
                // Same format as the restore in initDownloadVariable, e.g. CompleteFile "2" and
                // TotalFile "5" read "2/5".
                pBar.setProgress((int)propercent);
                txtViewPercent.setText(percentStr+"%");
                txtViewProgress.setText(comFile+"/"+totFile);
                // A missing "completed" flag reads as false, so the panel stays visible until
                // completion is reported.
                boolean isCompleted = bundle.getBoolean("completed");
                if(isCompleted)
                {
                    downloadView.setVisibility(View.GONE);
                }
            }
        }
    };
}
