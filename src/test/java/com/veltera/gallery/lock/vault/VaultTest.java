/*
 * Robolectric tests that drive a vault album from Home's tabs: opening it, paging and zooming
 * photos in the viewer, playing a video decrypted to a temporary file, and unhiding or deleting a
 * selection. Fixtures build and fill the vault (filledVault, or device, media, home and fill), and
 * settle lets background work finish. open() taps an album row, keeps the launch intent in opened
 * and the controller in screen, and returns the loaded screen. Helpers below read dialogs, the
 * selection title and image matrices, and dispatch synthetic touch gestures whose events share one
 * start time kept in down.
 */
package com.veltera.gallery.lock.vault;

import static com.veltera.gallery.lock.vault.VaultFixtures.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.EMVideoView;
import com.veltera.gallery.lock.vault.adapter.VaultAlbumAdapter;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.model.AlbumItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/** A vault album's items, the photo viewer, the video player, unhide and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone wide enough for the selection bar to show Unhide and Delete beside Select all.
@Config(qualifiers = "w360dp-h640dp")
public class VaultTest {
    /**
     * The intent Home started for the album last opened by open(); tests read its extras and hand
     * it back to Home as the request when delivering the album's result.
     */
    private Intent opened;
    /**
     * Controller of the album screen last opened by open(), kept so a test can pause, stop and
     * destroy it and then check that nothing is left running.
     */
    private ActivityController<VaultItemActivity> screen;

    @Test
    public void anAlbumOpensWithItsDecryptedItemsUnderItsNameOrTheEmptyMessage() throws Exception {
        // filledVault comes from the fixtures: a Home screen whose vault already holds the hidden
        // photos and video these tests expect.
        HomeActivity home = filledVault();
        // A tap between a refresh and the next layout has no album to open.
        tab(home, 0);
        ((VaultAlbumAdapter) page(home, 0).getAdapter()).refresh();
        // The row still exists after the refresh, but no activity start may follow the click, as
        // the next line checks.
        row(page(home, 0), "Camera").performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        // The Camera album is on tab 0 and is sent with mediaType 0; its AlbumItem travels as JSON
        // under "json".
        VaultItemActivity a = open(home, 0, "Camera");
        assertEquals("Camera", new AlbumItem(opened.getStringExtra("json")).getName());
        assertEquals(0, opened.getIntExtra("mediaType", -1));
        // The thumbnail path carries the "ecrypted:" prefix the app uses, followed by the vault
        // base path.
        assertTrue(opened.getStringExtra("thumb_path").startsWith("ecrypted:" + IConstants._I_BASE_PATH));
        assertEquals("Camera", ((CollapsingToolbarLayout) a.findViewById(R.id.collapsing_toolbar)).getTitle());
        RecyclerView grid = a.findViewById(R.id.recycler);
        // Titles come back in grid order, and each thumbnail's centre is the red the fixture photo
        // was drawn in, so the images shown are the decrypted ones.
        assertEquals("[one.jpg, two.png]", titles(grid));
        for (int i = 0; i < 2; i++) {
            assertTrue(centre(RED, shown((ImageView) grid.getChildAt(i).findViewById(R.id.adapter_image))));
        }
        // The Movies album sits on tab 1; its video thumbnail shows the fixture clip's yellow.
        VaultItemActivity movies = open(home, 1, "Movies");
        grid = movies.findViewById(R.id.recycler);
        assertEquals("[clip.mp4]", titles(grid));
        assertTrue(centre(YELLOW, shown((ImageView) grid.getChildAt(0).findViewById(R.id.adapter_image))));

        // With the vault's .images folder deleted, Screenshots has no files, so the grid shows the
        // no-image message instead of items.
        AppTestSupport.deleteTree(new File(IConstants._I_BASE_PATH, ".images"));
        // Thread count taken before the screen opens; after it is destroyed, until() polls for the
        // count to fall back to this value.
        long loaders = picassoThreads();
        a = open(home, 0, "Screenshots");
        assertEquals(a.getString(R.string.msg_no_image), empty(a.findViewById(R.id.recycler)));
        screen.pause().stop().destroy();
        until(() -> picassoThreads() == loaders);
    }

    @Test
    public void aTappedPhotoOpensTheViewerThatPagesWrapsTogglesControlsAndZooms() throws Exception {
        // The device and the media index are prepared before Home is built, so the extra photo can
        // be indexed first.
        device();
        media();
        // A third photo, a quarter turned in the media index, as a camera held upright records it.
        File turned = photo("Camera", "three.jpg", BLUE);
        ContentValues v = new ContentValues();
        v.put("orientation", 90);
        // The row is matched on its _data column, the file's path, so only the new photo gets
        // orientation 90.
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                v, "_data=?", new String[] {turned.getPath()});
        HomeActivity home = home();
        fill(home);
        VaultItemActivity a = open(home, 0, "Camera");
        RecyclerView grid = a.findViewById(R.id.recycler);
        // The tapped item is found by title, so the test does not depend on the grid's order.
        int at = position(grid, "three.jpg");
        grid.findViewHolderForAdapterPosition(at).itemView.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        // The viewer receives every photo of the album plus the index of the tapped one.
        assertEquals(3, view.getStringArrayListExtra("images").size());
        assertEquals(at, view.getIntExtra("index", -1));
        long loaders = picassoThreads();
        ActivityController<PhotoViewActivity> pc = Robolectric.buildActivity(PhotoViewActivity.class, view).setup();
        PhotoViewActivity p = pc.get();
        TextView count = p.findViewById(R.id.textCount);
        ViewPager pager = p.findViewById(R.id.pager);
        // The counter is 1-based: the tapped photo is the last of three, so it reads "3/3".
        assertEquals("3/3", count.getText().toString());
        Bitmap bm = shown(inView(p));
        assertTrue(centre(BLUE, bm));
        // The quarter turn shows as 48 wide by 64 tall, while the unturned red photos below are 64
        // wide.
        assertEquals(48, bm.getWidth());
        assertEquals(64, bm.getHeight());
        // Next from the last shows the first, previous from the first the last.
        String seen = "";
        // Starting at 3/3: Next wraps to 1/3 (red), Prev wraps back to 3/3 (blue), Prev goes to
        // 2/3 (red), giving "1/3r 3/3b 2/3r ".
        for (int id : new int[] {R.id.imgNext, R.id.imgPrev, R.id.imgPrev}) {
            p.findViewById(id).performClick();
            bm = shown(inView(p));
            seen += count.getText() + (centre(RED, bm) && bm.getWidth() == 64 ? "r " : "b ");
        }
        assertEquals("1/3r 3/3b 2/3r ", seen);

        // Controls hide by themselves; a single tap shows them, another hides them.
        View controls = p.findViewById(R.id.linFullViewBottom);
        // Four idle seconds pass the controls' hide delay with no touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, controls.getVisibility());
        ImageView img = inView(p);
        float x = img.getWidth() / 2f, y = img.getHeight() / 2f;
        tap(img, x, y);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(p.getSupportActionBar().isShowing());
        tap(img, x, y);
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(p.getSupportActionBar().isShowing());

        // Scale is read from the image matrix, so zoom levels are compared relative to the fitted
        // scale rather than as absolute numbers.
        float fitted = scale(img);
        doubleTap(img, x, y);
        assertEquals(2.5f * fitted, scale(img), 0.01f);
        // Zoomed, a drag pans the image and stays on the page.
        float left = translation(img);
        // The drag starts on the pager; with the image zoomed in, it only moves the image left, so
        // the count stays at 2/3.
        drag(pager, x, y);
        assertEquals("2/3", count.getText().toString());
        assertTrue(translation(img) < left);
        doubleTap(img, x, y);
        assertEquals(fitted, scale(img), 0.01f);
        // The fingers' offset grows from 80, where the zoom starts, to 160, so the span doubles
        // and the scale ends at twice the fitted value.
        pinch(img, x, y, 60, 80, 160);
        assertEquals(2f * fitted, scale(img), 0.01f);
        doubleTap(img, x, y);
        // At fitted size a drag turns the page.
        drag(pager, x, y);
        assertEquals("3/3", count.getText().toString());
        // Closed, the viewer leaves no loader threads behind.
        pc.pause().stop().destroy();
        until(() -> picassoThreads() == loaders);
    }

    @Test
    public void aTappedVideoPlaysDecryptedThroughThePlaylistAndPausesOnLeaving() throws Exception {
        HomeActivity home = filledVault();
        // The vault row is read before playback so the expected vault path is known.
        ContentValues row = hidden("clip.mp4");
        VaultItemActivity a = open(home, 1, "Movies");
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivityImpl.class.getName(), play.getComponent().getClassName());
        assertEquals(vaultFile(row).getPath(), play.getStringExtra("encryptedVid"));
        ActivityController<VideoPlayerActivityImpl> c = Robolectric.buildActivity(VideoPlayerActivityImpl.class, play).setup();
        // settle lets the decryption finish; the temporary copy must match the original bytes the
        // fixtures recorded in made.
        settle();
        File temp = new File(IConstants._I_BASE_PATH + "/.temp", "temp1.mp4");
        assertArrayEquals(made.get("clip.mp4"), Files.readAllBytes(temp.toPath()));
        assertEquals(temp.getPath(), GalleryLockerApp.getPlaylistManager().getCurrentItem().getMediaUrl());
        EMVideoView emv = c.get().findViewById(R.id.video_play_activity_video_view);
        // Under Robolectric the EMVideoView's first child is a platform VideoView, whose shadow
        // records the path it was given.
        VideoView video = (VideoView) emv.getChildAt(0);
        assertEquals(temp.getPath(), shadowOf(video).getVideoPath());
        assertTrue(emv.isPlaying());
        c.pause();
        assertFalse(emv.isPlaying());
        // No decrypted copy outlives the player, nor one left while it was still decrypting.
        c.stop().destroy();
        assertFalse(temp.exists());
        // A task waiting on this latch holds the serial AsyncTask executor, so work queued on it
        // cannot run until the second player below has already been destroyed.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // An interrupted wait is rethrown so the failure surfaces instead of being
                // swallowed.
                throw new AssertionError(e);
            }
        });
        c = Robolectric.buildActivity(VideoPlayerActivityImpl.class, play).setup();
        video = (VideoView) ((EMVideoView) c.get().findViewById(R.id.video_play_activity_video_view)).getChildAt(0);
        c.pause().stop().destroy();
        busy.countDown();
        settle();
        assertFalse(temp.exists());
        // Once the held-back work runs, it must leave no temporary file and must never hand a path
        // to the destroyed player's view.
        assertNull(shadowOf(video).getVideoPath());
    }

    @Test
    public void unhideMovesTheSelectionBackByteForByteAndUpdatesTheListAndHome() throws Exception {
        device();
        media();
        // Home is built here rather than through a fixture, so the test keeps its controller and
        // can stop, restart and resume it.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        settle();
        fill(home);
        VaultItemActivity a = open(home, 0, "Camera");
        // Covered by the album, Home stops as the system stops it; it restarts for the result.
        c.pause().stop();
        RecyclerView grid = a.findViewById(R.id.recycler);
        // Trace: a long press starts selection with one item (1), a tap adds the second (2),
        // Select all with everything selected clears it (0), again selects all (2), and a tap
        // drops two.png (1).
        select(grid, "one.jpg", true);
        assertEquals("1 selected", title(a));
        select(grid, "two.png", false);
        assertEquals("2 selected", title(a));
        click(a, R.id.menu_selectAll);
        assertEquals("0 selected", title(a));
        click(a, R.id.menu_selectAll);
        assertEquals("2 selected", title(a));
        select(grid, "two.png", false);
        assertEquals("1 selected", title(a));
        // The row is read before unhiding because unhiding removes it.
        ContentValues row = hidden("one.jpg");
        click(a, R.id.menu_unhide);
        button(DialogInterface.BUTTON_POSITIVE);
        // The progress dialog is taken while it shows; once the work settles, it must have closed.
        LProgressDialog progress = progress();
        settle();
        assertFalse(progress.isShowing());
        File back = file("Camera", "one.jpg");
        assertArrayEquals(made.get("one.jpg"), Files.readAllBytes(back.toPath()));
        assertFalse(vaultFile(row).exists());
        assertNull(hidden("one.jpg"));
        // Three rows remain in the vault after one.jpg is restored.
        assertEquals(3, vaultRows().size());
        // The restored file is announced to the media scanner by path.
        assertTrue(scanned(back));
        assertEquals("[two.png]", titles(grid));
        // Home restarts before the result arrives, as it would after being covered; the album's
        // result code and the original request intent go back to it.
        c.restart();
        shadowOf(home).receiveResult(opened, shadowOf(a).getResultCode(), null);
        c.resume();
        settle();
        // The adapter formats the count with a leading space, so the Camera row reads " 1" after
        // one of its two items left.
        assertEquals(" 1", ((TextView) row(page(home, 0), "Camera").findViewById(R.id.adapter_subtitle)).getText().toString());
    }

    @Test
    public void deleteRemovesTheSelectionsVaultFilesAndRows() throws Exception {
        HomeActivity home = filledVault();
        VaultItemActivity a = open(home, 0, "Camera");
        RecyclerView grid = a.findViewById(R.id.recycler);
        select(grid, "two.png", true);
        ContentValues row = hidden("two.png");
        click(a, R.id.menu_delete);
        // The confirmation message is formatted with the number of selected items, here 1.
        assertEquals(a.getString(R.string.alert_delete_dialog_message, 1), message());
        button(DialogInterface.BUTTON_POSITIVE);
        LProgressDialog progress = progress();
        // During a delete the progress dialog hides its secondary bar.
        assertEquals(View.GONE, progress.getSecondaryProgress().getVisibility());
        settle();
        assertFalse(vaultFile(row).exists());
        assertNull(hidden("two.png"));
        assertEquals(3, vaultRows().size());
        // Deleting never restores the file to its original place.
        assertFalse(file("Camera", "two.png").exists());
        assertEquals("[one.jpg]", titles(grid));
    }

    @Test
    public void unhideKeepsAFileAtTheOriginalPathAndReportsGoneFilesAndNoRoom() throws Exception {
        HomeActivity home = filledVault();
        File taken = file("Camera", "one.jpg");
        // A different file is put at one.jpg's original path, and two.png's vault file is removed
        // while its row stays.
        Files.write(taken.toPath(), "taken".getBytes());
        ContentValues one = hidden("one.jpg"), two = hidden("two.png"), shot = hidden("shot.jpg");
        assertTrue(vaultFile(two).delete());
        VaultItemActivity a = open(home, 0, "Camera");
        RecyclerView grid = a.findViewById(R.id.recycler);
        select(grid, "one.jpg", true);
        select(grid, "two.png", false);
        click(a, R.id.menu_unhide);
        button(DialogInterface.BUTTON_POSITIVE);
        settle();
        // The file already at the original path stays unchanged, yet one.jpg's vault file and row
        // are still removed.
        assertArrayEquals("taken".getBytes(), Files.readAllBytes(taken.toPath()));
        assertFalse(vaultFile(one).exists());
        assertNull(hidden("one.jpg"));
        assertFalse(file("Camera", "two.png").exists());
        // errors() lists every error dialog still showing; here there is exactly one.
        assertEquals("[Media Already Exists]", errors());

        // A vault file larger than the free space stays, with its row.
        try (RandomAccessFile sparse = new RandomAccessFile(vaultFile(shot), "rw")) {
            // setLength makes a sparse file 4 GiB (4L << 30 = 4,294,967,296 bytes) larger than the
            // usable space without writing that data.
            sparse.setLength(Environment.getExternalStorageDirectory().getUsableSpace() + (4L << 30));
        }
        a = open(home, 0, "Screenshots");
        select(a.findViewById(R.id.recycler), "shot.jpg", true);
        click(a, R.id.menu_unhide);
        button(DialogInterface.BUTTON_POSITIVE);
        settle();
        // The earlier dialog is still showing, so the no-space message appears second in the list.
        assertEquals("[Media Already Exists, " + a.getString(R.string.alert_unhide_error_message_nospace) + "]", errors());
        assertTrue(vaultFile(shot).exists());
        assertNotNull(hidden("shot.jpg"));
        assertFalse(file("Screenshots", "shot.jpg").exists());
    }

    /** Taps the album on Home's tab: its screen, loaded. */
    private VaultItemActivity open(HomeActivity home, int tab, String album) {
        tab(home, tab);
        View row = row(page(home, tab), album);
        assertNotNull(album, row);
        row.performClick();
        // Recorded for the tests' extra checks and for delivering results back to Home.
        opened = shadowOf(home).getNextStartedActivity();
        // setup() runs the screen through create, start and resume; settle then lets its items
        // finish loading.
        screen = Robolectric.buildActivity(VaultItemActivity.class, opened).setup();
        settle();
        return screen.get();
    }

    /** The vault row of the file hidden from this name, or null. */
    private static ContentValues hidden(String name) {
        // from_path is matched on "/" + name so a name cannot match the tail of a longer file
        // name; the first matching row wins.
        for (ContentValues v : vaultRows()) {
            if (v.getAsString("from_path").endsWith("/" + name)) {
                return v;
            }
        }
        return null;
    }

    private static File vaultFile(ContentValues row) {
        // A vault file lives in the directory dest_path under the name file_name.
        return new File(row.getAsString("dest_path"), row.getAsString("file_name"));
    }

    /** The messages of the error dialogs shown so far. */
    private static String errors() {
        // Only AlertDialogs still showing count; the list's toString gives the "[a, b]" form the
        // tests compare against.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog)
                .map(d -> ((TextView) d.findViewById(android.R.id.message)).getText().toString())
                .collect(Collectors.toList()).toString();
    }

    private static LProgressDialog progress() {
        // The most recently shown progress dialog; get() throws if none was ever shown.
        return (LProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof LProgressDialog).reduce((x, y) -> y).get();
    }

    private static boolean scanned(File f) {
        // True when any sent broadcast asks the media scanner to scan exactly this file's path.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && f.getPath().equals(i.getData().getPath()));
    }

    private static String title(Activity a) {
        // The action mode bar's title holds the selection count, such as "2 selected".
        return ((ActionBarContextView) a.findViewById(R.id.action_mode_bar)).getTitle().toString();
    }

    private static String message() {
        // Reads the message of the dialog shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A long press or a tap on the item with this title. */
    private static void select(RecyclerView grid, String title, boolean longPress) {
        // The adapter position is used as a child index, which holds while the grid is scrolled to
        // its start.
        View item = grid.getChildAt(position(grid, title));
        if (longPress) {
            item.performLongClick();
        } else {
            item.performClick();
        }
        idle();
    }

    /**
     * Only attached children are searched; an absent title fails the test with that title.
     */
    private static int position(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            if (title.equals(((TextView) c.findViewById(R.id.adapter_title)).getText().toString())) {
                return grid.getChildAdapterPosition(c);
            }
        }
        throw new AssertionError(title);
    }

    /** The image of the viewer's page in view, once the pager has scrolled there and drawn. */
    private static ImageView inView(PhotoViewActivity p) {
        ViewPager pager = p.findViewById(R.id.pager);
        // A second of idle lets the pager finish scrolling; drawing the whole window then makes
        // the images load and lay out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = p.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i).findViewById(R.id.imgZoomView);
            }
        }
        throw new AssertionError("no page in view");
    }

    private static float scale(ImageView img) {
        float[] m = new float[9];
        img.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    private static float translation(ImageView img) {
        float[] m = new float[9];
        img.getImageMatrix().getValues(m);
        return m[Matrix.MTRANS_X];
    }

    /**
     * Start time of the current gesture, set by its first event (ms 0) and shared by its later
     * events; one field means gestures must not interleave.
     */
    private static long down;

    /** A touch of one pointer (x, y) or two (x0, y0, x1, y1), ms after the gesture began. */
    private static void touch(View v, int action, int ms, float... xy) {
        if (ms == 0) {
            down = SystemClock.uptimeMillis();
        }
        // Each pointer takes one (x, y) pair, so n is half the number of coordinates, and pointer
        // ids run 0, 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Events carry the gesture's downTime and an eventTime ms later; the event is recycled
        // once dispatched.
        MotionEvent e = MotionEvent.obtain(down, down + ms, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(v, MotionEvent.ACTION_UP, 50, x, y);
        // Half a second of idle passes the double-tap timeout, so a handler waiting to confirm a
        // single tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void doubleTap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(v, MotionEvent.ACTION_UP, 50, x, y);
        // The second press comes 100 ms after the first release, inside the double-tap timeout.
        touch(v, MotionEvent.ACTION_DOWN, 150, x, y);
        touch(v, MotionEvent.ACTION_UP, 200, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Two fingers on a diagonal through (x, y), their offsets going from a to b (the zoom starts) to c. */
    private static void pinch(View v, float x, float y, float a, float b, float c) {
        // The pointer index 1 is shifted into the action's index bits so the pointer down and up
        // events refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(v, MotionEvent.ACTION_DOWN, 0, x - a, y - a);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | second, 10, x - a, y - a, x + a, y + a);
        touch(v, MotionEvent.ACTION_MOVE, 20, x - b, y - b, x + b, y + b);
        touch(v, MotionEvent.ACTION_MOVE, 30, x - c, y - c, x + c, y + c);
        touch(v, MotionEvent.ACTION_POINTER_UP | second, 40, x - c, y - c, x + c, y + c);
        touch(v, MotionEvent.ACTION_UP, 50, x - c, y - c);
    }

    /** A quick swipe to the left across v. */
    private static void drag(View v, float x, float y) {
        // The finger moves from x + 100 to x - 100 in five steps of 40 px, 10 ms apart, lifting at
        // 60 ms: 200 px to the left in a fast fling.
        touch(v, MotionEvent.ACTION_DOWN, 0, x + 100, y);
        for (int i = 1; i <= 5; i++) {
            touch(v, MotionEvent.ACTION_MOVE, 10 * i, x + 100 - 40 * i, y);
        }
        touch(v, MotionEvent.ACTION_UP, 60, x - 100, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
