/*
 * Finds the largest text size at which a TextView's text fits its padded width within its line
 * limit, and applies it in pixels, never going below a minimum. attach builds the helper from
 * layout attributes and enables it last, which registers a text watcher and a layout listener.
 * Both of those lead into refit, which runs autofit and tells TextSizeListeners when the size
 * changed. autofit searches sizes with findFittingTextSize, using StaticLayout line counts and
 * measured widths. mCachedTextSize holds the size found for the text given to setText and caps
 * later results until setText, setMaxLines or a width change clears it.
 */
package de.dorbefen.pendelbus.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.dorbefen.pendelbus.R;

import java.util.ArrayList;

/**
 * Shrinks the text size of a {@link TextView} so that its text fits into the available width and line count.
 */
public class AutoFitTextHelper {

    /**
     * Text passed through setText or the android:text attribute; while non-null it is the text
     * that gets cached, and the view's own text edits no longer trigger refit.
     */
    private CharSequence mText;
    private TextView mTextView;
    private TextPaint mTextPaint;
    private float mPrecision;
    private ArrayList<TextSizeListener> mListeners;
    private boolean mEnabled;
    private float mMinTextSize;
    private float mMaxTextSize;
    /**
     * Null means nothing is cached; otherwise it is a pixel upper bound for every later autofit.
     */
    private Float mCachedTextSize;

    private TextWatcher mTextWatcher = new TextChangeWatcher();
    private View.OnLayoutChangeListener mLayoutListener = new LayoutChangeListener();

    /**
     * True only while refit runs autofit, so setOriginalTextSize ignores sizes produced by the
     * fitting itself.
     */
    private boolean mInRecalc;
    /**
     * Pixel size the view had when attached; it is the default maximum, and setEnabled(false)
     * restores it.
     */
    private float mOriginalTextSize;
    /**
     * Is -1 when the line limit can't be read, which makes autofit skip fitting entirely.
     */
    private int mMaxLines;

    private AutoFitTextHelper(final TextView view) {
        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();

        mTextView = view;
        mTextPaint = new TextPaint();
        storeOriginalTextSize(view.getTextSize());

        mMaxLines = getEffectiveMaxLines(view);
        // Default minimum is 8 scaled pixels, e.g. 16 px when scaledDensity is 2.
        mMinTextSize = metrics.scaledDensity * 8.0f;
        mMaxTextSize = mOriginalTextSize;
        mPrecision = 0.5f;
    }

    /**
     * Bisects [low, high] for a pixel size. With one line only the measured width counts;
     * otherwise a StaticLayout at targetWidth gives the line count and the widest line. Too many
     * lines or a too-wide line searches the lower half, and fewer lines or spare width the upper
     * half. When the line count is too high or exactly right, an interval narrower than precision
     * returns low, and an exact width match returns mid. Example: 0 to 40 tests 20, then 20 to 40
     * if it fits, then 30.
     */
    private static float findFittingTextSize(CharSequence text,
                                             TextPaint paint,
                                             float targetWidth,
                                             int maxLines,
                                             float low,
                                             float high,
                                             float precision,
                                             DisplayMetrics displayMetrics) {
        float mid = (low + high) / 2.0f;
        int count = 1;
        StaticLayout layout = null;

        // applyDimension with COMPLEX_UNIT_PX returns mid unchanged, so all sizes here are pixels.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));
        // With one line no layout is built and count stays 1, so only the width test below
        // decides.
        if (maxLines != 1) {
            layout = new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            count = layout.getLineCount();
        }

        if (count > maxLines) {
            // too high
            if ((high - low) < precision) {
                return low;
            } else {
                return findFittingTextSize(text, paint, targetWidth, maxLines, low, mid, precision, displayMetrics);
            }
        } else if (count < maxLines) {
            // too low
            return findFittingTextSize(text, paint, targetWidth, maxLines, mid, high, precision, displayMetrics);
        } else {
            // may be too high
            float maxLineWidth = 0;
            if (maxLines == 1) {
                maxLineWidth = paint.measureText(text, 0, text.length());
            } else {
                for (int i = 0; i < count; i++) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }
            if ((high - low) < precision) {
                return low;
            } else if (maxLineWidth > targetWidth) {
                return findFittingTextSize(text, paint, targetWidth, maxLines, low, mid, precision, displayMetrics);
            } else if (maxLineWidth < targetWidth) {
                return findFittingTextSize(text, paint, targetWidth, maxLines, mid, high, precision, displayMetrics);
            } else {
                return mid;
            }
        }
    }

    /**
     * Returns 1 for a single-line transformation, the view's max lines from API 16 on, and -1
     * otherwise.
     */
    private static int getEffectiveMaxLines(TextView view) {
        int maxLines = -1;

        TransformationMethod method = view.getTransformationMethod();
        if (method != null && method instanceof SingleLineTransformationMethod) {
            maxLines = 1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            maxLines = view.getMaxLines();
        }

        return maxLines;
    }

    /**
     * Lays the text out at the given pixel size and width; this leaves paint set to that size.
     */
    private static int countLines(CharSequence text, TextPaint paint, float textSize, float width, DisplayMetrics metrics) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, metrics));
        StaticLayout layout = new StaticLayout(text, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getLineCount();
    }

    /**
     * Reads sizeToFit (default true), minTextSize, precision and android:text from the
     * AutoFitTextView style, with the helper's current values as fallbacks. Without attrs only
     * setEnabled(true) runs.
     */
    public static AutoFitTextHelper attach(TextView view, AttributeSet attrs, int defStyle) {
        AutoFitTextHelper helper = new AutoFitTextHelper(view);
        boolean enabled = true;
        if (attrs != null) {
            Context context = view.getContext();

            // The 8sp default is truncated to whole pixels before it serves as the attribute
            // fallback.
            int minTextSize = (int) helper.getMinTextSize();
            float precision = helper.getPrecision();

            TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.AutoFitTextView, defStyle, 0);

            enabled = ta.getBoolean(R.styleable.AutoFitTextView_sizeToFit, enabled);

            minTextSize = ta.getDimensionPixelSize(R.styleable.AutoFitTextView_minTextSize, minTextSize);
            precision = ta.getFloat(R.styleable.AutoFitTextView_precision, precision);
            String text = ta.getString(R.styleable.AutoFitTextView_android_text);

            ta.recycle();

            helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize)
                    .setPrecision(precision)
                    .setText(text);
        }
        // The helper starts disabled, so true here registers both listeners and refits, while
        // false changes nothing.
        helper.setEnabled(enabled);

        return helper;
    }

    public float getPrecision() {
        return mPrecision;
    }

    /**
     * A new precision refits but keeps the cached size.
     */
    public AutoFitTextHelper setPrecision(float precision) {
        if (mPrecision != precision) {
            mPrecision = precision;
            refit();
        }

        return this;
    }

    /**
     * A new line limit clears the cache, since the cached size was found under the old limit.
     */
    public AutoFitTextHelper setMaxLines(int maxLines) {
        if (mMaxLines != maxLines) {
            mMaxLines = maxLines;
            mCachedTextSize = null;
            refit();
        }

        return this;
    }

    /**
     * Converts to pixels with the view's context metrics, or with system metrics when the context
     * is null.
     */
    public AutoFitTextHelper setMinTextSize(int unit, float size) {
        Context context = mTextView.getContext();
        Resources resources = Resources.getSystem();
        if (context != null) {
            resources = context.getResources();
        }

        applyMinTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));

        return this;
    }

    /**
     * Listeners are kept in insertion order and duplicates are not filtered, so one added twice is
     * notified twice.
     */
    public AutoFitTextHelper addListener(TextSizeListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }

        mListeners.add(listener);

        return this;
    }

    /**
     * TextUtils.equals compares contents and treats two nulls as equal, so repeating the same text
     * neither clears the cache nor refits.
     */
    public AutoFitTextHelper setText(CharSequence text) {
        if (!TextUtils.equals(text, mText)) {
            mText = text;
            mCachedTextSize = null;
            refit();
        }

        return this;
    }

    public AutoFitTextHelper setEnabled(boolean enabled) {
        if (mEnabled != enabled) {
            mEnabled = enabled;
            if (mEnabled) {
                mTextView.addTextChangedListener(mTextWatcher);
                mTextView.addOnLayoutChangeListener(mLayoutListener);
                refit();
            } else {
                mTextView.removeTextChangedListener(mTextWatcher);
                mTextView.removeOnLayoutChangeListener(mLayoutListener);
                // Disabling puts back the attach-time size, or the last one given to
                // setOriginalTextSize.
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriginalTextSize);
            }
        }

        return this;
    }

    public float getMinTextSize() {
        return mMinTextSize;
    }

    /**
     * The size is in scaled pixels; setMaxTextSize converts it to pixels.
     */
    public AutoFitTextHelper setMaxTextSizeSp(float size) {
        return setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public AutoFitTextHelper setMaxTextSize(int unit, float size) {
        Context context = mTextView.getContext();
        Resources resources = Resources.getSystem();
        if (context != null) {
            resources = context.getResources();
        }

        applyMaxTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));

        return this;
    }

    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    private void applyMinTextSize(float minSize) {
        if (minSize != mMinTextSize) {
            mMinTextSize = minSize;
            refit();
        }
    }

    private void applyMaxTextSize(float maxSize) {
        if (maxSize != mMaxTextSize) {
            mMaxTextSize = maxSize;
            refit();
        }
    }

    /**
     * Only stores the value; unlike the public setters it does not refit.
     */
    private void storeOriginalTextSize(float size) {
        if (mOriginalTextSize != size) {
            mOriginalTextSize = size;
        }
    }

    /**
     * Returns early while a refit is in progress, so the size autofit applies is not taken as a
     * new original.
     */
    public void setOriginalTextSize(int unit, float size) {
        if (mInRecalc) {
            return;
        }

        Context context = mTextView.getContext();
        Resources resources = Resources.getSystem();
        if (context != null) {
            resources = context.getResources();
        }

        storeOriginalTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
    }

    /**
     * Compares the view's pixel size before and after autofit and notifies listeners only on a
     * change; autofit may return early and leave the size as it was.
     */
    private void refit() {
        float oldTextSize = mTextView.getTextSize();

        mInRecalc = true;
        autofit(mTextView, mTextView.getText(), mText, mTextPaint, mMinTextSize, mMaxTextSize, mMaxLines, mPrecision);
        mInRecalc = false;

        float newTextSize = mTextView.getTextSize();
        if (newTextSize != oldTextSize) {
            notifyListeners(newTextSize, oldTextSize);
        }
    }

    private void notifyListeners(float newTextSize, float oldTextSize) {
        if (mListeners == null) {
            return;
        }

        for (int i = 0; i < mListeners.size(); i++) {
            TextSizeListener listener = mListeners.get(i);
            listener.onTextSizeChanged(newTextSize, oldTextSize);
        }
    }

    private void autofit(TextView view,
                         CharSequence text,
                         CharSequence originalText,
                         TextPaint paint,
                         float minTextSize,
                         float maxTextSize,
                         int maxLines,
                         float precision) {
        // -1 means the limit is unknown and Integer.MAX_VALUE means unlimited; neither gives a
        // bound to fit against, so the size is left alone.
        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            return;
        }

        // Before layout the width is 0 and fitting is skipped; the layout listener refits once a
        // width exists.
        int targetWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (targetWidth <= 0) {
            return;
        }

        // Fits the text as it is displayed, e.g. after a single-line transformation has turned
        // line breaks into spaces.
        TransformationMethod method = view.getTransformationMethod();
        if (method != null) {
            text = method.getTransformation(text, view);
        }

        Context context = view.getContext();
        Resources r = Resources.getSystem();
        if (context != null) {
            r = context.getResources();
        }

        // The cache is cleared only by setText, setMaxLines and a new width, so a later larger max
        // size does not raise the result beyond it.
        if (mCachedTextSize != null) {
            maxTextSize = Math.min(mCachedTextSize, maxTextSize);
        }

        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // Copies the view's typeface and other paint settings so measurements match the drawn
        // text.
        paint.set(view.getPaint());
        paint.setTextSize(maxTextSize);
        // On the first fit of non-empty set text, caches the max size if the text already fits.
        // Otherwise it caches the size found by bisecting from 0, and that size also lowers this
        // call's max.
        if (!TextUtils.isEmpty(originalText) && mCachedTextSize == null) {
            mCachedTextSize = maxTextSize;
            if ((maxLines == 1 && paint.measureText(originalText, 0, originalText.length()) > targetWidth) ||
                    (countLines(originalText, paint, maxTextSize, targetWidth, displayMetrics) > maxLines)) {
                mCachedTextSize = findFittingTextSize(originalText, paint, targetWidth, maxLines,
                        0.0f, maxTextSize, precision, displayMetrics);
                if (mCachedTextSize < maxTextSize) {
                    maxTextSize = mCachedTextSize;
                }
            }
        }
        // Calculate available size for each line for a given max lines
        if ((maxLines == 1 && paint.measureText(text, 0, text.length()) > targetWidth) ||
                countLines(text, paint, maxTextSize, targetWidth, displayMetrics) > maxLines) {
            maxTextSize = findFittingTextSize(text, paint, targetWidth, maxLines,
                    0.0f, maxTextSize, precision, displayMetrics);
        }

        // The minimum wins over fitting, so text too long for the minimum keeps the minimum size
        // even if it overflows.
        if (maxTextSize < minTextSize) {
            maxTextSize = minTextSize;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    public interface TextSizeListener {
        void onTextSizeChanged(float newTextSize, float oldTextSize);
    }

    private class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Once setText has supplied text, the fit follows that text and edits to the view's
            // text are ignored here.
            if (mText == null) {
                refit();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class LayoutChangeListener implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Every layout pass refits, since the available width may have changed; a new width
            // drops the size cached for the old one.
            if (right - left != oldRight - oldLeft) {
                mCachedTextSize = null;
            }
            refit();
        }

    }

}
