/*
 * Picasso request handler for unencrypted gallery media: "image:<path>" is decoded by ImageUtils
 * within 2048 by 2048, and "video:<path>" yields a full-screen-kind frame from ThumbnailUtils.
 */
package com.veltera.gallery.lock.vault.vault;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.veltera.gallery.lock.vault.GalleryLockerApp;
import com.veltera.gallery.lock.vault.common.ImageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;

public class MediaDecoder extends RequestHandler {
	
public static String SCHEME_VIDEO="video";
public static String SCHEME_IMAGE="image";
public MediaDecoder() {

}
 @Override
public boolean canHandleRequest(Request data) {
	 String datas=data.uri.toString();
	 
	 return datas.startsWith(SCHEME_VIDEO)||datas.startsWith(SCHEME_IMAGE);
}
 
 @Override
public Result load(Request data, int networkPolicy) throws IOException {
	 // Only the text between the first and second colon is used as the path, so a path containing
	 // a colon is cut short.
	 String[] paths=data.uri.toString().split(":");

         Bitmap bm;
         if (paths[0].startsWith(SCHEME_IMAGE)) {

             bm = ImageUtils.getInstance().loadImage(GalleryLockerApp.getAppContext(), new File(paths[1]),  2048, 2048);

         } else {
             // createVideoThumbnail returns null when no frame can be read, and that null is
             // placed in the Result.
             bm = ThumbnailUtils.createVideoThumbnail(paths[1], MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
         }

         return new Result(bm, Picasso.LoadedFrom.DISK);
}
}
