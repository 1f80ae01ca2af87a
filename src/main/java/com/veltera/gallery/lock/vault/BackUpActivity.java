/*
 * Restores hidden vault media back to ordinary storage and offers to wipe the vault. onCreate
 * creates a restore folder on external storage, shows its path and starts an asynchronous load.
 * The load callback stores the image and video lists and labels the two buttons with their counts,
 * or shows an empty state instead. The backup handlers pass a list to UnhideMediaUtils along with
 * a progress dialog. Their listener broadcasts a media scan for each moved file and reports
 * success or error when the run completes. onClean asks for confirmation, then deletes the vault
 * folder, resets the database and starts the backup service.
 */
package com.veltera.gallery.lock.vault;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.gallery.lock.vault.backup.ILoadItemListener;
import com.veltera.gallery.lock.vault.backup.LoadMediaAsync;
import com.veltera.gallery.lock.vault.backup.UnhideMediaUtils;
import com.veltera.gallery.lock.vault.common.AppConsts;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.db.DBHelper;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.model.VaultItem;
import com.veltera.gallery.lock.vault.service.BackupService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackUpActivity extends BaseActivity {
    /**
     * Both lists start empty and are replaced only by a non-empty result from loadImages, so the
     * backup handlers return early until media has loaded.
     */
    private List<VaultItem> _images = new ArrayList<>();
    private List<VaultItem> _videos = new ArrayList<>();

    private LProgressDialog progress;

    private View linData;
    private View linEmpty;

    private Button btnImage;
    private Button btnVideo;

    /**
     * Absolute path of the restore folder, set in onCreate and shown both on screen and in the
     * clean-up dialog.
     */
    private String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        linData = findViewById(R.id.lin_data);
        linEmpty = findViewById(R.id.empty);

        // Both panels stay hidden until the load callback decides which one to show.
        linData.setVisibility(View.INVISIBLE);
        linEmpty.setVisibility(View.INVISIBLE);

        btnImage = (Button) findViewById(R.id.btnImages);
        btnVideo = (Button) findViewById(R.id.btnVideos);

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // mkdirs also creates any missing parent folders of the restore directory.
        File dest = new File(file + "/AM_GalleryLock/restore/");
        if (!dest.exists()) {
            dest.mkdirs();
        }

        path = dest.getAbsolutePath();
        TextView textView = (TextView) findViewById(R.id.textPath);
        textView.setText(getString(R.string.msg_restore_path) + " \n" + path);

        loadImages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        // The toolbar up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Nothing is deleted until the positive button is pressed; cancel only dismisses the dialog.
     */
    public void onClean(View v) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(R.string.alert_clean_title);
        mBuilder.setMessage(getString(R.string.alert_clean_message, path));
        mBuilder.setPositiveButton(R.string.btn_clean, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanUp();
            }
        });
        mBuilder.setNegativeButton(R.string.alert_cancel, null);
        mBuilder.create().show();
    }

    /**
     * Deletes the whole vault folder at IConstants._I_BASE_PATH. The database reset, backup
     * service start and dbChanged flag run only if the folder is gone afterwards, so a partial
     * delete leaves the database untouched. A missing folder leads to no action at all.
     */
    private void cleanUp() {
        File external = new File(IConstants._I_BASE_PATH);
        if (external.exists()) {
            deleteRecursive(external);
            if (!external.exists()) {
                DBHelper mDbHelper = new DBHelper(this);
                mDbHelper.resetDataBase();
                Toast.makeText(this, "Vault Delete SuccessFully", Toast.LENGTH_LONG).show();
                startService(new Intent(this, BackupService.class));
                GalleryLockerApp.dbChanged = true;
            }
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory. Results of individual deletes are not checked here.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    public void onBackupImage(View v) {
        // Returns without showing anything when no images were loaded.
        if (_images == null || _images.size() <= 0) {
            return;
        }
        progress = new LProgressDialog(this);
        // Keeps the screen awake while the dialog is up, and turning off cancel means a back press
        // cannot dismiss it mid-run.
        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.setCancelable(false);
        progress.setTitle(R.string.alert_unhide_vault_dialog_title);
        // 100 per file, as the run counts
        progress.setMax(_images.size() * 100);
        progress.show();

        UnhideMediaUtils.getInstance(this).removeMedia(_images, new UnhideMediaUtils.IFileMoveListener() {
            // isError belongs to this listener instance, so each run starts clear; a single
            // onError makes the final message an error even if other files moved.
            private boolean isError = false;

            @Override
            public void onRemoveComplete(boolean delete) {
                progress.dismiss();
                AppConsts.showSnackOkBarMessage(BackUpActivity.this,
                        isError ? R.string.alert_error_dialog_message : R.string.alert_congo_dialog_title);
            }

            @Override
            public void onFileMove(VaultItem vaultItem, int index, int resultCode) {
                // The file at the item's real path is scanned only if it exists, so missing files
                // cause no broadcast.
                File mFile = new File(vaultItem.getRealPath());
                if (mFile.exists()) {
                    Log.e("files:", "" + mFile.getAbsolutePath());
                    scanMedia(mFile);
                }
            }

            @Override
            public void onError(String errorMessage, VaultItem vaultItem) {
                isError = true;
            }

        }, false, progress);
    }

    /**
     * Asks the media scanner to index this single file so it appears in the device media store
     * again.
     */
    private void scanMedia(File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * Same flow as onBackupImage, applied to the video list.
     */
    public void onBackupVideos(final View v) {
        if (_videos == null || _videos.size() <= 0) {
            return;
        }
        progress = new LProgressDialog(this);
        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.setCancelable(false);
        progress.setTitle(R.string.alert_unhide_vault_dialog_title);
        // 100 per file, as the run counts
        progress.setMax(_videos.size() * 100);
        progress.show();

        UnhideMediaUtils.getInstance(this).removeMedia(_videos, new UnhideMediaUtils.IFileMoveListener() {
            private boolean isError = false;

            @Override
            public void onRemoveComplete(boolean delete) {
                progress.dismiss();
                AppConsts.showSnackOkBarMessage(BackUpActivity.this,
                        isError ? R.string.alert_error_dialog_message : R.string.alert_congo_dialog_title);
            }

            @Override
            public void onFileMove(VaultItem vaultItem, int index, int resultCode) {
                File mFile = new File(vaultItem.getRealPath());
                if (mFile.exists()) {
                    Log.e("files:", "" + mFile.getAbsolutePath());
                    scanMedia(mFile);
                }
            }

            @Override
            public void onError(String errorMessage, VaultItem vaultItem) {
                isError = true;
            }

        }, false, progress);
    }

    private void loadImages() {
        LoadMediaAsync.initLoadAlbumAsync(this, new ILoadItemListener() {
            @Override
            public void onLoad(List<VaultItem> _images, List<VaultItem> _videos) throws Exception {
                // The result counts as empty only when both lists are null or empty. One non-empty
                // list is enough to show the data panel, and the other button then shows its
                // no-media label.
                boolean isEmpty = _images == null || _images.size() == 0;
                if (isEmpty) {
                    isEmpty = _videos == null || _videos.size() == 0;
                }
                if (!isEmpty) {
                    linData.setVisibility(View.VISIBLE);
                    if (_images != null && _images.size() > 0) {
                        BackUpActivity.this._images = _images;
                        btnImage.setText(getString(R.string.btn_backup_photo, _images.size()));
                    } else {
                        btnImage.setText(R.string.btn_no_photo);
                    }

                    if (_videos != null && _videos.size() > 0) {
                        BackUpActivity.this._videos = _videos;
                        btnVideo.setText(getString(R.string.btn_backup_video, _videos.size()));
                    } else {
                        btnVideo.setText(R.string.btn_no_video);
                    }
                } else {
                    linEmpty.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) linEmpty.findViewById(R.id.tvEmpty);
                    // The null checks let the empty panel work even if it lacks these child views.
                    if (tv != null) {
                        tv.setText(R.string.msg_no_vault);
                    }
                    ImageView img = (ImageView) linEmpty.findViewById(R.id.imgEmpty);
                    if (img != null) {
                        img.setImageResource(R.drawable.photo_oops);
                    }
                    AppConsts.showSnackBarMessage(BackUpActivity.this, R.string.no_vault);
                }
            }
        });
    }
}
