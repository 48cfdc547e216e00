package com.fenteno.pcsdownloader;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable holder for one album: name, image path, list of image entries, a bitmap and whether
 * the default image is used. Bitmap is not serializable, so the bitmap is left out when the album
 * is serialized.
 */
public class PhotoAlbumClass implements Serializable {

	private String album_name;
	private String image_path;
	private boolean is_default_image;
	private ArrayList<String> image_list;
    private transient Bitmap bit_map;
	

    public Bitmap getBitMap()
    {
    	return bit_map;
    }
    public void setBitMap(Bitmap bMap)
    {
    	bit_map = bMap;
    }
    
	public ArrayList<String> getImageList()
	{
		return image_list;
	}
	public void setImageList(ArrayList<String> list)
	{
		image_list = list;
	}
	
	public String getAlbumName() {
		return album_name;
	}
	public void setAlbumName(String name) {
		album_name = name;
	}
	
	
	public String getImagePath() {
		return image_path;
	}
	public void setImagePath(String path) {
		image_path = path;
	}
	
	public boolean getIsDefault()
	{
		return is_default_image;
	}
	/**
	 * Sets the flag read back by getIsDefault.
	 */
	public void setIsDefault(boolean defaultImg)
	{
		
		 is_default_image = defaultImg;
		
		
	}
	
	
}
