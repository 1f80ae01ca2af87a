/*
 * Restores or deletes hidden vault items one at a time, and reports each result to a
 * HideMdiaVaultUtils.IFileMoveListener. removeMedia stores the listener and the delete-only flag
 * on the shared singleton, then starts a MoveAsync for index 0. Each task does one item's file
 * work in doInBackground, reports the numeric result in onPostExecute, and starts the task for the
 * next index until count reaches total. The hidden file sits at destPath/fileName and is restored
 * to realPath, with an extra copy under external storage in appMaster/image or appMaster/video.
 * onDestroy cancels the running task, which ends the chain.
 */
package com.veltera.gallery.lock.vault.vault;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.veltera.gallery.lock.vault.AdsManager;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.io.File;
import java.util.List;

public class UnhideMediaUtils {

    private Context context;
    private File external;
    private MoveAsync _moveAsync;
    private static UnhideMediaUtils _instance;
    private HideMdiaVaultUtils.IFileMoveListener removeListener;
    private boolean isDeleteOnly = false;

    /**
     * Returns the one shared instance. The context from the first call is kept, and contexts
     * passed later are ignored.
     */
    public static UnhideMediaUtils getInstance(Context context) {
        if (_instance == null)
            _instance = new UnhideMediaUtils(context);
        return _instance;
    }

    /**
     * Prepares the appMaster folder under external storage and creates it when absent. Any failure
     * here is swallowed.
     */
    private UnhideMediaUtils(Context context) {

        try {
            File external = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
            this.external = new File(external + "/appMaster/");
            if (!this.external.exists()) {
                this.external.mkdirs();
            }
        } catch (Exception e) {

        }

        this.context = context;

    }

    /**
     * Items must not be empty, because the first MoveAsync reads items.get(0) in its constructor.
     * In delete-only mode the dialog's secondary bar is hidden, since that branch publishes no
     * per-file progress. Listener and mode live on the singleton, so another call replaces them.
     */
    public void removeMedia(List<VaultItem> items, HideMdiaVaultUtils.IFileMoveListener listener,
                            boolean isDeleteOnly, LProgressDialog progress) {
        this.removeListener = listener;
        this.isDeleteOnly = isDeleteOnly;

        if (isDeleteOnly && progress != null)

        {
            progress.getSecondaryProgress().setVisibility(View.GONE);
        }
        _moveAsync = new MoveAsync(progress, 0, items.size(), items);
        _moveAsync.execute();

    }

    /**
     * Cancels with interruption a task that has not finished. AsyncTask then skips onPostExecute,
     * so no next item is started.
     */
    public static void onDestroy() {
        if (_instance != null) {
            if (_instance._moveAsync != null
                    && _instance._moveAsync.getStatus() != AsyncTask.Status.FINISHED) {
                _instance._moveAsync.cancel(true);
                _instance._moveAsync = null;
            }
        }
    }

    /**
     * Handles the item at index count, where total is the list size. Each instance creates its
     * successor, so count carries the index from task to task.
     */
    private class MoveAsync extends AsyncTask<Void, Long, Integer> {
        private VaultItem item;
        private LProgressDialog progress;
        private List<VaultItem> items;
        int total = 0;
        private int count = 0;

        MoveAsync(LProgressDialog progress, int count, int total,
                  List<VaultItem> items) {
            this.items = items;
            this.progress = progress;
            this.count = count;
            this.total = total;
            this.item = items.get(this.count);

        }

        @Override
        protected void onPreExecute() {
            if (progress != null) {
                progress.setProgress2(0);
                // The main bar advances 100 units per item, so starting the third item (count 2)
                // puts it at 200.
                progress.setProgress(count * 100);
                progress.setMax2(100);
            }
            super.onPreExecute();
        }

        /**
         * Returns a status code. It returns 2 when the hidden file is missing. In delete-only mode
         * it returns 100, 400 or 900. When the original already exists it returns 200 or 500.
         * Otherwise a copy result of 0 becomes 100, 1 becomes 400, other copy codes pass through,
         * and it returns null when the path check or copy step fails.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Integer res = null;

            File existingPath = new File(item.getDestPath(), item.getFileName());

            if (!existingPath.exists()) {
                return 2;
            }
            // The restore target is the item's realPath, and its parent folder is recreated if it
            // is gone.
            String destination = new File(item.getRealPath()).getParentFile()
                    .getAbsolutePath();
            String fileName = new File(item.getRealPath()).getName();
            File desPath = new File(destination);
            if (!desPath.exists()) {
                desPath.mkdirs();
            }
            File encFile = new File(destination, fileName);

            // Delete-only: the hidden file is removed and nothing is copied back.
            if (isDeleteOnly && existingPath.exists()) {

                if (StorageUtils.pathCheck(existingPath) == 0) {

                    boolean isdeleted = doDelete(existingPath);

                    // 900 marks a failed delete on KitKat or later when the original exists on an
                    // external SD card as reported by StorageUtils. Other failures give 400.
                    if (!isdeleted && IConstants.API >= Build.VERSION_CODES.KITKAT
                            && encFile.exists()
                            && StorageUtils.getInstance(context)
                            .isOnExtSdCard(encFile)) {
                        res = 900;
                    } else
                        res = isdeleted ? 100 : 400;
                } else {
                    // A failed path check still yields 100, with the error sent to the listener.
                    res = 100;
                    if (removeListener != null) {
                        removeListener.onError("Error During deleting", item);
                    }
                }

            } else {

                // When the original already exists, the hidden copy is dropped instead of copied.
                // Progress shows halfway: a 1000-byte file publishes 500 of 1000, which is 50 on
                // the secondary bar.
                if (encFile.exists()) {
                    if (removeListener != null) {
                        removeListener.onError("Media Already Exists", item);
                    }
                    this.publishProgress(existingPath.length() / 2,
                            existingPath.length());
                    boolean isdeleted = existingPath.exists() && existingPath.delete();

                    res = isdeleted ? 200 : 500;
                } else {

                    switch (StorageUtils.pathCheck(existingPath)) {
                        case 0: {
                            try {
                                String type = "image";
                                if (item.getMediaType() == IConstants.MediaType.VIDEO) {
                                    type = "video";
                                }
                                // The extra copy target is appMaster/image or appMaster/video
                                // under external storage, keeping the original file name.
                                String dir = external.getAbsolutePath() + "/"
                                        + type;
                                File dirpath = new File(dir);
                                if (!dirpath.exists()) {
                                    dirpath.mkdirs();

                                }

                                File sdfile = new File(dir,
                                        fileName);

                                // moveInBackGround relies on this array order: hidden file,
                                // restore target, thumbnail, appMaster copy.
                                res = moveInBackGround(item.getMediaType(),
                                        new File[]{existingPath,
                                                encFile,
                                                new File(item.getThumbPath()),
                                                sdfile
                                        });

                                // Only codes 0 and 1 are mapped here. Codes such as 300 or 2 stay
                                // as they are and are interpreted in onPostExecute.
                                if (res == 0) {
                                    if (item.getMediaType() == IConstants.MediaType.VIDEO) {
                                        File _video = new File(
                                                item.getThumbPath());
                                        if (_video.exists()) {
                                            _video.delete();
                                        }
                                    }
                                    res = 100;

                                } else if (res == 1) {
                                    res = 400;

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // null makes onPostExecute skip onFileMove, but the run still
                                // moves on to the next item.
                                res = null;
                                if (removeListener != null) {
                                    removeListener.onError("Error:"
                                            + e.getMessage(), item);
                                }
                            }
                            break;

                        }

                        case 1: {
                            if (removeListener != null) {
                                removeListener
                                        .onError("Path Not Writable", item);
                            }
                            break;
                        }
                        case 2: {

                            if (removeListener != null) {
                                removeListener
                                        .onError("Error:Storage Not Mounted",
                                                item);
                            }
                            break;
                        }

                    }
                }
            }

            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // After the increment, count is both the next index and the number of items handled,
            // which is what onFileMove receives.
            count++;

            if (result != null) {
                // A missing file is reported and the run goes on to the next item.
                if (result == 2) {
                    if (removeListener != null) {
                        removeListener.onError("NOTFOUND", item);
                    }

                } else if (result == 300) {
                    if (removeListener != null) {
                        removeListener.onError("NOSIZE", item);
                        removeListener.onRemoveComplete(isDeleteOnly);
                    }
                    return;

                } else
                    removeListener.onFileMove(item, count, result);
            }
            // Once every item is handled, the ad manager gets the count and then the listener gets
            // completion. Otherwise a fresh task is created, because an AsyncTask can execute only
            // once.
            if (count == total) {
                AdsManager.getInstance().onGalleryUnHide(count);

                if (removeListener != null) {
                    removeListener.onRemoveComplete(isDeleteOnly);
                }

            } else {
                _moveAsync = new MoveAsync(progress, count, total, items);
                _moveAsync.execute();
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // an empty file reports a total of 0
            if (values.length == 2 && values[1] > 0) {

                long current = values[0];
                long total = values[1];
                // Example: with count 2 and current 50 of total 200, this gives 25, so the
                // secondary bar shows 25 and the main bar 225.
                int percentage = (int) (current * 100 / total);
                if (progress != null) {
                    percentage = (count * 100) + percentage;
                    progress.setProgress2((int) (current * 100 / total));
                    progress.setProgress(percentage);
                    progress.setTextSecondary(total, current);

                }
            }
        }

        /**
         * Deletes through StorageUtils, and an exception counts as not deleted.
         */
        private boolean doDelete(File source) {
            boolean isDeleted = false;
            try {
                isDeleted = StorageUtils.getInstance(context).deleteFile(source);
            } catch (Exception e) {
            }
            return isDeleted;
        }

        /**
         * Indices 0, 1 and 3 of src go to copyDecryptFile, and its progress callbacks are
         * republished to onProgressUpdate. An exception returns 2, which onPostExecute reports as
         * NOTFOUND.
         */
        private int moveInBackGround(IConstants.MediaType mediaType, File[] src) {
            int res = 0;
            try {

                if (mediaType == IConstants.MediaType.VIDEO) {
                    res = StorageUtils.getInstance(context).copyDecryptFile(src[0], src[1], src[3], new StorageUtils.OnCopyProgress() {
                        @Override
                        public void progressCopy(long current, long total) {
                            publishProgress(current, total);
                        }
                    });

                    boolean isSdMediaDeleted = true;
                    // For videos the thumbnail is removed unless the copy returned 1 or 300.
                    if (res == 1 || res == 300) {
                        isSdMediaDeleted = false;
                    }

                    try {
                        if (isSdMediaDeleted) {
                            if (src[2].exists()) {
                                StorageUtils.getInstance(context).deleteFile(src[2]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    res = StorageUtils.getInstance(context).copyDecryptFile(src[0], src[1], src[3], new StorageUtils.OnCopyProgress() {
                        @Override
                        public void progressCopy(long current, long total) {
                            publishProgress(current, total);
                        }
                    });
                }

            } catch (Exception e) {
                res = 2;
            }
            return res;
        }
    }
}
