// Stand-in for the drag-sort list library (com.mobeta.android.dslv.DragSortListView): a ListView
// whose rows can be dragged to a new place and removed. A drag is started by its controller (see
// DragSortController): the row is lifted into a floating copy that follows the finger (the list
// scrolls when it nears an edge), a line marks where it will land, and on release the
// DropListener hears drop(from, to). A removal gesture tells the RemoveListener remove(which).
// Positions count the adapter's rows only, without header views. No XML attributes.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /** Makes the floating copy of a dragged row, and lets it go when the drag ends. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;

    private final Paint markerPaint = new Paint();
    private boolean dragging;
    private View floatView;
    private int srcPosition;
    private int targetPosition;
    private int floatTop;
    private int floatHeight;
    private int touchOffset;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(0xFF33B5E5);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** Whether the list position (header views counted) is one of the adapter's rows. */
    boolean isContentPosition(int position) {
        return position >= getHeaderViewsCount() && position < getCount() - getFooterViewsCount();
    }

    /**
     * Lifts the row at the list position (header views counted) whose row the finger touches at y.
     * Returns false when dragging is off or the position is not a row of the adapter.
     */
    boolean startDrag(int position, int y) {
        if (!dragEnabled || dragging || !isContentPosition(position)) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, y, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        dragging = true;
        srcPosition = position;
        targetPosition = position;
        floatTop = row.getTop();
        floatHeight = row.getHeight();
        touchOffset = y - row.getTop();
        floatView = floatViewManager != null ? floatViewManager.onCreateFloatView(position) : null;
        if (floatView != null) {
            floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
            floatView.layout(0, 0, row.getWidth(), row.getHeight());
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    /** Tells the RemoveListener to remove the row at the list position (header views counted). */
    void removeItem(int position) {
        if (removeListener != null && isContentPosition(position)) {
            removeListener.remove(position - getHeaderViewsCount());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.dispatchTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(y);
                break;
            case MotionEvent.ACTION_UP:
                dragTo(y);
                endDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    private void dragTo(int y) {
        floatTop = Math.max(-floatHeight / 2, Math.min(getHeight() - floatHeight / 2, y - touchOffset));
        int edge = getHeight() / 6;
        if (y < edge) {
            scrollListBy(-Math.max(1, (edge - y) / 4));
        } else if (y > getHeight() - edge) {
            scrollListBy(Math.max(1, (y - (getHeight() - edge)) / 4));
        }
        int centre = floatTop + floatHeight / 2;
        int position = pointToPosition(getWidth() / 2, centre);
        if (position == INVALID_POSITION) {
            View first = getChildAt(0);
            position = first != null && centre < first.getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int firstRow = getHeaderViewsCount();
        int lastRow = getCount() - getFooterViewsCount() - 1;
        targetPosition = Math.max(firstRow, Math.min(lastRow, position));
        invalidate();
    }

    private void endDrag(boolean drop) {
        dragging = false;
        if (floatView != null && floatViewManager != null) {
            floatViewManager.onDestroyFloatView(floatView);
        }
        floatView = null;
        invalidate();
        if (drop && dropListener != null) {
            int headers = getHeaderViewsCount();
            dropListener.drop(srcPosition - headers, targetPosition - headers);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (dragging && getFirstVisiblePosition() + indexOfChild(child) == srcPosition) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!dragging) {
            return;
        }
        View target = getChildAt(targetPosition - getFirstVisiblePosition());
        if (target != null && targetPosition != srcPosition) {
            int lineY = targetPosition > srcPosition ? target.getBottom() : target.getTop();
            float half = getResources().getDisplayMetrics().density;
            canvas.drawRect(0, lineY - half, getWidth(), lineY + half, markerPaint);
        }
        if (floatView != null) {
            int save = canvas.save();
            canvas.translate(0, floatTop);
            floatView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
