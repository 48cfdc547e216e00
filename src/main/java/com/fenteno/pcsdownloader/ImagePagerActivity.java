/*
 * Shows a full-screen pager over local image paths passed in the launching intent and opens it at
 * the given index. onCreate reads the list and the position, builds display options that show a
 * fallback drawable when a path is empty or fails to load, and gives the pager an inner adapter.
 * That adapter inflates one page per path and loads it through the inherited imageLoader. Pages
 * are added to and removed from the container directly, and each page view also serves as the
 * adapter's key object.
 */
package com.fenteno.pcsdownloader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.fenteno.fbpicdownload.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * Pages through the saved image files of "PhotoListArray", starting at "Selected_Position".
 */
public class ImagePagerActivity extends BaseActivity {

	DisplayImageOptions options;
	private ArrayList<String> fb_photo_List = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();

		fb_photo_List = (ArrayList<String>) getIntent().getSerializableExtra("PhotoListArray");
		// Selected_Position arrives as a string, so a missing or non-numeric extra throws
		// NumberFormatException here.
		int position = Integer.parseInt(getIntent().getStringExtra("Selected_Position"));
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_def)
				.showImageOnFail(R.drawable.ic_def).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, so no menu selection falls through to default handling.
		return true;
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return fb_photo_List.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = getLayoutInflater().inflate(R.layout.activity_big_photo, container, false);
			ImageView imageView = (ImageView) page.findViewById(R.id.big_image);
			imageLoader.displayImage("file://" + fb_photo_List.get(position), imageView, options);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
