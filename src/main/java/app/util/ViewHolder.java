/*
 * RecyclerView holder that keeps its item view under its own type, so adapters need no casts.
 */
package app.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder<T extends View> extends RecyclerView.ViewHolder {
    public final T view;

    public ViewHolder(T itemView) {
        super(itemView);
        view = itemView;
    }
}
