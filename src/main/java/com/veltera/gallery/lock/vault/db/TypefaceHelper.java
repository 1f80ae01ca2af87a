/*
 * Creates Typeface objects and keeps them in one static map, so each font is built only once per
 * process. get loads "<assetPath>.ttf" from the assets under the key assetPath. readFont copies a
 * raw resource to a temporary file and builds the font from that file, under the key
 * "<pName>_<fontId>". Both methods lock the map, so two threads never build the same entry at
 * once.
 */
package com.veltera.gallery.lock.vault.db;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TypefaceHelper {
    private static final SimpleArrayMap<String, Typeface> cache =
            new SimpleArrayMap<String, Typeface>();

    /**
     * Returns null on any failure, such as a missing asset; failures are not cached, so a later
     * call tries again.
     */
    public static Typeface get(Context c, String assetPath) {
        try {
            synchronized (cache) {
                if (!cache.containsKey(assetPath)) {
                    Typeface t = Typeface.createFromAsset(c.getAssets(),
                            String.format("%s.ttf", assetPath));
                    cache.put(assetPath, t);
                }
                return cache.get(assetPath);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Typeface readFont(Context c, Resources res, int fontId,
                                    String pName) throws Exception {
        synchronized (cache) {
            // For example, pName "app" with fontId 5 uses the key "app_5".
            if (!cache.containsKey(pName + "_" + fontId)) {
                InputStream is = res.openRawResource(fontId);
                Typeface typeFace_;

                String folderPath = c.getFilesDir().getAbsolutePath();
                File folderDir = new File(folderPath);

                if (!folderDir.exists() && !folderDir.mkdirs()) {
                    is.close();
                    return null;
                }

                // Every call uses the same temporary file name; holding the lock on cache keeps
                // two calls from writing it at the same time.
                String destFilePath = folderPath + "/temp.ttf";

                try {
                    byte[] buffer = new byte[is.available()];
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(destFilePath));

                    int l = 0;
                    while ((l = is.read(buffer)) > 0)
                        bos.write(buffer, 0, l);

                    bos.close();

                    typeFace_ = Typeface.createFromFile(destFilePath);

                    File tempFile = new File(destFilePath);
                    // The file is deleted once the Typeface has been built from it.
                    tempFile.delete();

                } catch (IOException e) {
                    // Returns null without caching, and the finally block still closes the
                    // resource stream.
                    return null;
                } finally {
                    is.close();
                }

                cache.put(pName + "_" + fontId, typeFace_);
                return typeFace_;

            } else {
                return cache.get(pName + "_" + fontId);
            }
        }
    }
}
