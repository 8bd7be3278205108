/*
 * Keeps the item view under its own type T, so adapters can use it without casting itemView.
 */
package com.cyvirix.substruct.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder<T extends View>
        extends RecyclerView.ViewHolder
{
    public final T view;

    public ViewHolder(T v)
    {
        super(v);
        view = v;
    }
}
