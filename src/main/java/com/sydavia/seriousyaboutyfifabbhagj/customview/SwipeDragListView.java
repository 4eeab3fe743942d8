/*
 * Implements the reordering with one long-click listener and onTouchEvent. The long click records
 * the start row in both dragFrom and dragTo. Each later move onto a new row reports the step from
 * dragTo to that row, and lifting the finger reports the whole move from dragFrom to dragTo. While
 * dragFrom is INVALID_POSITION no drag is running, and touches go to ListView as usual.
 */
package com.sydavia.seriousyaboutyfifabbhagj.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging. A long press picks a row up; while it is
 * moved over other rows the adapter's drag(from, to) is called, and on release drop(first, last).
 * The adapter must implement DragSortListener; remove(which) is for adapters that drop rows.
 */
public class SwipeDragListView extends ListView {
    public interface DragSortListener {
        void remove(int which);

        void drop(int from, int to);

        void drag(int from, int to);
    }

    private int dragFrom = INVALID_POSITION;
    /**
     * The row the dragged item is over now. It is updated after each drag call so that steps
     * chain, for example 2 to 3 and then 3 to 4.
     */
    private int dragTo;

    public SwipeDragListView(Context context) {
        this(context, null);
    }

    public SwipeDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragFrom = position;
                dragTo = position;
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    private DragSortListener listener() {
        return getAdapter() instanceof DragSortListener ? (DragSortListener) getAdapter() : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DragSortListener listener = listener();
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragFrom != INVALID_POSITION) {
                    // A move over the gap between rows, or within the same row, reports nothing.
                    if (position != INVALID_POSITION && position != dragTo && listener != null) {
                        listener.drag(dragTo, position);
                        dragTo = position;
                    }
                    // During a drag every move is consumed, so the list does not scroll under the
                    // finger.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragFrom != INVALID_POSITION) {
                    if (listener != null) {
                        listener.drop(dragFrom, dragTo);
                    }
                    // Reset after the drop so the next gesture scrolls normally.
                    dragFrom = INVALID_POSITION;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag without calling drop, leaving whatever drag
                // steps were already reported.
                dragFrom = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(event);
    }
}
