/*
 * Scans the vault's image and video album folders under _I_BASE_PATH on a background thread and
 * builds one VaultItem per file. Each item's restore target lies under AM_GalleryLock/restore. The
 * image list is kept in a field during doInBackground; the video list is the task result, and
 * onPostExecute hands both to the listener on the UI thread. Only one task is held statically:
 * starting another cancels an unfinished one.
 */
package com.veltera.gallery.lock.vault.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoadMediaAsync extends AsyncTask<Long, Integer, List<VaultItem>> {
  /**
   * Single task shared by initLoadAlbumAsync and destroy. It is the only handle used to cancel a
   * running scan.
   */
  private static LoadMediaAsync _loadAsync;
  private final ILoadItemListener listener;

  public static void initLoadAlbumAsync(Context context, ILoadItemListener _listener){
    // A cancelled AsyncTask skips onPostExecute, so the previous listener never receives a stale
    // result.
    if(_loadAsync != null && _loadAsync.getStatus()!=Status.FINISHED){
      _loadAsync.cancel(true);
      _loadAsync = null;
    }
    _loadAsync = new LoadMediaAsync(context,_listener);
    _loadAsync.execute();
  }

  public static void destroy() {
    try{
      if(_loadAsync != null && _loadAsync.getStatus()!=Status.FINISHED){
        _loadAsync.cancel(true);
        _loadAsync = null;
      }
    }catch(Exception ignored){
      //ignored
    }

  }
  /**
   * The context is not stored. Only the listener is kept.
   */
  private LoadMediaAsync(Context context, ILoadItemListener _listener){
    listener = _listener;
  }
  private List<VaultItem> _images;
  @Override
  protected List<VaultItem> doInBackground(Long... params) {
    _images = loadImages();
    return loadVideos();
  }
  @Override
  protected void onPostExecute(List<VaultItem> result) {
    super.onPostExecute(result);
    try {
        listener.onLoad(_images,result);
      } catch (Exception e) {
        e.printStackTrace();
    }

  }
  /**
   * Item ids count up from 0 across all albums. Within one album, files are named from the album
   * name by position. For album "Trip", the first file is "Trip", the second "Copy of Trip" and
   * the third "Copy 2 of Trip". Each restore path is the images restore folder plus that name.
   * File order follows listFiles.
   */
  private List<VaultItem> loadImages(){
    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    File external = new File(IConstants._I_BASE_PATH+IConstants._R_IMAGES_PATH);
    if(!external.exists()){
      return null;
    }
    File dest = new File(file+"/AM_GalleryLock/restore/images");
    if(!dest.exists()){
      dest.mkdirs();
    }
    List<VaultItem> images = new ArrayList<>();
    int i = 0;
    for (File album : external.listFiles()) {
      if(album.exists() && album.isDirectory()){
        String name = album.getName();
        int idx = 0;
        for (File image : album.listFiles()) {
          if(!image.exists() || !image.isFile()) continue;
          VaultItem item = new VaultItem(i);
          item.setDestPath(image.getAbsolutePath());
          // Images use the vault file itself as the thumbnail.
          item.setThumbPath(image.getAbsolutePath());

          if(idx == 0){
            item.setFileName(name);
          }else if(idx == 1){
            item.setFileName("Copy of "+name);
          }else{
            item.setFileName("Copy "+idx+" of "+name);
          }
          item.setRealPath(dest.getAbsolutePath()+"/"+item.getFileName());
          item.setMediaType(IConstants.MediaType.IMAGE);
          idx++;
          images.add(item);
          i++;
        }

      }
    }
    return images;
  }

  private List<VaultItem> loadVideos(){
    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    File external = new File(IConstants._I_BASE_PATH+IConstants._R_VIDEO_PATH);
    if(!external.exists()){
      return null;
    }
    File dest = new File(file+"/AM_GalleryLock/restore/videos");
    if(!dest.exists()){
      dest.mkdirs();
    }
    List<VaultItem> videos = new ArrayList<>();
    int i = 0;
    for (File album : external.listFiles()) {
      if(album.exists() && album.isDirectory()){
        String name = album.getName();
        int idx = 0;
        for (File video : album.listFiles()) {
          if(!video.exists() || !video.isFile()) continue;
          VaultItem item = new VaultItem(i);
          item.setDestPath(video.getAbsolutePath());
          if(idx == 0){
            item.setFileName(name);
          }else if(idx == 1){
            item.setFileName("Copy of "+name);
          }else{
            item.setFileName("Copy "+idx+" of "+name);
          }
          item.setRealPath(dest.getAbsolutePath()+"/"+item.getFileName());
          item.setMediaType(IConstants.MediaType.VIDEO);
          // A video's thumbnail is looked up at <album>/thumb/<video file name>_thumb. It is left
          // unset when that file is absent.
          String path = album.getAbsolutePath()+"/thumb/"+video.getName()+"_thumb";
          if(new File(path).exists()){
            item.setThumbPath(path);
            Log.e("thumb"+i, path);
          }
          idx++;
          videos.add(item);
          i++;
        }

      }
    }
    return videos;
  }
}
