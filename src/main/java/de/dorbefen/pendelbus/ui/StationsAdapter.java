/*
 * Shows stations from a cursor as rows with a name and an image and reports a tapped row's station
 * id to a listener. Columns are read by the fixed indices in StationsProjection, which must match
 * the projection of the query that supplied the cursor. The first rows fade and slide in with
 * staggered delays. The animations stop once any animation ends or the user drags the list through
 * setAnimationsFinished.
 */
package de.dorbefen.pendelbus.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.ui.widget.BezelImageView;
import de.dorbefen.pendelbus.util.CursorRecyclerAdapter;
import de.dorbefen.pendelbus.util.ImageLoader;

public class StationsAdapter extends CursorRecyclerAdapter {

    /**
     * Starting at -1 lets position 0 animate on the first bind.
     */
    private final static int LAST_ANIMATED_ITEM_POSITION_INITIAL = -1;

    private final OnStationClickListener listener;
    private final ImageLoader imageLoader;
    private int lastAnimatedPosition = LAST_ANIMATED_ITEM_POSITION_INITIAL;
    private boolean animationsFinished = false;
    /**
     * Always true as shown, so start delays are staggered by position.
     */
    private boolean animateItems = true;

    public StationsAdapter(final OnStationClickListener listener, final ImageLoader imageLoader) {
        // The adapter begins without a cursor; rows appear once the owner swaps one in.
        super(null);

        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    /**
     * Each position animates at most once, and only when it is beyond the last animated one. A row
     * starts 100 px low and invisible, then moves up and fades in over 300 ms after pos × 20 ms;
     * for example, position 5 waits 100 ms. Rebinding a lower position does not animate again.
     */
    private void animateItemEntrance(final View v, final int pos) {
        if (animationsFinished) {
            return;
        }
        final int offsetY = 100;
        if (pos > lastAnimatedPosition) {
            lastAnimatedPosition = pos;
            v.setTranslationY(offsetY);
            v.setAlpha(0f);
            v.animate().translationY(0).alpha(1).setStartDelay(animateItems ? pos * 20L : 0L)
                    .setInterpolator(new DecelerateInterpolator(2f)).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            // The end of any one animation stops entrance animations for all later
                            // binds.
                            animationsFinished = true;
                        }
                    }).start();
        }
    }

    public ViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_station, parent, false);
        return new ViewHolder(v, listener);
    }

    @Override
    public void bindView(final RecyclerView.ViewHolder holder, final Cursor cursor) {
        bindStation((ViewHolder) holder, cursor);
    }

    public void bindStation(final ViewHolder holder, final Cursor cursor) {
        animateItemEntrance(holder.itemView, cursor.getPosition());
        // The id is kept on the holder so a click reports the station this row was last bound to.
        holder.stationId = cursor.getString(StationsProjection.COLUMN_STATION_ID);
        holder.mTextView.setText(cursor.getString(StationsProjection.COLUMN_STATION_NAME));
        final String stationImageUrl = cursor.getString(StationsProjection.COLUMN_STATION_IMAGE_URL);
        // An empty or null URL is passed on as null, so ImageLoader decides what the view shows
        // when there is no image.
        if (!TextUtils.isEmpty(stationImageUrl)) {
            imageLoader.display(stationImageUrl, holder.stationImageView);
        } else {
            imageLoader.display(null, holder.stationImageView);
        }
    }

    public void setAnimationsFinished(final boolean finished) {
        animationsFinished = finished;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        // All rows use the same layout.
        return inflateViewHolder(viewGroup, viewType);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.station_image)
        BezelImageView stationImageView;
        @BindView(R.id.station_name)
        TextView mTextView;
        String stationId;
        private final OnStationClickListener listener;

        public ViewHolder(final View view, final OnStationClickListener listener) {
            super(view);
            this.listener = listener;
            ButterKnife.bind(this, view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // The listener gets whatever id the last bind stored, or null if the row was never
            // bound.
            listener.onStationClick(stationId);
        }
    }

    public interface OnStationClickListener {
        void onStationClick(String stationId);
    }

    public interface StationsProjection {
        /**
         * The COLUMN_ constants are indexes into this array: 1 is station_id, 2 is station_name, 3
         * is station_image_url, and _id sits at 0.
         */
        String[] PROJECTION = {"_id", "station_id", "station_name", "station_image_url"};

        int COLUMN_STATION_ID = 1;
        int COLUMN_STATION_NAME = 2;
        int COLUMN_STATION_IMAGE_URL = 3;
    }
}
