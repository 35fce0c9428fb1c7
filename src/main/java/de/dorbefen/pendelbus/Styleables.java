package de.dorbefen.pendelbus;

/**
 * Attribute arrays of the custom views, declared in res/values/attrs.xml in the index order the
 * views read them.
 */
public final class Styleables {

    private Styleables() {
    }

    public static final class StyleableAttrs {
        public static final int[] AutoFitTextView = R.styleable.AutoFitTextView;
        public static final int[] RideCountdownView = R.styleable.RideCountdownView;
        public static final int[] TimeLineIndicatorView = R.styleable.TimeLineIndicatorView;

        private StyleableAttrs() {
        }
    }
}
