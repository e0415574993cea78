package com.selvotec.android.commons.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter that wraps the item views created by subclasses in a {@link ViewHolder}.
 */
public abstract class MediaAdapterBase<T, V extends View> extends RecyclerView.Adapter {
    protected List<T> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Final, so every holder wraps exactly the subclass's view. createItemView must not return
     * null, because RecyclerView.ViewHolder rejects a null item view.
     */
    public final ViewHolder<V> createHolder(ViewGroup parent, int viewType) {
        return new ViewHolder<>(createItemView(parent, viewType));
    }

    /**
     * Create an item view.
     * @param parent the parent {@link ViewGroup}
     * @param viewType type of the view
     * @return the view that was created, should not be null!
     */
    protected abstract V createItemView(ViewGroup parent, int viewType);

    /**
     * Set the items for this adapter
     * @param items the items to set
     */
    public void setItems(List<T> items) {
        if (items != null) {
            // The list is kept by reference, not copied: later edits by the caller show up without
            // a notification, and clearItems empties the caller's list. Null is ignored and the
            // old items stay.
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Clear the items for this adapter
     */
    public void clearItems() {
        // Read the count before clearing so the removal range covers every former row.
        int itemCount = items.size();
        items.clear();
        notifyItemRangeRemoved(0, itemCount);
    }
}
