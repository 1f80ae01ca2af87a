/*
 * Feeds a RecyclerView of vault albums for one media kind, where type 0 selects images and 1
 * selects videos. The item list starts empty and in the loading state. Callers fill it with
 * addItems or empty it with clearDatas, then call refresh. setLoading decides whether an empty
 * list shows a loader row or an empty-state row, and getItemCount reports one row for an empty
 * list so that placeholder appears. getItemViewType picks loader, empty, or the grid or list
 * layout set through setDisplayType, and a tap on an album row opens VaultItemActivity with a
 * scene transition from its thumbnail.
 */
package com.veltera.gallery.lock.vault.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.VaultItemActivity;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.fragments.VaultAlbumFragment;
import com.veltera.gallery.lock.vault.lazy.VaultImageLoader;
import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.pref.SettingPreference;

import java.util.ArrayList;
import java.util.List;

public class VaultAlbumAdapter extends
RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * addItems and clearDatas change this list without notifying the RecyclerView, so refresh has
	 * to follow before the change appears on screen.
	 */
	private final List<AlbumItem> mItems;
	private VaultImageLoader imageLoader;
	private Activity activity;

	/**
	 * 0 picks image strings, keys and drawables. Any other value gets the video strings in the
	 * empty row, but only 1 loads video thumbnails and shows the type badge.
	 */
	private int type = 0;
	private boolean isLoading = false;
	/**
	 * View type returned for every real album row. onCreateViewHolder builds album holders only
	 * for IBaseAdapter.VIEW_TYPE_GRID and VIEW_TYPE_LIST, so it is expected to be one of those
	 * two.
	 */
	private int displayType = 0;

	/**
	 * When false, every album shows the lock icon instead of a loaded thumbnail. It is seeded from
	 * the album-preview setting and changed through setAlbum.
	 */
	private boolean showThumb = true;

	public VaultAlbumAdapter(VaultAlbumFragment fragment, VaultImageLoader imageLoader, int type) {
		this.type = type;
		this.imageLoader = imageLoader;
		mItems = new ArrayList<AlbumItem>();
		this.activity = fragment.getActivity();
		showThumb = SettingPreference.getInstance().isAlbumPreview();
		// Starting in the loading state makes the first layout show the loader row until
		// setLoading(false) and a refresh follow.
		isLoading = true;
	}

	/**
	 * An empty list still reports one row, so zero albums gives count 1 and position 0 renders the
	 * loader or empty placeholder that getItemViewType chooses.
	 */
	public int getItemCount() {
		int count = getCount();
		if (count == 0)
			count = 1;
		return count;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;
		// Grid and list are the two layouts picked by setDisplayType. Both produce clickable album
		// cells.
		if (viewType == IBaseAdapter.VIEW_TYPE_GRID) {
			view = LayoutInflater.from(activity).inflate(
					R.layout.v_row_album_item, parent, false);
			holder = new AlbumViewHolder(view);
			holder.itemView.setOnClickListener(mItemClickListener);
		} else if (viewType == IBaseAdapter.VIEW_TYPE_LIST) {
			view = LayoutInflater.from(activity).inflate(
					R.layout.layout_row_album, parent, false);
			holder = new AlbumViewHolder(view);
			holder.itemView.setOnClickListener(mItemClickListener);
		} else if (viewType == IBaseAdapter.VIEW_TYPE_LOADER) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_loading, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_empty, parent, false);
			TextView tv = (TextView) view.findViewById(R.id.tvEmpty);
			// The empty message and picture follow the adapter's media type, so an image vault and
			// a video vault each show their own empty state.
			tv.setText(type == 0 ? R.string.msg_no_v_image: R.string.msg_no_v_video);
			ImageView img = (ImageView) view.findViewById(R.id.imgEmpty);
			if (img != null) {
				img.setImageResource(type == 0 ? R.drawable.photo_oops: R.drawable.video_oops);
			}
		}
		// Loader and empty rows share EmptyViewHolder, which onBindViewHolder never binds.
		if (viewType != IBaseAdapter.VIEW_TYPE_GRID && viewType != IBaseAdapter.VIEW_TYPE_LIST) {
			holder = new EmptyViewHolder(view);
		}
		return holder;
	}

	/**
	 * Placeholder rows need no binding. The holder is stored as the row's tag, which the click
	 * listener reads back to find the adapter position. If the position is past the end of the
	 * item list, the exception stops the bind before the tag is set, and that row then ignores
	 * taps.
	 */
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (getItemViewType(position) == IBaseAdapter.VIEW_TYPE_GRID || getItemViewType(position) == IBaseAdapter.VIEW_TYPE_LIST) {
			AlbumViewHolder holder = (AlbumViewHolder) viewHolder;

			try {
				bindDefaultFeedItem(position, holder);
				holder.itemView.setTag(holder);
			} catch (IndexOutOfBoundsException e) {

			}
		}
	}
	

	/**
	 * Checks the title, count and type badge views because the grid and list layouts may lack
	 * them. The image key joins the prefix, thumb and rotation with colons: thumb abc with
	 * rotation 90 gives ecrypted:abc:90, while videos use ecryptedVid: plus the thumb.
	 */
	private void bindDefaultFeedItem(int position, AlbumViewHolder holder) throws IndexOutOfBoundsException {
		AlbumItem item = mItems.get(position);

		if (item != null) {
			if (holder.tvName != null)
				holder.tvName.setText(item.getName());

			if (holder.tvCount != null)
				holder.tvCount.setText(item.getCountText());

			if (holder.itemType != null)
				holder.itemType.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
			
			if (!showThumb) {
				holder.img.setImageResource(R.drawable.icon_lock);
			} else if (type == 0) {
				imageLoader.DisplayImage("ecrypted:" + item.getThumb() + ":" + item.getRotation(), holder.img);
			} else if (type == 1) {
				imageLoader.DisplayImage("ecryptedVid:" + item.getThumb(), holder.img);
			}

		}

	}
	
	/**
	 * Passes the album JSON, the same thumbnail key used when binding, the media type and a
	 * transition name made from the position, so position 3 gives view_trans3. The name is set on
	 * the tapped view so the scene transition and the started activity pair the same element, and
	 * the result returns to the activity under request code 235.
	 */
	public void onItemClick(int pos, View v) {
		AlbumItem item = mItems.get(pos);
		Intent in = new Intent(activity, VaultItemActivity.class);
		in.putExtra("json", item.getJson());
		if (type == 0) {
			in.putExtra("thumb_path", "ecrypted:" + item.getThumb() + ":" + item.getRotation());
		} else {
			in.putExtra("thumb_path", "ecryptedVid:" + item.getThumb());
		}
		in.putExtra(IConstants.EXTRA_MEDIA_TYPE, type);
		String transitionName = "view_trans"+pos;
		ViewCompat.setTransitionName(v, transitionName);
		in.putExtra("transition", transitionName);
		ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v,transitionName);
		ActivityCompat.startActivityForResult(activity, in, 235,
				transitionActivityOptions.toBundle());
	}

	/**
	 * Any of these lookups yields null when the inflated layout has no view with that id.
	 */
	public static class AlbumViewHolder extends RecyclerView.ViewHolder {
		private TextView tvName;
		private ImageView img;
		private TextView tvCount;
		private ImageView itemType;

		public AlbumViewHolder(View itemView) {
			super(itemView);
			tvName = (TextView) itemView.findViewById(R.id.adapter_title);
			img = (ImageView) itemView.findViewById(R.id.adapter_image);
			tvCount = (TextView) itemView.findViewById(R.id.adapter_subtitle);
			itemType = (ImageView) itemView.findViewById(R.id.adapter_type);
		}
		
		

	}

	public static class EmptyViewHolder extends RecyclerView.ViewHolder {
		final TextView tvEmpty;

		public EmptyViewHolder(View itemView) {
			super(itemView);
			tvEmpty = (TextView) itemView.findViewById(R.id.tvEmpty);
		}

	}

	/**
	 * Reads back the holder that onBindViewHolder stored as the tag. Rows that were never bound
	 * have no tag, so their taps do nothing.
	 */
	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				AlbumViewHolder holder = (AlbumViewHolder) v.getTag();
				int pos = holder.getAdapterPosition();
				// The thumbnail, not the whole row, is the shared element of the transition. A tap
				// between a refresh and the next layout has no position yet and is dropped.
				if (pos != RecyclerView.NO_POSITION)
					VaultAlbumAdapter.this.onItemClick(pos, holder.img);
			}
		}
	};



	public int getCount() {
		return mItems.size();
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	/**
	 * 设置专辑，相片预览
	 */

	public void setAlbum(boolean show) {
		// Rebinds all rows only when the flag actually changes, so repeated calls with the same
		// value trigger no redraw.
		if (show != showThumb) {
			showThumb = show;
			notifyDataSetChanged();
		}
	}

	public void addItems(List<AlbumItem> items) {
		mItems.addAll(items);
	}

	public void clearDatas() {
		mItems.clear();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	// loading, empty, otherwise the current display type
	public int getItemViewType(int position) {
		int type = IBaseAdapter.VIEW_TYPE_EMPTY;
		if (mItems != null) {
			// The loading flag matters only while the list is empty. Once items exist, they show
			// whatever the flag says.
			if (isLoading && mItems.size() == 0) {
				type = IBaseAdapter.VIEW_TYPE_LOADER;
			} else if (mItems.size() != 0) {
				type = displayType;
			}
		}
		return type;
	}

	public void setDisplayType(int type) {
		displayType = type;
		notifyDataSetChanged();
	}
}
