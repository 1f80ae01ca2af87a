/*
 * Robolectric tests, built on VaultFixtures' device media, that go through HomeActivity's vault
 * tabs, the + flow to the device's albums and items, and hiding. Each test checks what the user
 * sees (tab titles, album names, counts, thumbnail colours and dialogs) together with the result
 * on disk and in the vault table. Encrypted copies must decrypt to the originals, and the
 * originals and their MediaStore rows must be gone. Failure cases cover a file larger than the
 * free space, a file deleted before the move, and a video with no frame. Private helpers select
 * all and hide, check one vault row, and read album rows, the selection title and dialog messages.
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.adapter.GalleryAlbumAdapter;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.theme.ThemeUtils;
import com.veltera.gallery.lock.vault.vault.Encrypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Home's vault albums, the device's albums, hiding photos and videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HideTest {

    @Test
    public void homeShowsEachTabsVaultAlbumsAndOpensSettings() throws Exception {
        device();
        media();
        HomeActivity home = home();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals("Photo Vault", tabs.getTabAt(0).getText());
        assertEquals("Video Vault", tabs.getTabAt(1).getText());
        // Before fill the vault is empty, so each page shows its empty message.
        assertEquals(home.getString(R.string.msg_no_v_image), empty(page(home, 0)));
        tab(home, 1);
        assertEquals(home.getString(R.string.msg_no_v_video), empty(page(home, 1)));

        fill(home);
        tab(home, 0);
        // An album row shows its vault count and a thumbnail of its content, checked by the colour
        // at its centre.
        assertTrue(centre(RED, shown(album(page(home, 0), "Camera", " 2"))));
        assertTrue(centre(BLUE, shown(album(page(home, 0), "Screenshots", " 1"))));
        tab(home, 1);
        assertTrue(centre(YELLOW, shown(album(page(home, 1), "Movies", " 1"))));

        // Album preview off in Settings: the page shown, then the other one once switched to.
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        settings.findViewById(3).performClick();
        settings.onBackPressed();
        // Robolectric does not pass results between activities built separately, so the settings
        // result is handed to home by hand.
        shadowOf(home).receiveResult(open, shadowOf(settings).getResultCode(), null);
        settle();
        // With previews off, album thumbnails must match the lock icon pixel for pixel.
        Bitmap lock = ((BitmapDrawable) home.getDrawable(R.drawable.icon_lock)).getBitmap();
        assertTrue(lock.sameAs(shown(album(page(home, 1), "Movies", " 1"))));
        tab(home, 0);
        assertTrue(lock.sameAs(shown(album(page(home, 0), "Camera", " 2"))));
        // The device's albums behind + as well.
        media();
        RecyclerView device = albums(home, 0).albums.findViewById(R.id.recycler);
        // The device list loads in the background, so the test waits for its Camera row.
        until(() -> row(device, "Camera") != null);
        assertTrue(lock.sameAs(shown(album(device, "Camera", " 2"))));
    }

    @Test
    public void plusListsTheDevicesAlbumsOfTheTabAndOpensOne() throws Exception {
        device();
        media();
        HomeActivity home = home();
        View fab = home.findViewById(R.id.fab_add);
        int[] at = new int[2];
        fab.getLocationOnScreen(at);
        // Expected location: the horizontal centre of the +, at its top edge, in screen
        // coordinates.
        at[0] += fab.getWidth() / 2;
        fab.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertArrayEquals(at, open.getIntArrayExtra("location"));
        // 0 is the mediaType sent from the photo tab.
        assertEquals(0, open.getIntExtra("mediaType", -1));

        // The accent circle grows from the +, the list showing once it fills the screen.
        ShadowChoreographer.setPaused(true);
        GalleryAlbumActivity albums = Robolectric.buildActivity(GalleryAlbumActivity.class, open).setup().get();
        View reveal = albums.findViewById(R.id.vRevealBackground), content = albums.findViewById(R.id.main_content);
        // After ten 30 ms frames (300 ms) the reveal has started but not finished, so the content
        // is still hidden.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        assertEquals(View.INVISIBLE, content.getVisibility());
        Bitmap frame = Bitmap.createBitmap(reveal.getWidth(), reveal.getHeight(), Bitmap.Config.ARGB_8888);
        reveal.draw(new Canvas(frame));
        int[] origin = new int[2];
        reveal.getLocationOnScreen(origin);
        // The circle is centred on the + point in the primary dark colour, while the top-left
        // corner is still transparent (0).
        assertEquals(ThemeUtils.fetchPrimaryDarkColor(albums), frame.getPixel(at[0] - origin[0], at[1] - origin[1]));
        assertEquals(0, frame.getPixel(0, 0));
        ShadowChoreographer.setPaused(false);
        settle();
        assertEquals(View.VISIBLE, content.getVisibility());
        RecyclerView list = albums.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(centre(RED, shown(album(list, "Camera", " 2"))));
        assertTrue(centre(BLUE, shown(album(list, "Screenshots", " 1"))));
        // Thread count before the album opens; after leaving it the count must drop back to this
        // level.
        long picasso = picassoThreads();
        // A tap between a refresh and the next layout has no album to open.
        ((GalleryAlbumAdapter) list.getAdapter()).refresh();
        row(list, "Camera").performClick();
        assertNull(shadowOf(albums).getNextStartedActivity());
        // After idling the layout has run, and the same tap opens the album.
        idle();
        row(list, "Camera").performClick();
        ActivityController<GalleryItemActivity> items = Robolectric.buildActivity(GalleryItemActivity.class,
                shadowOf(albums).getNextStartedActivity()).setup();
        settle();
        assertEquals("[one.jpg, two.png]", titles(items.get().findViewById(R.id.recycler)));
        // Leaving the album ends the threads its header image loader started.
        items.pause().stop().destroy();
        // The threads end asynchronously, so the count is polled.
        until(() -> picassoThreads() <= picasso);

        // Video tab: one album, which opens to its single clip.
        Flow videos = albums(home, 1);
        list = videos.albums.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(centre(YELLOW, shown(album(list, "Movies", " 1"))));
        assertEquals("[clip.mp4]", titles(videos.open("Movies").items.findViewById(R.id.recycler)));
    }

    @Test
    public void hideEncryptsSelectedItemsIntoTheVaultAndRemovesTheOriginals() throws Exception {
        device();
        media();
        File one = file("Camera", "one.jpg"), two = file("Camera", "two.png"), clip = file("Movies", "clip.mp4");
        byte[] oneBytes = Files.readAllBytes(one.toPath()), twoBytes = Files.readAllBytes(two.toPath());
        byte[] clipBytes = Files.readAllBytes(clip.toPath());
        HomeActivity home = home();
        Flow f = albums(home, 0).open("Camera");
        RecyclerView grid = f.items.findViewById(R.id.recycler);
        // Each tap toggles one item, and the action mode title counts the selection.
        grid.getChildAt(0).performClick();
        assertEquals("1 selected", title(f.items));
        grid.getChildAt(1).performClick();
        assertEquals("2 selected", title(f.items));
        // When all items are selected, select-all clears the selection; pressed again, it selects
        // both.
        click(f.items, R.id.menu_selectAll);
        assertEquals("0 selected", title(f.items));
        click(f.items, R.id.menu_selectAll);
        assertEquals("2 selected", title(f.items));
        click(f.items, R.id.menu_hide);
        assertEquals("Move 2 files to the vault?", message());
        button(DialogInterface.BUTTON_POSITIVE);
        settle();
        // The progress dialog is searched for among the shown dialogs, because the success alert
        // is now the latest one.
        LProgressDialog progress = (LProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof LProgressDialog).findFirst().get();
        ProgressBar run = progress.findViewById(R.id.progress_main);
        // The main bar ends at 200 for two files and the secondary bar at 100.
        assertEquals(200, run.getMax());
        assertEquals(200, run.getProgress());
        assertEquals(100, progress.getSecondaryProgress().getProgress());
        assertFalse(progress.isShowing());
        assertEquals(home.getString(R.string.alert_vault_success_dialog_message), message());
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success alert finishes the items screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(f.items).getResultCode());
        assertTrue(f.items.isFinishing());

        List<ContentValues> rows = vaultRows();
        assertEquals(2, rows.size());
        // Row order is not fixed, so the expected bytes are chosen by from_path.
        assertHidden(rows.get(0), one.getPath().equals(rows.get(0).getAsString("from_path")) ? oneBytes : twoBytes);
        assertHidden(rows.get(1), one.getPath().equals(rows.get(1).getAsString("from_path")) ? oneBytes : twoBytes);
        assertFalse(one.exists() || two.exists());
        // Of the indexed photos, only the one outside Camera stays in MediaStore.
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        f.back(home);
        // The vault page now lists Camera with both files.
        assertNotNull(album(page(home, 0), "Camera", " 2"));

        hide(home, 1, "Movies");
        ContentValues video = vaultRows().get(2);
        // Type 1 marks a video row.
        assertEquals(1, (int) video.getAsInteger("type"));
        assertHidden(video, clipBytes);
        // The thumbnail is stored encrypted too; once decrypted, its centre has the clip's colour.
        byte[] thumb = Encrypter.getInstance().decryptBytes(new File(video.getAsString("thumb_path")));
        assertTrue(centre(YELLOW, BitmapFactory.decodeByteArray(thumb, 0, thumb.length)));
        assertFalse(clip.exists());
        assertEquals(0, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertNotNull(album(page(home, 1), "Movies", " 1"));
    }

    @Test
    public void noRoomAndVanishedFilesAreReportedAndTheRestMoves() throws Exception {
        device();
        media();
        File big = file("Big", "big.jpg");
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // Longer than the free space of the volume the vault is on; sparse, so it takes none.
            sparse.setLength(Environment.getExternalStorageDirectory().getUsableSpace() + (4L << 30));
        }
        // Indexed so that the device album Big lists the file.
        index(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, big, "image/jpeg");
        HomeActivity home = home();
        hideAll(albums(home, 0).open("Big"));
        // With no room, the original stays and no row or vault content is left behind.
        assertEquals(home.getString(R.string.alert_unhide_error_message_nospace), message());
        assertTrue(big.exists());
        assertTrue(vaultRows().isEmpty());
        assertEquals(0, new File(IConstants._I_BASE_PATH, ".images/big.jpg").list().length);

        Flow camera = albums(home, 0).open("Camera");
        File one = file("Camera", "one.jpg"), two = file("Camera", "two.png");
        byte[] twoBytes = Files.readAllBytes(two.toPath());
        // Deleted after the grid has listed it, so one item disappears during the run.
        assertTrue(one.delete());
        hideAll(camera);
        // The run reports an error but still moves two.png.
        assertEquals(home.getString(R.string.alert_error_dialog_message), message());
        List<ContentValues> rows = vaultRows();
        assertEquals(1, rows.size());
        assertHidden(rows.get(0), twoBytes);
        assertFalse(two.exists());

        // A video the host cannot take a frame of is still hidden, shown with the video placeholder.
        ShadowMediaMetadataRetriever.reset();
        hide(home, 1, "Movies");
        // The video becomes the second row, since the big file added none.
        assertEquals(2, vaultRows().size());
        Bitmap oops = ((BitmapDrawable) home.getDrawable(R.drawable.video_oops)).getBitmap();
        assertTrue(oops.sameAs(shown(album(page(home, 1), "Movies", " 1"))));
    }

    /** Edit, select all, Hide, confirm, and wait for the run to end. */
    private static void hideAll(Flow f) {
        // fab_edit turns on selection before select-all.
        click(f.items, R.id.fab_edit);
        click(f.items, R.id.menu_selectAll);
        click(f.items, R.id.menu_hide);
        button(DialogInterface.BUTTON_POSITIVE);
        settle();
    }

    /** The vault file of row differs from the original and decrypts back to it. */
    private static void assertHidden(ContentValues row, byte[] original) throws Exception {
        File vault = new File(row.getAsString("dest_path"), row.getAsString("file_name"));
        // The encrypted copy lies under the vault base path.
        assertTrue(vault.getPath().startsWith(IConstants._I_BASE_PATH));
        // The stored bytes must differ from the original, so the file is not kept as plain
        // content.
        assertFalse(Arrays.equals(original, Files.readAllBytes(vault.toPath())));
        assertArrayEquals(original, Encrypter.getInstance().decryptBytes(vault));
    }

    /** The thumbnail view of the album row with this name and count. */
    private static ImageView album(RecyclerView list, String name, String count) {
        View row = row(list, name);
        // On failure the message lists the vault rows, to show what was hidden.
        assertNotNull(name + " not listed; vault rows: " + vaultRows(), row);
        assertEquals(count, ((TextView) row.findViewById(R.id.adapter_subtitle)).getText().toString());
        return row.findViewById(R.id.adapter_image);
    }

    private static String title(Activity a) {
        // The action mode bar title holds the "N selected" text.
        return ((ActionBarContextView) a.findViewById(R.id.action_mode_bar)).getTitle().toString();
    }

    private static String message() {
        // Message text of the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
