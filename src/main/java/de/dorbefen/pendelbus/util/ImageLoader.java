package de.dorbefen.pendelbus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.g_2;

import de.dorbefen.pendelbus.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites each requested image URL so that it asks for a width picked from the list embedded in
 * the URL.
 */
public class ImageLoader {

    /**
     * Static, so every ImageLoader's UrlWidthReplacer gets this same instance built with 150.
     */
    private static final com.bumptech.glide.load.c.k<String, com.bumptech.glide.load.c.d> memoryCache = new com.bumptech.glide.load.c.k<>(150);

    private final com.bumptech.glide.j.c<String> urlLoader;

    private final com.bumptech.glide.load.resource.bitmap.e transformation;

    /**
     * -1 means "no placeholder resource"; display() checks for exactly this value.
     */
    private int placeholderRes = -1;

    public ImageLoader(Context context) {
        UrlWidthReplacer loader = new UrlWidthReplacer(context);
        urlLoader = g_2.b(context).a(loader);
        transformation = new com.bumptech.glide.load.resource.bitmap.e(g_2.a(context).a());
    }

    public ImageLoader(Context context, int phRes) {
        this(context);
        placeholderRes = phRes;
    }

    public com.bumptech.glide.a_2 buildRequest(String url, com.bumptech.glide.g.d<String, Bitmap> signature,
                                               boolean transform) {
        com.bumptech.glide.a_2<String, Bitmap> request =
                urlLoader.a(url).h()
                        .a(signature);

        return transform ? request.a(new com.bumptech.glide.load.resource.bitmap.d[]{transformation}) : request;
    }

    public void display(String url, ImageView view) {
        display(url, view, false);
    }

    public void display(String url, ImageView view, com.bumptech.glide.g.d<String, Bitmap> signature,
                        Drawable placeholder, boolean transform) {
        com.bumptech.glide.a_2 request = buildRequest(url, signature, transform)
                .a(R.anim.image_fade_in);
        // An explicit placeholder drawable takes precedence over placeholderRes.
        if (placeholder != null) {
            request.a(placeholder);
        } else if (placeholderRes != -1) {
            request.b(placeholderRes);
        }

        request.a(view);
    }

    public void display(String url, ImageView view, boolean transform) {
        display(url, view, null, null, transform);
    }

    private static class UrlWidthReplacer extends com.bumptech.glide.load.c.b.a_2 {

        /**
         * Group 1 holds the dash-separated list, e.g. "__w-100-200-400__" gives "100-200-400".
         */
        private final static Pattern widthPattern = Pattern.compile("__w-((?:-?\\d+)+)__");

        public UrlWidthReplacer(Context context) {
            super(context, memoryCache);
        }

        // Picks the first listed width that is at least the requested one (or the last listed) and puts it into the URL.
        protected String replaceUrlWidth(String url, int width, int height) {
            Matcher m = widthPattern.matcher(url);
            if (m.find()) {
                String[] widthStrings = m.group(1).split("-");

                // Example with list 100-200-400: width 150 picks 200, width 500 picks 400.
                int choose = 0;
                for (String s : widthStrings) {
                    choose = Integer.parseInt(s);
                    if (choose >= width) {
                        break;
                    }
                }
                // A chosen value of 0 or less leaves the URL unchanged.
                if (choose > 0) {
                    // The whole marker is replaced, so "__w-100-200-400__" becomes "w200".
                    url = m.replaceFirst("w" + choose);
                    b.a.a_2.b("width=%d, URL successfully replaced by %s", width, url);
                }
            }
            return url;
        }

        @Override
        protected String b(Object o, int width, int height) {
            // The model object is cast, so this only works for String models.
            return replaceUrlWidth((String) o, width, height);
        }
    }
}
