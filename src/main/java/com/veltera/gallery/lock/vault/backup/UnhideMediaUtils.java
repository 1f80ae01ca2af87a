/*
 * Restores vault items strictly one after another. removeMedia starts a MoveAsync for the first
 * item, and each task's onPostExecute starts the next one with the incremented index until count
 * reaches total. Each step decrypt-copies the vault file to the item's real path, plus a secondary
 * copy under appMaster/restore, through StorageUtils. Progress goes to an optional LProgressDialog
 * and results go to the IFileMoveListener. The singleton holds the listener, delete flag and
 * current task that the running chain reads.
 */
package com.veltera.gallery.lock.vault.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.model.VaultItem;
import com.veltera.gallery.lock.vault.vault.StorageUtils;

import java.io.File;
import java.util.List;

public class UnhideMediaUtils {
  private static UnhideMediaUtils _instance = null;
  private Context context;
  private File external;
  private boolean isDeleteOnly = false;
  /**
   * The first context passed is kept for the singleton's lifetime. Later contexts are ignored.
   */
  public static UnhideMediaUtils getInstance(Context context) {
    if(_instance == null){
      _instance = new UnhideMediaUtils(context);
    }
    return _instance;
  }
  /**
   * Creates appMaster/restore under external storage as the base for secondary copies. Failures
   * are swallowed.
   */
  private UnhideMediaUtils(Context context) {
    try {
      File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

      external = new File(file+"/appMaster/restore/");
      if(!external.exists()){
        external.mkdirs();
      }
    } catch (Exception e) {
    }
    this.context = context;
  }
  private IFileMoveListener removeListener;
  private MoveAsync _moveAsync;
  /**
   * isDelete hides the secondary progress bar and is passed back in onRemoveComplete. An empty
   * list throws IndexOutOfBoundsException from items.get(0) before any task starts.
   */
  public  void removeMedia(List<VaultItem> items, IFileMoveListener listener, boolean isDelete, LProgressDialog progress){
    removeListener = listener;
    isDeleteOnly = isDelete;
    int idx = 0;
    if(isDeleteOnly && progress != null){
      progress.getSecondaryProgress().setVisibility(View.GONE);
    }
    int total  = items.size();
    _moveAsync = new MoveAsync(progress, idx, total,items);
    _moveAsync.execute();
  }
  private class MoveAsync extends AsyncTask<Void, Long, Integer>{
    private LProgressDialog progress;
    private List<VaultItem> items;
    private VaultItem item;
    private int count = 0;
    int total = 0;
    /**
     * i is both the item's index and the number of items already handled. The main bar uses 100
     * units per item, so the third item (i = 2) starts it at 200.
     */
    MoveAsync(LProgressDialog progress, int i, int total, List<VaultItem> items){
      this.items = items;
      this.progress = progress;
      this.count = i;
      this.total = total;
      this.item = items.get(i);
    }
    @Override
    protected void onPreExecute() {
      if(progress != null) {
        progress.setProgress2(0);
        progress.setProgress(count * 100);
        progress.setMax2(100);
      }
      super.onPreExecute();
    }
    @Override
    protected Integer doInBackground(Void... params) {
      // Result codes: 2 means the vault file is missing, 100 or 400 map copy states 0 and 1, and
      // other copy codes pass through unchanged. 500 means the target already exists. null means
      // the storage check failed or the copy threw, after onError has been sent.
      File file = new File(item.getDestPath());
      if(!file.exists()){
         return 2;
      }
      File destPath = new File(item.getRealPath());
      String parent = destPath.getParentFile().getAbsolutePath();
      String fName = destPath.getName();

      if(!new File(parent).exists()){
        new File(parent).mkdirs();
      }

      File outFile = new File(parent, fName);
      if(!outFile.exists()){
        // The three cases follow the error messages: 0 means the path can be written, 1 means it
        // is not writable, and 2 means storage is not mounted.
        int storagePath = StorageUtils.pathCheck(file);
        switch (storagePath){
          case 0:
            try{
              String name = "images";
              if(item.getMediaType() == IConstants.MediaType.VIDEO){
                name = "videos";
              }
              // The secondary copy goes to external/images or external/videos with the same file
              // name. The array order passed below is source, target, thumbnail, secondary copy.
              final File outFileSecondary=new File(
                      external.getAbsolutePath()+"/"+name, fName);

              if(!new File(external.getAbsolutePath()+"/"+name).exists()){
                new File(external.getAbsolutePath()+"/"+name).mkdirs();
              }
              File fluri = new File(item.getThumbPath());
              int state = moveInBackGround(item.getMediaType(),new File[]{file, outFile,fluri,outFileSecondary});
              if(state == 0){
                state = 100;
              }else if(state == 1){
                state = 400;
              }

              return state;
            }catch(Exception e){
              e.printStackTrace();
              if(removeListener != null){
                removeListener.onError("Error:"+e.getMessage(), item);
              }
            }
            break;
          case 1:
            if(removeListener != null){
              removeListener.onError("Path Not Writable", item);
            }
            break;
          case 2:
            if(removeListener != null){
              removeListener.onError("Error:Storage Not Mounted", item);
            }
            break;
        }

      }else{
        if(removeListener != null){
          removeListener.onError("Media Already Exists", item);
        }
        // A skipped item shows half its length as done, so the bars still move past it.
        publishProgress(file.length()/2,file.length());
        return 500;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Integer i) {
      super.onPostExecute(i);
      // Incremented first, so count equals the number of items handled including this one, and
      // that value goes to onFileMove.
      count++;
      if(i != null){
        if(i == 2){
          if(removeListener != null){
            removeListener.onError("NOTFOUND", item);
          }
        }else if(i == 300){
          if(removeListener != null){
            removeListener.onError("NOSIZE", item);
            removeListener.onRemoveComplete(isDeleteOnly);
          }
          return;
        }else{
          removeListener.onFileMove(item, count,i);
        }
      }
      // Null results skip the per-item callback but still advance the chain.
      if(count == total){
        if(removeListener != null){
          removeListener.onRemoveComplete(isDeleteOnly);
        }
      }else{
        // The next task is created and executed from onPostExecute, which runs on the UI thread as
        // AsyncTask requires.
        _moveAsync = new MoveAsync(progress, count,total,items);
        _moveAsync.execute();
      }
    }
    @Override
    protected void onProgressUpdate(Long... values) {
      super.onProgressUpdate(values);
      // a file already moved out of the vault reads a length of 0
      if(values.length == 2 && values[1] > 0){
        long doneSize = values[0];
        long totalSize = values[1];
        // Example: 250 of 1000 bytes gives 25 percent. For the third item (count 2), the main bar
        // becomes 225.
        int percentage = (int) ((doneSize * 100) / totalSize);
        if(progress != null) {
          int mainPercentage = count*100 + percentage;
          progress.setProgress2(percentage);
          progress.setProgress(mainPercentage);
          progress.setTextSecondary(totalSize, doneSize);
        }
      }
    }

    /**
     * Both branches make the same decrypt-copy from files[0] to files[1] and files[3], forwarding
     * progress. Images also publish a fixed two-thirds mark afterwards. The copy's return code is
     * passed back. Exceptions propagate to doInBackground's catch.
     */
    private int moveInBackGround(IConstants.MediaType media, final File[] files){
      int returnCode = 2;
      try {

        if(media == IConstants.MediaType.VIDEO){
          returnCode = StorageUtils.getInstance(context).copyDecryptFile(
                  files[0],
                  files[1],files[3],new StorageUtils.OnCopyProgress() {
                    @Override
                    public void progressCopy(long done, long total) {
                      publishProgress(done,total);
                    }
                  });
        }else {
          returnCode = StorageUtils.getInstance(context).copyDecryptFile(
                  files[0],
                  files[1], files[3], new StorageUtils.OnCopyProgress() {
                    @Override
                    public void progressCopy(long done, long total) {
                      publishProgress(done, total);
                    }
                  });
          // Example: a 900-byte source publishes 600 of 900, which shows as 66 percent.
          publishProgress((files[0].length() / 3) * 2, files[0].length());
        }

      } catch (Exception e) {
        // doInBackground reports it as an error, not as a missing file
        throw e;
      }

      return returnCode;
    }

  }

  /**
   * Cancelling stops the chain, because a cancelled task skips onPostExecute. onRemoveComplete is
   * then never sent.
   */
  public static void onDestroy(){
    if(_instance != null){
      if(_instance._moveAsync != null && _instance._moveAsync.getStatus() != AsyncTask.Status.FINISHED){
        _instance._moveAsync.cancel(true);
        _instance._moveAsync = null;
      }
    }

  }

  /**
   * onError can be called from doInBackground on a worker thread. onFileMove and onRemoveComplete
   * always arrive on the UI thread.
   */
  public interface IFileMoveListener{
    void onFileMove(VaultItem processedItem, int countDone, int resultCode);
    void onRemoveComplete(boolean isDelete);
    void onError(String status, VaultItem processedItem);
  }
}
