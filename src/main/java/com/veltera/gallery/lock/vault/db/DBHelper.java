/*
 * Keeps the vault's SQLite database of hidden media usable and runs queries on its "media" table.
 * createDataBase checks the stored file; if it is not valid, it restores a backup through
 * DbExportImport, or else copies the bundled asset. Instance methods open the database through
 * SQLiteOpenHelper and close it before returning, except getData, whose cursor the caller still
 * reads. Separately, the static openDataBase and closedatabase share one handle in _database.
 * Query results are returned as VaultItem and AlbumItem lists. Rows with missing values are left
 * out.
 */
package com.veltera.gallery.lock.vault.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltera.gallery.lock.vault.backup.DbExportImport;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper implements IDBConst {

    /**
     * Static handle shared by openDataBase and closedatabase; it is separate from the connection
     * that getReadableDatabase and getWritableDatabase open.
     */
    public static SQLiteDatabase _database;
    private final Context myContext;

    public DBHelper(Context context) {
        // Passes the absolute file path as the name, so the helper opens that exact file. Version
        // 1 means onUpgrade is not reached until the number is raised.
        super(context, DATA_DIRECTORY_DATABASE.getAbsolutePath(), null, 1);
        this.myContext = context;
    }

    /**
     * If the stored database isn't valid, restores it from the backup or,
     * failing that, copies it from the assets.
     */
    public void createDataBase() {
        // Validity is checked first; checkDataBase's result is ignored, and it is called only so
        // that the database folder exists before a restore or copy writes into it.
        boolean dbExist = DbExportImport.checkDbIsValid(DATA_DIRECTORY_DATABASE);
        checkDataBase();
        if (!dbExist) {
            try {
                // A backup is tried first; the bundled asset is copied only if the restore reports
                // failure. An IOException from either is printed, and the file is left as it was.
                boolean isSuccess = DbExportImport.restoreDb();
                if (!isSuccess)
                    this.copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private static boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DATA_DIRECTORY_DATABASE.getAbsolutePath();
            // Creates the folder as a side effect, which createDataBase relies on.
            if (!DB_PATH.exists()) {
                DB_PATH.mkdirs();
            }
            // OPEN_READWRITE without CREATE_IF_NECESSARY fails on a missing file, leaving checkDB
            // null.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (checkDB != null)
            checkDB.close();

        return checkDB != null ? true : false;
    }

    /**
     * Copies the database from the assets folder to the database file in the
     * system folder.
     */
    public void copyDataBase() throws IOException {
        // Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
        // Path to the destination db
        String outFileName = DATA_DIRECTORY_DATABASE.getAbsolutePath();
        // Open the destination db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[2048];
        int length;
        // Stops when read returns -1 at the end of the stream.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Opens the shared handle lazily and reopens it after closedatabase. CREATE_IF_NECESSARY makes
     * an empty file if none exists; the path is the same as DATA_DIRECTORY_DATABASE.
     */
    public static SQLiteDatabase openDataBase() throws SQLException {
        if (_database == null)
            _database = SQLiteDatabase.openDatabase(DB_PATH + File.separator + DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY);
        else if (!_database.isOpen()) {
            _database = SQLiteDatabase.openDatabase(DB_PATH + File.separator + DATABASE_NAME,
                    null, SQLiteDatabase.CREATE_IF_NECESSARY);
        }
        return _database;
    }

    /**
     * Keeps the reference after closing, so the next openDataBase reopens it rather than creating
     * a new one.
     */
    public static void closedatabase() {
        if (_database != null)
            if (_database.isOpen())
                _database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fills a new database from a backup or the asset, rather than running CREATE TABLE
        // statements.
        createDataBase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Drops the media table, then onCreate refills it through createDataBase.
     */
    public void resetDataBase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean insertMedia(VaultItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // insert returns the new row id, or -1 on failure.
        long result = db.insert(TABLE_NAME, null, item.getContentValues());
        db.close();
        return (result > 0);
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is pasted into the SQL text, so it must be a plain int, as the signature ensures.
        Cursor res = db.rawQuery("select * from " + TABLE_NAME + " where " + _ID + "=" + id, null);
        // the caller reads and closes the cursor, which needs the database open
        return res;
    }

    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        db.close();
        return numRows;
    }

    public boolean updateMedia(VaultItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches rows by _ID, while deleteMedia matches by MEDIA_ID.
        int result = db.update(TABLE_NAME, item.getContentValues(), _ID + " = ? ",
                new String[] { Long.toString(item.getId()) });
        db.close();
        return (result > 0);
    }

    public boolean deleteMedia(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on MEDIA_ID, so every row with that media id is removed.
        int result = db.delete(TABLE_NAME, MEDIA_ID + " = ? ", new String[] { Long.toString(id) });
        db.close();

        return (result > 0);
    }

    /**
     * Lists the items of one album and media type. Rows are skipped when column 1 is 0, when any
     * string column read through getValue is null, or when the stored file no longer exists.
     */
    public List<VaultItem> getVaultImageByAlbumId(long albumId, int type) {
        List<VaultItem> itemList = new ArrayList<>();
        Cursor cur = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cur = db.rawQuery("select * from " + TABLE_NAME + " where " + BUCKET_ID + "=" + albumId + " AND " + TYPE + " = " + type, null);
            VaultItem item;
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                try {
                    // Position 1 of "select *" is the table's second column, taken as the item id.
                    int id = cur.getInt(1);
                    if (id == 0) {
                        cur.moveToNext();
                        continue;
                    }

                    item = new VaultItem(id);
                    item.setAlbumId(albumId);
                    item.setAlbumName(getValue(cur, BUCKET_DISPLAY_NAME));

                    // Only rows whose vault file is still on disk are returned.
                    File destPath = new File(getValue(cur, DEST_PATH));
                    if (destPath == null || !destPath.exists()) {
                        cur.moveToNext();
                        continue;
                    } else
                        item.setDestPath(destPath.getAbsolutePath());

                    item.setFileExt(getValue(cur, FILE_EXTENSION));
                    item.setFileName(getValue(cur, TITLE));
                    item.setMediaId(cur.getLong(cur.getColumnIndex(MEDIA_ID)));
                    // Type 0 is treated as an image, and any other value as a video.
                    item.setMediaType(cur.getInt(cur.getColumnIndex(TYPE)) == 0 ? IConstants.MediaType.IMAGE
                            : IConstants.MediaType.VIDEO);
                    item.setRotation(cur.getInt(cur.getColumnIndex(ROTATION)));
                    item.setRealPath(getValue(cur, REAL_PATH));
                    item.setSize(cur.getLong(cur.getColumnIndex(SIZE)));
                    item.setThumbPath(getValue(cur, MEDIA_COLUMN_THUMB_PATH));
                    item.setTime(cur.getLong(cur.getColumnIndex(TIMESTAMP)));
                    itemList.add(item);
                } catch (Exception e) {
                    cur.moveToNext();
                    e.printStackTrace();
                    continue;
                }
                cur.moveToNext();
            }
            return itemList;
        } catch (Exception e) {
            // cursor failures end the scan with the items read so far
        } finally {
            // Runs before either return, so the cursor and database are closed in every path.
            if (cur != null)
                cur.close();
            db.close();
        }
        return itemList;
    }

    /**
     * Builds one AlbumItem per album_id of the given type, with its item count. It first calls
     * createDataBase so that a bad file is restored before the query.
     */
    public List<AlbumItem> getVaultAlbum(int mediaType) {
        List<AlbumItem> itemList = new ArrayList<>();
        createDataBase();
        Cursor cur = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // thumb_path, file_name and rotation are not aggregated, so each group takes them from
            // one row that SQLite chooses.
            cur = db.rawQuery("select album,album_id,count(album_id) , thumb_path, file_name,rotation from " + TABLE_NAME + " where " + TYPE + " = "
                    + mediaType + " group by " + BUCKET_ID, null);

            AlbumItem item;
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                try {
                    item = new AlbumItem();
                    item.setDisplayName(getValue(cur, BUCKET_DISPLAY_NAME));
                    // Positions follow the select list: 1 is album_id, 2 is the count.
                    item.setId(cur.getLong(1));
                    item.setCount(cur.getInt(2));
                    item.setThumb(getValue(cur, MEDIA_COLUMN_THUMB_PATH));
                    item.setRotation(cur.getInt(cur.getColumnIndex(ROTATION)));
                    itemList.add(item);
                } catch (Exception e) {
                    cur.moveToNext();
                    continue;
                }
                cur.moveToNext();
            }
            return itemList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
            db.close();
        }
        return itemList;
    }

    /**
     * Turns a null column value into an exception, so the calling loops drop that row. An unknown
     * column name gives index -1, which also throws.
     */
    private String getValue(Cursor c, String colName) throws Exception {
        String returnValue = c.getString(c.getColumnIndex(colName));
        if (returnValue == null)
            throw new Exception();
        else
            return returnValue;
    }
}
