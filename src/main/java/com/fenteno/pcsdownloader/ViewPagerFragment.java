package com.fenteno.pcsdownloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.fenteno.fbpicdownload.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Needed because this fragment has non-default constructors.
 */
@SuppressLint("ValidFragment")
public class ViewPagerFragment extends SherlockFragment 
{
	private TouchImageView big_image;
	AQuery aq;
	int index;
	ArrayList<ArrayInfoClass> photo_ls = null;
	ArrayInfoClass image_url = null;
	String RootDir;
	File RootFile;
	String fileName;
	private DownloadManager mgr = null;
	String bigurl;
	int currentImgIndex;
	private Context ctx;
	private ProgressBar image_ProgressBar;

	/**
	 * The system re-creates the fragment through this constructor, after a rotation for example.
	 */
	public ViewPagerFragment()
	{
	}

	@SuppressLint("ValidFragment")
	public ViewPagerFragment(int position)
	{
		currentImgIndex = position;
	}
	
	/**
	 * Only the position goes into the arguments Bundle. photo_ls and ctx live in plain fields, so
	 * onCreate takes the context, and a list that is not set, from the activity.
	 */
	public  ViewPagerFragment(ArrayList<ArrayInfoClass> photo_list,Context ct,int position,ActionBar aBar)
	{
		Bundle args = new Bundle();
		args.putInt("num", position);
		setArguments(args);
		ctx = ct;
		photo_ls = photo_list;
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Without arguments, which is the case with the single-int constructor, index is the
		// position that constructor was given.
		index = getArguments() != null ? getArguments().getInt("num") : currentImgIndex;
		ctx = getActivity();
		if (photo_ls == null) {
			photo_ls = (ArrayList<ArrayInfoClass>) getActivity().getIntent().getSerializableExtra("PhotoListArray");
		}
		image_url = photo_ls.get(index);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		 mgr = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		 ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.activity_big_photo, container, false);
		 big_image = (TouchImageView) rootView.findViewById(R.id.big_image);
		 image_ProgressBar = (ProgressBar) rootView.findViewById(R.id.image_progress);
		 aq = new AQuery(ctx);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try
		{
			
			// Any cached bitmap is passed as the preset placeholder while the full image loads.
			// Memory cache is off and file cache is on.
			Bitmap preset = aq.getCachedImage(image_url.getSRCBigUrl());
			String url = image_url.getSRCBigUrl();
			aq.id(big_image).image(url, false, true, 0, 0, preset, AQuery.FADE_IN);
			bigurl = url;
			fileName = image_url.getOwnerID();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setCurrentIndex(int index)
	{
		currentImgIndex = index;
		String str = String.valueOf(index);
		System.out.println("Position... "+str);
	}
}
