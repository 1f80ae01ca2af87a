/*
 * Contract between a media screen and its list adapter: row view types, loading and layout
 * switches, filling the list, and a position-based multi-selection over VaultItem rows, with
 * getAdapter giving the RecyclerView adapter to attach.
 */
package com.veltera.gallery.lock.vault.adapter;

import android.support.v7.widget.RecyclerView;

import com.veltera.gallery.lock.vault.model.VaultItem;

import java.util.ArrayList;
import java.util.List;

public interface IBaseAdapter {
    /**
     * Grid and list are the row layouts set through setDisplayType, and loader and empty mark the
     * single placeholder row shown when there are no items.
     */
    int VIEW_TYPE_GRID = 0;
    int VIEW_TYPE_LIST = 1;
    int VIEW_TYPE_LOADER = 2;


    int VIEW_TYPE_EMPTY = 3;

    int getCount();

    int getViewType(int position);

    void setLoading(boolean isLoading);

    void setDisplayType(int type);

    RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter();

    void addItems(final List<VaultItem> items);

    void clearDatas();

    void refresh();

    List<VaultItem> getAllData();

    VaultItem getItem(int position);

    void toggleSelection(int position);

    void removeSelection();

    /**
     * Looks an item up by its media id, not its position.
     */
    VaultItem remove(final long id);

    ArrayList<VaultItem> getSelected();

    int getSelectedCount();

    boolean isAllSelected();

    void selectAll();

}
