package com.veltera.gallery.lock.vault;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.db.IDBConst;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The device around the app: its MediaStore rows (images and videos) over real files under
 * external storage, and the user's way of hiding them (Home's +, an album, select, Hide, confirm).
 */
public final class VaultFixtures {

    private VaultFixtures() {
    }

    /** MediaStore's "media" authority: tables images and video, in memory, as the app queries them. */
    public static class MediaIndex extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            for (String t : new String[] {"images", "video"}) {
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                        + " _display_name TEXT, _size INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " orientation INTEGER DEFAULT 0)");
            }
            // The media scanner: a scanned path whose file is gone leaves the index.
            IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan.addDataScheme("file");
            getContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!new File(intent.getData().getPath()).exists()) {
                        for (String t : new String[] {"images", "video"}) {
                            db.delete(t, "_data=?", new String[] {intent.getData().getPath()});
                        }
                    }
                }
            }, scan);
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return db.query(table(uri), columns, selection, args, null, null, order);
        }

        /** Ids run across both tables, as MediaStore's one files table gives them. */
        long ids;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues v = new ContentValues(values);
            v.put("_id", ++ids);
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, v));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Mounted storage, an empty vault and database, and an empty media index. */
    public static void device() {
        AppTestSupport.emptyVault();
        Robolectric.setupContentProvider(MediaIndex.class, "media");
    }

    /** A real solid-colour photo (JPEG, or PNG by its name) in folder album, listed in MediaStore. */
    public static File photo(String album, String name, int color) throws IOException {
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        File f = file(album, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return index(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, f, name.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    /** A small video file, listed in MediaStore; the host's decoder gets a frame of it in color. */
    public static File video(String album, String name, int color) throws IOException {
        File f = file(album, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(("video " + name).getBytes());
        }
        String p = f.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ShadowMediaMetadataRetriever.addFrame(p, 500000, frame);
        return index(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, f, "video/mp4");
    }

    public static File file(String album, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), album);
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Lists f in a MediaStore table, its bucket (album) derived from its folder as MediaStore does. */
    public static File index(Uri table, File f, String mime) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("mime_type", mime);
        v.put("_display_name", f.getName());
        v.put("_size", f.length());
        v.put("bucket_id", f.getParent().toLowerCase().hashCode());
        v.put("bucket_display_name", f.getParentFile().getName());
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
        return f;
    }

    /** Rows left in a MediaStore table. */
    public static int count(Uri table) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    public static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;

    /** The standard files' bytes as made, by name. */
    public static final Map<String, byte[]> made = new HashMap<>();

    /** The standard device: Camera (red one.jpg, red two.png), Screenshots (blue shot.jpg), Movies (clip.mp4). */
    public static void media() throws IOException {
        for (File f : new File[] {photo("Camera", "one.jpg", RED), photo("Camera", "two.png", RED),
                photo("Screenshots", "shot.jpg", BLUE), video("Movies", "clip.mp4", YELLOW)}) {
            made.put(f.getName(), Files.readAllBytes(f.toPath()));
        }
    }

    /** The vault database's rows. */
    public static List<ContentValues> vaultRows() {
        List<ContentValues> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(IDBConst.DATA_DIRECTORY_DATABASE.getPath(), null, 0);
        try (Cursor c = db.query(IDBConst.TABLE_NAME, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                rows.add(v);
            }
        }
        db.close();
        return rows;
    }

    /** The bitmap an image view ends up showing (thumbnails load in the background). */
    public static Bitmap shown(ImageView v) {
        until(() -> v.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /** True when the bitmap's centre has about this colour (JPEG shifts it a little). */
    public static boolean centre(int color, Bitmap bm) {
        int p = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                + Math.abs(Color.blue(p) - Color.blue(color)) < 40;
    }

    /** Home as the user sees it after unlocking, with both pages loaded. */
    public static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    /** The device's standard media, all hidden through Home; returns Home showing the vault. */
    public static HomeActivity filledVault() throws IOException {
        device();
        media();
        HomeActivity home = home();
        fill(home);
        return home;
    }

    /** Hides the standard device's three albums through Home. */
    public static void fill(HomeActivity home) {
        hide(home, 0, "Camera");
        hide(home, 0, "Screenshots");
        hide(home, 1, "Movies");
    }

    /** On Home's tab (0 photos, 1 videos): +, the album, edit, select all, Hide, confirm, OK; Home refreshed. */
    public static void hide(HomeActivity home, int tab, String album) {
        Flow f = albums(home, tab).open(album);
        click(f.items, R.id.fab_edit);
        click(f.items, R.id.menu_selectAll);
        click(f.items, R.id.menu_hide);
        button(DialogInterface.BUTTON_POSITIVE);
        settle();
        button(DialogInterface.BUTTON_POSITIVE);
        f.back(home);
    }

    /** Home's tab and its +: the device's albums of that kind, loaded. */
    public static Flow albums(HomeActivity home, int tab) {
        Flow f = new Flow();
        tab(home, tab);
        home.findViewById(R.id.fab_add).performClick();
        f.albumsIntent = shadowOf(home).getNextStartedActivity();
        f.albums = Robolectric.buildActivity(GalleryAlbumActivity.class, f.albumsIntent).setup().get();
        settle();
        return f;
    }

    /** The screens between Home and an open device album. */
    public static class Flow {
        public Intent albumsIntent, itemsIntent;
        public GalleryAlbumActivity albums;
        public GalleryItemActivity items;

        /** Taps the named album: its items, loaded. */
        public Flow open(String album) {
            View row = row(albums.findViewById(R.id.recycler), album);
            assertNotNull(album, row);
            row.performClick();
            itemsIntent = shadowOf(albums).getNextStartedActivity();
            items = Robolectric.buildActivity(GalleryItemActivity.class, itemsIntent).setup().get();
            settle();
            return this;
        }

        /** Hands the screens' results back the way the system does, ending on Home refreshed. */
        public void back(HomeActivity home) {
            shadowOf(albums).receiveResult(itemsIntent, shadowOf(items).getResultCode(), null);
            shadowOf(home).receiveResult(albumsIntent, shadowOf(albums).getResultCode(), null);
            settle();
        }
    }

    public static void tab(HomeActivity home, int tab) {
        TabLayout tabs = home.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        settle();
    }

    /** The list of Home's page: 0 photos, 1 videos. */
    public static RecyclerView page(HomeActivity home, int type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("type") == type) {
                return f.getView().findViewById(R.id.recycler);
            }
        }
        return null;
    }

    /** The row whose title is text, or null. */
    /** The empty message a list shows in its only row. */
    public static String empty(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.tvEmpty)).getText().toString();
    }

    /** The sorted titles of a grid's rows. */
    public static String titles(RecyclerView grid) {
        String[] t = new String[grid.getChildCount()];
        for (int i = 0; i < t.length; i++) {
            t[i] = ((TextView) grid.getChildAt(i).findViewById(R.id.adapter_title)).getText().toString();
        }
        Arrays.sort(t);
        return Arrays.toString(t);
    }

    public static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.adapter_title);
            if (t != null && text.equals(t.getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** Picasso instances alive: each runs one dispatcher thread until it is shut down. */
    public static long picassoThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /** Taps the visible action or menu item with this id. */
    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("menu item", v);
        v.performClick();
        idle();
    }

    /** Taps a button of the alert shown last. */
    public static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the condition, letting frames, animations and the app's background work run. */
    public static void until(Callable<Boolean> condition) {
        AppTestSupport.waitFor(() -> {
            idle();
            return condition.call();
        });
    }

    /**
     * Waits until the app's AsyncTasks are done and their results delivered (seen twice in a row).
     * A pool thread that is starting or has just taken a task is running but not yet counted active.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] calm = {0};
        until(() -> (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("AsyncTask #")
                        && t.getState() == Thread.State.RUNNABLE)
                && shadowOf(Looper.getMainLooper()).isIdle() ? ++calm[0] : (calm[0] = 0)) > 1);
    }
}
