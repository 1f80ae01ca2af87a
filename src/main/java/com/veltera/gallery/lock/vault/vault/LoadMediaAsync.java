/*
 * Loads either album lists or the items of one album, from the vault database or the device
 * gallery, off the UI thread. The media type selects the source, and whether a Long album id is
 * passed to execute selects albums versus items. The listener gets two calls, onLoadAlbum with the
 * album list and onLoad with the item list; one of these is empty or null. Only tasks started by
 * initLoadAlbumAsync are tracked in _loadAsync, so starting another cancels the previous one and
 * destroy can stop it.
 */
package com.veltera.gallery.lock.vault.vault;

import android.content.Context;
import android.os.AsyncTask;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.db.DBHelper;
import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.util.ArrayList;
import java.util.List;

public class LoadMediaAsync extends AsyncTask<Long, Integer, List<VaultItem>> {
	private final Context context;
	private IConstants.V_MEDIA_TYPE type;
	/**
	 * The single tracked task; tasks from initLoadVaultAsync are never stored here.
	 */
	private static LoadMediaAsync _loadAsync;
	private final ILoadItemListener listener;
	/**
	 * Filled only when no album id is given; otherwise it stays empty and is still passed to
	 * onLoadAlbum.
	 */
	private final List<AlbumItem> _albums = new ArrayList<AlbumItem>();

	private LoadMediaAsync(Context context,IConstants.V_MEDIA_TYPE type,ILoadItemListener listener){
		this.context=context;
		this.listener=listener;
		this.type=type;
	}
	
	/**
	 * Runs without an id, so the task loads the album list and onLoad receives null.
	 */
	public static void initLoadAlbumAsync(Context context,IConstants.V_MEDIA_TYPE type,ILoadItemListener listener){
		if(_loadAsync!=null && _loadAsync.getStatus() != AsyncTask.Status.FINISHED){
			_loadAsync.cancel(true);
			_loadAsync=null;
		}	
			_loadAsync=new LoadMediaAsync(context,type,listener);
			_loadAsync.execute();
	}
	public static void initLoadVaultAsync(Context context,IConstants.V_MEDIA_TYPE type,ILoadItemListener listener){
		new LoadMediaAsync(context,type,listener).execute();
	}

	/**
	 * With an id the task loads that album's items and onLoadAlbum receives an empty list; a
	 * cancelled earlier task does not reach onPostExecute, so its listener is not called.
	 */
	public static void initLoadAlbumAsync(Context context,IConstants.V_MEDIA_TYPE type,long value,ILoadItemListener listener){
		if(_loadAsync!=null && _loadAsync.getStatus() != AsyncTask.Status.FINISHED){
			_loadAsync.cancel(true);
			_loadAsync=null;
		}
			_loadAsync=new LoadMediaAsync(context,type,listener);
			_loadAsync.execute(value);

	}
	
	public static void destroy(){
		try{
		if(_loadAsync!=null && _loadAsync.getStatus() != AsyncTask.Status.FINISHED){
			_loadAsync.cancel(true);
			_loadAsync=null;
		}
			
		}catch(Exception e){
			
		}
	}
	
	@Override
	protected List<VaultItem> doInBackground(Long... params) {
		List<VaultItem> list=null;
		// 0: vault images, 1: vault videos, 2: gallery photos, 3: gallery videos
		switch(type.getType()){
		case 0:
			DBHelper helper=new DBHelper(context);
			// E.g. execute(5L) gives the type-0 items of album 5, while execute() gives all type-0
			// albums.
			if(params!=null && params.length!=0){
				list=helper.getVaultImageByAlbumId(params[0],0);
			}else{
				_albums.clear();
				_albums.addAll(helper.getVaultAlbum(0));
			}
			break;
		case 1:
			helper=new DBHelper(context);
			if(params!=null && params.length!=0){
				list=helper.getVaultImageByAlbumId(params[0],1);
			}else{
				_albums.clear();
				_albums.addAll(helper.getVaultAlbum(1));
			}
			break;
		case 2:
			if(params!=null && params.length!=0){
				list=GalleryMediaLoader.init(context).getGalleryPhotos(params[0]);
			}else{
				_albums.clear();
				_albums.addAll(GalleryMediaLoader.init(context).getPhotoAlbum());
			}
			break;
		case 3:
			if(params!=null && params.length!=0){
				list=GalleryMediaLoader.init(context).getGalleryVideos(params[0]);
			}else{
				_albums.clear();
				_albums.addAll(GalleryMediaLoader.init(context).getVideoAlbum());
			}
			break;
		}
		
		
		return list;
	}
	@Override
	protected void onPostExecute(List<VaultItem> result) {
		super.onPostExecute(result);
		try{
		 // Albums are delivered before items; an exception from either call is printed and the
		 // remaining call is skipped.
		 listener.onLoadAlbum(_albums);
		 listener.onLoad(result);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
