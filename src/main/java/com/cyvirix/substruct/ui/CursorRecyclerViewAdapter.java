/*
 * Backs a RecyclerView adapter with a Cursor. Item count and ids come from the current cursor, and
 * a DataSetObserver on that cursor turns cursor changes into full adapter refreshes. Subclasses
 * supply holder creation and binding, and data arrives through changeCursor.
 */
package com.cyvirix.substruct.ui;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * An implementation of {@link android.support.v7.widget.RecyclerView.Adapter} class which provides
 * the same functionality as {@see android.widget.CursorAdapter} class does.
 */
public abstract class CursorRecyclerViewAdapter<T extends View> extends RecyclerView.Adapter<ViewHolder<T>>
{
    /**
     * Any change to or invalidation of the cursor redraws the whole list, since no item ranges are
     * known.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };

    private Cursor cursor;

    public CursorRecyclerViewAdapter() {
        this.cursor = null;
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
        }
    }

    @Override
    public final int getItemCount() {
        return this.cursor == null ? 0 : this.cursor.getCount();
    }

    @Override
    public final long getItemId(final int position) {
        // Returns 0 when there is no cursor or the position cannot be reached. The cursor needs an
        // _id column, because getColumnIndexOrThrow throws otherwise.
        return this.cursor != null && this.cursor.moveToPosition(position) ?
                this.cursor.getLong(this.cursor.getColumnIndexOrThrow("_id")) : 0;
    }

    /**
     * Moves the shared cursor and returns that same object, so the row must be read before another
     * call moves it. Returns null when no cursor is set.
     */
    public final Cursor getItem(final int position) {
        if (this.cursor != null) {
            this.cursor.moveToPosition(position);
            return this.cursor;
        }
        return null;
    }

    /**
     * Moves the observer from the old cursor to the new one and then refreshes. The old cursor is
     * not closed here, so the caller stays responsible for it; passing null empties the list.
     */
    public final void changeCursor(Cursor newCursor) {
        Cursor oldCursor = this.cursor;
        this.cursor = newCursor;
        if (oldCursor != null) {
            if (observer != null) {
                oldCursor.unregisterDataSetObserver(observer);
            }
        }
        if (this.cursor != null) {
            if (observer != null) {
                this.cursor.registerDataSetObserver(observer);
            }
        }
        this.notifyDataSetChanged();
    }
}
