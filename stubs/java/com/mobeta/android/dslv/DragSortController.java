// Stand-in for the drag-sort list library's controller (com.mobeta.android.dslv.DragSortController):
// set as the DragSortListView's touch listener and float view manager, it starts drags and
// removals from touches. With sorting on and the drag mode ON_DOWN (0), a drag starts when a touch
// goes down on the row's drag handle (dragHandleId; 0 = the whole row). With removal on and
// the remove mode FLING_REMOVE, a row goes on a sideways fling (on the view flingHandleId, 0 = the
// whole row). Other modes start nothing.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    private static final int ON_DOWN = 0;
    public static final int FLING_REMOVE = 1;

    /** Drag handle id (0: the whole row). */
    private int dragHandleId;
    /** Id of the view whose tap would remove a row; no screen uses that remove mode. */
    private int clickRemoveId;
    /** Whether rows may be removed. */
    private boolean removeEnabled;
    /** Whether rows may be dragged to a new place. */
    private boolean sortEnabled = true;
    /** When a drag starts: ON_DOWN. */
    private int dragInitMode;
    /** How a row is removed: FLING_REMOVE. */
    private int removeMode;

    private final DragSortListView listView;
    private final int flingHandleId;
    private final GestureDetector detector;
    private int downPosition = AdapterView.INVALID_POSITION;
    private int downX;
    private int downY;

    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode,
                              int clickRemoveId, int flingHandleId) {
        this.listView = dslv;
        this.dragHandleId = dragHandleId;
        this.dragInitMode = dragInitMode;
        this.removeMode = removeMode;
        this.clickRemoveId = clickRemoveId;
        this.flingHandleId = flingHandleId;
        final int minFling = ViewConfiguration.get(dslv.getContext()).getScaledMinimumFlingVelocity();
        detector = new GestureDetector(dslv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (removeEnabled && DragSortController.this.removeMode == FLING_REMOVE
                        && Math.abs(velocityX) > minFling * 4
                        && Math.abs(velocityX) > 2 * Math.abs(velocityY)
                        && touches(downPosition, DragSortController.this.flingHandleId, downX, downY)) {
                    listView.removeItem(downPosition);
                    return true;
                }
                return false;
            }
        });
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (detector.onTouchEvent(ev)) {
            // A fling removed the row: the list's own touch is cancelled, so it is not a tap too.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            listView.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            downPosition = listView.pointToPosition(downX, downY);
            if (sortEnabled && dragInitMode == ON_DOWN && touches(downPosition, dragHandleId, downX, downY)) {
                return listView.startDrag(downPosition, downY);
            }
        }
        return false;
    }

    /** Whether the point lies on the view with the id inside the row at the position (0: the row). */
    private boolean touches(int position, int id, int pointX, int pointY) {
        if (!listView.isContentPosition(position)) {
            return false;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        if (id == 0) {
            return true;
        }
        View target = row.findViewById(id);
        if (target == null || !target.isShown()) {
            return false;
        }
        Rect bounds = new Rect();
        target.getDrawingRect(bounds);
        listView.offsetDescendantRectToMyCoords(target, bounds);
        return bounds.contains(pointX, pointY);
    }

    /** A picture of the row, drawn over the list while it is dragged. */
    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }
        Bitmap picture = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(picture));
        ImageView floatView = new ImageView(listView.getContext());
        floatView.setImageBitmap(picture);
        floatView.setImageAlpha(204);
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
    }
}
