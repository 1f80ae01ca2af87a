/*
 * Drives the settings screen, the about screen, the backup screen and the backup service, and
 * checks what each change saves and what each screen hands back. Rows are found by id across the
 * screen's five lists, tapped, then read back through their switch and subtitle. Some tests first
 * open Settings from Home, keep Home's controller in a shared field, and deliver Settings' result
 * back to Home the way the system would. Two pieces of static state are reset around tests: the
 * database-changed flag before each test, and the storage singleton around the SD-card test.
 */
package com.veltera.gallery.lock.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.admin.DeviceAdminReceiver;
import com.veltera.gallery.lock.vault.common.EnumLanguages;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.db.DBHelper;
import com.veltera.gallery.lock.vault.db.IDBConst;
import com.veltera.gallery.lock.vault.model.VaultItem;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.service.BackupService;
import com.veltera.gallery.lock.vault.theme.ThemeUtils;
import com.veltera.gallery.lock.vault.vault.StorageUtils;
import com.veltera.gallery.lock.vault.views.pattern.LockSettings.LockSecurity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

/** The settings screen's rows, the about screen, and the database backup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application Robolectric builds for each test. It supplies system services, the record of
     * started services, and the package manager that resolver() fills.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openSettingsFromHome() and the backup test. lockIconShown() reads it, so it must
     * be set before that call.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() {
        // Each test starts from an empty vault and database, the same base VaultFixtures.device()
        // builds on.
        AppTestSupport.emptyVault();
        // A new process starts with it unset; statics outlive a test here.
        GalleryLockerApp.dbChanged = false;
    }

    @Test
    public void switchRowsSaveAndHomeShowsLockIconsAfterReturn() throws Exception {
        // One stored photo row gives Home one album thumbnail. The test watches whether that
        // thumbnail is the lock icon.
        addPhotoRow();
        IntentForResult open = openSettingsFromHome();
        // Thumbnails load in the background, so the test waits for the view to appear before
        // reading it.
        AppTestSupport.waitFor(() -> home.get().findViewById(R.id.adapter_image) != null);
        // While album preview is on, Home's thumbnail is not the lock icon. It becomes the lock
        // icon only once row 3 turns preview off.
        assertFalse(lockIconShown());
        // Building from Home's own intent lets the result go back under that same intent.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();

        // Each tap flips one preference. The subtitle is read back right after to show the row
        // redrew itself.
        tap(s, 3);
        assertFalse(SettingPreference.getInstance().isAlbumPreview());
        assertEquals(s.getString(R.string.album_preview_off), summary(s, 3));
        tap(s, 11);
        assertTrue(SettingPreference.getInstance().isPatternHidden());
        assertEquals(s.getString(R.string.pattern_hidden), summary(s, 11));
        tap(s, 12);
        assertFalse(SettingPreference.getInstance().isHapticEnabled());
        assertEquals(s.getString(R.string.vib_disable), summary(s, 12));
        // No SD card: the switch goes back off.
        tap(s, 23);
        // The switch sits inside the row with the row id plus 100. See toggle().
        assertFalse(toggle(s, 23).isChecked());
        assertEquals(s.getString(R.string.ex_disable), summary(s, 23));

        // Back sets the result code. receiveResult hands it to Home, and idling lets Home reload
        // before the icon is checked.
        s.onBackPressed();
        shadowOf(home.get()).receiveResult(open.intent, shadowOf(s).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        assertTrue(lockIconShown());
    }

    @Test
    @Config(shadows = SdCardContext.class)
    public void sdCardSwitchedOffStaysOffOnTheNextVisit() throws Exception {
        // A writable SD card, turned on before: the switch shows on.
        forgetStorageUtils();
        try {
            // The preference is set before the activity is built, so the switch is read from it on
            // creation.
            SettingPreference.getInstance().setSdEnable(true);
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertTrue(toggle(s, 23).isChecked());
            assertEquals(s.getString(R.string.ex_enable), summary(s, 23));

            tap(s, 23);
            assertFalse(toggle(s, 23).isChecked());
            assertFalse(SettingPreference.getInstance().isSdEnable());
            // A new activity reads the preference again. This shows the off state was saved and is
            // not just the switch's view state.
            s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertFalse(toggle(s, 23).isChecked());
            assertEquals(s.getString(R.string.ex_disable), summary(s, 23));
        } finally {
            // Clearing it again keeps this test's context out of the tests that run after it.
            forgetStorageUtils();
        }
    }

    @Test
    public void lockModeRowsOpenSetupForAModeWithoutSecret() {
        // Only a pattern is stored. By the asserts below, style 0 is pattern mode and 1 is PIN
        // mode.
        LockSecurity.setPattern(app, "012".toCharArray());
        SettingPreference.getInstance().saveLockstyle(0);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(s, 1);
        pickFromPopup(s.getString(R.string.mode_pin_locked));
        // No PIN is stored, so picking PIN starts SetLockActivity with lock_mode 1. The saved
        // style stays 0 until that screen returns RESULT_OK.
        IntentForResult setup = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(SetLockActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(1, setup.intent.getIntExtra("lock_mode", -1));
        assertEquals(0, SettingPreference.getInstance().getLockstyle());
        shadowOf(s).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertEquals(1, SettingPreference.getInstance().getLockstyle());
        assertEquals(s.getString(R.string.mode_pin_locked), summary(s, 1));
        // Row 2's title follows the current mode.
        assertEquals(s.getString(R.string.mode_title_pin), title(s, 2));

        // A pattern is stored: switching back needs no setup.
        tap(s, 1);
        pickFromPopup(s.getString(R.string.mode_pattern_locked));
        // Pattern mode already has a secret, so no setup screen starts and the style switches at
        // once.
        assertNull(shadowOf(s).getNextStartedActivityForResult());
        assertEquals(0, SettingPreference.getInstance().getLockstyle());
        assertEquals(s.getString(R.string.mode_pattern_locked), summary(s, 1));

        // Row 2 opens setup for the current mode, 0 here. A cancelled result leaves the style as
        // it was.
        tap(s, 2);
        setup = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(0, setup.intent.getIntExtra("lock_mode", -1));
        shadowOf(s).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, SettingPreference.getInstance().getLockstyle());
    }

    @Test
    public void uninstallProtectionAndUninstallRows() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);

        // Row 21 asks the system to add this app's receiver as device admin.
        tap(s, 21);
        IntentForResult ask = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        assertEquals(admin, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Declined: the switch goes back off.
        shadowOf(s).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertFalse(toggle(s, 21).isChecked());
        assertEquals(s.getString(R.string.uninstall_pro_disabled), summary(s, 21));

        tap(s, 21);
        ask = shadowOf(s).getNextStartedActivityForResult();
        // The shadow manager does not activate the admin on its own, so the test marks it active
        // before the OK result, as an accepting system would.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(s).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(toggle(s, 21).isChecked());
        assertEquals(s.getString(R.string.uninstall_pro_enabled), summary(s, 21));
        // An accepted admin also sets the app-wide home lock flag.
        assertTrue(GalleryLockerApp.enableHomeLock);

        // With the admin active, tapping again removes it without asking.
        tap(s, 21);
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(s.getString(R.string.uninstall_pro_disabled), summary(s, 21));

        // Row 22 starts from an active admin. It removes the admin, clears the receiver's static
        // flag, starts BackupService, and only then opens the system's delete screen for this
        // package.
        shadowOf(dpm).setActiveAdmin(admin);
        tap(s, 22);
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(DeviceAdminReceiver.validCall);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
        Intent delete = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), delete.getData());
    }

    @Test
    public void infoRowsOpenBackupAboutAndTheFacebookPage() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 24 starts the backup screen with request code 44. On an empty vault that screen
        // shows its no-vault message once its background load ends.
        tap(s, 24);
        IntentForResult backup = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(44, backup.requestCode);
        BackUpActivity b = Robolectric.buildActivity(BackUpActivity.class, backup.intent).setup().get();
        AppTestSupport.waitFor(() -> b.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(b.getString(R.string.msg_no_vault), ((TextView) b.findViewById(R.id.tvEmpty)).getText().toString());

        // No Facebook app: the page opens on the web; with it, in the app.
        tap(s, 32);
        // No app resolves the page intent yet, so the row falls back to a web URL.
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        // Registers an app that handles the page scheme, so the next tap opens the page in that
        // app.
        resolver(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID")));
        tap(s, 32);
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().startsWith("fb://page/"));

        // Row 31 opens the about screen for a result.
        tap(s, 31);
        IntentForResult about = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), about.intent.getComponent().getClassName());
    }

    @Test
    public void aboutRatesInTheStoreOrOnTheWebAndShares() {
        // Share wraps an ACTION_SEND carrying the package name in a chooser.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        a.findViewById(R.id.about_lin_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.getPackageName()));

        // With activity checks on, starting an intent that nothing resolves throws. So the
        // registered resolvers decide whether the store link or the web link ends up started.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=" + a.getPackageName();
        String store = "market://details?id=" + a.getPackageName();
        resolver(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        a.findViewById(R.id.about_lin_rate).performClick();
        // lastStarted() keeps only the newest start, so the outcome of an earlier attempt does not
        // matter.
        assertEquals(web, lastStarted(a).getDataString());
        resolver(new Intent(Intent.ACTION_VIEW, Uri.parse(store)));
        a.findViewById(R.id.about_lin_rate).performClick();
        assertEquals(store, lastStarted(a).getDataString());
    }

    @Test
    public void languageDialogAppliesSavesAndNamesTheLanguage() {
        // The default locale is process-wide. The finally block restores it so later tests run in
        // the old language.
        Locale before = Locale.getDefault();
        try {
            ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
            SettingsActivity s = c.get();
            // Row 41 opens the language dialog.
            tap(s, 41);
            // A rotation with the dialog up brings it back over the new screen.
            c.recreate();
            ShadowLooper.idleMainLooper();
            SettingsActivity rotated = c.get();
            assertNotSame(s, rotated);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The enum ordinal is used as the list position. So French is clicked and then
            // confirmed with the positive button.
            int french = EnumLanguages.French.ordinal();
            ListView list = dialog.getListView();
            list.performItemClick(list.getChildAt(french), french, french);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            // The choice is stored as an int under "language_int" in the "app_language"
            // preferences.
            assertEquals(french, app.getSharedPreferences("app_language", 0).getInt("language_int", 0));
            assertEquals("fr", Locale.getDefault().getLanguage());
            // Applying the language recreates the screen a second time.
            assertNotSame(rotated, c.get());
            String name = s.getResources().getStringArray(R.array.array_language_names)[french];
            // The subtitle starts with the language's display name followed by " : ".
            assertTrue(summary(c.get(), 41).startsWith(name + " : "));
            // A language change also raises the flag that setUp clears.
            assertTrue(GalleryLockerApp.dbChanged);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void themeMenuRestartsSettingsAndHomeInThePickedTheme() {
        IntentForResult open = openSettingsFromHome();
        HomeActivity oldHome = home.get();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        // The theme menu opens a dialog of twelve swatches. Picking the fourth, position 3, saves
        // index 3.
        shadowOf(s).clickMenuItem(R.id.menu_theme);
        ShadowLooper.idleMainLooper();
        RecyclerView swatches = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        assertEquals(12, swatches.getAdapter().getItemCount());
        swatches.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.theme_view).performClick();

        assertEquals(3, SettingPreference.getInstance().getThemeIndex());
        // Settings finishes and starts itself again. The test builds that restart to check it is
        // drawn in theme 3's colour.
        assertTrue(s.isFinishing());
        Intent restart = shadowOf(s).getNextStartedActivity();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(ThemeUtils.fetchThemeColor(again, 3), ThemeUtils.fetchPrimaryColor(again));

        // The restart intent equals the one Home sent, so deliver the result by its request code.
        shadowOf(oldHome).callOnActivityResult(open.requestCode, shadowOf(s).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        // Home's result handler recreates Home, and the new instance uses the picked colour.
        assertNotSame(oldHome, home.get());
        assertEquals(ThemeUtils.fetchThemeColor(again, 3), ThemeUtils.fetchPrimaryColor(home.get()));
    }

    @Test
    public void backupServiceCopiesTheDatabaseAndAStartRestoresIt() throws Exception {
        addPhotoRow();
        // Home closing while its lock is on backs up and ends the process.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.destroy();
        assertTrue(BackupService.KILL);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, start)
                .create().startCommand(0, 1);
        // After copying, the service stops itself and kills its own process. Waiting on the kill
        // covers the copy running in the background.
        AppTestSupport.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        File db = IDBConst.DATA_DIRECTORY_DATABASE;
        File backup = new File(IConstants._I_BASE_PATH, "dbBackup/dbBackup.db");
        // The backup is a byte-for-byte copy of the live database file.
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backup.toPath()));

        // No valid database at a start: the backup comes back, or else the empty asset.
        spoil(db);
        new DBHelper(app).createDataBase();
        // The restored copy holds the single row that addPhotoRow() inserted, with its real path
        // intact.
        assertEquals(1, new DBHelper(app).numberOfRows());
        try (DBHelper helper = new DBHelper(app);
                Cursor row = helper.getData(VaultFixtures.vaultRows().get(0).getAsInteger(IDBConst._ID))) {
            assertTrue(row.moveToFirst());
            assertEquals("/sdcard/DCIM/Trips/a.jpg", row.getString(row.getColumnIndex(IDBConst.REAL_PATH)));
        }
        // With no backup file, createDataBase() falls back to the empty asset, which has zero
        // rows.
        backup.delete();
        spoil(db);
        new DBHelper(app).createDataBase();
        assertEquals(0, new DBHelper(app).numberOfRows());
    }

    /**
     * Opens Settings from Home's menu. Home sends it for a result with request code 1, and the
     * result later returns under that code.
     */
    private IntentForResult openSettingsFromHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.menu_settings);
        IntentForResult open = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(1, open.requestCode);
        return open;
    }

    /**
     * A thumbnail counts as the lock icon when its drawable was made from the icon_lock resource,
     * as recorded by the shadow.
     */
    private boolean lockIconShown() {
        ImageView thumb = home.get().findViewById(R.id.adapter_image);
        return thumb.getDrawable() != null
                && shadowOf(thumb.getDrawable()).getCreatedFromResId() == R.drawable.icon_lock;
    }

    /**
     * Inserts one JPEG row into the vault database. insertMedia must report success, or the test
     * stops here.
     */
    private void addPhotoRow() {
        VaultItem item = new VaultItem();
        item.setAlbumName("Trips");
        item.setAlbumId(7);
        item.setMimeType("image/jpeg");
        item.setRealPath("/sdcard/DCIM/Trips/a.jpg");
        item.setRotation(90);
        assertTrue(new DBHelper(app).insertMedia(item));
    }

    /**
     * Overwrites the file in place with text that is not a database.
     */
    private static void spoil(File db) throws Exception {
        try (FileOutputStream out = new FileOutputStream(db)) {
            out.write("not a database".getBytes());
        }
    }

    private void resolver(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Drains every recorded start and returns the newest, or null if there is none.
     */
    private static Intent lastStarted(Activity a) {
        Intent last = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** The setting row with this id, in whichever list holds it. */
    private static View row(Activity a, int id) {
        // Lists are searched in this order and the first match wins. An id found in none of them
        // fails the test.
        for (int list : new int[]{R.id.general_list, R.id.trans_list, R.id.lock_list, R.id.advanced_list,
                R.id.info_list}) {
            View v = a.findViewById(list).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static void tap(Activity a, int id) {
        row(a, id).performClick();
        // Idling runs the work the click posted, so preferences and subtitles are current when the
        // test reads them.
        ShadowLooper.idleMainLooper();
    }

    private static SwitchCompat toggle(Activity a, int id) {
        // A row's switch has the row id plus 100. For example, row 23's switch is 123.
        return row(a, id).findViewById(id + 100);
    }

    private static String summary(Activity a, int id) {
        return ((TextView) row(a, id).findViewById(R.id.subtitle)).getText().toString();
    }

    private static String title(Activity a, int id) {
        return ((TextView) row(a, id).findViewById(R.id.title)).getText().toString();
    }

    /** Clicks the entry with this title in the newest popup list on screen. */
    private static void pickFromPopup(String text) {
        // Idles first so a popup the tap just opened is attached as a window.
        ShadowLooper.idleMainLooper();
        java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are searched from the end of the list, where the newest one sits.
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = findList(windows.get(w));
            for (int i = 0; list != null && i < list.getCount(); i++) {
                // Items are compared by their string form. A list with no match moves the search
                // to an older window.
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no popup entry " + text);
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = findList(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** StorageUtils keeps its first caller's context: drop it, so that the next one is this test's. */
    private static void forgetStorageUtils() throws Exception {
        // Sets the static _instance field to null through reflection, so the next getInstance call
        // builds a fresh one.
        Field instance = StorageUtils.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A device with a removable SD card beside its primary storage. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCardContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // A second directory is made by editing the primary path. For example,
            // "/x/Android/data/p/files" becomes "/x-sdcard/Android/data/p/files". mkdirs makes it
            // exist, so it can be written to.
            File primary = getExternalFilesDir(type);
            File card = new File(primary.getPath().replace("/Android/data/", "-sdcard/Android/data/"));
            card.mkdirs();
            return new File[]{primary, card};
        }
    }
}
