/*
 * Its owner sets the tooSmall flag after measuring the content; while the flag is true, both touch
 * hooks return false, so the view neither steals nor consumes a gesture.
 */
package de.dorbefen.pendelbus.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Scrolls its content only when it is wider than the view; otherwise touches pass on to the
 * parent, so a tap on a short ride outline still reaches the row.
 */
public class AutoHorizontalScrollView extends HorizontalScrollView {

    private boolean tooSmall;

    public AutoHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTooSmall(boolean tooSmall) {
        this.tooSmall = tooSmall;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting is allowed only while the content can scroll; the flag starts as false, so
        // normal scrolling applies until setTooSmall is called.
        return !tooSmall && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !tooSmall && super.onTouchEvent(event);
    }
}
