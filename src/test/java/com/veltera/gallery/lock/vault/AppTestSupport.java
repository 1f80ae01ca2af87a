package com.veltera.gallery.lock.vault;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.veltera.gallery.lock.vault.backup.DbExportImport;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.db.DBHelper;
import com.veltera.gallery.lock.vault.db.IDBConst;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/** Shared setup: one class loader serves every test, so the vault folder and database outlive a test. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Mounts external storage and leaves an empty vault: no vault folder, a valid database with no rows. */
    public static void emptyVault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deleteTree(new File(IConstants._I_BASE_PATH));
        // The app creates the database on its own thread at start; wait for it rather than race it.
        new DBHelper(RuntimeEnvironment.getApplication()).createDataBase();
        waitFor(() -> DbExportImport.checkDbIsValid(IDBConst.DATA_DIRECTORY_DATABASE));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(IDBConst.DATA_DIRECTORY_DATABASE.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.delete(IDBConst.TABLE_NAME, null, null);
        db.close();
    }

    /** Runs the main looper until the condition holds, letting background threads finish their work. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int tries = 0; !condition.call(); tries++) {
                assertTrue("timed out", tries < 500);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
