/*
 * Robolectric tests that drive BackUpActivity against a vault set up by VaultFixtures. Each
 * restore button shows the count of its kind and restores those files byte for byte, with a
 * media-scan broadcast for each file. The clean button asks first, then deletes the vault folders
 * and database rows. Helpers wait for the counts to load, compare a restored file with the bytes
 * recorded for its name in made, and read the snackbar text.
 */
package com.veltera.gallery.lock.vault;

import static com.veltera.gallery.lock.vault.VaultFixtures.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.ldialog.LProgressDialog;
import com.veltera.gallery.lock.vault.service.BackupService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Backup screen restores the vault's photos and videos, and cleans the vault. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {
    /**
     * The application under test; its shadow records started services and broadcast intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clean sets it; a new process starts with it unset, but statics outlive a test here.
        GalleryLockerApp.dbChanged = false;
    }

    @Test
    public void eachButtonCountsItsKindAndRestoresItByteForByte() throws Exception {
        // The filled vault holds three photos and one video, as the button texts show; the clean
        // test later counts four rows.
        filledVault();
        BackUpActivity b = backup();
        Button photos = b.findViewById(R.id.btnImages), videos = b.findViewById(R.id.btnVideos);
        assertEquals("Restore 3 photos", photos.getText().toString());
        assertEquals("Restore 1 videos", videos.getText().toString());
        File restore = new File(Environment.getExternalStorageDirectory(), "AM_GalleryLock/restore");

        photos.performClick();
        // The progress dialog is taken right after the click, before settle lets the run finish
        // and dismiss it.
        LProgressDialog progress = (LProgressDialog) ShadowDialog.getLatestDialog();
        settle();
        assertFalse(progress.isShowing());
        ProgressBar run = progress.findViewById(R.id.progress_main);
        // The bar counts to 300 for three photos, like HideTest's 200 for two, and ends full.
        assertEquals(300, run.getMax());
        assertEquals(300, run.getProgress());
        for (String name : new String[] {"one.jpg", "two.png", "shot.jpg"}) {
            assertRestored(new File(restore, "images/" + name));
        }
        // The vault keeps a folder under the photo's name, and after the restore it must be empty.
        assertFalse(new File(IConstants._I_BASE_PATH, ".images/one.jpg").list().length > 0);
        // Success is shown as a snackbar holding the congratulation title.
        assertEquals(b.getString(R.string.alert_congo_dialog_title), snackbar(b));

        videos.performClick();
        settle();
        assertRestored(new File(restore, "videos/clip.mp4"));
    }

    @Test
    public void photosHiddenUnderOneNameAreEachRestored() throws Exception {
        device();
        String[] albums = {"Camera", "Screenshots", "Download"};
        // The same file name in three albums, each in its own colour so the bytes differ.
        int[] colors = {RED, BLUE, YELLOW};
        List<String> made = new ArrayList<>(), restored = new ArrayList<>();
        for (int i = 0; i < albums.length; i++) {
            // Bytes are kept as strings so the lists can be sorted and compared without knowing
            // the names the restore gives.
            made.add(Arrays.toString(Files.readAllBytes(photo(albums[i], "same.jpg", colors[i]).toPath())));
        }
        HomeActivity home = home();
        for (String album : albums) {
            hide(home, 0, album);
        }
        backup().findViewById(R.id.btnImages).performClick();
        settle();
        for (File f : new File(Environment.getExternalStorageDirectory(), "AM_GalleryLock/restore/images").listFiles()) {
            // endsWith, because restored copies that share a name may get extra text before it.
            if (f.getName().endsWith("same.jpg")) {
                restored.add(Arrays.toString(Files.readAllBytes(f.toPath())));
            }
        }
        // Sorting makes the check independent of order: each original must come back exactly once.
        Collections.sort(made);
        Collections.sort(restored);
        assertEquals(made, restored);
        assertEquals(0, new File(IConstants._I_BASE_PATH, ".images/same.jpg").list().length);
    }

    @Test
    public void cleanAsksThenDeletesTheVaultAndResetsTheDatabase() throws Exception {
        filledVault();
        BackUpActivity b = backup();
        View videos = b.findViewById(R.id.btnVideos);
        ViewGroup buttons = (ViewGroup) videos.getParent();
        // The clean button is reached as the sibling right after the videos button.
        buttons.getChildAt(buttons.indexOfChild(videos) + 1).performClick();
        String path = new File(Environment.getExternalStorageDirectory(), "AM_GalleryLock/restore").getPath();
        // The confirmation names the restore folder.
        assertEquals(b.getString(R.string.alert_clean_message, path),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        button(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves all four rows in place.
        assertEquals(4, vaultRows().size());

        buttons.getChildAt(buttons.indexOfChild(videos) + 1).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes both vault folders and every row, sets dbChanged and starts
        // BackupService.
        assertFalse(new File(IConstants._I_BASE_PATH, ".images").exists());
        assertFalse(new File(IConstants._I_BASE_PATH, ".videos").exists());
        assertTrue(vaultRows().isEmpty());
        assertTrue(GalleryLockerApp.dbChanged);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
    }

    private static BackUpActivity backup() {
        BackUpActivity b = Robolectric.buildActivity(BackUpActivity.class).setup().get();
        // The counts appear only once lin_data becomes visible, so every test waits for that
        // first.
        until(() -> b.findViewById(R.id.lin_data).getVisibility() == View.VISIBLE);
        return b;
    }

    /** f holds its original's bytes and the media scanner was told of it. */
    private void assertRestored(File f) throws Exception {
        assertArrayEquals(f.getName(), made.get(f.getName()), Files.readAllBytes(f.toPath()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && f.getPath().equals(i.getData().getPath())));
    }

    private static String snackbar(BackUpActivity b) {
        // The support library's snackbar text view is looked up through the activity.
        TextView t = b.findViewById(android.support.design.R.id.snackbar_text);
        return t.getText().toString();
    }
}
