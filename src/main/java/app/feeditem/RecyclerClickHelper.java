/*
 * Gives every row of a RecyclerView click and long-click handling without the adapter setting
 * listeners. A helper stores itself as a tag on its RecyclerView, and attach returns the stored
 * one, so repeated attach calls share a single pair of listeners. Each row gets its view listeners
 * when it is attached to the window. Those listeners read the current listener fields at click
 * time, so the listeners can be swapped later.
 */
package app.feeditem;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.system.dz.specialspiel.R;

/** Click and long-click listeners for the rows of a RecyclerView; one helper per RecyclerView. */
public class RecyclerClickHelper {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private RecyclerClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // attach looks up this tag, which is why a second attach call finds this helper instead of
        // creating another.
        recyclerView.setTag(R.id.recycler_click_helper, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach because recycled rows are attached again; this replaces any
                // click listener the row view had.
                view.setOnClickListener(v -> {
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while the
                    // adapter is changing, and that value is passed on as it is.
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                });
                // With no long-click listener this returns false, so the event is not consumed.
                view.setOnLongClickListener(v -> onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static RecyclerClickHelper attach(RecyclerView recyclerView) {
        RecyclerClickHelper helper = (RecyclerClickHelper) recyclerView.getTag(R.id.recycler_click_helper);
        return helper != null ? helper : new RecyclerClickHelper(recyclerView);
    }

    public RecyclerClickHelper setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public RecyclerClickHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
