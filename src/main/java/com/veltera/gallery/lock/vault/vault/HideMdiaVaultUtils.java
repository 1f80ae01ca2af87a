/*
 * Moves a list of gallery media into the vault one item at a time. For each item it builds vault
 * paths, checks the storage, writes an AES-encrypted copy and deletes the source; videos also get
 * an encrypted PNG thumbnail. Each item runs in its own MoveAsync task, and that task's
 * onPostExecute, on the UI thread, starts the task for the next index, so items are handled
 * strictly in order. The shared instance keeps the running task in _moveAsync so onDestroy can
 * cancel it. It reports per-item results, errors and completion to the listener given to
 * insertMedias.
 */
package com.veltera.gallery.lock.vault.vault;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.veltera.gallery.lock.vault.AdsManager;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HideMdiaVaultUtils {
    /**
     * Only the first context passed to getInstance is kept; later calls return this same object
     * with that first context.
     */
    private static HideMdiaVaultUtils _instance;
    /**
     * The task moving the current item; it is replaced each time the next item's task is started.
     */
    private MoveAsync _moveAsync;
    /**
     * Shared by every MoveAsync; insertMedias overwrites it, so the listener of the latest call
     * receives all later callbacks.
     */
    private IFileMoveListener listener;
    public static String vaultBasePath=IConstants._I_BASE_PATH;
    private Context context;

    public static HideMdiaVaultUtils getInstance(Context context){
        if(_instance==null){
            _instance=new HideMdiaVaultUtils(context);
        }
        return _instance;
    }


    private HideMdiaVaultUtils(Context context){
        this.context=context;
    }
	
	public void setIFileMoveListener(IFileMoveListener listener){
		this.listener=listener;
	}

    /**
     * Returns the text after the last dot, with a leading dot, else ".jpg"; e.g. "a.b.png" splits
     * into ["a","b","png"] and gives ".png", while "photo", or "a." (which splits to one part),
     * gives ".jpg".
     */
    private static String getExt(String path){
        String ext=".jpg";
        if(path!=null && path.contains(".")){
            String[] temp=path.split("\\.");
            if(temp!=null && temp.length>1){
                ext="."+temp[temp.length-1];
            }
        }
        return ext;
    }
	
	/**
	 * Same rule as getExt, but the default is ".mp4".
	 */
	private static String getVidExt(String path){
        String ext=".mp4";
        if(path!=null && path.contains(".")){
            String[] temp=path.split("\\.");
            if(temp!=null && temp.length>1){
                ext="."+temp[temp.length-1];
            }
        }
        return ext;
    }
	
	/**
	 * Rewrites item in place for the vault: the extension comes from the current file name, that
	 * name becomes a directory under the vault base path, and the file is renamed to the current
	 * time in milliseconds. E.g. a video "clip.mp4" gets destPath base+video path+"clip.mp4",
	 * thumbPath ".../clip.mp4/thumb/<millis>_thumb" and fileName "<millis>".
	 */
	public VaultItem getVFromImage(VaultItem item){
		String name = System.currentTimeMillis() + "";
		if(item.getMediaType()==IConstants.MediaType.VIDEO){
			item.setFileExt(getVidExt(item.getFileName()));
			String thumbPath = vaultBasePath
                    + IConstants._R_VIDEO_PATH+item.getFileName()+"/thumb";

            // The thumbnail directory is made here because moveInBackGround writes into it without
            // creating directories.
            if (!new File(thumbPath).exists()) {
                new File(thumbPath).mkdirs();
            }
			item.setDestPath(vaultBasePath
                    + IConstants._R_VIDEO_PATH+item.getFileName());

            item.setThumbPath(thumbPath+File.separator+name+"_thumb");
		}else{

            item.setFileExt(getExt(item.getFileName()));
			String thumbPath = vaultBasePath
                    + IConstants._R_IMAGES_PATH+item.getFileName();

            if (!new File(thumbPath).exists()) {
                new File(thumbPath).mkdirs();
            }
			String destPath = vaultBasePath
                    + IConstants._R_IMAGES_PATH+item.getFileName();
			// For images the thumb path is destPath plus the new name, which is the same file
			// doInBackground writes the encrypted copy to.
			item.setThumbPath(vaultBasePath
                    + IConstants._R_IMAGES_PATH+item.getFileName()+File.separator+name);
            item.setDestPath(destPath);
		}
        // Must come after both branches, which still use the original name to build the paths.
        item.setFileName(name);
        item.setTime(System.currentTimeMillis());
		return item;
	}
	
	/**
	 * Starts at index 0, so items must not be empty: the MoveAsync constructor reads items.get(0).
	 */
	public void insertMedias(List<VaultItem> items,IFileMoveListener listener,LProgressDialog progress){
		this.listener=listener;
		_moveAsync=new MoveAsync(progress,0,items.size(),items);
		_moveAsync.execute();
	}
	
	/**
	 * Handles the single item at index count, out of total items; doInBackground moves it, and
	 * onPostExecute reports the result and chains the next index.
	 */
	private class MoveAsync extends AsyncTask<Void, Long, Integer>{
		/**
		 * Raw moveInBackGround code for this item, passed on to onFileMove.
		 */
		private int resultCode;
		private int count=0;
		int total=0;
		List<VaultItem> items;
		private VaultItem item;
        LProgressDialog progress;
		MoveAsync(LProgressDialog progress,int count,int total,List<VaultItem> items){
			this.items=items;
			item=items.get(count);
            this.progress=progress;
			this.count=count;
			this.total=total;
		}
		
		 @Override
	        protected void onPreExecute() {
			 if(progress!=null){
				 progress.setProgress2(0);
				 progress.setMax2(100);
				 // The overall bar counts 100 units per finished item, so the third item (count 2)
				 // starts at 200.
				 progress.setProgress(count*100);
			 }
	            super.onPreExecute();
		 }
		@Override
		protected Integer doInBackground(Void... params) {
			// Paths are assigned here on the worker thread, so the item's fields change after the
			// task is created.
			item=getVFromImage(item);
			
			File destF= new File(item.getDestPath());
			if(!destF.exists()){
				destF.mkdirs();
			}
			// The encrypted copy is named by the new timestamp file name inside the destination
			// directory.
			destF= new File(item.getDestPath(),item.getFileName());
			
			File sourceF= new File(item.getRealPath());
			
			// An existing target or a missing source reports an error and returns null, which
			// skips this item without stopping the chain.
			if(!destF.exists() && sourceF.exists()){
				// 0: writable, 1: not writable, 2: storage not mounted
				switch(StorageUtils.pathCheck(sourceF)){
				// Breaks out of the switch to the final return null, so the next item is still
				// processed.
				case 1:
					if(listener!=null)listener.onError("Path Not Writable", item);
					break;
				case 0:
					try{
						destF.createNewFile();
						// Codes are 0 done, 1 encrypted but source not deleted, 2 I/O error, 3
						// other error, 4 encryption failed, 300 no space; e.g. 1 maps to 100
						// (moved) and 4 maps to 200.
						int res = moveInBackGround(item,new File[]{sourceF,destF});
						resultCode=res;
						// A failed move leaves no empty or partial copy behind in the vault.
						if(res>1)destF.delete();
						// 100: moved, 200: failed, 300: not enough space
						return res==300?300:res>1? 200:100;
					}catch(IOException e){
						e.printStackTrace();
						if(listener!=null)listener.onError("Error:"+e.getMessage(), item);
						// Returning 2 ends the whole batch in onPostExecute.
						return 2;
					}
				case 2:
					if(listener!=null)listener.onError("Error:Storage Not Mounted", item);
					return 2;
				}
			}else{
				listener.onError(sourceF.exists()?"Target Image already exists":"Image Not Exists", item);
			}
			
			// With a null result onPostExecute only updates progress and moves to the next item.
			return null;
		}

        /**
         * Reports failures as a status code instead of throwing: an IOException gives 2 and any
         * other exception gives 3.
         */
        private int moveInBackGround(VaultItem item,File[] files) {
            int code = 0;
            try {

                // When nocheckSize returns true nothing is written, and 300 is returned.
                if (StorageUtils.getInstance(context).nocheckSize(files[0], files[1])) {
                    code = 300;
                } else {
                    Bitmap bm=null;
                    boolean delResOk=false;
                    if (item.getMediaType()==IConstants.MediaType.VIDEO){
                        // The frame is taken from the source video before it is encrypted and
                        // deleted; if none can be made, the video is still encrypted without a
                        // thumbnail.
                        bm = ThumbnailUtils.createVideoThumbnail(files[0].getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        if (bm != null) {

                            File f = new File(item.getThumbPath());

                            if (!f.exists()) {
                                f.createNewFile();
                            }

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument has no effect; the PNG
                            // bytes are then encrypted whole into the thumb path.
                            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            byte[] byteArray = bos.toByteArray();
                            ImgEncrypter.saveEncryptBytes(f.getAbsolutePath(), byteArray);
                        }

                        delResOk= encrypt(files[0],files[1]);
                    }else{
                        delResOk= encrypt(files[0],files[1]);
                    }

                    // The source is deleted only after encryption finished, so a failed encryption
                    // keeps the original.
                    if (delResOk) {
                        if (!StorageUtils.getInstance(context).deleteFile(files[0])) {
                            code = 1;
                        }
                    } else {
                        code = 4;
                    }
                }
            } catch (final IOException io) {
                io.printStackTrace();
                code = 2;
            } catch (final Exception e) {
                e.printStackTrace();
                code = 3;
            }
            return code;

        }

        /**
         * Streams inputF through an AES CipherOutputStream into outF in 4096-byte reads, reporting
         * bytes done to onProgressUpdate. It returns true only when the whole input was read; any
         * exception is printed and gives false.
         */
        private boolean encrypt(File inputF, File outF) {
            try {

                // Uses the same generateKey argument as ImgEncrypter, so files and thumbnails are
                // encrypted with one key.
                byte[] yourKey = Encrypter.generateKey("password");
                SecretKeySpec skeySpec = new SecretKeySpec(yourKey, "AES");

                InputStream in = new FileInputStream(inputF);
                OutputStream out = new FileOutputStream(outF);

                try {

                    long total = inputF.length();
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                    // Because out is wrapped, closing it in finally writes the cipher's final
                    // padded block; the file is complete only after that close.
                    out = new CipherOutputStream(out, cipher);
                    byte[] buffer = new byte[4096];
                    long current = 0L;
                    int count;
                    while (true) {
                        count = in.read(buffer);
                        if (count < 0) {
                            // if there aren't any more bytes to read stop the loop
                            break;
                        } else {
                            // else: if there are more byte to read perform encryption and write it to the
                            //       encrypted text
                            current += count;
                            // Sends running and total byte counts; e.g. after two reads of a
                            // 10000-byte file it sends (8192, 10000).
                            this.publishProgress(current, total);
                            out.write(buffer, 0, count);
                        }
                    }

                    return true;
                } finally {
                    in.close();
                    out.close();
                }
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return false;
        }
	    
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
            // Incremented first, so count is the number of finished items both for onFileMove and
            // for the completion check.
            count++;
            progress.setProgress2(100);
            if (result != null) {
                // Codes 2 (I/O error or storage not mounted) and 300 (no space) end the batch:
                // completion is reported and no next task starts.
                if (result == 2) {
                    if (listener != null) {
                        listener.onRemoveComplete(false);
                    }
                    return;
                } else if (result == 300) {
                    if (listener != null) {
						listener.onError("NOSIZE", item);
                        listener.onRemoveComplete(false);
                    }
                    return;
                } else if (result == 100) {
                    // we successfully moved!
                    listener.onFileMove(item, count, this.resultCode);

                } else if (result == 200) {
					listener.onError("Error Occurred", item);
                }
            }

            // After the last index the batch ends and the hidden count goes to AdsManager;
            // otherwise a new task for the next index replaces _moveAsync, so onDestroy cancels
            // that one.
            if (listener != null && count == total) {
                listener.onRemoveComplete(false);
				AdsManager.getInstance().onGalleryHide(count);
            } else {
                HideMdiaVaultUtils.this._moveAsync = new MoveAsync(progress, count, total, items);
                _moveAsync.execute();
            }
		}

        @Override
        protected void onProgressUpdate(final Long... values) {
            super.onProgressUpdate(values);
            if (values.length == 2) {
                final long current = values[0];
                final long total = values[1];

                // Per-file percent; e.g. 1024 of 4096 bytes gives 25, and with count 2 the main
                // bar shows 225.
                final int percent = (int) ((100 * current) / total);

                if (progress != null) {
                    int mainPercent = (count * 100) + percent;
                    progress.setProgress2(percent);
                    progress.setProgress(mainPercent);
                    progress.setTextSecondary(total, current);
                }


            }
        }
	}
	
	
	/**
	 * Acts only while a task is still running; only then is the instance dropped, so a later
	 * getInstance builds a new one with a new context.
	 */
	public static void onDestroy(){
		if(_instance!=null && _instance._moveAsync!=null && _instance._moveAsync.getStatus()!=AsyncTask.Status.FINISHED){
			_instance._moveAsync.cancel(true);
			_instance._moveAsync=null;
			_instance=null;
		}
	}
	
	/**
	 * onFileMove and onRemoveComplete run on the UI thread from onPostExecute, while onError is
	 * called from both the worker thread and the UI thread.
	 */
	public interface IFileMoveListener{
		void onFileMove(VaultItem item,int count,int resultCode);
		void onRemoveComplete(boolean allImageAdded);
		void onError(String errorMsg,VaultItem item);
	}
}
