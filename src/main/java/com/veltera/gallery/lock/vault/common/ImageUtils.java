/*
 * Decodes an image from a file or from bytes in two passes: a bounds-only decode reads the size,
 * sampleSize picks a power-of-two step that keeps both sides at or above the wanted size, and the
 * real decode is then turned by rotate. For files, getRotation takes the angle from EXIF; for
 * bytes, the caller supplies it.
 */
package com.veltera.gallery.lock.vault.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images scaled down to about the size they are shown at, and upright.
 */
public class ImageUtils {
    /**
     * A single shared instance, created on the first getInstance call.
     */
    private static ImageUtils _instance;

    public static ImageUtils getInstance() {
        if (_instance == null) {
            _instance = new ImageUtils();
        }
        return _instance;
    }

    /** A file decoded to at least maxW x maxH where it is larger, turned by its EXIF rotation. */
    public Bitmap loadImage(Context context, File file, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        // A file that can't be opened or decoded leaves the size non-positive, so null returns
        // before the full decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options, maxW, maxH);
        options.inJustDecodeBounds = false;
        Bitmap bm = decode(file, options);
        // The angle is read from the file's EXIF, because the decode itself ignores orientation.
        return rotate(bm, getRotation(file.getAbsolutePath()));
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /** Image bytes decoded to at least maxSize on each side where larger, turned by rotation. */
    public Bitmap loadImage(Context context, int rotation, byte[] data, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options, maxSize, maxSize);
        options.inJustDecodeBounds = false;
        return rotate(BitmapFactory.decodeByteArray(data, 0, data.length, options), rotation);
    }

    /** The EXIF orientation in degrees, 0 when there is none or the file can't be read. */
    public int getRotation(String path) {
        try {
            // Only the three plain rotations map to degrees; any other orientation value gives 0,
            // and a file ExifInterface can't read also gives 0 through the catch.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Doubles the step while the next halving still meets both limits. For 4000 x 3000 with limits
     * of 540: a step of 2 gives 2000 x 1500 and a step of 4 gives 1000 x 750, but 8 would give 500
     * < 540, so the result is 4.
     */
    private static int sampleSize(BitmapFactory.Options options, int maxW, int maxH) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxW && options.outHeight / (sample * 2) >= maxH) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap rotate(Bitmap bm, int rotation) {
        // A null decode passes through, and 0 or 360 degrees returns the same bitmap untouched.
        if (bm == null || rotation % 360 == 0) {
            return bm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        // createBitmap may hand back the same object; only a new bitmap lets the source be
        // recycled.
        if (rotated != bm) {
            bm.recycle();
        }
        return rotated;
    }
}
