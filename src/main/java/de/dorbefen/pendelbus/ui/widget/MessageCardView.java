/*
 * Builds its title, text and button in code inside a vertical layout, so inflating it needs no
 * child views. The button stays hidden until addButton fills it in and shows it. A click is passed
 * to the listener as the tag stored by the last addButton call.
 */
package de.dorbefen.pendelbus.ui.widget;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorbefen.pendelbus.util.UiUtils;

/**
 * A card with a title, a text and one button; a click on the button reports the button's tag.
 */
public class MessageCardView extends CardView implements View.OnClickListener {

    public interface ButtonListener {
        void onButtonClicked(String tag);
    }

    private final TextView titleView;
    private final TextView textView;
    private final Button button;
    /**
     * Optional; while none is set, button clicks are dropped.
     */
    private ButtonListener listener;

    public MessageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = UiUtils.dpToPx(16);
        // 16 dp of padding on every side of the content.
        content.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.getPaint().setFakeBoldText(true);
        textView = new TextView(context);
        button = new Button(context);
        // Hidden, and taking no space, until addButton shows it.
        button.setVisibility(GONE);
        button.setOnClickListener(this);
        content.addView(titleView);
        content.addView(textView);
        content.addView(button);
        addView(content);
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        titleView.setTextColor(color);
        textView.setTextColor(color);
    }

    /**
     * This card has one button, so only index 0 exists. A colour of 0 keeps the button's own.
     */
    public void addButton(int index, String text, String tag, boolean emphasized, int color) {
        button.setText(text);
        // The tag is what onClick reports, and onClick casts it to String.
        button.setTag(tag);
        // Fake bold is set or cleared on each call, so a later call with emphasized false removes
        // the bold.
        button.getPaint().setFakeBoldText(emphasized);
        if (color != 0) {
            button.setTextColor(color);
        }
        button.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // The clicked view can only be this card's button, so the reported tag is whatever the
            // most recent addButton set.
            listener.onButtonClicked((String) view.getTag());
        }
    }
}
