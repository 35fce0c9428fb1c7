/*
 * The constructor fixes the centring, the white fake-bold text and the padding once; the setters
 * change only the text and the background colour.
 */
package de.dorbefen.pendelbus.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import de.dorbefen.pendelbus.util.UiUtils;

/**
 * A line badge: the line id in white bold text on the line's colour.
 */
public class LineIndicatorView extends TextView {

    public LineIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        getPaint().setFakeBoldText(true);
        // Horizontal padding is twice the vertical: 4 dp gives 8 dp at the sides and 4 dp above
        // and below.
        int padding = UiUtils.dpToPx(4);
        setPadding(2 * padding, padding, 2 * padding, padding);
    }

    public void setLineId(String lineId) {
        setText(lineId);
    }

    public void setLineColor(int color) {
        setBackgroundColor(color);
    }
}
