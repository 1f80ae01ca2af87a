/*
 * Holds one album's id, name, item count, thumbnail path and rotation, and converts it to and from
 * JSON. The string constructor reads album_id, album and thumb_path, and reads rotation with a
 * default of 0. getJson writes the same keys and caches the JSONObject it builds. count is never
 * part of the JSON.
 */
package com.veltera.gallery.lock.vault.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumItem {
	private long id;
	private String name = "";
	private int count = 0;
	private String thumb = null;
	int rotation = 0;
	private JSONObject object;

	public AlbumItem() {
	}

	/**
	 * Throws JSONException if album_id, album or thumb_path is missing; a missing rotation becomes
	 * 0.
	 */
	public AlbumItem(String extra) throws JSONException {
		object = new JSONObject(extra);
		this.id = object.getLong("album_id");
		this.name = object.getString("album");
		this.thumb = object.getString("thumb_path");
		this.rotation = object.optInt("rotation", 0);
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		// A zero count is left out: "Trip" with 5 gives "Trip 5", but with 0 it gives "Trip " with
		// a trailing space.
		return this.name + " " + (this.count == 0 ? "" : this.count);
	}

	public void setDisplayName(String name) {
		this.name = name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return this.count;
	}

	public String getCountText() {
		return " " + (this.count == 0 ? "" : this.count);
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getRotation() {
		return this.rotation;
	}

	/**
	 * Once an object exists, whether parsed or built earlier, it is returned as it is, so setter
	 * calls made afterwards do not show up in the JSON.
	 */
	public String getJson() {
		if (object != null) {
			return object.toString();
		} else {
			JSONObject object = new JSONObject();
			try {
				object.put("album_id", this.id);
				object.put("album", this.name);
				object.put("thumb_path", this.thumb);
				object.put("rotation", this.rotation);
			} catch (Exception ex) {
			}
			// Caches the built object; later calls return this copy instead of rebuilding it.
			this.object = object;
			return object.toString();
		}
	}
}
