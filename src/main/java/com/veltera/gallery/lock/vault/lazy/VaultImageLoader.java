/*
 * Makes grid thumbnails on a pool of three threads and keeps them in an LruCache measured in KB.
 * DisplayImage tags the view with its key, returns a cached bitmap at once, and otherwise lets
 * makeBitmap decode by the key's prefix: it decrypts bytes through Encrypter, takes a frame from a
 * video, or reads a plain file through ImageUtils. Results go back to the main thread through
 * handler, and a view retagged in the meantime is skipped.
 */
package com.veltera.gallery.lock.vault.lazy;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.veltera.gallery.lock.vault.GalleryLockerApp;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.common.ImageUtils;
import com.veltera.gallery.lock.vault.vault.Encrypter;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails for the grids, made off the main thread and kept in a memory cache. Keys:
 * "ecrypted:<file>:<rotation>" an encrypted image, "ecryptedVid:<file>" an encrypted PNG
 * thumbnail, "video:<file>" a frame of a video, anything else a plain image path.
 */
public class VaultImageLoader {
    private static VaultImageLoader _instance;
    private final Context context;
    private final LruCache<String, Bitmap> cache;
    /**
     * Three worker threads, so at most three thumbnails are decoded at once.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int size;

    public static void init(Context context) {
        _instance = new VaultImageLoader(context.getApplicationContext());
    }

    /**
     * Falls back to the application context when init was never called.
     */
    public static VaultImageLoader getInstance() {
        if (_instance == null) {
            init(GalleryLockerApp.getAppContext());
        }
        return _instance;
    }

    private VaultImageLoader(Context context) {
        this.context = context;
        // an eighth of the heap, counted in KB
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8192)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in KB, rounded up by one so that no entry weighs zero; a 540 x 540
                // ARGB_8888 bitmap is 1166400 bytes, which counts as 1140.
                return value.getByteCount() / 1024 + 1;
            }
        };
        // grids show two columns
        size = Math.max(context.getResources().getDisplayMetrics().widthPixels / 2, 128);
    }

    public Bitmap getCachedBitmap(String key) {
        return key == null ? null : cache.get(key);
    }

    /** Shows the bitmap of key in view; a view reused for another key before then is left alone. */
    public void DisplayImage(final String key, final ImageView view) {
        // The tag marks the key this view waits for; RecyclerView reuses cells, and the check on
        // the main thread compares against it.
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clears whatever the reused cell showed earlier while the new bitmap is made.
        view.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                try {
                    bm = makeBitmap(key);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (bm != null) {
                    // The bitmap is cached even when the view has moved on, so the next request
                    // for the key is a hit.
                    cache.put(key, bm);
                }
                final Bitmap result = bm;
                // Views may only be touched on the main thread, hence the post through the
                // main-looper handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!key.equals(view.getTag())) {
                            return;
                        }
                        if (result != null) {
                            view.setImageBitmap(result);
                        } else {
                            view.setImageResource(key.startsWith("ecryptedVid:") || key.startsWith("video:")
                                    ? R.drawable.video_oops : R.drawable.photo_oops);
                        }
                    }
                });
            }
        });
    }

    private Bitmap makeBitmap(String key) {
        if (key.startsWith("ecryptedVid:")) {
            // 12 is the length of "ecryptedVid:", so the rest is the encrypted file path; the
            // decrypted bytes are decoded unrotated.
            byte[] data = Encrypter.getInstance().decryptBytes(new File(key.substring(12)));
            return data == null ? null : ImageUtils.getInstance().loadImage(context, 0, data, size);
        }
        if (key.startsWith("ecrypted:")) {
            // The last colon separates the rotation, so a path that contains colons still splits
            // correctly; 9 skips "ecrypted:".
            int split = key.lastIndexOf(':');
            byte[] data = Encrypter.getInstance().decryptBytes(new File(key.substring(9, split)));
            return data == null ? null : ImageUtils.getInstance().loadImage(context,
                    Integer.parseInt(key.substring(split + 1)), data, size);
        }
        if (key.startsWith("video:")) {
            // 6 skips "video:"; the platform takes the frame from the plain video file.
            return ThumbnailUtils.createVideoThumbnail(key.substring(6), MediaStore.Images.Thumbnails.MINI_KIND);
        }
        // Any other key is read as a plain image path.
        return ImageUtils.getInstance().loadImage(context, new File(key), size, size);
    }
}
