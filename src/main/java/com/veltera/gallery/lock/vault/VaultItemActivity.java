/*
 * Shows one vault album as a two-column grid and unhides or deletes a selection from it. onCreate
 * reads the album JSON and the media type from the intent, wires the collapsing header and calls
 * loadAlbum, whose listener refills VaultItemAdatper. The edit button, the edit menu item or
 * onListItemSelect opens an ActionModeCallback. Its unhide or delete item hands the selection to
 * removeSelected, which asks first, shows LProgressDialog and passes the list to UnhideMediaUtils.
 * That worker calls back onFileMove after each file, onError on failures and onRemoveComplete at
 * the end, which reads the flags the run collected.
 */
package com.veltera.gallery.lock.vault;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veltera.gallery.lock.vault.adapter.IBaseAdapter;
import com.veltera.gallery.lock.vault.adapter.VaultItemAdatper;
import com.veltera.gallery.lock.vault.common.AppConsts;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.db.DBHelper;
import com.veltera.gallery.lock.vault.lazy.VaultImageLoader;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.model.VaultItem;
import com.veltera.gallery.lock.vault.swipeback.app.SwipeBackActivity;
import com.veltera.gallery.lock.vault.vault.HideMdiaVaultUtils;
import com.veltera.gallery.lock.vault.vault.ILoadItemListener;
import com.veltera.gallery.lock.vault.vault.ImageDecoder;
import com.veltera.gallery.lock.vault.vault.ImgEncrypter;
import com.veltera.gallery.lock.vault.vault.LoadMediaAsync;
import com.veltera.gallery.lock.vault.vault.UnhideMediaUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * One vault album: a tap opens the item, a long press starts a selection that can be unhidden or
 * deleted. Returns RESULT_OK once something left the vault, so the album list reloads.
 */
public class VaultItemActivity extends SwipeBackActivity implements HideMdiaVaultUtils.IFileMoveListener {
    /**
     * Chooses which media loadAlbum fetches; onCreate switches it to video when the intent carries
     * a non-zero media type.
     */
    private IConstants.V_MEDIA_TYPE fetchInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;
    private AppBarLayout appBarLayout;
    private LProgressDialog progressDialog;
    private ActionMode mActionMode;
    private boolean isVideo = false;
    /**
     * Stays -1 until the album JSON is parsed; onCreate finishes the activity if it is still -1.
     */
    private long albumId = -1;
    /**
     * True while the header is collapsed past half its height; onPrepareOptionsMenu reads it to
     * show the edit item.
     */
    private boolean showMenu = false;
    /**
     * removeSelected clears these three at the start of each run, onError sets them, and
     * onRemoveComplete reads them to choose its message.
     */
    private boolean isError = false;
    private boolean isNoSpaceError = false;
    private String mErrorMessage = null;
    /**
     * Remembered from the confirmed dialog so onFileMove knows whether a restored file should be
     * scanned.
     */
    private boolean isDeleteOnly = false;
    private VaultItemAdatper myAdapter;
    /**
     * Built only when the intent has a thumb_path, so onDestroy checks it for null.
     */
    private Picasso picasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        AdsManager.getInstance().initBanner(this);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        RecyclerView mGridView = (RecyclerView) findViewById(R.id.recycler);

        AlbumItem albumItem;
        try {
            albumItem = new AlbumItem(getIntent().getStringExtra("json"));
            albumId = albumItem.getId();
        } catch (JSONException e) {
            // Without valid album JSON there is nothing to show; the return stops the rest of
            // onCreate from wiring views for an album that does not exist.
            finish();
            return;
        }
        if (albumId == -1) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch that reaches the header layout.
                return true;
            }
        });
        collapsingToolbarLayout.setTitle(albumItem.getName());
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        FloatingActionButton fabEdit = (FloatingActionButton) findViewById(R.id.fab_edit);
        fabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appBarLayout.setExpanded(false);
                startEditMode();
            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout bar, int verticalOffset) {
                // The edit item shows once the header is collapsed past half its height.
                boolean show = bar.getHeight() / 2 < -verticalOffset;
                // Only a change rebuilds the menu, not every scroll frame. verticalOffset is 0
                // when expanded and grows negative while collapsing: with a 600 px bar, an offset
                // of -301 gives 300 < 301, so the item shows.
                if (show != showMenu) {
                    showMenu = show;
                    ActivityCompat.invalidateOptionsMenu(VaultItemActivity.this);
                }
            }
        });

        ImageView image = (ImageView) findViewById(R.id.image);
        ViewCompat.setTransitionName(image, getIntent().getStringExtra("transition"));
        // thumb_path is the loader key ("ecrypted:<file>:<rotation>" or "ecryptedVid:<file>"):
        // the cached thumbnail shows at once, then ImageDecoder loads the full picture through a
        // Picasso that onDestroy shuts down.
        String thumbPath = getIntent().getStringExtra("thumb_path");
        if (thumbPath != null) {
            Bitmap bm = VaultImageLoader.getInstance().getCachedBitmap(thumbPath);
            if (bm != null) {
                image.setImageBitmap(bm);
            }
            picasso = new Picasso.Builder(getApplicationContext()).addRequestHandler(new ImageDecoder()).build();
            picasso.load(thumbPath).noPlaceholder().into(image);
        }

        int mediaType = getIntent().getIntExtra(IConstants.EXTRA_MEDIA_TYPE, 0);
        // Any non-zero value counts as video; the adapter receives 1 for video and 0 for images.
        if (mediaType != 0) {
            isVideo = true;
            fetchInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_VIDEO;
        }

        myAdapter = new VaultItemAdatper(this, isVideo ? 1 : 0);
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // media cells take one column, the loading or empty row the whole width
                return myAdapter.getViewType(pos) == IBaseAdapter.VIEW_TYPE_GRID ? 1 : 2;
            }
        });
        mGridView.setLayoutManager(mLayoutManager);
        mGridView.setAdapter(myAdapter);
        loadAlbum();
    }

    /**
     * Also runs after every unhide or delete run, so the grid matches what is stored again.
     */
    private void loadAlbum() {
        LoadMediaAsync.initLoadAlbumAsync(this, fetchInfo, albumId, new ILoadItemListener() {
            public void onLoad(List<VaultItem> mediaList) {
                // Each result replaces the grid's content; a null list leaves it empty and still
                // ends the loading state.
                myAdapter.clearDatas();
                if (mediaList != null) {
                    myAdapter.addItems(mediaList);
                }
                myAdapter.setLoading(false);
                myAdapter.refresh();
                // The edit item depends on getCount, so the menu is rebuilt once the items are in.
                ActivityCompat.invalidateOptionsMenu(VaultItemActivity.this);
            }

            public void onLoadAlbum(List<AlbumItem> datas) {
                // an album load reports its items through onLoad only
            }
        });
    }

    private void startEditMode() {
        // The edit button and the edit menu item both call this, so the guard keeps a second
        // action mode from opening over the first.
        if (mActionMode == null && myAdapter != null) {
            mActionMode = startSupportActionMode(new ActionModeCallback());
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vault, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem itemEdit = menu.findItem(R.id.menu_edit);
        if (itemEdit != null) {
            // Edit appears only with at least one item and with the header collapsed.
            itemEdit.setVisible(myAdapter != null && myAdapter.getCount() > 0 && showMenu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_edit) {
            startEditMode();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A tap opens the item; while selecting it toggles the item instead.
     */
    public void onItemClick(int pos, View v) {
        // Positions outside the adapter's data are ignored.
        if (pos < 0 || pos >= myAdapter.getCount()) {
            return;
        }
        if (mActionMode != null) {
            onListItemSelect(pos);
            return;
        }
        VaultItem item = myAdapter.getItem(pos);
        Intent in;
        if (isVideo) {
            in = new Intent(this, VideoPlayerActivityImpl.class);
            // the encrypted file, where the hide step wrote it
            in.putExtra("encryptedVid", new File(item.getDestPath(), item.getFileName()).getAbsolutePath());
        } else {
            // The viewer gets the JSON of every item in the album plus the tapped index, so it can
            // page through the whole album; a video gets only its own file.
            ArrayList<String> images = new ArrayList<>();
            for (VaultItem vi : myAdapter.getAllData()) {
                images.add(vi.getJson());
            }
            in = new Intent(this, PhotoViewActivity.class);
            in.putStringArrayListExtra("images", images);
            in.putExtra("index", pos);
        }
        startActivity(in);
    }

    public void onListItemSelect(int position) {
        myAdapter.toggleSelection(position);
        boolean hasCheckedItems = myAdapter.getSelectedCount() > 0;

        // The first selected item opens the action mode and removing the last one finishes it;
        // onDestroyActionMode then sets mActionMode back to null, so the block below is skipped.
        if (hasCheckedItems && mActionMode == null) {
            mActionMode = startSupportActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }

        if (mActionMode != null) {
            mActionMode.setTitle(getString(R.string.menu_selected_d, myAdapter.getSelectedCount()));
            MenuItem item = mActionMode.getMenu().findItem(R.id.menu_selectAll);
            if (item != null) {
                // checked means the next tap selects all
                item.setChecked(!myAdapter.isAllSelected());
                item.setIcon(item.isChecked() ? R.drawable.ic_menu_select_all : R.drawable.ic_menu_select_none);
            }
        }
    }

    /**
     * Asks first, then unhides (deleteOnly false) or deletes the selection.
     */
    private void removeSelected(final boolean deleteOnly) {
        // The list is taken now, before the dialog and before the action mode is finished, because
        // finishing the mode clears the adapter's selection.
        final List<VaultItem> selected = myAdapter.getSelected();
        if (selected.isEmpty()) {
            return;
        }
        String title = getString(deleteOnly ? R.string.alert_delete_dialog_title : R.string.alert_unhide_dialog_title);
        String message = getString(deleteOnly ? R.string.alert_delete_dialog_message
                : R.string.alert_unhide_dialog_message, selected.size());
        ImgEncrypter.showAlertDialog(this, title, message, true, new ImgEncrypter.DialogAction() {
            public void onDone() {
                // Flags from an earlier run are reset so that only this run's errors are reported.
                isError = false;
                isNoSpaceError = false;
                mErrorMessage = null;
                isDeleteOnly = deleteOnly;
                progressDialog = new LProgressDialog(VaultItemActivity.this);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressDialog.setTitle(deleteOnly ? R.string.alert_delete_vault_dialog_title
                        : R.string.alert_unhide_vault_dialog_title);
                // Back can't dismiss the dialog during a run; onRemoveComplete dismisses it.
                progressDialog.setCancelable(false);
                // 100 per file
                progressDialog.setMax(selected.size() * 100);
                progressDialog.show();
                UnhideMediaUtils.getInstance(getApplicationContext()).removeMedia(selected,
                        VaultItemActivity.this, deleteOnly, progressDialog);
            }
        });
    }

    /**
     * Called once per file by UnhideMediaUtils; count and result are not read here, because the
     * file check below decides.
     */
    public void onFileMove(VaultItem item, int count, int result) {
        // The row goes only when the vault file is really gone; the codes alone don't tell
        // (a delete that could not run still reports 100).
        if (new File(item.getDestPath(), item.getFileName()).exists()) {
            return;
        }
        try {
            // If the database row can't be deleted, the failure is only logged and the grid row is
            // still removed, since the vault file is already gone.
            DBHelper helper = new DBHelper(this);
            helper.deleteMedia(item.getMediaId());
            helper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        myAdapter.remove(item.getId());
        // Set after each file that left the vault, so the caller reloads even if the run stops
        // early.
        setResult(RESULT_OK);
        File restored = new File(item.getRealPath());
        if (!isDeleteOnly && restored.exists()) {
            // lets gallery apps list the restored file again
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(restored)));
        }
    }

    /**
     * A run with errors still reloads the album, because some files may have left before the
     * error.
     */
    public void onRemoveComplete(boolean isDelete) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        setResult(RESULT_OK);
        loadAlbum();
        if (isNoSpaceError || isError) {
            // Running out of space wins over other errors; then a specific message from onError;
            // otherwise the generic text, which is what a NOTFOUND alone leads to.
            String message = isNoSpaceError ? getString(R.string.alert_unhide_error_message_nospace)
                    : mErrorMessage != null ? mErrorMessage : getString(R.string.alert_error_dialog_message);
            new AlertDialog.Builder(this).setTitle(R.string.alert_error_dialog_title).setMessage(message)
                    .setPositiveButton(R.string.alert_ok, null).show();
        } else {
            AppConsts.showSnackOkBarMessage(this, R.string.alert_congo_dialog_title);
        }
    }

    public void onError(String error, VaultItem item) {
        // may come from the worker thread; only flags are set here
        Log.e(error, item.getRealPath() + "");
        isError = true;
        // NOTFOUND sets only isError, so it leads to the generic message unless another error left
        // a specific one.
        if (error.equals("NOSIZE")) {
            isNoSpaceError = true;
        } else if (!error.equals("NOTFOUND")) {
            // e.g. "Media Already Exists": the original path is taken, only the vault copy went
            mErrorMessage = error;
        }
    }

    @Override
    public void onDestroy() {
        // Stops album loading and shuts down the Picasso built in onCreate, so neither keeps
        // working for a destroyed activity.
        LoadMediaAsync.destroy();
        if (picasso != null) {
            picasso.shutdown();
        }
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        UnhideMediaUtils.onDestroy();
        super.onDestroy();
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_vault_item, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the mode that its menu didn't change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_unhide || id == R.id.menu_delete) {
                // the selection is copied before finishing the mode clears it
                removeSelected(id == R.id.menu_delete);
                // Finishing the mode ends the selection; removeSelected already holds its own copy
                // of the list.
                mode.finish();
            } else if (id == R.id.menu_selectAll) {
                // Checked means the next tap selects all; the state and icon then flip, matching
                // onListItemSelect.
                if (item.isChecked()) {
                    myAdapter.selectAll();
                } else {
                    myAdapter.removeSelection();
                }
                mode.setTitle(getString(R.string.menu_selected_d, myAdapter.getSelectedCount()));
                item.setChecked(!item.isChecked());
                item.setIcon(item.isChecked() ? R.drawable.ic_menu_select_all : R.drawable.ic_menu_select_none);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode lets startEditMode and onListItemSelect open a new mode later.
            myAdapter.removeSelection();
            mActionMode = null;
        }
    }
}
