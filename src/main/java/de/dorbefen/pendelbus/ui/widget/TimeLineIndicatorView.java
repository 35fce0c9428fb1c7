/*
 * Draws one segment of a vertical timeline: a bar from the top padding to the vertical center, a
 * bar from the center to the bottom padding, and an optional station marker at the center. The
 * marker is a colored disc with a white disc of half its radius on top. init creates the paints
 * and reads colors from attributes. onSizeChanged computes all the geometry that onDraw uses, and
 * the color setters and setDrawStation request redraws.
 */
package de.dorbefen.pendelbus.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.dorbefen.pendelbus.R;

public class TimeLineIndicatorView extends View {

    private Paint lineTopPaint;
    private Paint lineBottomPaint;
    private RectF topRect;
    private RectF bottomRect;

    private Paint stationPaint;
    private Paint stationInnerPaint;
    /**
     * Set in onSizeChanged; until the first size change they and the rects are zero, so nothing
     * visible is drawn.
     */
    private float centerX;
    private float centerY;

    private boolean drawStation;
    private float stationRadius;
    /**
     * Used only to inset the line bars horizontally.
     */
    private float stationStrokeWidth;

    public TimeLineIndicatorView(Context context) {
        super(context);
        init(context, null);
    }

    public TimeLineIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimeLineIndicatorView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(21)
    public TimeLineIndicatorView(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(topRect, lineTopPaint);
        canvas.drawRect(bottomRect, lineBottomPaint);

        if (drawStation) {
            canvas.drawCircle(centerX, centerY, stationRadius, stationPaint);
            canvas.drawCircle(centerX, centerY, stationRadius / 2, stationInnerPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: w 24, h 40, 4 px padding left and right, none top or bottom, stroke width 2.
        // The bars run from x 6 to 18 and split at y 20, and the station has radius 8 centered at
        // x 12.
        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float indicatorHeight = h - (getPaddingTop() + getPaddingBottom());
        float centerY = indicatorHeight / 2 + getPaddingTop();
        float minX = getPaddingLeft() + stationStrokeWidth;
        float maxX = w - getPaddingRight() - stationStrokeWidth;
        topRect.set(minX, getPaddingTop(), maxX, centerY);
        bottomRect.set(minX, centerY, maxX, h - getPaddingBottom());

        // The station fills the padded width, while the bars are narrower by the stroke width on
        // each side.
        stationRadius = (w - horizontalPadding) / 2;
        this.centerX = getPaddingLeft() + stationRadius;
        this.centerY = centerY;
    }

    public void setBottomLineColor(int lineColor) {
        lineBottomPaint.setColor(lineColor);
        invalidate();
    }

    public void setDrawStation(boolean drawStation) {
        this.drawStation = drawStation;
        invalidate();
    }

    public void setLineColor(int lineColor) {
        lineTopPaint.setColor(lineColor);
        lineBottomPaint.setColor(lineColor);
        invalidate();
    }

    /**
     * When no station is drawn the new color is only stored and appears on the next draw.
     */
    public void setStationColor(int stationColor) {
        stationPaint.setColor(stationColor);
        if (drawStation) {
            invalidate();
        }
    }

    public void setTopLineColor(int lineColor) {
        lineTopPaint.setColor(lineColor);
        invalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        topRect = new RectF();
        bottomRect = new RectF();

        lineTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineTopPaint.setStyle(Paint.Style.FILL);

        lineBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineBottomPaint.setStyle(Paint.Style.FILL);

        stationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stationPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        stationInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stationInnerPaint.setStyle(Paint.Style.FILL);
        stationInnerPaint.setColor(Color.WHITE);

        if (attrs != null) {

            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.TimeLineIndicatorView);

            // The line color defaults to 0, fully transparent; the top, bottom and station colors
            // fall back to it.
            int lineColor = a.getColor(R.styleable.TimeLineIndicatorView_lineColor, 0);
            int topLineColor = a.getColor(R.styleable.TimeLineIndicatorView_topLineColor, lineColor);
            setTopLineColor(topLineColor);
            int bottomLineColor = a.getColor(R.styleable.TimeLineIndicatorView_bottomLineColor, lineColor);
            setBottomLineColor(bottomLineColor);

            int stationColor = a.getColor(R.styleable.TimeLineIndicatorView_stationColor, lineColor);
            setStationColor(stationColor);
            stationStrokeWidth = a.getDimension(R.styleable.TimeLineIndicatorView_stationStrokeWidth, 0);
            // Assigned directly rather than through setDrawStation, so no redraw is requested
            // during construction.
            drawStation = a.getBoolean(R.styleable.TimeLineIndicatorView_drawStation, false);

            a.recycle();
        }
    }

}
