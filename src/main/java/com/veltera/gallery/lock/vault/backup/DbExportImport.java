/*
 * Copies the app's SQLite database between DATA_DIRECTORY_DATABASE and a single backup file on
 * external storage. Neither direction runs unless external storage is mounted and the source file
 * passes checkDbIsValid. A database counts as valid when it opens read-only and a query on
 * TABLE_NAME exposes every name in COLUMN_KEYS. Backup also writes a notice text file if it is
 * missing. Failures are logged and reported as false or -1, never thrown.
 */
package com.veltera.gallery.lock.vault.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.db.IDBConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbExportImport implements IDBConst {

  public static final String TAG = DbExportImport.class.getName();

  // Directory holding the database backup, used when copying backups to and
  // from the phone's database directory.
  protected static final File BACKUP_DATABASE_DIRECTORY = new File( IConstants._I_BASE_PATH + "/dbBackup");
  // Backup database file used for import/export
  protected static final File IMPORT_FILE = new File(BACKUP_DATABASE_DIRECTORY, "dbBackup.db");
  
  /**
   * Notice file in a hidden folder at the external storage root. backupDb writes it only when it
   * does not exist.
   */
  protected static final File DONT_DELETE = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.appMaster/", "Encrypted_data_stored_of_your_vault_is_stored_in_this_folder__please_do_not_delete.txt");
  
  /**
   * Returns true only after the live database has been copied to dbBackup.db. It returns false
   * when storage is not mounted, the live file is absent or invalid, or the copy throws
   * IOException.
   */
  public static  boolean backupDb() {
     boolean result = false;
    if(!SdIsPresent()) return false;
    
    // Make sure the exported database directory exists
    File extfolder = BACKUP_DATABASE_DIRECTORY;
    if(!extfolder.exists()){
      extfolder.mkdirs();
    }

    File saveDbIn = DATA_DIRECTORY_DATABASE; 
    // Validating first means a corrupt or foreign database file never replaces the existing
    // backup.
    if(!saveDbIn.exists() || !checkDbIsValid(saveDbIn)) return false;

    // Errors writing the notice file are swallowed so they cannot block the backup itself.
    try {
		File path = DONT_DELETE;
		if(!path.exists()){
			String text =  "Encrypted data stored of your vault is stored in this folder"
					+ ", please do not delete or move this folder"; 
			path.createNewFile();
			FileOutputStream writer = new FileOutputStream(path);
			writer.write(text.getBytes());
			writer.close();
		}
	} catch (Exception e) {
	}
    
    // This name inside BACKUP_DATABASE_DIRECTORY is the same path as IMPORT_FILE, so restoreDb
    // reads exactly what this method writes.
    String fileName = "dbBackup.db";
    File saveDbTo = new File(extfolder, fileName);
    try {
      // createNewFile returns false if the file exists. The copy still overwrites it, because
      // FileOutputStream truncates the target.
      saveDbTo.createNewFile();
      copyFile(saveDbIn, saveDbTo);
      result = true;
    } catch (IOException e) {
      e.printStackTrace();
      
    }

    return result;
  }

  /**
   * Returns true only after a valid backup has been copied over the live database. Any missing
   * folder, missing file, failed validation or IOException returns false.
   */
  public static boolean restoreDb() {
     boolean result = false;
    if(!SdIsPresent()) return false;

    // Make sure the import directory exists (if not, no backup to import)
    File extfolder = BACKUP_DATABASE_DIRECTORY;
    // If the backup folder is missing there is nothing to restore. The folder is created for later
    // backups and the call fails.
    if(!extfolder.exists()){
      extfolder.mkdirs();
      return false;
    }

    File importFile = IMPORT_FILE;
    if(!importFile.exists()){
      // If the import file does not exist then log a message
      Log.e(TAG, "File does not exist");
      
      return false;
    }else{
      // If the import file is a valid database, copy
      // it to the database directory
      if (!checkDbIsValid(importFile)) {
        return false;
      } else {
        File saveDBTo = DATA_DIRECTORY_DATABASE;

        if(!DB_PATH.exists()){
          DB_PATH.mkdirs();
        }

        try {
          saveDBTo.createNewFile();
          copyFile(importFile, saveDBTo);
          Log.e(TAG, "File Restored Succefully");
          
          result = true;
        } catch (IOException e) {
          e.printStackTrace();
          
        }
      }
    }

    return result;
  }

  /**
   * Runs a distinct query selecting all columns of TABLE_NAME, then looks up each COLUMN_KEYS
   * entry. A missing column throws IllegalArgumentException and the result is false. A file that
   * cannot be opened as SQLite throws SQLiteException, also false. Only column names are checked,
   * so an empty table still passes.
   */
  public static boolean checkDbIsValid(File db){
    try {
      SQLiteDatabase mDb = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
      Cursor cursor = mDb.query(true, TABLE_NAME, null, null, null, null, null, null, null);
      try {
        for (String COLUMN_KEY : COLUMN_KEYS) {
          cursor.getColumnIndexOrThrow(COLUMN_KEY);
        }
      } finally {
        mDb.close();
        cursor.close();
      }
      Log.e(TAG, "checkDbIsValid Succefully");
      return true;
    } catch (IllegalArgumentException e) {
      Log.d(TAG, "Database valid but not the right type");
      e.printStackTrace();
      
      return false;
    } catch (SQLiteException e) {
      Log.d(TAG, "Database file is invalid.");
      e.printStackTrace();
      return false;
    }catch (Exception e) {
      Log.d(TAG, "checkDbIsValid encountered an exception");
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns the row count of the media table, or -1 if the file cannot be opened or queried.
   * count(*) yields one row, so the loop assigns count exactly once.
   */
  protected static int getDbFileCount(File db){
    int count = -1;
    try {
      SQLiteDatabase mDb = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
      Cursor cursor = mDb.rawQuery("select count(*) from media", null);

      
      
      while (cursor.moveToNext()) {
        count = (cursor.getInt(0));
      }

      cursor.close();
      mDb.close();
      return count;
      
    } catch (IllegalArgumentException e) {
      Log.d(TAG, "Database valid but not the right type");
      e.printStackTrace();
      return -1;
    } catch (SQLiteException e) {
      Log.d(TAG, "Database file is invalid.");
      e.printStackTrace();
      return -1;
    }catch (Exception e) {
      Log.d(TAG, "checkDbIsValid encountered an exception");
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * Streams the whole source in one transferTo call starting at offset 0. Both channels are closed
   * in the finally block even when the transfer throws.
   */
  private static void copyFile(File src, File dst) throws IOException {
    FileChannel inChannel = new FileInputStream(src).getChannel();
    FileChannel outChannel = new FileOutputStream(dst).getChannel();
    try
    {
      inChannel.transferTo(0, inChannel.size(), outChannel);
    }
    finally
    {
      if (inChannel != null) {
        inChannel.close();
      }
        if (outChannel != null) {
          outChannel.close();
        }
    }
  }

  /**
   * Only the MEDIA_MOUNTED state counts. A read-only mount or removed storage makes backup and
   * restore return false.
   */
  public static boolean SdIsPresent() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }
}
