/*
 * Picasso request handler that decrypts a vault image file and decodes it into a bitmap. URIs have
 * the form "ecrypted:<path>" or "ecrypted:<path>:<rotation>". The file is decrypted by Encrypter,
 * and ImageUtils turns the bytes into a bitmap using the rotation and size 2048. When decryption
 * yields null, the bundled thumb drawable is returned instead.
 */
package com.veltera.gallery.lock.vault.vault;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veltera.gallery.lock.vault.GalleryLockerApp;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.common.ImageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;

public class ImageDecoder extends RequestHandler {
	
	public static String SCHEME_ENCRYPTED="ecrypted";
	public ImageDecoder() {
		
	}
 @Override
public boolean canHandleRequest(Request data) {
	 String datas=data.uri.toString();
	 return datas.startsWith(SCHEME_ENCRYPTED);
}
 
 @Override
public Result load(Request data, int networkPolicy) throws IOException {
	 // Because the URI is split on ":", the file path must contain no colon, and the optional
	 // third part must be an integer such as 90.
	 String[] paths=data.uri.toString().split(":");

     int rotation=0;
	 if(paths.length>2){
         rotation=Integer.parseInt(paths[2]);
	 }

     byte[] decodeBytes= Encrypter.getInstance().decryptBytes(new File(paths[1]));
     Bitmap bm=null;
     if(decodeBytes==null){
         bm =BitmapFactory.decodeResource(GalleryLockerApp.getAppContext().getResources(),
                 R.drawable.thumb);

         Result result = new Result(bm, Picasso.LoadedFrom.DISK);
         return result;

     }else{
         int size = 2048;
         bm =ImageUtils.getInstance().loadImage(GalleryLockerApp.getAppContext(), rotation, decodeBytes,size);
         Result result = new Result(bm, Picasso.LoadedFrom.DISK);
         return result;
     }
}
}
