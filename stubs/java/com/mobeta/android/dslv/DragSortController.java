// Stand-in for the drag-sort list library's controller (com.mobeta.android.dslv.DragSortController):
// set as the DragSortListView's touch listener and float view manager, it starts drags and
// removals from touches. With sorting on and the drag mode ON_DOWN (0), a drag starts when a touch
// goes down on the row's drag handle (the view with id w; 0 = the whole row). With removal on and
// the remove mode FLING_REMOVE, a row goes on a sideways fling (on the view flingHandleId, 0 = the
// whole row). Other modes start nothing. The fields keep the obfuscated names the app sets
// directly; the setters set the same fields.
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
    public int w;
    /** Id of the view whose tap would remove a row; no screen uses that remove mode. */
    public int x;
    /** Whether rows may be removed. */
    public boolean h;
    /** Whether rows may be dragged to a new place. */
    public boolean f = true;
    /** When a drag starts: ON_DOWN. */
    public int e;
    /** How a row is removed: FLING_REMOVE. */
    public int g;

    private final DragSortListView listView;
    private final int flingHandleId;
    private final GestureDetector detector;
    private int downPosition = AdapterView.INVALID_POSITION;
    private int downX;
    private int downY;

    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode,
                              int clickRemoveId, int flingHandleId) {
        this.listView = dslv;
        this.w = dragHandleId;
        this.e = dragInitMode;
        this.g = removeMode;
        this.x = clickRemoveId;
        this.flingHandleId = flingHandleId;
        final int minFling = ViewConfiguration.get(dslv.getContext()).getScaledMinimumFlingVelocity();
        detector = new GestureDetector(dslv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (h && g == FLING_REMOVE && Math.abs(velocityX) > minFling * 4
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
        w = id;
    }

    public void setClickRemoveId(int id) {
        x = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        h = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        f = enabled;
    }

    public void setDragInitMode(int mode) {
        e = mode;
    }

    public void setRemoveMode(int mode) {
        g = mode;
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
            if (f && e == ON_DOWN && touches(downPosition, w, downX, downY)) {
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
