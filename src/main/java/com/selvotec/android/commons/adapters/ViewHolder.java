/*
 * Holds an item view of type V so callers can get it back through getView without casting
 * itemView.
 */
package com.selvotec.android.commons.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder<V extends View> extends RecyclerView.ViewHolder {
    private final V view;

    public ViewHolder(V itemView) {
        super(itemView);
        view = itemView;
    }

    public V getView() {
        return view;
    }
}
