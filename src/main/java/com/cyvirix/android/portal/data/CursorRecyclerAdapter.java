/*
 * Presents the rows of a database Cursor as RecyclerView items, with concrete subclasses supplying
 * view creation and binding. Every position lookup moves the one shared cursor to that row. A
 * DataSetObserver stays registered on whichever cursor is current. It refreshes the list when the
 * data changes, and drops the cursor when it is invalidated. changeCursor moves that observer from
 * the old cursor to the new one.
 */
package com.cyvirix.android.portal.data;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewHolder;

public abstract class CursorRecyclerAdapter<T extends View> extends RecyclerView.Adapter<ViewHolder<T>> {
    /**
     * A single observer instance is kept so the same object can be unregistered from the old
     * cursor when it is swapped out.
     */
    private final DataSetObserver observer = new CursorObserver();
    private Cursor cursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;

        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    /**
     * Gets the item at the specified position.
     * WARNING: Do not store pointers to the returned item.
     *
     * @param position the adapter position for which to retrieve an item
     * @return the item at the specified position
     */
    public Cursor getItem(int position) {
        if (cursor != null) {
            // The result of moveToPosition is ignored, so an out-of-range position still returns
            // the cursor, left before the first or after the last row.
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Needs an "_id" column, or getColumnIndexOrThrow throws IllegalArgumentException; with no
        // cursor or an invalid position the id is 0.
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        } else {
            return 0;
        }
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = this.cursor;
        this.cursor = cursor;
        // The old cursor is only unregistered, not closed, so whoever owns it still has to close
        // it.
        if (old != null) {
            old.unregisterDataSetObserver(observer);
        }
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
        notifyDataSetChanged();
    }

    private class CursorObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // Dropping the reference makes getItemCount report 0 instead of reading an invalid
            // cursor.
            cursor = null;
            notifyDataSetChanged();
        }
    }
}
