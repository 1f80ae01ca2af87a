package com.veltera.gallery.lock.vault.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.veltera.gallery.lock.vault.backup.DbExportImport;

/**
 * Copies the vault database to its backup on external storage off the main thread, then stops.
 * With KILL set (the home screen closing while locked) it then ends the app's process.
 */
public class BackupService extends Service {
    public static boolean KILL = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DbExportImport.backupDb();
                stopSelf();
                if (KILL) {
                    Process.killProcess(Process.myPid());
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
