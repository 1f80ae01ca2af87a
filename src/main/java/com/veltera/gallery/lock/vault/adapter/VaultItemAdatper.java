/*
 * Feeds VaultItemActivity's RecyclerView with the items of one album and tracks a multi-selection.
 * Loading, empty-placeholder and grid or list rows follow the same rules as the album adapter: the
 * list starts loading, an empty list reports one placeholder row, and real rows use the display
 * type. Taps and long presses are forwarded to the activity's onItemClick and onListItemSelect
 * with the adapter position. Selection state lives in a SparseBooleanArray keyed by position and
 * drives the selected overlay on bind. Its keys are positions, not item ids, so after a removal
 * they refer to whatever item now sits at those positions until removeSelection clears them.
 */
package com.veltera.gallery.lock.vault.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.VaultItemActivity;
import com.veltera.gallery.lock.vault.lazy.VaultImageLoader;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VaultItemAdatper extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> implements IBaseAdapter {
	private final List<VaultItem> mItems;
	private final VaultImageLoader imageLoader;
	private final VaultItemActivity activity;
	private final int type;
	private boolean isLoading = false;
	private int displayType = 0;
	/**
	 * Maps a position to true for each selected row. Unselected positions are deleted rather than
	 * stored as false, so size() equals the number of stored selections.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	public VaultItemAdatper(VaultItemActivity activity, int type) {
		this.type = type;
		this.imageLoader = VaultImageLoader.getInstance();
		this.activity = activity;
		mItems = new ArrayList<VaultItem>();
		mSelectedItemsIds = new SparseBooleanArray();
		isLoading = true;
	}

	/**
	 * An empty list still reports one placeholder row, so zero items gives count 1.
	 */
	public int getItemCount() {
		int count = getCount();
		if (count == 0)
			count = 1;
		return count;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;
		if (viewType == VIEW_TYPE_GRID) {
			view = LayoutInflater.from(activity).inflate(
					R.layout.v_row_image_item, parent, false);
			holder = new AlbumViewHolder(view);
			// Both listeners depend on the holder tag that onBindViewHolder sets.
			holder.itemView.setOnClickListener(mItemClickListener);
			holder.itemView.setOnLongClickListener(mItemLongClickListener);
		} else if (viewType == VIEW_TYPE_LIST) {
			view = LayoutInflater.from(activity).inflate(
					R.layout.layout_row_album, parent, false);
			holder = new AlbumViewHolder(view);
			holder.itemView.setOnClickListener(mItemClickListener);
			holder.itemView.setOnLongClickListener(mItemLongClickListener);
		} else if (viewType == VIEW_TYPE_LOADER) {
			view = LayoutInflater.from(activity).inflate(R.layout.item_loading,
					parent, false);
		} else {
			view = LayoutInflater.from(activity).inflate(R.layout.item_empty,
					parent, false);
			TextView tv = (TextView) view.findViewById(R.id.tvEmpty);
			if (tv != null)
				tv.setText(type == 0 ? R.string.msg_no_image
						: R.string.msg_no_video);
			ImageView img = (ImageView) view.findViewById(R.id.imgEmpty);
			if (img != null) {
				img.setImageResource(type == 0 ? R.drawable.photo_oops
						: R.drawable.video_oops);
			}
		}
		if (viewType != VIEW_TYPE_GRID && viewType != VIEW_TYPE_LIST) {
			holder = new EmptyViewHolder(view);
		}
		return holder;
	}

	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		if (getItemViewType(position) == VIEW_TYPE_GRID || getItemViewType(position) == VIEW_TYPE_LIST) {
			AlbumViewHolder holder = (AlbumViewHolder) viewHolder;

			bindDefaultFeedItem(position, holder);
			holder.itemView.setTag(holder);
		}
	}

	/**
	 * Besides the title and type badge, this shows the sd badge when isSdCard() is true and the
	 * selected overlay when the position is in the selection map. Thumbnail keys match the album
	 * adapter's, so thumb x with rotation 180 gives ecrypted:x:180.
	 */
	private void bindDefaultFeedItem(int position, AlbumViewHolder holder) {
		VaultItem item = mItems.get(position);
		if (item != null) {
			if (holder.tvName != null)
				holder.tvName.setText(item.getTitle());

			if (holder.itemType != null)
				holder.itemType.setVisibility(type == 1 ? View.VISIBLE
						: View.INVISIBLE);

			if (holder.sd != null)
				holder.sd.setVisibility(item.isSdCard() ? View.VISIBLE
						: View.INVISIBLE);

			if (type == 0) {
				imageLoader.DisplayImage("ecrypted:" + item.getThumbPath() + ":"
						+ item.getRotation(), holder.img);
			} else if (type == 1) {
				imageLoader.DisplayImage(
						"ecryptedVid:" + item.getThumbPath(), holder.img);
			}
			// Any exception while setting the overlay, such as one from a layout without
			// selected_view, is ignored, and the fields bound before it keep their values.
			try {
				boolean isSelected = mSelectedItemsIds.get(position);
				holder.selected_view
						.setVisibility(!isSelected ? View.INVISIBLE
								: View.VISIBLE);
			} catch (Exception e) {

			}
		}
	}

	public static class AlbumViewHolder extends RecyclerView.ViewHolder {
		private TextView tvName;
		private ImageView img;
		private ImageView itemType;
		private View selected_view;
		private ImageView sd;
		
		public AlbumViewHolder(View itemView) {
			super(itemView);
			tvName = (TextView) itemView.findViewById(R.id.adapter_title);
			img = (ImageView) itemView.findViewById(R.id.adapter_image);
			itemType = (ImageView) itemView.findViewById(R.id.adapter_type);
			selected_view = itemView.findViewById(R.id.selected_view);
			sd = (ImageView) itemView.findViewById(R.id.adapter_sd);
		}
	}

	public static class EmptyViewHolder extends RecyclerView.ViewHolder {
		final TextView tvEmpty;

		public EmptyViewHolder(View itemView) {
			super(itemView);
			tvEmpty = (TextView) itemView.findViewById(R.id.tvEmpty);
		}

	}

	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				AlbumViewHolder holder = (AlbumViewHolder) v.getTag();
				int pos = holder.getAdapterPosition();
				// The activity receives the raw adapter position, which is NO_POSITION for a row
				// whose position is not known yet, together with the whole row view rather than
				// the thumbnail.
				VaultItemAdatper.this.activity.onItemClick(pos, holder.itemView);
			}
		}
	};

	private View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press. A row without a tag returns false and leaves
			// the event to the view.
			boolean isFindHolder = false;
			if (v.getTag() != null) {
				AlbumViewHolder holder = (AlbumViewHolder) v.getTag();
				int pos = holder.getAdapterPosition();
				VaultItemAdatper.this.activity.onListItemSelect(pos);
				isFindHolder = true;
			}

			return isFindHolder;
		}

	};

	public int getCount() {
		return mItems.size();
	}

	@Override
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	@Override
	public void addItems(List<VaultItem> items) {
		mItems.addAll(items);
	}

	@Override
	public void clearDatas() {
		mItems.clear();
	}

	@Override
	public void refresh() {
		notifyDataSetChanged();
	}

	// loading, empty, otherwise the current display type
	@Override
	public int getItemViewType(int position) {
		int type = VIEW_TYPE_EMPTY;
		if (mItems != null) {
			if (isLoading && mItems.size() == 0) {
				type = VIEW_TYPE_LOADER;
			} else if (mItems.size() != 0) {
				type = displayType;
			}
		}
		return type;
	}

	@Override
	public int getViewType(int position) {
		return getItemViewType(position);
	}

	@Override
	public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
		return this;
	}

	@Override
	public List<VaultItem> getAllData() {
		return mItems;
	}

	@Override
	public synchronized void toggleSelection(int position) {
		// Flips the stored state. get returns false for absent positions, so an unselected
		// position becomes selected and a selected one is removed.
		selectView(position, !mSelectedItemsIds.get(position));
	}

	public void remove(VaultItem object) {
		mItems.remove(object);
		notifyDataSetChanged();
	}

	@Override
	public void removeSelection() {
		// Replacing the map drops every selection, including keys beyond the current list, before
		// the full rebind.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	@Override
	public VaultItem remove(long id) {
		VaultItem object = null;
		Iterator<VaultItem> iterator = mItems.iterator();
		while (iterator.hasNext()) {
			VaultItem item = iterator.next();
			if (item.getId() == id) {
				object = item;
				mItems.remove(item);
				notifyDataSetChanged();
				break;
			}
		}
		return object;
	}

	@Override
	public ArrayList<VaultItem> getSelected() {
		ArrayList<VaultItem> dataT = new ArrayList<VaultItem>();
		for (int i = 0; i < mItems.size(); i++) {
			if (mSelectedItemsIds.get(i)) {
				dataT.add(mItems.get(i));
			}
		}
		return dataT;
	}

	private void selectView(int position, boolean value) {
		// Negative positions such as RecyclerView.NO_POSITION change nothing and trigger no
		// rebind.
		if (position >= 0) {
			if (value) {
				mSelectedItemsIds.put(position, value);
			} else {
				mSelectedItemsIds.delete(position);
			}
			notifyDataSetChanged();
		}

	}

	@Override
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	@Override
	public void selectAll() {
		// Marks positions 0 to size-1, so 5 items stores keys 0 through 4.
		for (int i = 0; i < mItems.size(); i++) {
			mSelectedItemsIds.put(i, true);
		}
		notifyDataSetChanged();
	}

	public void deSelectAll() {
		// Clears only the positions inside the current list, so stored keys beyond its end remain
		// and still count in getSelectedCount.
		for (int i = 0; i < mItems.size(); i++) {
			mSelectedItemsIds.delete(i);
		}
		notifyDataSetChanged();
	}

	@Override
	public boolean isAllSelected() {
		// Compares counts, not positions. With 3 items selected at 0, 1 and 2 this returns true,
		// and an empty list with nothing selected also returns true.
		return getSelectedCount() == getCount();
	}

	@Override
	public void setDisplayType(int type) {
		displayType = type;
		notifyDataSetChanged();
	}

	/**
	 * Throws IndexOutOfBoundsException for positions outside the list, including the placeholder
	 * position 0 of an empty list.
	 */
	public VaultItem getItem(int position) {
		return mItems.get(position);

	}
}
