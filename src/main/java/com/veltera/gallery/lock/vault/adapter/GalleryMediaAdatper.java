/*
 * Shows the images or videos of one album as grid or list rows, or a loading or empty row when
 * there are none, and tracks a multi-selection by list position. It implements IBaseAdapter so
 * GalleryItemActivity can fill and clear the list, switch layout, and read or change the
 * selection. Taps are handed to the activity's onListItemSelect with the row's position rather
 * than handled here. Selected positions sit in a SparseBooleanArray beside the item list, and each
 * change to the selection redraws every row so the selected overlay follows it.
 */
package com.veltera.gallery.lock.vault.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.GalleryItemActivity;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.lazy.VaultImageLoader;
import com.veltera.gallery.lock.vault.model.VaultItem;

import java.util.ArrayList;
import java.util.List;

public class GalleryMediaAdatper extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IBaseAdapter {
    private final List<VaultItem> mItems;

    private final VaultImageLoader imageLoader;
    private final GalleryItemActivity activity;

    private boolean isLoading = false;
    private final int type;
    private int displayType = 0;

    /**
     * Keys are list positions and only true values are stored, so size() is the selected count;
     * the keys hold only while the list order stays as it was when they were set.
     */
    private SparseBooleanArray mSelectedItemsIds;


    public GalleryMediaAdatper(final GalleryItemActivity activity, final int type) {
        this.type = type;
        imageLoader = VaultImageLoader.getInstance();
        this.activity = activity;
        mItems = new ArrayList<VaultItem>();
        mSelectedItemsIds = new SparseBooleanArray();
        isLoading = true;
    }

    public GalleryMediaAdatper(final GalleryItemActivity activity, final VaultImageLoader imageLoader, final int type) {
        this.type = type;
        this.imageLoader = imageLoader;
        this.activity = activity;
        mItems = new ArrayList<VaultItem>();
        mSelectedItemsIds = new SparseBooleanArray();
        isLoading = true;
    }


    @Override
    public int getItemCount() {
        // No items still gives one row, for the loader or empty message.
        int count = getCount();
        if (count == 0) {
            count = 1;
        }
        return count;
    }


    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            // The tag is the Integer position recorded at bind time.
            int pos = (Integer) v.getTag();
            activity.onListItemSelect(pos);
        }
    };


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        RecyclerView.ViewHolder holder = null;
        if (viewType == VIEW_TYPE_GRID) {

            view = LayoutInflater.from(activity).inflate(R.layout.v_row_image_item, parent, false);
            holder = new AlbumViewHolder(view);
            holder.itemView.setOnClickListener(mItemClickListener);

        } else if (viewType == VIEW_TYPE_LIST) {

            view = LayoutInflater.from(activity).inflate(R.layout.layout_row_album, parent, false);
            holder = new AlbumViewHolder(view);
            holder.itemView.setOnClickListener(mItemClickListener);

        } else {
            if (viewType == VIEW_TYPE_LOADER) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            } else {
                view = LayoutInflater.from(activity).inflate(R.layout.item_empty, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.tvEmpty);
                // Type 0 gets the no-images message, and any other type the no-videos message.
                tv.setText(type == 0 ? R.string.msg_no_image : R.string.msg_no_video);
            }
            holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_GRID || getItemViewType(position) == VIEW_TYPE_LIST) {
            AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
            bindDefaultFeedItem(position, holder);
            // The position is tagged after binding, so the click listener reads the row's index.
            holder.itemView.setTag(position);
        }
    }


    private void bindDefaultFeedItem(int position, AlbumViewHolder holder) {

        VaultItem item = mItems.get(position);

        if (item != null) {

            if (holder.tvName != null) {
                holder.tvName.setText(item.getFileName());
            }

            if (holder.itemType != null) {
                holder.itemType.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
            }

            if (holder.sd != null) {
                holder.sd.setVisibility(item.isSdCard() ? View.VISIBLE : View.INVISIBLE);
            }

            // Type 1 loads thumbnails with a "video:" prefix; the item's own path is not changed.
            if (type == 1) {
                imageLoader.DisplayImage("video:" + item.getThumbPath(), holder.img);
            } else {
                imageLoader.DisplayImage(item.getThumbPath(), holder.img);
            }


            try {
                // SparseBooleanArray.get returns false for a missing key, so unselected rows hide
                // the overlay. If a layout has no selected_view, the failure is caught and logged
                // and the row is left unmarked.
                boolean isSelected = mSelectedItemsIds.get(position);
                holder.selected_view.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }


    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }


    /**
     * Neither addItems nor clearDatas notifies the view, so call refresh afterwards.
     */
    @Override
    public void addItems(final List<VaultItem> items) {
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


    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            if (isLoading && getCount() == 0) {
                return IBaseAdapter.VIEW_TYPE_LOADER;
            }
            int vSize = getCount();
            if (vSize != 0) {
                return displayType;
            }
        }
        return IBaseAdapter.VIEW_TYPE_EMPTY;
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
    public void toggleSelection(int position) {
        // Flips one position, for example 3 unselected becomes selected and a second call removes
        // it again.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    @Override
    public void removeSelection() {
        // A fresh empty array drops every selection at once.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Matches against the MediaStore id, not a list position. It returns right after removing, so
     * the loop never goes on over the changed list. Returns null when no id matches.
     */
    @Override
    public VaultItem remove(long mediaId) {
        for (VaultItem item : mItems) {
            if (item.getMediaId() == mediaId) {
                mItems.remove(item);
                notifyDataSetChanged();
                return item;
            }
        }
        return null;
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
        // Deleting on false keeps only true entries, which getSelectedCount relies on.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }


    @Override
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    @Override
    public void selectAll() {
        // Existing keys are overwritten, so four items always give keys 0 to 3 and a count of 4.
        for (int i = 0; i < mItems.size(); i++) {
            mSelectedItemsIds.put(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isAllSelected() {
        // Compares counts only, so an empty list with nothing selected counts as all selected.
        return getSelectedCount() == getCount();
    }

    @Override
    public void setDisplayType(int type) {
        this.displayType = type;
        notifyDataSetChanged();
    }

    @Override
    public VaultItem getItem(int position) {
        return mItems.get(position);
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        final TextView tvEmpty;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            tvEmpty = (TextView) itemView.findViewById(R.id.tvEmpty);
        }

    }

    /**
     * Name, type icon and SD badge are null-checked when binding, selected_view failures are
     * caught, and img is used unchecked, so both row layouts need adapter_image.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private ImageView img;
        private ImageView itemType;
        private ImageView sd;
        private View selected_view;


        public AlbumViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.adapter_title);
            img = (ImageView) itemView.findViewById(R.id.adapter_image);

            itemType = (ImageView) itemView.findViewById(R.id.adapter_type);
            selected_view = itemView.findViewById(R.id.selected_view);

            sd = (ImageView) itemView.findViewById(R.id.adapter_sd);

        }


    }
}
