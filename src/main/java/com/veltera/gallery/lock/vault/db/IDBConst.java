/*
 * Holds the database's location and the names of its table and columns, which DBHelper uses by
 * implementing this interface. DB_PATH is computed when the interface is initialized, from
 * GalleryLockerApp.getAppContext(). That context must therefore be available before DB_PATH or
 * DATA_DIRECTORY_DATABASE is first read.
 */
package com.veltera.gallery.lock.vault.db;

import com.veltera.gallery.lock.vault.GalleryLockerApp;

import java.io.File;

public interface IDBConst {
    public static final String PACKAGE_NAME = "com.veltera.gallery.lock.vault";
    /**
     * The app's own database folder, the one its SQLiteOpenHelper uses.
     */
    public static final File DB_PATH = GalleryLockerApp.getAppContext().getDatabasePath(IDBConst.DATABASE_NAME).getParentFile();
    public static final String DATABASE_NAME = "medialocker.db";

    /**
     * Full path of the database file; openDataBase builds the same path from DB_PATH and
     * DATABASE_NAME.
     */
    public static final File DATA_DIRECTORY_DATABASE = new File(
            DB_PATH.getAbsolutePath(), DATABASE_NAME);

    public static final String TABLE_NAME = "media";
    public static final String _ID = "_id";
    public static final String TITLE = "file_name";
    public static final String MEDIA_COLUMN_THUMB_PATH = "thumb_path";
    public static final String BUCKET_ID = "album_id";
    public static final String BUCKET_DISPLAY_NAME = "album";
    public static final String TIMESTAMP = "timestamp";
    public static final String SIZE = "file_size";
    public static final String TYPE = "type";
    public static final String ROTATION = "rotation";
    public static final String MEDIA_ID = "mediaId";
    public static final String DURATION = "v_duration";
    public static final String MIME_TYPE = "file_type";
    public static final String REAL_PATH = "from_path";
    public static final String DEST_PATH = "dest_path";
    public static final String REAL_PARENT_PATH = "from_parent_path";
    public static final String FILE_EXTENSION = "file_ext";

    /**
     * All 16 column names of the media table, in this order, with _ID first and MEDIA_ID second.
     */
    public final static String[] COLUMN_KEYS = {_ID, MEDIA_ID,
            BUCKET_ID, BUCKET_DISPLAY_NAME, REAL_PARENT_PATH, REAL_PATH,
            MEDIA_COLUMN_THUMB_PATH, DEST_PATH, TITLE, FILE_EXTENSION, TIMESTAMP, MIME_TYPE,
            TYPE, ROTATION, SIZE, DURATION};
}
