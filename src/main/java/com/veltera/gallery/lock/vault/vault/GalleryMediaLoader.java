/*
 * Reads photos and videos from the device's MediaStore for the gallery. There are two kinds of
 * query: flat item lists, either across all buckets or filtered to one bucket ID, and album
 * summaries that collapse rows into one AlbumItem per bucket with a thumbnail path and an item
 * count. Each item query copies cursor columns into a VaultItem and keeps a row only if its DATA
 * path exists on disk, so entries for deleted files are dropped. Any exception in a query is
 * printed and whatever was built up to that point is returned, which may be an empty list. The
 * loader is a singleton created through init with the context used for all content resolver calls.
 */
package com.veltera.gallery.lock.vault.vault;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryMediaLoader {
    /**
     * Shared instance handed out by init; the album and per-bucket methods below are synchronized
     * on it, so concurrent calls to those run one at a time.
     */
    private static GalleryMediaLoader _instance;
    private Context mContext;


    private GalleryMediaLoader(Context ctx) {
        mContext = ctx;
    }

    public static GalleryMediaLoader init(Context ctx) {
        // A new loader is built only if none exists or the stored context is null; otherwise the
        // context passed in is ignored and the first one is kept.
        if (_instance == null || _instance.mContext == null)
            _instance = new GalleryMediaLoader(ctx);

        return _instance;
    }


    public ArrayList<VaultItem> getGalleryVideos() {
        ArrayList<VaultItem> galleryList = new ArrayList<VaultItem>();
        VaultItem item;


        try {

            // Projection order does not matter here because every value below is read by column
            // name via getColumnIndex.
            final String[] columns = {
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_ID
            };


            // No selection, so every video in external storage is returned, ordered by bucket
            // display name.
            Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);


            // An empty result skips the loop and returns an empty list.
            if (imagecursor != null && imagecursor.getCount() > 0) {

                while (imagecursor.moveToNext()) {
                    item = new VaultItem();
                    item.setMediaId(imagecursor.getLong(
                            imagecursor
                                    .getColumnIndex(MediaStore.Video.Media._ID)));


                    item.setFileName(
                            imagecursor
                                    .getString(imagecursor
                                            .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));

                    // DATA is the file path on disk; it is used as both the real path and the
                    // thumbnail path, so thumbnails are made from the file itself.
                    item.setRealPath(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Video.Media.DATA)));
                    item.setThumbPath(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Video.Media.DATA)));
                    item.setMimeType(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
                    item.setSize(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    item.setAlbumId(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID)));
                    item.setAlbumName(imagecursor
                            .getString(imagecursor
                                    .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
                    try {
                        // new File(null) throws a NullPointerException, so a row without a path is
                        // skipped by the inner catch and the loop goes on with the next row.
                        if (new File(item.getRealPath()).exists()) {
                            galleryList.add(item);
                        }
                    } catch (Exception e) {
                    }
                }

            }
            // Reached only after the loop ends; an exception thrown inside the loop jumps past
            // this close to the outer catch.
            imagecursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return galleryList;
    }

    public ArrayList<VaultItem> getGalleryPhotos() {
        ArrayList<VaultItem> galleryList = new ArrayList<VaultItem>();
        VaultItem item;

        try {
            final String[] columns = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID
            };
            // Orders photos by bucket id descending, so each album's photos arrive together, with
            // higher bucket ids first.
            String orderBy = MediaStore.Images.ImageColumns.BUCKET_ID + " " + "DESC ";
            Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, orderBy);

            if (imagecursor != null && imagecursor.getCount() > 0) {

                while (imagecursor.moveToNext()) {
                    item = new VaultItem();
                    item.setMediaId(imagecursor.getLong(
                            imagecursor
                                    .getColumnIndex(MediaStore.Images.Media._ID)));
                    item.setFileName(
                            imagecursor
                                    .getString(imagecursor
                                            .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                    item.setRealPath(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.DATA)));

                    item.setMimeType(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
                    item.setThumbPath(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.DATA)));
                    item.setSize(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
                    item.setAlbumId(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)));
                    item.setAlbumName(imagecursor
                            .getString(imagecursor
                                    .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
                    // Same existence check as for videos: only photos whose file is still on disk
                    // are returned.
                    try {
                        File f = new File(item.getRealPath());
                        if (f.exists()) {
                            galleryList.add(item);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            imagecursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return galleryList;
    }

    /**
     * Builds one AlbumItem per bucket with its item count. This relies on each bucket's rows
     * arriving consecutively; sorting by album name, then bucket id, is what groups them.
     */
    public synchronized ArrayList<AlbumItem> getVideoAlbum() {
        ArrayList<AlbumItem> albumList = new ArrayList<>();
        AlbumItem albumItem;

        try {
            // ID of the bucket of the last album added; -1 before the first row, so the first row
            // always starts a new album.
            long id = -1;
            // Number of rows seen so far for the album added last; it is written into that album
            // when the next album starts, and once more after the loop.
            int count = 0;
            final String[] columns = {
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DATA
            };
            // Columns are read by position below: 0 is the bucket name, 1 the bucket id and 2 the
            // file path.
            Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ", " + MediaStore.Video.Media.BUCKET_ID);


            if (imagecursor != null && imagecursor.getCount() > 0) {

                while (imagecursor.moveToNext()) {
                    long bucketId = imagecursor.getLong(1);
                    // A row from the same bucket as the last album only adds to its count, and its
                    // file is not checked. For example, rows A, A, B, B, B give A a count of 2 and
                    // B a count of 3.
                    if (id == bucketId) {
                        count++;
                        continue;
                    }
                    albumItem = new AlbumItem();
                    albumItem.setId(bucketId);
                    String file = imagecursor.getString(2);
                    // Only a row whose file exists can start an album and become its thumbnail. If
                    // it is missing, the row is dropped without being counted, and the next row of
                    // that bucket tries again. So rows B(missing), B, B give B a count of 2 with
                    // the second file as thumbnail.
                    if (file != null && new File(file).exists()) {
                        albumItem.setThumb(file);
                        albumItem.setDisplayName(imagecursor.getString(0));
                        id = bucketId;
                        if (albumList.size() > 0) {
                            // The previous album's count is final once a new bucket starts,
                            // because each bucket's rows arrive together.
                            albumList.get(albumList.size() - 1).setCount(count);
                        }
                        // Starts at 1 to count the row that opened this album.
                        count = 1;
                        albumList.add(albumItem);
                    }
                }
                // The last album has no following bucket to trigger its count, so it gets the
                // count here.
                if (albumList.size() > 0) {
                    albumList.get(albumList.size() - 1).setCount(count);
                }

            }
            imagecursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumList;
    }


    public synchronized List<AlbumItem> getPhotoAlbum() {
        List<AlbumItem> albumList = new ArrayList<AlbumItem>();
        AlbumItem albumItem;
        try {
            long id = -1;
            int count = 0;
            // The column order differs from the video query: 0 is the bucket id, 1 the bucket name
            // and 2 the file path, matching the indexes read below.
            final String[] columns =
                    {MediaStore.Images.ImageColumns.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATA
                    };

            Cursor imagecursor = mContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + ", " + MediaStore.Images.Media.BUCKET_ID);

            if (imagecursor != null && imagecursor.getCount() > 0) {

                while (imagecursor.moveToNext()) {
                    long bucketId = imagecursor.getLong(0);
                    // Same grouping and counting as getVideoAlbum: a consecutive row from the same
                    // bucket is counted without checking its file.
                    if (id == bucketId) {
                        count++;
                        continue;
                    }
                    albumItem = new AlbumItem();
                    albumItem.setId(bucketId);
                    // The name is set before the file check, but the album is added only if the
                    // file exists, so a discarded AlbumItem carries no effect.
                    albumItem.setDisplayName(imagecursor.getString(1));
                    String file = imagecursor.getString(2);
                    if (file != null && new File(file).exists()) {
                        albumItem.setThumb(file);
                        id = bucketId;
                        if (albumList.size() > 0) {
                            albumList.get(albumList.size() - 1).setCount(count);
                        }
                        count = 1;
                        albumList.add(albumItem);
                    }
                }
                if (albumList.size() > 0) {
                    albumList.get(albumList.size() - 1).setCount(count);
                }

            }
            imagecursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumList;
    }

    public synchronized List<VaultItem> getGalleryVideos(long bucketId) {

        List<VaultItem> galleryList = new ArrayList<VaultItem>();
        VaultItem item;

        try {

            final String[] columns = {
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_ID
            };
            // The numeric bucket id is concatenated directly into the WHERE clause, so only that
            // bucket's videos are returned.
            String selection = MediaStore.Video.Media.BUCKET_ID + "=" + bucketId;
            Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

            if (imagecursor != null && imagecursor.getCount() > 0) {

                while (imagecursor.moveToNext()) {
                    item = new VaultItem();
                    item.setMediaId(imagecursor.getLong(
                            imagecursor
                                    .getColumnIndex(MediaStore.Video.Media._ID)));

                    item.setFileName(
                            imagecursor
                                    .getString(imagecursor
                                            .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));

                    item.setRealPath(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Video.Media.DATA)));
                    item.setThumbPath(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Video.Media.DATA)));
                    item.setMimeType(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
                    item.setSize(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    item.setAlbumId(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID)));

                    item.setAlbumName(imagecursor
                            .getString(imagecursor
                                    .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
                    try {
                        // Rows whose file is gone, or which have no path, are left out of the
                        // album's list.
                        if (new File(item.getRealPath()).exists()) {
                            galleryList.add(item);
                        }
                    } catch (Exception e) {
                    }
                }

            }

            imagecursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return galleryList;
    }

    public synchronized ArrayList<VaultItem> getGalleryPhotos(long bucketId) {
        ArrayList<VaultItem> galleryList = new ArrayList<>();
        VaultItem item;


        try {

            // Unlike the flat photo query, this projection also includes ORIENTATION, which is
            // copied into the item's rotation below.
            final String[] columns = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID
            };
            // Every row here has the same bucket id, so this ordering does not group anything and
            // only sets the default order within the bucket.
            String orderBy = MediaStore.Images.ImageColumns.BUCKET_ID + " " + "DESC ";
            String selection = MediaStore.Images.Media.BUCKET_ID + "=" + bucketId;
            Cursor imagecursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, null, orderBy);

            if (imagecursor != null && imagecursor.getCount() > 0) {

                while (imagecursor.moveToNext()) {
                    item = new VaultItem();
                    item.setMediaId(imagecursor.getLong(
                            imagecursor
                                    .getColumnIndex(MediaStore.Images.Media._ID)));

                    item.setFileName(
                            imagecursor
                                    .getString(imagecursor
                                            .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));

                    item.setRealPath(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.DATA)));
                    item.setMimeType(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
                    item.setThumbPath(imagecursor.getString(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.DATA)));
                    item.setSize(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE)));
                    item.setAlbumId(imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)));

                    item.setAlbumName(imagecursor
                            .getString(imagecursor
                                    .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
                    // ORIENTATION holds the photo's rotation in degrees as reported by MediaStore.
                    item.setRotation(imagecursor.getInt(imagecursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
                    try {
                        File f = new File(item.getRealPath());
                        // Photos whose file no longer exists are left out, so the list can be
                        // shorter than the cursor's row count.
                        if (f.exists()) {
                            galleryList.add(item);
                        }
                    } catch (Exception e) {
                    }
                }

            }

            imagecursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return galleryList;
    }
}
