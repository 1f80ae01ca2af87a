package com.veltera.gallery.lock.vault.vault;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import com.veltera.gallery.lock.vault.GalleryLockerApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File moves in and out of the vault. Files on a removable SD card that plain File calls can't
 * write are reached through the SAF tree the user granted in the settings (setStorageUri).
 */
public class StorageUtils {
    private static final String PREF_TREE_URI = "sd_tree_uri";
    private static StorageUtils _instance;
    private final Context context;

    public static StorageUtils getInstance(Context context) {
        if (_instance == null) {
            _instance = new StorageUtils(context.getApplicationContext());
        }
        return _instance;
    }

    private StorageUtils(Context context) {
        this.context = context;
    }

    public static class SystemUtil {
        public static boolean isAtLeastVersion(int version) {
            return Build.VERSION.SDK_INT >= version;
        }

        public static boolean isAndroid5() {
            return isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP);
        }

        /** KitKat only: SD cards are read-only to apps there and SAF trees don't exist yet. */
        public static boolean isKitkat() {
            return isAtLeastVersion(Build.VERSION_CODES.KITKAT) && !isAndroid5();
        }
    }

    public interface OnCopyProgress {
        void progressCopy(long done, long total);
    }

    /** 0: writable, 1: not writable, 2: storage not mounted. */
    public static int pathCheck(File file) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 2;
        }
        if (isWritable(file)) {
            return 0;
        }
        Context c = GalleryLockerApp.getAppContext();
        DocumentFile doc = c == null ? null : getInstance(c).getDocumentFile(file, false);
        return doc != null && doc.canWrite() ? 0 : 1;
    }

    /** Probes by opening the file for append; a probe file that did not exist is removed again. */
    public static boolean isWritable(File file) {
        boolean existed = file.exists();
        try {
            new FileOutputStream(file, true).close();
        } catch (IOException e) {
            return false;
        }
        boolean ok = file.canWrite();
        if (!existed) {
            file.delete();
        }
        return ok;
    }

    public static boolean isExternalStorageRemovable(File file) {
        try {
            return SystemUtil.isAndroid5() && Environment.isExternalStorageRemovable(file);
        } catch (IllegalArgumentException e) {
            // not on any storage volume
            return false;
        }
    }

    /** Stores the SAF tree uri of the SD card; null forgets it. */
    public static void setStorageUri(Context context, String uri) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_TREE_URI, uri).commit();
    }

    /**
     * Decrypts src to target, or to secondary when target can't be written, then removes src.
     * 0: done, 1: copied but src stayed, 2: failed, 300: no room.
     */
    public int copyDecryptFile(File src, File target, File secondary, OnCopyProgress progress) {
        File out = target;
        OutputStream os = openOutput(target);
        if (os == null) {
            out = secondary;
            os = openOutput(secondary);
        }
        if (os == null) {
            return 2;
        }
        if (nocheckSize(src, out)) {
            try {
                os.close();
            } catch (IOException e) {
            }
            deleteFile(out);
            return 300;
        }
        if (!Encrypter.getInstance().decrypt(src, os, progress)) {
            deleteFile(out);
            return 2;
        }
        return deleteFile(src) ? 0 : 1;
    }

    /** True when dest's volume has less free space than src needs. */
    public boolean nocheckSize(File src, File dest) {
        File dir = dest;
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        long free = dir == null ? 0 : dir.getUsableSpace();
        // a file being rewritten in place frees its own length
        return free + (dest.isFile() ? dest.length() : 0) < src.length();
    }

    public boolean deleteFile(File file) {
        if (!file.exists() || file.delete()) {
            return true;
        }
        DocumentFile doc = getDocumentFile(file, false);
        return doc != null && doc.delete();
    }

    public boolean isOnExtSdCard(File file) {
        return getExtSdCardFolder(file) != null;
    }

    /** Normal write access, or write access through the stored SAF tree. */
    public boolean isWritableNormalOrSaf(File folder) {
        if (folder == null || !folder.isDirectory()) {
            return false;
        }
        File probe = new File(folder, "DummyFile");
        if (isWritable(probe)) {
            return true;
        }
        boolean existed = probe.exists();
        DocumentFile doc = getDocumentFile(probe, true);
        boolean ok = doc != null && doc.canWrite() && probe.exists();
        if (doc != null && !existed) {
            doc.delete();
        }
        return ok;
    }

    /** The root of the first removable SD card, or null. */
    public String getSDCardParentPath() {
        List<String> roots = getExtSdCardRoots();
        return roots.isEmpty() ? null : roots.get(0);
    }

    /** Maps a SAF tree uri ("<volume>:<path>") to its file system path. */
    public String getFullPathFromTreeUri(Uri treeUri) {
        String[] id = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String volume = null;
        if ("primary".equals(id[0])) {
            volume = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            for (String root : getExtSdCardRoots()) {
                if (new File(root).getName().equals(id[0])) {
                    volume = root;
                }
            }
            if (volume == null) {
                volume = new File("/storage", id[0]).getAbsolutePath();
            }
        }
        String path = id.length > 1 && id[1].length() > 0 ? new File(volume, id[1]).getPath() : volume;
        return path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
    }

    private List<String> getExtSdCardRoots() {
        List<String> roots = new ArrayList<>();
        if (!SystemUtil.isAtLeastVersion(Build.VERSION_CODES.KITKAT)) {
            return roots;
        }
        File primary = context.getExternalFilesDir("external");
        for (File dir : context.getExternalFilesDirs("external")) {
            if (dir == null || dir.equals(primary)) {
                continue;
            }
            int i = dir.getAbsolutePath().lastIndexOf("/Android/data");
            if (i > 0) {
                roots.add(canonical(new File(dir.getAbsolutePath().substring(0, i))));
            }
        }
        return roots;
    }

    private String getExtSdCardFolder(File file) {
        String path = canonical(file);
        for (String root : getExtSdCardRoots()) {
            if (path.equals(root) || path.startsWith(root + File.separator)) {
                return root;
            }
        }
        return null;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    private OutputStream openOutput(File file) {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            DocumentFile doc = getDocumentFile(file, true);
            try {
                return doc == null ? null : context.getContentResolver().openOutputStream(doc.getUri());
            } catch (IOException e2) {
                return null;
            }
        }
    }

    /**
     * The SAF document of a file on the SD card, walked down from the stored tree; with create,
     * missing folders and the file itself are made. Null without a tree or off the SD card.
     */
    private DocumentFile getDocumentFile(File file, boolean create) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TREE_URI, null);
        String root = getExtSdCardFolder(file);
        if (uri == null || root == null || !SystemUtil.isAndroid5()) {
            return null;
        }
        DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(uri));
        String[] parts = canonical(file).substring(root.length()).split(File.separator);
        for (int i = 0; doc != null && i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            DocumentFile next = doc.findFile(parts[i]);
            if (next == null && create) {
                next = i < parts.length - 1 ? doc.createDirectory(parts[i])
                        : doc.createFile("application/octet-stream", parts[i]);
            }
            doc = next;
        }
        return doc;
    }
}
