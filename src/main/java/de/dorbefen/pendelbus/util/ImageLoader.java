/*
 * Loads images into ImageViews through Glide, with a URL loader that rewrites a width marker in
 * the URL to a size that fits the target view. Each instance binds one Glide request manager to
 * its Context and keeps one CenterCrop on Glide's bitmap pool. The display overloads all funnel
 * into the five-argument display, which calls buildRequest, adds a fade-in and a placeholder, and
 * starts the load. Rewritten URLs are cached in a static ModelCache shared by all instances.
 */
package de.dorbefen.pendelbus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;

import de.dorbefen.pendelbus.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageLoader {

    /**
     * Shared across instances; holds up to 150 model-and-size entries, so a repeated model and
     * size skips the rewrite.
     */
    private static final ModelCache<String, GlideUrl> memoryCache = new ModelCache<>(150);

    private final RequestManager.ImageModelRequest<String> urlLoader;

    private final CenterCrop transformation;

    /**
     * -1 means no placeholder resource was given.
     */
    private int placeholderRes = -1;

    public ImageLoader(Context context) {
        UrlWidthReplacer loader = new UrlWidthReplacer(context);
        // Every request made through urlLoader reaches UrlWidthReplacer.getUrl with the target's
        // width and height.
        urlLoader = Glide.with(context).using(loader);
        transformation = new CenterCrop(Glide.get(context).getBitmapPool());
    }

    public ImageLoader(Context context, int placeholderRes) {
        this(context);
        this.placeholderRes = placeholderRes;
    }

    public BitmapRequestBuilder buildRequest(String url, RequestListener<String, Bitmap> listener,
                                               boolean transform) {
        BitmapRequestBuilder<String, Bitmap> request =
                urlLoader.load(url).asBitmap()
                        .listener(listener);

        // transform applies the shared CenterCrop; otherwise the bitmap is left as loaded.
        return transform ? request.transform(new BitmapTransformation[]{transformation}) : request;
    }

    public void display(String url, ImageView view) {
        display(url, view, false);
    }

    public void display(String url, ImageView view, RequestListener<String, Bitmap> listener,
                        Drawable placeholder, boolean transform) {
        BitmapRequestBuilder request = buildRequest(url, listener, transform)
                .animate(R.anim.image_fade_in);
        // An explicit Drawable wins over the constructor's resource; with neither, no placeholder
        // is set.
        if (placeholder != null) {
            request.placeholder(placeholder);
        } else if (placeholderRes != -1) {
            request.placeholder(placeholderRes);
        }

        // into() starts the load; Glide takes the size from the view, and that width is the one
        // passed to replaceUrlWidth.
        request.into(view);
    }

    public void display(String url, ImageView view, boolean transform) {
        display(url, view, null, null, transform);
    }

    private static class UrlWidthReplacer extends BaseGlideUrlLoader<String> {

        /**
         * Captures the dash-separated numbers between "__w-" and "__"; for example
         * "__w-100-400-800__" captures "100-400-800".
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

                // For the list 100, 400, 800, a width of 300 stops at 400. A width of 1000 runs
                // off the end and keeps 800, the last entry.
                int choose = 0;
                for (String s : widthStrings) {
                    choose = Integer.parseInt(s);
                    if (choose >= width) {
                        break;
                    }
                }
                if (choose > 0) {
                    // Replaces the whole marker, so "__w-100-400-800__" becomes "w400". A choice
                    // of 0 or less leaves the URL unchanged.
                    url = m.replaceFirst("w" + choose);
                    timber.log.Timber.d("width=%d, URL successfully replaced by %s", width, url);
                }
            }
            return url;
        }

        @Override
        protected String getUrl(String model, int width, int height) {
            return replaceUrlWidth(model, width, height);
        }
    }
}
