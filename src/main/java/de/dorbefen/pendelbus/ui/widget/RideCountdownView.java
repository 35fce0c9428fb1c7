/*
 * Shows the time remaining until a ride as a number with a unit, a "now" label at zero, and during
 * the last minute a per-second countdown with a circular progress bar. setTimeLeft chooses the
 * display and owns the CountdownTimer, stopping any previous one before it starts a new one. The
 * countdown runs a one-minute ValueAnimator set to the current second of the clock in AppTimeZone.
 * The value is saved in a Bundle with the parent state and applied again on restore.
 */
package de.dorbefen.pendelbus.ui.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RideCountdownView extends FrameLayout {

    @BindView(R.id.secondsProgressBar)
    HoloCircularProgressBar mProgressBar;
    @BindView(R.id.textBox)
    ViewGroup mTextBox;
    @BindView(R.id.value)
    TextView mValueView;
    @BindView(R.id.unit)
    TextView mUnitView;
    @BindView(R.id.now)
    TextView mNowView;

    /**
     * Index 0 is the alert color for the last minute and negative values; index 1 is the color for
     * ordinary minute counts.
     */
    int[] colors;
    /**
     * Indexed as seconds, singular minute, plural minutes and hours, in the order of the
     * attributes read below.
     */
    private String[] unitTexts;
    private CountdownTimer countdownTimer;

    /**
     * Starts at Integer.MAX_VALUE so the first real value passes the equality check in
     * setTimeLeft.
     */
    private int timeLeft = Integer.MAX_VALUE;

    public RideCountdownView(Context context) {
        super(context, null, 0);
        init(context, null, 0);
    }

    public RideCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context, attrs, 0);
    }

    public RideCountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.ride_countdown_view, this, true);
        ButterKnife.bind(this, this);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.RideCountdownView, defStyle, 0);

        final int defaultUnitColor = ContextCompat.getColor(context, R.color.secondary_text_default_material_light);
        setUnitColor(a.getColor(R.styleable.RideCountdownView_unitColor, defaultUnitColor));

        final int defaultColorAccent = ContextCompat.getColor(context, R.color.theme_accent);
        final int defaultColorPrimary = ContextCompat.getColor(context, R.color.theme_primary);
        colors = new int[] {
                a.getColor(R.styleable.RideCountdownView_alertColor, defaultColorAccent),
                a.getColor(R.styleable.RideCountdownView_minutesColor, defaultColorPrimary)
        };
        unitTexts = new String[] {
                a.getString(R.styleable.RideCountdownView_secondsText),
                a.getString(R.styleable.RideCountdownView_minuteText),
                a.getString(R.styleable.RideCountdownView_minutesText),
                a.getString(R.styleable.RideCountdownView_hoursText)
        };

        // With no attribute, edit mode shows a sample of 66 so the layout preview has content;
        // otherwise nothing is shown until setTimeLeft is called.
        int minutesLeft;
        if (a.hasValue(R.styleable.RideCountdownView_minutesLeft)) {
            minutesLeft = a.getInt(R.styleable.RideCountdownView_minutesLeft, 0);
            setTimeLeft(minutesLeft);
        } else if (isInEditMode()) {
            minutesLeft = 66;
            setTimeLeft(minutesLeft);
        }

        a.recycle();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Goes through setTimeLeft, so a restored value of 1 starts a fresh countdown from the
            // current clock rather than from the saved moment.
            setTimeLeft(bundle.getInt("minutes_left"));
            final Parcelable superState = bundle.getParcelable("saved_state");
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("saved_state", super.onSaveInstanceState());
        bundle.putInt("minutes_left", timeLeft);
        return bundle;
    }

    /**
     * A repeated value is ignored and a running countdown continues undisturbed; any other value
     * stops it before the display changes.
     */
    public void setTimeLeft(int timeLeft) {
        if (timeLeft == this.timeLeft) {
            return;
        }
        if (countdownTimer != null) {
            countdownTimer.stop();
            countdownTimer = null;
        }
        this.timeLeft = timeLeft;
        // Negative values are shown as they are, in the alert color.
        if (timeLeft < 0) {
            mValueView.setText(Integer.toString(timeLeft));
            mValueView.setTextColor(colors[0]);
        } else if (timeLeft == 1) {
            // last minute: count down the seconds
            final Calendar cal = new GregorianCalendar(AppTimeZone.timeZone);
            // Counts to the next full minute: at 45.300 s this gives secondsLeft 15 and millisLeft
            // 700.
            int secondsLeft = 60 - cal.get(Calendar.SECOND);
            int millisLeft = 1000 - cal.get(Calendar.MILLISECOND);
            mProgressBar.setProgress((float) secondsLeft / 60);
            mProgressBar.setProgressColor(colors[0]);
            mValueView.setText(Integer.toString(secondsLeft));
            mValueView.setTextColor(colors[0]);
            // In edit mode only this static first frame is shown, with no timer.
            if (!isInEditMode()) {
                countdownTimer = new CountdownTimer(secondsLeft, millisLeft);
            }
        } else if (timeLeft > 1) {
            // The number shown is one less than timeLeft, e.g. 5 shows 4, and 2 shows 1 with the
            // singular unit.
            mValueView.setText(Integer.toString(timeLeft - 1));
            mValueView.setTextColor(colors[1]);
        }
        // A value of 1 uses the seconds text; -1, 0 and 2 use the singular minute text; every
        // other value uses the plural.
        mUnitView.setText(timeLeft == 1 ? unitTexts[0] : (timeLeft >= -1 && timeLeft <= 2 ? unitTexts[1] : unitTexts[2]));
        // At 0 only the now label is visible; the progress bar is visible only when the value is
        // 1.
        mNowView.setVisibility(timeLeft == 0 ? View.VISIBLE : View.INVISIBLE);
        mTextBox.setVisibility(timeLeft == 0 ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(timeLeft != 1 ? View.INVISIBLE : View.VISIBLE);
    }

    public void setUnitColor(int unitColor) {
        this.mUnitView.setTextColor(unitColor);
    }

    /**
     * Drives the last-minute display; only setTimeLeft creates one, and setTimeLeft ends it
     * through stop().
     */
    private class CountdownTimer implements Runnable {

        private final Handler handler = new Handler();
        private int remainingSeconds;
        /**
         * Absolute uptime of the next tick, advanced in fixed 1000 ms steps so a late tick does
         * not shift later ones.
         */
        private long nextTickTime;
        private ValueAnimator animator;

        public CountdownTimer(int secondsLeft, int millisLeft) {
            remainingSeconds = secondsLeft;
            animator = startAnimation(secondsLeft, millisLeft);
            if (animator == null) {
                // Uses uptimeMillis because that is the clock Handler.postAtTime schedules
                // against.
                nextTickTime = SystemClock.uptimeMillis() + millisLeft;
                handler.postAtTime(this, nextTickTime);
            }
        }

        @TargetApi(11)
        private ValueAnimator startAnimation(int secondsLeft, int millisLeft) {
            // Runs for one minute; the update listener reads the current play time to set the
            // progress and the text.
            final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), colors[1], colors[0]);
            animator.setDuration(DateUtils.MINUTE_IN_MILLIS);
            final HoloCircularProgressBar progressBar = mProgressBar;
            final TextView valueView = mValueView;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private int lastSecond = -1;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final long currentPlayTime = animation.getCurrentPlayTime();
                    progressBar.setProgress(1f - ((float) currentPlayTime) / DateUtils.MINUTE_IN_MILLIS);
                    // Seconds left come from play time, e.g. 45300 ms gives 60 - 45 = 15;
                    // lastSecond sets the text only when this number changes, not on every frame.
                    int current = 60 - (int) (currentPlayTime / 1000);
                    if (current != lastSecond) {
                        valueView.setText(Integer.toString(current));
                        lastSecond = current;
                    }
                }
            });
            animator.start();
            // Jumps to the point in the minute that matches the clock: with 15 s and 700 ms left,
            // 60000 + 1000 - 15000 - 700 = 45300 ms, which gives progress 1 - 45300/60000 ≈ 0.245.
            animator.setCurrentPlayTime(DateUtils.MINUTE_IN_MILLIS + 1000L - 1000L * secondsLeft - millisLeft);

            return animator;
        }

        @TargetApi(11)
        private boolean cancelAnimation() {
            if (animator != null) {
                animator.cancel();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Cancels the animator if there is one; otherwise removes the pending tick from the
         * handler.
         */
        public void stop() {
            if (!cancelAnimation()) {
                handler.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            // Each tick counts one second down and schedules the next; at zero it stops scheduling
            // and leaves the display as it was.
            remainingSeconds--;
            if (remainingSeconds > 0) {
                mProgressBar.setProgress((float) remainingSeconds / 60);
                mValueView.setText(Integer.toString(remainingSeconds));
                nextTickTime += 1000;
                handler.postAtTime(this, nextTickTime);
            }
        }

    }

}
