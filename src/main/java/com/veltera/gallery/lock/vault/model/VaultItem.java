/*
 * Describes one media file in the vault: source and destination paths, thumbnail, album, MIME
 * type, size and rotation. It can be created empty, from an id, or by parsing the JSON that
 * getJson writes. getContentValues turns the same data into a database row using the IDBConst
 * column names. The media type comes from the JSON "type" integer or from setMimeType. Items sort
 * by album name, ignoring case.
 */
package com.veltera.gallery.lock.vault.model;

import android.content.ContentValues;

import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.common.ImageUtils;
import com.veltera.gallery.lock.vault.db.IDBConst;
import com.veltera.gallery.lock.vault.vault.StorageUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VaultItem implements IDBConst, Comparable<VaultItem> {

	private JSONObject object;
	/**
	 * Set only by a constructor; the no-argument constructor uses -1.
	 */
	private final long id;
	private String destPath = "";
	private String fileExt;
	private String thumbPath = "";
	private String fileName;
	/**
	 * Defaults to the moment the object is created.
	 */
	private long time = System.currentTimeMillis();
	private int rotation = 0;
	private long mediaId = 0;
	private long albumId;

	private String title;
	private String realPath;
	private String albumName;
	/**
	 * mediaType is not set from this default; it stays null until setMimeType or setMediaType is
	 * called, and getJson and getContentValues need it to be set.
	 */
	private String mimeType = "video";
	private long size = 0;
	private IConstants.MediaType mediaType;
	private boolean isSdCard;

	public VaultItem() {
		this.id = -1;
	}

	public VaultItem(long id) {
		this.id = id;
	}

	/**
	 * Every key here is required and a missing one throws JSONException. A "type" of 0 gives IMAGE
	 * and any other value VIDEO. file_name goes into title, not fileName, so getFileName on a
	 * parsed item returns a generated name.
	 */
	public VaultItem(String extra) throws JSONException {
		object = new JSONObject(extra);
		this.id = object.getLong("_id");
		this.mediaId = object.getLong("mediaId");
		this.albumId = object.getLong("album_id");
		this.albumName = object.getString("album");
		this.fileExt = object.getString("file_ext");
		this.destPath = object.getString("dest_path");
		this.title = object.getString("file_name");
		this.mimeType = object.getString("file_type");
		this.mediaType = object.getInt("type") == 0 ? IConstants.MediaType.IMAGE
				: IConstants.MediaType.VIDEO;
		this.realPath = object.getString("from_path");
		this.thumbPath = object.getString("thumb_path");
		this.rotation = object.getInt("rotation");
		this.size = object.getLong("file_size");
	}

	public long getId() {
		return id;
	}

	public String getAlbumName() {
		return this.albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		// realPath must not be null, because new File(null) throws. The title becomes the last
		// path segment, for example "b.jpg" from "/a/b.jpg".
		this.realPath = realPath;
		File file = new File(realPath);
		this.title = file.getName();
		isSdCard = StorageUtils.isExternalStorageRemovable(file);
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public String getFileName() {
		// When no file name is set, a new name is made from the current time on each call, so two
		// calls can return different names.
		return fileName != null ? fileName : "Vid"
				+ System.currentTimeMillis();
	}

	public String getTitle() {
		return title;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public String getJson() {
		// A parsed or already-built object is returned unchanged, so setter calls made afterwards
		// do not show up in the JSON.
		if (object != null) {
			return object.toString();
		} else {
			JSONObject object = new JSONObject();
			try {
				object.put("_id", this.id);
				object.put("mediaId", this.getMediaId());
				object.put("album_id", this.getAlbumId());
				object.put("album", this.getAlbumName());
				object.put("dest_path", this.getDestPath());
				object.put("file_ext", this.getFileExt());
				object.put("file_name", this.getFileName());
				object.put("file_type", this.getMimeType());
				// Throws NullPointerException if mediaType was never set; the exception is
				// swallowed below, leaving the later keys out of the cached JSON.
				object.put("type", this.getMediaType().getType());
				object.put("from_path", this.getRealPath());
				object.put("thumb_path", this.getThumbPath());
				object.put("rotation", this.getRotation());
				object.put("file_size", this.size);
			} catch (Exception ex) {
			}
			this.object = object;
			return object.toString();
		}
	}

	/**
	 * Builds a row for the vault database; realPath and mediaType must both be set, or this
	 * throws.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(MEDIA_ID, this.getMediaId());
		values.put(BUCKET_ID, this.getAlbumId());
		values.put(BUCKET_DISPLAY_NAME, this.getAlbumName());
		values.put(DEST_PATH, this.getDestPath());
		values.put(FILE_EXTENSION, this.getFileExt());
		values.put(TITLE, this.getFileName());
		values.put(MIME_TYPE, this.getMimeType());
		values.put(TYPE, this.getMediaType().getType());
		values.put(REAL_PATH, this.getRealPath());
		// Stores the source folder; getParent returns null for a path with no separator, such as
		// "b.jpg".
		values.put(REAL_PARENT_PATH, new File(this.getRealPath())
				.getParent());
		values.put(MEDIA_COLUMN_THUMB_PATH, this.getThumbPath());
		// Unlike getJson, this goes through getARotation, which may read the rotation from the
		// file and store it in the field.
		values.put(ROTATION, this.getARotation());
		values.put(SIZE, this.size);
		return values;
	}

	private int getARotation() {
		// Zero means unknown, so it is read from the file at realPath and stored; if the file's
		// rotation really is 0, it is read again on each call.
		if (rotation == 0) {
			rotation = ImageUtils.getInstance().getRotation(realPath);
		}
		return rotation;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
		// Any MIME type containing "video", such as "video/mp4", gives VIDEO; everything else,
		// such as "image/png", gives IMAGE. mimeType must not be null.
		if (mimeType.contains("video")) {
			setMediaType(IConstants.MediaType.VIDEO);
		} else {
			setMediaType(IConstants.MediaType.IMAGE);
		}
	}

	public String getSize() {
		// Returns the byte count as decimal text, for example 2048 becomes "2048".
		return this.size + "";
	}

	public void setSize(long size) {
		this.size = size;
	}

	public IConstants.MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(IConstants.MediaType mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	public String toString() {
		// Returns only the album id as text, for example "42".
		return this.albumId+"";
	}

	public boolean isSdCard() {
		return isSdCard;
	}

	public void setSdCard(boolean isSdCard) {
		this.isSdCard = isSdCard;
	}

	@Override
	public int compareTo(VaultItem another) {
		// Orders by album name, lower-casing both names in the default locale. Both names must be
		// non-null.
		int value = this.albumName.toLowerCase(Locale.getDefault()).compareTo(
				another.albumName.toLowerCase(Locale.getDefault()));
		return value;
	}

	@Override
	public int hashCode() {
		// Gives the same identity-based hash as Object; equals is not overridden either, so the
		// two stay consistent.
		return super.hashCode();
	}
}
