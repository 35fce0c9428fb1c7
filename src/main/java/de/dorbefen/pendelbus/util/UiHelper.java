/*
 * Enlarges a small view's touch target by installing a TouchDelegate on its parent once layout has
 * given the view its bounds.
 */
package de.dorbefen.pendelbus.util;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class UiHelper {

    /**
     * Widens the touch area of view by dp on every side, as a touch delegate of parent. The hit
     * rectangle is taken after the next layout pass, when view has its size.
     */
    public static void expandTouchArea(final View view, final View parent, final int dp) {
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                view.getHitRect(area);
                int px = UiUtils.dpToPx(dp);
                // Negative insets grow the rectangle: with 24 px the area gains 48 px in both
                // width and height. A parent holds only one delegate, so a later call for another
                // child replaces this one.
                area.inset(-px, -px);
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }
}
