/*
 * Shows one device gallery album, either images or videos, as a two-column grid under a collapsing
 * header, and moves the items the user selects into the vault. onCreate reads the album from the
 * "json" extra and fills the adapter from an asynchronous load. The action mode's hide command
 * calls move(), which asks for confirmation and then passes the selection and a progress dialog to
 * HideMdiaVaultUtils, with this activity as its listener. The callbacks onFileMove, onError and
 * onRemoveComplete set the fields isError, isSdNotDeleted, isNoSpaceError and mErrorMessage, and
 * moveFinished reads them to build the closing dialog.
 */
package com.veltera.gallery.lock.vault;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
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

import com.veltera.gallery.lock.vault.adapter.GalleryMediaAdatper;
import com.veltera.gallery.lock.vault.adapter.IBaseAdapter;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.db.DBHelper;
import com.veltera.gallery.lock.vault.lazy.VaultImageLoader;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.model.VaultItem;
import com.veltera.gallery.lock.vault.swipeback.app.SwipeBackActivity;
import com.veltera.gallery.lock.vault.vault.HideMdiaVaultUtils;
import com.veltera.gallery.lock.vault.vault.ILoadItemListener;
import com.veltera.gallery.lock.vault.vault.ImgEncrypter;
import com.veltera.gallery.lock.vault.vault.LoadMediaAsync;
import com.veltera.gallery.lock.vault.vault.MediaDecoder;
import com.veltera.gallery.lock.vault.vault.StorageUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.json.JSONException;

public class GalleryItemActivity extends SwipeBackActivity implements HideMdiaVaultUtils.IFileMoveListener {
    /**
     * onCreate replaces this default with the gallery image or gallery video type, based on
     * EXTRA_MEDIA_TYPE, before the value is passed to the loader.
     */
    private IConstants.V_MEDIA_TYPE fetchInfo = IConstants.V_MEDIA_TYPE.VAULT_MEDIA_IMAGE;
    private AppBarLayout appBarLayout;
    private LProgressDialog progressDialog;
    private ActionMode mActionMode;
    private boolean isError = false;
    private boolean isVideo = false;
    /**
     * Stays -1 when the album cannot be parsed or has no id, and onCreate then finishes the
     * activity.
     */
    private long albumId = -1;
    /**
     * True while the app bar is collapsed past half its height; onPrepareOptionsMenu shows the
     * edit item only in that state.
     */
    private boolean showMenu = false;
    /**
     * Set by onFileMove when a MediaStore row had to be deleted by id, which adds the SD-card note
     * to the success message; move() resets it to false.
     */
    private boolean isSdNotDeleted = false;
    /**
     * Set only by onError on a "NOSIZE" error; moveFinished then shows the no-space message
     * instead of any other text.
     */
    private boolean isNoSpaceError = false;
    /**
     * Holds the latest onError text that starts with "Error:", and moveFinished shows it in place
     * of the generic error message.
     */
    private String mErrorMessage = null;
    private RecyclerView mGridView;
    private IBaseAdapter myAdapter;
    private GridLayoutManager mLayoutManager;
    private Picasso picasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        AdsManager.getInstance().initBanner(this);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mGridView = (RecyclerView) findViewById(R.id.recycler);

        AlbumItem albumItem;
        try {
            // A malformed "json" extra throws JSONException, and the activity finishes before any
            // view is set up.
            albumItem = new AlbumItem(getIntent().getStringExtra("json"));
            albumId = albumItem.getId();

        } catch (JSONException e) {
            finish();
            return;
        }
        if (albumId == -1) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch that reaches the header view itself.
                return true;
            }
        });
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        FloatingActionButton fabEdit = (FloatingActionButton) findViewById(R.id.fab_edit);
        fabEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEdit();

            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the bar is expanded and grows more negative as it
                // collapses. For example, with a height of 400 and an offset of -250, 200 < 250,
                // so the menu is shown. The menu is invalidated only when showMenu actually flips.
                if (GalleryItemActivity.this.appBarLayout.getHeight() / 2 < -verticalOffset) {
                    if (showMenu == false) {
                        showMenu = true;
                        ActivityCompat.invalidateOptionsMenu(GalleryItemActivity.this);
                    }
                } else if (showMenu == true) {
                    showMenu = false;
                    ActivityCompat.invalidateOptionsMenu(GalleryItemActivity.this);
                }
            }
        });
        collapsingToolbarLayout.setTitle(albumItem.getName());
        ImageView image = (ImageView) findViewById(R.id.image);

        // Uses the transition name the caller passed, so the header image can act as the shared
        // element of the entering transition.
        ViewCompat.setTransitionName(image, getIntent().getStringExtra("transition"));

        if (getIntent().hasExtra("thumb_path")) {
            String thumbPath = getIntent().getStringExtra("thumb_path");
            // A cached bitmap is shown at once. noPlaceholder() below leaves it in place until
            // Picasso delivers the decoded thumbnail.
            Bitmap bm = VaultImageLoader.getInstance().getCachedBitmap(thumbPath);
            if (bm != null) {
                image.setImageBitmap(bm);
            }
        }
        // This Picasso instance routes loads through MediaDecoder, and the "image:" or "video:"
        // prefix marks the media type of each request. onDestroy shuts it and its threads down.
        picasso = new Picasso.Builder(getApplicationContext()).addRequestHandler(new MediaDecoder()).build();

        // 0 means images; any other value is treated as video.
        int mediaType = getIntent().getIntExtra(IConstants.EXTRA_MEDIA_TYPE, 0);

        if (mediaType == 0) {
            fetchInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_IMAGE;

            picasso.load("image:" + albumItem.getThumb()).noPlaceholder().into(image);
        } else {
            isVideo = true;
            fetchInfo = IConstants.V_MEDIA_TYPE.GALLERY_MEDIA_VIDEO;
            picasso.load("video:" + albumItem.getThumb()).noPlaceholder().into(image);
        }

        myAdapter = new GalleryMediaAdatper(this, mediaType);

        // Two columns; the span lookup below makes non-grid rows fill both.
        mLayoutManager = new GridLayoutManager(GalleryItemActivity.this, 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // media cells take one column, every other view type spans the whole row
                switch (myAdapter.getViewType(pos)) {
                    case IBaseAdapter.VIEW_TYPE_GRID:
                        return 1;
                    default:
                        return 2;
                }
            }
        });
        mGridView.setLayoutManager(mLayoutManager);
        mGridView.setAdapter(myAdapter.getAdapter());

        LoadMediaAsync.initLoadAlbumAsync(this, fetchInfo, albumId, new ILoadItemListener() {
            public void onLoad(List<VaultItem> mediaList) throws Exception {

                // A null or empty result adds nothing, but the loading state is still cleared and
                // the menu is rebuilt so that the edit item's visibility follows getCount().
                if (mediaList != null && mediaList.size() > 0) {
                    myAdapter.addItems(mediaList);
                }

                myAdapter.setLoading(false);
                myAdapter.refresh();
                ActivityCompat.invalidateOptionsMenu(GalleryItemActivity.this);

            }

            public void onLoadAlbum(List<AlbumItem> datas) {
            }
        });
    }




    /**
     * Collapses the header and starts the selection mode. The null check stops a second action
     * mode from opening while one is active.
     */
    private void onEdit() {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(false);
        }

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
        // The edit item is visible only when the adapter has at least one item and the header is
        // collapsed.
        boolean ret = true;
        super.onPrepareOptionsMenu(menu);
        MenuItem itemEdit = menu
                .findItem(R.id.menu_edit);
        if (itemEdit == null) {
            ret = super.onPrepareOptionsMenu(menu);
        } else {
            itemEdit.setVisible(myAdapter != null && myAdapter.getCount() > 0
                    && showMenu);


        }
        return ret;
    }

    /**
     * Does nothing when no item is selected. Otherwise it asks for confirmation and starts the
     * transfer only when the dialog reports done.
     */
    public void move() {
        final List<VaultItem> selected = myAdapter.getSelected();
        int selectedSize = selected.size();

        if (selectedSize > 0) {
            isError = false;
            isSdNotDeleted = false;
            String title = getString(R.string.alert_move_dialog_title);

            // Uses the plural message with the count for two or more items, and the single-item
            // wording otherwise.
            String message = (selectedSize > 1) ? getString(
                    R.string.alert_move_dialog_message, selectedSize)
                    : getString(R.string.alert_move_dialog_message_single);

            ImgEncrypter.showAlertDialog(this, title, message, true, new ImgEncrypter.DialogAction() {

                public void onDone() {
                    progressDialog = new LProgressDialog(GalleryItemActivity.this);
                    progressDialog.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progressDialog.setTitle(R.string.alert_moving_vault_dialog_title);
                    progressDialog.setMessage(getString(R.string.alert_moving_vault_dialog_message));
                    progressDialog.setCancelable(false);
                    // The progress scale is 100 units per item, so 3 selected items give a maximum
                    // of 300.
                    progressDialog.setMax(selected.size() * 100);
                    progressDialog.show();
                    // Passes this activity as the IFileMoveListener, and the same progressDialog
                    // that onRemoveComplete dismisses.
                    HideMdiaVaultUtils.getInstance(getApplicationContext()).insertMedias(selected, GalleryItemActivity.this,
                            progressDialog);
                }

            });

        }

    }

    /**
     * Sends a media-scanner broadcast for one file path so the system media index picks up the
     * change.
     */
    private void scanMedia(String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * Without errors the message is the success text, plus a version-specific SD-card note when
     * isSdNotDeleted is set. With errors it is mErrorMessage if present, or else the generic error
     * text. A no-space error replaces the message in both cases, but the title still follows
     * isError. Confirming sets RESULT_OK and closes the screen.
     */
    public void moveFinished() {
        String message = getString(R.string.alert_vault_success_dialog_message);
        if (isError) {
            message = getString(R.string.alert_error_dialog_message);
            if (mErrorMessage != null) {
                message = mErrorMessage;
            }
        } else {
            if (isSdNotDeleted) {
                if (StorageUtils.SystemUtil.isKitkat()) {
                    message += "\n" + getString(R.string.alert_vault_success_kk_dialog_message) + getString(R.string.alert_delete_kitkat_error2);
                } else if (StorageUtils.SystemUtil.isAndroid5()) {
                    message += "\n" + getString(R.string.alert_vault_success_ll_dialog_message) + getString(R.string.alert_delete_lollipop_error);
                }
            }
        }
        String title = (isError) ? getString(R.string.alert_error_dialog_title)
                : getString(R.string.alert_congo_dialog_title);
        if (isNoSpaceError) {
            message = getString(R.string.alert_unhide_error_message_nospace);
        }

        ImgEncrypter.showAlertDialog(this, title, message, false, new ImgEncrypter.DialogAction() {
            public void onDone() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Called with one moved item. The item leaves the grid only when its database insert succeeds;
     * after that, either its MediaStore row is deleted or its old path is rescanned. Any exception
     * is printed and swallowed.
     */
    public void onFileMove(VaultItem item, int counter, int resultCode) {
        VaultItem deleteItem = null;
        try {
            DBHelper helper = new DBHelper(this);
            if (helper.insertMedia(item)) {
                deleteItem = myAdapter.remove(item.getMediaId());
            }
            helper.close();

            // When resultCode is 1 (the original could not be deleted), the MediaStore row is
            // removed by its id and the success dialog gets the SD-card note. Otherwise the old
            // path is rescanned so the media index picks up the change.
            if (resultCode == 1 && deleteItem != null) {
                // isVideo selects the MediaStore images table or the video table to match the
                // album type.
                if (!isVideo) {
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=" + deleteItem.getMediaId(), null);

                } else {
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media._ID + "=" + deleteItem.getMediaId(), null);
                }
                isSdNotDeleted = true;
            } else {
                if (deleteItem != null) {
                    scanMedia(deleteItem.getRealPath());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog and stores the data-change flag with a synchronous commit, so
     * the flag is written before the result dialog appears. Exceptions are ignored.
     */
    public void onRemoveComplete(boolean needMove) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            SharedPreferences prefs = getSharedPreferences(IConstants.PREF_DATACHANGE, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(IConstants.PREF_KEY_DATACHANGE, true).commit();
            moveFinished();
        } catch (Exception e) {

        }
    }

    /**
     * Every error marks the run as failed. "NOSIZE" also sets the no-space flag, and text starting
     * with "Error:" is kept for display, with later errors overwriting earlier ones.
     */
    public void onError(String error, VaultItem item) {
        Log.e(error, item.getRealPath() + "");
        isError = true;
        if (error.equals("NOSIZE")) {
            isNoSpaceError = true;
        } else {
            if (error.startsWith("Error:")) {
                mErrorMessage = error;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_edit) {
            if (mActionMode == null && myAdapter != null) {
                mActionMode = startSupportActionMode(new ActionModeCallback());
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stopping the loader and Picasso and closing the dialog here keeps them from outliving the
     * activity window.
     */
    public void onDestroy() {
        LoadMediaAsync.destroy();
        if (picasso != null) {
            picasso.shutdown();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        HideMdiaVaultUtils.onDestroy();
        super.onDestroy();
    }

    /**
     * Toggles one item, opens the action mode on the first selection or finishes it when the
     * selection becomes empty, and then updates the title count and the select-all item.
     */
    public void onListItemSelect(int position) {
        myAdapter.toggleSelection(position);
        boolean hasCheckedItems = myAdapter.getSelectedCount() > 0;


        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = startSupportActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        if (mActionMode != null) {

            mActionMode.setTitle(getResources().getString(R.string.menu_selected_d,
                    myAdapter.getSelectedCount()));
            MenuItem item = mActionMode.getMenu().findItem(R.id.menu_selectAll);
            if (item != null) {
                // The checked state means "next tap selects all". For example, with 3 of 5 items
                // selected, isAllSelected() is false, so the item is checked and shows the
                // select-all icon.
                item.setChecked(!myAdapter.isAllSelected());
                if (item.isChecked()) {
                    item.setIcon(R.drawable.ic_menu_select_all);
                } else {
                    item.setIcon(R.drawable.ic_menu_select_none);
                }

            }
        }
    }

    /**
     * Drives the selection action mode: the hide command starts the move, select-all toggles the
     * whole selection, and leaving the mode clears it.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        public ActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_add_to_vault, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed in preparation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = true;
            switch (item.getItemId()) {
                case R.id.menu_hide: {
                    // move() reads the adapter's selection before mode.finish() leads to
                    // onDestroyActionMode, which clears that selection.
                    move();
                    mode.finish();
                    break;
                }
                case R.id.menu_selectAll: {

                    // Acts on the current checked state, then flips it at the end so that the next
                    // tap does the opposite.
                    if (item.isChecked()) {
                        myAdapter.selectAll();
                    } else {
                        myAdapter.removeSelection();
                    }

                    if (mActionMode != null) {
                        mActionMode.setTitle(getResources().getString(
                                R.string.menu_selected_d, myAdapter.getSelectedCount()));
                    }

                    item.setChecked(!item.isChecked());
                    if (item.isChecked()) {
                        item.setIcon(R.drawable.ic_menu_select_all);
                    } else {
                        item.setIcon(R.drawable.ic_menu_select_none);
                    }
                    break;
                }
                default:
                    ret = false;
                    break;
            }

            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and nulling mActionMode lets the next edit request start a
            // new action mode.
            myAdapter.removeSelection();
            mActionMode = null;
        }
    }

}
