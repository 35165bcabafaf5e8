/*
 * Draws a draggable handle and a letter bubble beside a ListView and keeps them in step with the
 * list in both directions. Dragging in onTouchEvent moves the handle and bubble, then maps the
 * touch height to an item and selects it. Scrolling the list instead moves the handle through
 * ScrollListener, which ignores scrolls while the handle is selected during a drag. The height
 * saved in onSizeChanged is the track length for both mappings, and the show and hide fades share
 * currentAnimator so that each new fade cancels the last one.
 */
package com.belbefen.music.playrv1.Widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.R;

public class FastScroller extends LinearLayout
{
    /** Duration for bubble animation. */
    public static final int BUBBLE_ANIMATION_DURATION = 100;
    /** Min range to snap to top or bottom of the list. */
    public static final int TRACK_SNAP_RANGE = 5;

    /** Handle view. */
    public View handle;
    /** Bubble view. */
    public TextView bubble;
    /** View height. */
    public int height;

    /** Target list view. */
    public ListView listView;
    /** Listener for scrolling of list. */
    public final ScrollListener scrollListener = new ScrollListener();
    /** Reference to current bubble animation. */
    public ObjectAnimator currentAnimator = null;

    /**
     * Each constructor calls initialise, so the bubble and handle exist however the view is
     * created.
     */
    public FastScroller(final Context context)
    {
        super(context);
        initialise(context);
    }

    public FastScroller(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initialise(context);
    }

    public FastScroller(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialise(context);
    }

    /**
     * @param min Min range value.
     * @param max Max range value.
     * @param value Value to fit within range.
     * @return Ranged value.
     */
    private int getValueInRange(final int min, final int max, final int value)
    {
        // Clamps value to [min, max]; if max is below min the result is max, for example min 0,
        // max -5, value 3 gives -5.
        final int minimum = Math.max(min, value);
        return Math.min(minimum, max);
    }

    /**
     * Animate disappearance of bubble, hides on end.
     */
    private void hideBubble()
    {
        // Cancels any running fade first so that only one animation drives the bubble's alpha.
        if (currentAnimator != null)
        {
            currentAnimator.cancel();
        }
        currentAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0f).setDuration(BUBBLE_ANIMATION_DURATION);
        currentAnimator.addListener(new AnimatorListenerAdapter()
        {
            // The cancel path and the end path both hide the bubble and clear the shared
            // reference, so a later touch sees no running fade.
            @Override
            public void onAnimationCancel(final Animator animation)
            {
                super.onAnimationCancel(animation);
                bubble.setVisibility(INVISIBLE);
                currentAnimator = null;
            }

            @Override
            public void onAnimationEnd(final Animator animation)
            {
                super.onAnimationEnd(animation);
                bubble.setVisibility(INVISIBLE);
                currentAnimator = null;
            }
        });
        currentAnimator.start();
    }

    /**
     * Initialise components.
     * @param context Context used to inflate the layout.
     */
    private void initialise(final Context context)
    {
        setOrientation(HORIZONTAL);
        // Lets the bubble draw outside this layout's bounds.
        setClipChildren(false);
        // Inflates the layout as children of this view; the bubble and handle ids must exist in
        // that layout, or the lookups below return null.
        LayoutInflater.from(context).inflate(R.layout.recyclerview_fastscroller, this, true);
        bubble = (TextView) findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.fastscroller_handle);
        bubble.setVisibility(INVISIBLE);
    }

    /**
     * Set bubble and handle position.
     * @param y Y position to move to.
     */
    private void setBubbleAndHandlePosition(final float y)
    {
        final int bubbleHeight = bubble.getHeight();
        final int handleHeight = handle.getHeight();
        // Centres the handle on y within [0, height - handleHeight], for example height 1000,
        // handle 100, y 30 gives 30 - 50 = -20, clamped to 0.
        handle.setY(getValueInRange(0, height - handleHeight, (int) (y - handleHeight / 2)));
        // Puts the bubble's bottom at y, kept above half the handle height from the track end:
        // height 1000, bubble 80, handle 100, y 1000 gives 920, clamped to 870.
        bubble.setY(getValueInRange(0, height - bubbleHeight - handleHeight / 2, (int) (y - bubbleHeight)));
    }

    /**
     * Set list scroll position.
     * @param y Y position of drag.
     */
    private void setListViewPosition(final float y)
    {
        if (listView != null)
        {
            final int itemCount = listView.getAdapter().getCount();
            float proportion;
            // Reads the handle position that setBubbleAndHandlePosition has just set, so the
            // handle must be moved before this runs.
            if (handle.getY() == 0)
            {
                proportion = 0f;
            }
            else if (handle.getY() + handle.getHeight() >= height - TRACK_SNAP_RANGE)
            {
                proportion = 1f;
            }
            else
            {
                proportion = y / (float) height;
            }
            // Maps the proportion to an index clamped to the last item: with 200 items, y 500 of
            // height 1000 gives 100, and proportion 1 gives 200, clamped to 199.
            final int targetPos = getValueInRange(0, itemCount - 1, (int) (proportion * (float) itemCount));
            listView.setSelection(targetPos);
            try
            {
                // The bubble shows the first character of the target Song's title.
                final String bubbleText = String.valueOf(((Song)listView.getAdapter().getItem(targetPos)).getTitle().charAt(0));
                bubble.setText(bubbleText);
            }
            catch(Exception e)
            {
                // Any failure, such as a non-Song item or an empty title, clears the bubble
                // instead of propagating.
                bubble.setText("");
            }
        }
    }

    /**
     * Animate appearance of bubble, makes visible on start.
     */
    private void showBubble()
    {
        // Made visible before fading in so that the fade can be seen.
        bubble.setVisibility(VISIBLE);
        if (currentAnimator != null)
        {
            currentAnimator.cancel();
        }
        currentAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 0f, 1f).setDuration(BUBBLE_ANIMATION_DURATION);
        currentAnimator.start();
    }

    @Override
    public void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Stored for use as the track length by the drag and scroll mappings; it stays 0 until the
        // first size change.
        this.height = height;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A touch left of the handle is not consumed, so only the handle strip starts a
                // drag.
                if (event.getX() < handle.getX())
                {
                    return false;
                }
                // Cancelling a running hide fade runs its cancel listener, which sets the bubble
                // INVISIBLE, so the check below then starts showBubble.
                if (currentAnimator != null)
                {
                    currentAnimator.cancel();
                }
                if (bubble.getVisibility() == INVISIBLE)
                {
                    showBubble();
                }
                // Selection marks an active drag; ScrollListener skips its updates while it is
                // set.
                handle.setSelected(true);
                // falls through to move the handle to the touch point
            case MotionEvent.ACTION_MOVE:
                final float y = event.getY();
                setBubbleAndHandlePosition(y);
                // Called after the handle moves, because the snap checks in setListViewPosition
                // read the handle's new Y.
                setListViewPosition(y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the selection lets list scrolling move the handle again.
                handle.setSelected(false);
                hideBubble();
                return true;
        }
        // Actions not handled above go to the superclass.
        return super.onTouchEvent(event);
    }

    /**
     * Set the target list view.
     * @param listView Target list view.
     */
    public void setListView(final ListView listView)
    {
        this.listView = listView;
        // Replaces any scroll listener the list already had with this scroller's listener.
        listView.setOnScrollListener(scrollListener);
    }

    /**
     * Listener for scrolling of list view.
     */
    public class ScrollListener implements AbsListView.OnScrollListener
    {
        private ScrollListener()
        {
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
        {
            // Skips the update while the finger drives the handle, so list-driven moves do not
            // fight the drag.
            if (handle.isSelected())
            {
                return;
            }
            final int firstVisible = view.getFirstVisiblePosition();
            final int visibleCount = view.getChildCount();
            final int lastVisible = firstVisible + visibleCount;
            final int itemCount = view.getAdapter().getCount();
            final int position;
            if (firstVisible == 0)
            {
                position = 0;
            }
            else if (lastVisible == itemCount)
            {
                // The last page maps to the full item count, which gives proportion 1 and puts the
                // handle at the bottom.
                position = itemCount;
            }
            else
            {
                // Scales the first visible index over the scrollable range: 100 items, 10 visible,
                // first visible 45 gives 100 × 45 / 90 = 50.
                position = (int) (itemCount * (firstVisible / (float) (itemCount - visibleCount)));
            }
            final float proportion = (float) position / (float) itemCount;
            // Proportion 0.5 from the example above centres the handle on height × 0.5.
            setBubbleAndHandlePosition(height * proportion);
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState)
        {
        }
    }
}
