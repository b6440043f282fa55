package za.co.melrilor.sos.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import za.co.melrilor.sos.tools.ScrollViewListener;

/**
 * A ScrollView that reports its scroll position to a ScrollViewListener, and that ignores touch
 * gestures while it is not focusable, so an overlay shown above it (the fragments call
 * setFocusable(false) while theirs is open) gets the touches instead.
 */
public class GestureProofScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    public GestureProofScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // The listener is optional. Without one, scroll changes are simply not reported.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children still receive touches, but the scroll view no longer takes a drag away from
        // them.
        return isFocusable() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so no drag or fling starts while unfocusable, and the unconsumed
        // event goes back up to the parent.
        return isFocusable() && super.onTouchEvent(ev);
    }
}
