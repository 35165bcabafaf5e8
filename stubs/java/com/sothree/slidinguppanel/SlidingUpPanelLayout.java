// Stand-in for the sliding-up panel library (com.sothree.slidinguppanel.SlidingUpPanelLayout).
// Child 0 is the main content and fills the layout; child 1 is the panel, as tall as the layout
// and drawn over the content. Collapsed, only the panel's first child (its collapsed height) shows
// at the bottom; expanded, the panel covers the layout; hidden, it sits below the bottom edge.
// setPanelState moves it at once; a vertical drag on the panel's top strip (the collapsed height)
// slides it with the finger and settles it expanded or collapsed on release. Listeners hear every
// move (onPanelSlide, 0 = collapsed, 1 = expanded) and every state change. No XML attributes.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        /**
         * Has no ANCHORED state, which the library's PanelState has.
         */
        EXPANDED, COLLAPSED, HIDDEN, DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> listeners = new ArrayList<PanelSlideListener>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private PanelState state = PanelState.COLLAPSED;
    /** 0 collapsed, 1 expanded; the state says when the panel is hidden instead. */
    private float slideOffset;
    private int collapsedHeight;

    private boolean dragging;
    private boolean downOnStrip;
    private float downX;
    private float downY;
    private float dragStartOffset;
    private VelocityTracker velocityTracker;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /** Adds a listener (the real library calls this addPanelSlideListener). */
    public void a(PanelSlideListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public PanelState getPanelState() {
        return state;
    }

    /** Lays the panel out expanded, collapsed or hidden; DRAGGING is not a state one can ask for. */
    public void setPanelState(PanelState newState) {
        // A null or DRAGGING state is silently ignored here, while the library throws
        // IllegalArgumentException. A change here also jumps at once, where the library slides the
        // panel there once it has been laid out.
        if (newState == null || newState == PanelState.DRAGGING || newState == state) {
            return;
        }
        moveTo(newState == PanelState.EXPANDED ? 1f : 0f);
        changeState(newState);
    }

    private View panel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private void moveTo(float offset) {
        slideOffset = Math.max(0f, Math.min(1f, offset));
        requestLayout();
        View panel = panel();
        for (PanelSlideListener listener : new ArrayList<PanelSlideListener>(listeners)) {
            listener.onPanelSlide(panel, slideOffset);
        }
    }

    private void changeState(PanelState newState) {
        PanelState previous = state;
        state = newState;
        requestLayout();
        View panel = panel();
        for (PanelSlideListener listener : new ArrayList<PanelSlideListener>(listeners)) {
            listener.onPanelStateChanged(panel, previous, newState);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Nothing checks that there are exactly two children or that the width is exact, both of
        // which the library enforces with IllegalStateException. The content also keeps the full
        // inner height here, where the library by default shortens it by the panel height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        View panel = panel();
        // The collapsed height is read from the panel's first child here. The library takes it
        // from the umanoPanelHeight attribute or from setPanelHeight instead.
        collapsedHeight = 0;
        if (panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0) {
            collapsedHeight = ((ViewGroup) panel).getChildAt(0).getMeasuredHeight();
        }
    }

    private int panelTop() {
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (state == PanelState.HIDDEN) {
            return getPaddingTop() + innerHeight;
        }
        int collapsedTop = innerHeight - collapsedHeight;
        return getPaddingTop() + Math.round(collapsedTop * (1f - slideOffset));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int top = i == 1 ? panelTop() : getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                int top = panelTop();
                downOnStrip = panel() != null && state != PanelState.HIDDEN
                        && downY >= top && downY < top + collapsedHeight;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downOnStrip && !dragging) {
                    float dy = ev.getY() - downY;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
                        startDrag(ev);
                    }
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return downOnStrip;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && downOnStrip && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag(ev);
                }
                if (dragging) {
                    velocityTracker.addMovement(ev);
                    int range = getHeight() - getPaddingTop() - getPaddingBottom() - collapsedHeight;
                    if (range > 0) {
                        moveTo(dragStartOffset + (downY - ev.getY()) / range);
                    }
                }
                return dragging || downOnStrip;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getYVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;
                    dragging = false;
                    boolean expand = velocity < -minFlingVelocity
                            || (velocity <= minFlingVelocity && slideOffset >= 0.5f);
                    moveTo(expand ? 1f : 0f);
                    changeState(expand ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                downOnStrip = false;
                return true;
            default:
                return dragging;
        }
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        downY = ev.getY();
        dragStartOffset = slideOffset;
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        getParent().requestDisallowInterceptTouchEvent(true);
        changeState(PanelState.DRAGGING);
    }
}
