/*
 * Shows albums in a RecyclerView as grid or list rows, or a single loading or empty-message row
 * when there are none. The activity fills the list with clearDatas and addItems, then calls
 * refresh, and switches the placeholder with setLoading. When type is 1, thumbnails load with a
 * "video:" prefix and rows show the type icon. Tapping an album opens GalleryItemActivity for it
 * with a shared-element transition on the thumbnail, and waits for a result with request code 2.
 */
package com.veltera.gallery.lock.vault.adapter;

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

import com.veltera.gallery.lock.vault.GalleryAlbumActivity;
import com.veltera.gallery.lock.vault.GalleryItemActivity;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.common.IConstants;
import com.veltera.gallery.lock.vault.lazy.VaultImageLoader;
import com.veltera.gallery.lock.vault.model.AlbumItem;
import com.veltera.gallery.lock.vault.pref.SettingPreference;

import java.util.ArrayList;
import java.util.List;

public class GalleryAlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<AlbumItem> mItems;
    private GalleryAlbumActivity activity;

    private VaultImageLoader imageLoader;
    /**
     * Media type forwarded to the item screen; 1 adds the "video:" thumbnail prefix and shows the
     * type icon.
     */
    private int type = 0;
    /**
     * True from construction until setLoading(false); while it is true and the list is empty, the
     * single row is the loader instead of the empty message.
     */
    private boolean isLoading = false;
    /**
     * Returned as the view type of every album row, so it must be VIEW_TYPE_GRID or VIEW_TYPE_LIST
     * for those rows to be bound.
     */
    private int displayType = 0;

    /**
     * Read from settings at construction and changed through setAlbum; when false, rows show a
     * lock icon in place of thumbnails.
     */
    private boolean showThumb = true;

    public GalleryAlbumAdapter(final GalleryAlbumActivity activity, final int type) {
        this.type = type;
        imageLoader = VaultImageLoader.getInstance();

        mItems = new ArrayList<AlbumItem>();
        this.activity = activity;

        this.showThumb = SettingPreference.getInstance().isAlbumPreview();
        isLoading = true;
    }

    public GalleryAlbumAdapter(final GalleryAlbumActivity activity, final VaultImageLoader imageLoader, final int type) {
        this.type = type;
        this.imageLoader = imageLoader;
        mItems = new ArrayList<AlbumItem>();
        this.activity = activity;
        this.showThumb = SettingPreference.getInstance().isAlbumPreview();
        isLoading = true;
    }


    @Override
    public int getItemCount() {
        // With no albums the count is 1 rather than 0, so the loader or empty row has a slot: 0
        // albums give 1 row, 5 albums give 5.
        int count = getCount();
        if (count == 0) {
            count = 1;
        }
        return count;
    }


    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is set only after a successful bind, so a row that was never bound ignores
            // taps.
            if (v.getTag() == null) {
                return;
            }
            AlbumViewHolder holder = (AlbumViewHolder) v.getTag();
            int pos = holder.getAdapterPosition();
            // A tap between a refresh and the next layout has no position yet and is dropped.
            if (pos != RecyclerView.NO_POSITION) {
                onItemClick(pos, holder.img);
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        RecyclerView.ViewHolder holder = null;
        if (viewType == IBaseAdapter.VIEW_TYPE_GRID) {

            view = LayoutInflater.from(activity).inflate(R.layout.v_row_album_item, parent, false);
            holder = new AlbumViewHolder(view);
            // Grid and list rows share one listener, which finds the holder through the view's
            // tag.
            holder.itemView.setOnClickListener(mItemClickListener);

        } else if (viewType == IBaseAdapter.VIEW_TYPE_LIST) {
            view = LayoutInflater.from(activity).inflate(R.layout.layout_row_album, parent, false);
            holder = new AlbumViewHolder(view);
            holder.itemView.setOnClickListener(mItemClickListener);
        } else {
            if (viewType == IBaseAdapter.VIEW_TYPE_LOADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
                TextView tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
                tvEmpty.setText(R.string.msg_no_album);
            }
            // Loader and empty rows get no click listener, so taps on them do nothing.
            holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only album rows are bound; placeholder rows need no data.
        if (getItemViewType(position) == IBaseAdapter.VIEW_TYPE_GRID || getItemViewType(position) == IBaseAdapter.VIEW_TYPE_LIST) {
            AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
            try {
                bindDefaultFeedItem(position, holder);
                holder.itemView.setTag(holder);
            } catch (IndexOutOfBoundsException exc) {
            }

        }
    }


    private void bindDefaultFeedItem(int position, AlbumViewHolder holder) throws IndexOutOfBoundsException {

        AlbumItem item = mItems.get(position);

        if (item != null) {

            if (holder.tvName != null) {
                holder.tvName.setText(item.getName());
            }
            if (holder.tvCount != null) {
                holder.tvCount.setText(item.getCountText());
            }

            if (holder.itemType != null) {
                holder.itemType.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
            }
            String path = item.getThumb();
            // With previews off the lock icon is shown, and with no thumbnail the image is
            // cleared. No load runs then, so the tag is cleared too: a load still running for the
            // recycled view's previous album must not land here.
            if (!showThumb || path == null) {
                holder.img.setTag(null);
                holder.img.setImageResource(showThumb ? 0 : R.drawable.icon_lock);
            } else {

                // The prefix is added only for loading, and the stored thumbnail path is left
                // unchanged.
                if (type == 1) {
                    path = "video:" + path;
                }
                imageLoader.DisplayImage(path, holder.img);
            }

        }


    }

    /**
     * pos must be a current index into mItems, or get throws; the clicked thumbnail view becomes
     * the shared element.
     */
    public void onItemClick(int pos, View v) {
        AlbumItem item = mItems.get(pos);


        Intent in = new Intent(activity, GalleryItemActivity.class);
        in.putExtra("json", item.getJson());
        String path = item.getThumb();
        if (path != null) {
            if (type == 1) {
                path = "video:" + path;
            }
            in.putExtra("thumb_path", path);
        }
        in.putExtra(IConstants.EXTRA_MEDIA_TYPE, type);
        // The name is unique per position, for example "view_trans3" for the fourth album, and is
        // passed on so the next screen can use the same name.
        String transitionName = "view_trans" + pos;
        ViewCompat.setTransitionName(v, transitionName);
        in.putExtra("transition", transitionName);
        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, transitionName);

        ActivityCompat.startActivityForResult(activity, in, 2, transitionActivityOptions.toBundle());


    }


    public int getCount() {
        return mItems.size();
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Redraws only when the preview setting actually changes.
     */
    public void setAlbum(final boolean show) {
        if (show != showThumb) {
            this.showThumb = show;
            notifyDataSetChanged();
        }

    }

    /**
     * addItems and clearDatas do not notify the view; call refresh afterwards.
     */
    public void addItems(final List<AlbumItem> items) {
        mItems.addAll(items);
    }

    public void clearDatas() {
        mItems.clear();

    }

    public void refresh() {
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // position is ignored, so every row has the same type: loading with no items gives LOADER,
        // any items give displayType whatever isLoading is, and no items while not loading give
        // EMPTY.
        if (mItems != null) {
            if (isLoading && mItems.size() == 0) {
                return IBaseAdapter.VIEW_TYPE_LOADER;
            }
            int vSize = mItems.size();
            if (vSize != 0) {
                return displayType;
            }
        }
        return IBaseAdapter.VIEW_TYPE_EMPTY;
    }

    /**
     * The redraw recreates the rows with the layout for the new type.
     */
    public void setDisplayType(int type) {
        this.displayType = type;
        notifyDataSetChanged();
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        final TextView tvEmpty;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            tvEmpty = (TextView) itemView.findViewById(R.id.tvEmpty);
        }

    }

    /**
     * Views missing from a layout come back null; name, count and type are null-checked when
     * binding, but img is not, so both row layouts need adapter_image.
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
}
