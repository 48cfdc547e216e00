/*
 * Serializable holder of string, number, list and bitmap fields, with a plain getter and setter
 * for each and no checks on any value. Lists of it travel between components as a serializable
 * intent extra: Dwnloadings reads the PICURL extra as such a list, downloads from getSRCBigUrl or
 * getSRCURL, names the target subfolder after getName and takes appended items in the same form.
 */
package com.fenteno.pcsdownloader;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class ArrayInfoClass implements Serializable {
	private String pid;
	/**
	 * uid is the only numeric id; pid, vid, AID, GID and the other ids are held as strings.
	 */
	private int uid;
	/**
	 * Dwnloadings uses this as the name of the subfolder, under the download path, that a picture
	 * is saved into; storeInSDCard refuses names that resolve outside the download folder.
	 */
	private String Name;
	private String lenth, size, formatt, path;
	private String LocalThmbURL;// thmbnail image url local storage
	private String pic_url;
	private String updated_time, AlbumName;
	private String ownerID;
	private String Description;
	private String title;
	private String embed_html;
	private String video_url;
	/**
	 * Preferred download source in Dwnloadings; when it is null or empty the downloader falls back
	 * to SRCURL.
	 */
	private String SRCBigURL;
	private String object_id;
	private ArrayList<String> video_list;
	private String vid;
	private String photo_count;
	private String AID;
	private String SRCURL;
	/**
	 * Plain flag with no effect inside this class; it stays false until setSelected is called.
	 */
	private boolean selected;
	private String GID;
	private String duration;
	private int ResouceImageId;
	private String GroupName;
	private String app_url;

	/**
	 * Counts are kept as strings, not numbers, so callers must parse them before any arithmetic.
	 */
	private String image_count, video_count;
	private Bitmap bitmap;
	private ArrayList<String> localurl_list;

	public String getLocalThumbURL() {
		return LocalThmbURL;
	}

	public void setLocalThumbURL(String thmbulr) {
		LocalThmbURL = thmbulr;
	}

	public String getObjectID() {
		return object_id;
	}

	public void setObjectID(String objectid) {
		object_id = objectid;
	}

	public String getPID() {
		return pid;
	}

	public void setPID(String pid) {
		this.pid = pid;
	}

	public ArrayList<String> getVideoList() {
		return video_list;
	}

	/**
	 * Keeps the caller's list object itself, not a copy, so later changes to it show through
	 * getVideoList; setImageList behaves the same way.
	 */
	public void setVideoList(ArrayList<String> list) {
		video_list = list;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getImageUrl() {
		return pic_url;
	}

	public void setImageUrl(String pic_url) {
		this.pic_url = pic_url;
	}

	public int getUID() {
		return uid;
	}

	public void setUID(int uid) {
		this.uid = uid;
	}

	public String getUpdatedTime() {
		return updated_time;
	}

	public void setUpdatedTime(String updateTime) {
		updated_time = updateTime;
	}

	public String getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(String owner) {
		this.ownerID = owner;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String desc) {
		Description = desc;
	}

	public String getLenth() {
		return lenth;
	}

	public void setLenth(String lent) {
		lenth = lent;
	}

	public String getTitle() {

		return title;
	}

	public void setTitle(String title) {

		this.title = title;
	}

	public String getEmbedhtml() {

		return embed_html;
	}

	public void setEmbedhtml(String embedhtml) {

		embed_html = embedhtml;
	}

	public String getVideoUrl() {

		return video_url;
	}

	public void setVideoUrl(String url) {

		video_url = url;
	}

	public String getSRCBigUrl() {

		return SRCBigURL;
	}

	public void setSRCBigUrl(String bigUrl) {

		SRCBigURL = bigUrl;
	}

	public String getVID() {

		return vid;
	}

	public void setVID(String v) {

		vid = v;
	}

	public String getPhotoCunt() {

		return photo_count;
	}

	public void setPhotoCunt(String count) {

		this.photo_count = count;
	}

	public String getAID() {

		return AID;
	}

	public void setAID(String aid) {

		this.AID = aid;
	}

	public String getSRCURL() {

		return SRCURL;
	}

	public void setSRCURL(String src) {

		this.SRCURL = src;
	}

	public String getGID() {

		return GID;
	}

	public void setGID(String gid) {

		this.GID = gid;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	// // resource image id
	public int getResouceImageID() {
		return ResouceImageId;

	}

	public void setResouceImageID(int recId) {
		this.ResouceImageId = recId;

	}

	// // groupName
	public String getGroupName() {
		return GroupName;

	}

	public void setGroupName(String gName) {
		this.GroupName = gName;

	}

	// / file size
	public String getSize() {
		return size;

	}

	public void setSize(String size) {
		this.size = size;

	}

	// //file format
	public String getFormatt() {
		return formatt;

	}

	public void setFormatt(String formatt) {
		this.formatt = formatt;

	}

	// / file path
	public String getPath() {
		return path;

	}

	public void setPath(String path) {
		this.path = path;

	}

	// / file duration
	public String getDuration() {
		return duration;

	}

	public void setDuration(String duration) {
		this.duration = duration;

	}

	public String getAlbumName() {
		return AlbumName;
	}

	public void setAlbumName(String name) {
		AlbumName = name;
	}

	public String getImageCount() {
		return image_count;
	}

	public void setImageCount(String imagecount) {
		this.image_count = imagecount;
	}

	public String getVideoCount() {
		return video_count;
	}

	public void setVideoCount(String videocount) {
		this.video_count = videocount;
	}

	public Bitmap getBitmap() {
		return bitmap;

	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Backed by localurl_list, a field separate from video_list, so the image and video lists
	 * never share storage.
	 */
	public ArrayList<String> getImageList() {
		return localurl_list;
	}

	public void setImageList(ArrayList<String> localurl) {
		this.localurl_list = localurl;
	}

	public String getAppURL() {
		return app_url;
	}

	public void setAppURL(String apurl) {
		this.app_url = apurl;
	}

}
