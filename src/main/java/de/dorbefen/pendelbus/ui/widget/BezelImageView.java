/*
 * An ImageView with only the inflation constructor, so it can be created from layout XML but has
 * no one-argument constructor.
 */
package de.dorbefen.pendelbus.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The station image of a picker row.
 */
public class BezelImageView extends ImageView {

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
