/*
 * Helpers for whole-file AES encryption of small media such as thumbnails, plus a simple alert
 * dialog. Files are read fully into memory by getByteFromFile, encrypted or decrypted in one
 * doFinal call with the key from Encrypter.generateKey, and written out in one piece, so memory
 * use grows with file size.
 */
package com.veltera.gallery.lock.vault.vault;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.veltera.gallery.lock.vault.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ImgEncrypter {
	
	/**
	 * Builds the dialog on the calling thread and shows it through runOnUiThread; OK runs
	 * action.onDone, and isNeutral adds a Cancel button that only closes the dialog. Exceptions
	 * while posting are swallowed.
	 */
	public static void showAlertDialog(final Activity activity ,final String title,final String msg,final boolean isNeutral,final DialogAction action){
		
		final AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
 		if(title!=null)
 		mBuilder.setTitle(title);
 		
 		mBuilder.setMessage(msg);
 		if(isNeutral)
 			mBuilder.setNegativeButton(R.string.alert_cancel,null);
 		mBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.onDone();
				
			}
		});
		try {
			// UI code goes here
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					mBuilder.create().show();
					
				}
			});
			
			
		} catch (Exception e) {
			
		}
				
	} 
	public interface DialogAction{
		public void onDone();
	}
	 /**
	  * Reads the whole file into a byte array, or returns null on any failure, such as a missing
	  * file; available() only sizes the buffer, at least 8192 bytes, and the loop reads until end
	  * of stream.
	  */
	 public static byte[] getByteFromFile(String UriFile) {
		byte[] inarry = null;
		
		 try (InputStream is = new BufferedInputStream(new FileInputStream(new File(UriFile)))) {
			 int length=is.available();
			 int bytesRead = 0;
			 // never an empty buffer: reading into one returns 0, not -1, and the loop never ends
			 byte[] Image_data = new byte[Math.max(length, 8192)];
			 
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
		
			
			while ((bytesRead = is.read(Image_data)) != -1) {
				output.write(Image_data, 0, bytesRead);
			}
		 inarry = output.toByteArray();
			is.close();
			return inarry;
		 } catch (Exception e) {
			 inarry = null;
		 }
		 
		 return inarry;
	
	 }
	 /**
	  * Encrypts the whole array in one doFinal call; init throws if the key length is not valid
	  * for AES.
	  */
	 private static byte[] encodeFile(byte[] yourKey, byte[] fileData) throws Exception
	 {
		 byte[] encrypted = null;
		
		 SecretKeySpec skeySpec = new SecretKeySpec(yourKey, "AES");
	
		 Cipher cipher = Cipher.getInstance("AES");
		 cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	
		 encrypted = cipher.doFinal(fileData);
	
		 return encrypted;
	
	 }
	 
	 /**
	  * Reverses encodeFile; throws if the data was not encrypted with the same key.
	  */
	 public static  byte[] decodeFile(byte[] yourKey, byte[]  fileData) throws Exception
	 {
	
		 byte[] decrypted = null;
		 SecretKeySpec skeySpec = new SecretKeySpec(yourKey, "AES");
		 Cipher cipher = Cipher.getInstance("AES");
		 cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		
		 decrypted = cipher.doFinal(fileData);
		
		 return decrypted;
	
	 }
	 
	 /**
	  * Encrypts the file at fromFile into filePath; returns false if the source cannot be read or
	  * encryption fails.
	  */
	 public static boolean saveEncrypt(String filePath,String fromFile) throws IOException{
		 try {  
        	boolean done=false;
			byte[] plainBytes = getByteFromFile(fromFile);
			if(plainBytes!=null){
				done=saveEncryptBytes(filePath, plainBytes);

			}
					
        	return done;
        
        } catch (Exception e) {  
           e.printStackTrace();
        }  
		 return false;
	 }
	 
	 /**
	  * Returns false for null input or any error; the output file is opened, and so truncated,
	  * before encryption runs.
	  */
	 public static boolean saveEncryptBytes(String filePath, byte[] plainBytes) throws IOException{
		 try {  
        	
        	boolean done=false;
			if(plainBytes!=null){
				File file = new File(filePath);
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {

					byte[] yourKey = Encrypter.generateKey("password");
					byte[] filesBytes = encodeFile(yourKey, plainBytes);
					bos.write(filesBytes);
					bos.flush();
					bos.close();
					done=true;
				}
			}
					
        	return done;
        
        } catch (Exception e) {  
           e.printStackTrace();
        }  
		 return false;
	 }
	 
	 /**
	  * Decrypts the file at fromPath with the same key saveEncryptBytes uses; returns null when
	  * the file is unreadable or decryption throws.
	  */
	 public static byte[]  getDecryptBytes(String fromPath){
        try {  
        	byte[] plainBytes = getByteFromFile(fromPath);
        	byte filesBytes[]=null;
        	if(plainBytes!=null){

				byte[] yourKey = Encrypter.generateKey("password");
				filesBytes = decodeFile(yourKey, plainBytes);
					return filesBytes;
			
        	}
        	return filesBytes;
        } catch (Exception e) {  
           e.printStackTrace();  
        }  
		 return null;
	 }
}
