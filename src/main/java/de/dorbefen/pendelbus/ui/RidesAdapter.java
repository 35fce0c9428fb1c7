/*
 * Feeds a RecyclerView a mixed list of rides and message cards. On first use each raw entry is
 * wrapped in an item object that caches its display data and binds itself to a holder. The view
 * type of a position picks the row layout and holder class, and the wrapper then fills that
 * holder. updateTimes drops entries whose sort minutes fall below a given minute and refreshes
 * rows whose countdown is within an hour. It notifies the view only while at least one
 * RecyclerView is attached. setConnectionMetadata rebuilds the line outlines of rides that are
 * already wrapped.
 */
package de.dorbefen.pendelbus.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import timber.log.Timber;
import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.ui.widget.AutoHorizontalScrollView;
import de.dorbefen.pendelbus.ui.widget.LineIndicatorView;
import de.dorbefen.pendelbus.ui.widget.MessageCardView;
import de.dorbefen.pendelbus.ui.widget.RideCountdownView;
import de.dorbefen.pendelbus.util.DateFormats;
import de.dorbefen.pendelbus.util.MinuteTimeFormatter;
import de.dorbefen.pendelbus.util.UiHelper;
import de.dorbefen.pendelbus.world.ConnectionMetadata;
import de.dorbefen.pendelbus.world.ResultSet;

import java.util.ArrayList;
import java.util.List;

public class RidesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both interpolators are shared by every animated checkbox; the overshoot tension of 20 gives
     * a strong bounce when the press is released.
     */
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(20f);

    /**
     * Shrinks a pressed view to half size, springs it back with overshoot on release, and restores
     * it without the bounce on cancel. It always returns false, so the normal click still fires.
     * Disabled views are not animated.
     */
    private static final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public boolean onTouch(View v, MotionEvent event) {
            if (!v.isEnabled()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().setInterpolator(decelerateInterpolator).scaleX(.5f).scaleY(.5f);
                    break;
                case MotionEvent.ACTION_UP:
                    v.animate().setInterpolator(overshootInterpolator).scaleX(1).scaleY(1);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1).scaleY(1);
                    break;
            }
            return false;
        }
    };

    /**
     * Receives clicks from ride rows; onActionClicked gets the checkbox tag when the ride carries
     * a reminder id.
     */
    interface RideListener {

        void onRideClicked(ResultSet.Ride r);

        void onActionClicked(String tag);

        void onReminderToggled(ResultSet.Ride ride);

    }

    /**
     * Fixed at construction, and used as the base whenever a ride is wrapped later.
     */
    private final int currentMinute;
    private final RideListener listener;
    private final MinuteTimeFormatter timeFormatter;
    /**
     * Holds raw entries and their wrappers side by side; wrapItem swaps each raw entry for its
     * wrapper in place.
     */
    private List items;
    /**
     * Number of RecyclerViews this adapter is attached to; updateTimes notifies only while it is
     * above zero.
     */
    private int attachedCount = 0;
    private ConnectionMetadata connectionMetadata;

    public RidesAdapter(List<?> items, ConnectionMetadata connectionMetadata, RideListener listener, boolean show24hFormat,
            int currentMinute) {
        // A copy, so that wrappers written back by wrapItem never land in the caller's list.
        this.items = new ArrayList<>(items);
        this.connectionMetadata = connectionMetadata;
        this.listener = listener;
        this.timeFormatter = new MinuteTimeFormatter(show24hFormat);
        this.currentMinute = currentMinute;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static void applyTouchAnimation(View compoundButton) {
        // Every press and release animation of this view lasts 200 ms.
        compoundButton.animate().setDuration(200);
        compoundButton.setOnTouchListener(touchListener);
    }

    /**
     * Wraps lazily and writes the wrapper back into the list. Each entry is therefore wrapped
     * once, and later calls reuse its cached text, outline and countdown. A Ride is wrapped with
     * the adapter's current connectionMetadata.
     */
    private GenericItem wrapItem(int pos) {
        Object item = items.get(pos);
        GenericItem gi;
        if (item instanceof GenericItem) {
            gi = (GenericItem) item;
        }
        else if (item instanceof ResultSet.Ride) {
            gi = new RideItem((ResultSet.Ride) item, currentMinute, timeFormatter, connectionMetadata);
        }
        else if (item instanceof MessageData) {
            gi = new MessageItem((MessageData) item);
        }
        else {
            // Anything other than a wrapper, Ride or MessageData stops the adapter here.
            throw new IllegalStateException("unhandled list item type " + item.getClass().getName());
        }
        items.set(pos, gi);
        return gi;
    }

    /**
     * Works in two passes. The first pass removes expired entries, and the second pass reports
     * rows whose countdown is under an hour as changed.
     */
    public void updateTimes(final int currentMinute) {
        boolean notify = attachedCount > 0;
        Timber.d("updateTimeBasedUI of %s adapter with %d", notify ? "attached" : "detached", currentMinute);

        for (int i = 0; i < items.size(); i++) {
            // After a removal the next entry slides into index i, so the inner loop keeps testing
            // the same index. i is then the start of the removed run in the shortened list.
            // Example: sort minutes 5, 7, 20 at minute 10 remove two entries and report range (0,
            // 2). Messages sort at Integer.MAX_VALUE and are never removed.
            if (currentMinute > wrapItem(i).getSortMinutes()) {
                items.remove(i);
                int removed = 1;
                while (i < items.size() && currentMinute > wrapItem(i).getSortMinutes()) {
                    items.remove(i);
                    removed++;
                }
                if (notify) {
                    Timber.d("notifyItemRangeRemoved(%d, %d)", i, removed);
                    notifyItemRangeRemoved(i, removed);
                }
            }
        }
        // isTimeBased also stores the countdown on each ride item. So this pass runs even when
        // detached, and a later bind sees fresh values. Neighbouring rows are joined into one
        // change notice.
        for (int i = 0; i < items.size(); i++) {
            if (!wrapItem(i).isTimeBased(currentMinute))
                continue;

            int changed = 1;
            while (i + changed < items.size() && wrapItem(i + changed).isTimeBased(currentMinute)) {
                changed++;
            }

            if (notify) {
                Timber.d("notifyItemRangeChanged(%d, %d)", i, changed);
                notifyItemRangeChanged(i, changed);
            }

            // Skips the rows already covered. Example: rows 2 to 4 under an hour give range (2,
            // 3), i becomes 4, and the loop goes on at 5.
            i += changed - 1;
        }
    }

    public void setConnectionMetadata(ConnectionMetadata connectionMetadata) {
        // Compared by reference; an equal but different object still triggers the refresh.
        if (this.connectionMetadata != connectionMetadata) {
            this.connectionMetadata = connectionMetadata;
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                // Only wrapped rides are refreshed here. Raw rides pick up the new metadata when
                // they are wrapped.
                if (item instanceof RideItem) {
                    if (((RideItem) item).updateOutline(connectionMetadata))
                        notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * All entries are wrapped afresh on demand, and the whole list is redrawn.
     */
    public void setItems(List items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Unwraps, so callers always see the Ride or message object they supplied.
     */
    public Object getItem(int position) {
        Object item = items.get(position);
        return item instanceof GenericItem ? ((GenericItem) item).getObject() : item;
    }

    @Override
    public int getItemCount() {
        // Guards the count against a null list.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Decides from the unwrapped entry, so the type does not depend on whether the entry was
        // wrapped yet.
        Object item = getItem(position);
        if (item instanceof ResultSet.Ride) {
            // Ride types start at 2, so they never clash with the message type 1. For example,
            // advance 3 gives type 5; a ride without reminder (advance -1) gives type 2.
            return Math.max(0, ((ResultSet.Ride) item).getAdvance()) + 2;
        }
        else if (item instanceof MessageData || item instanceof String) {
            return 1;
        }

        throw new IllegalStateException("unhandled list item type " + item.getClass().getName());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Paired with the decrement in onDetachedFromRecyclerView.
        attachedCount++;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Wrapping happens here at the latest, so binding always uses cached texts.
        wrapItem(position).bind(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View v;
        RecyclerView.ViewHolder holder;
        // Every type from 2 up inflates the same ride layout, so the reminder advance only
        // separates the recycling pools. Types below 2 other than the message type 1 are rejected.
        if (viewType == 1) {
            v = li.inflate(R.layout.list_item_message, parent, false);
            holder = new MessageViewHolder(v);
        }
        else if (viewType < 2) {
            throw new IllegalStateException("unhandled view type " + viewType);
        }
        else {
            v = li.inflate(R.layout.list_item_ride, parent, false);
            holder = new RideViewHolder(v, listener);
        }
        return holder;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attachedCount--;
    }

    /**
     * A backgroundColor of 0 leaves the card's own color in place when it is bound.
     */
    public static class MessageData {

        private String title;

        private String text;

        private int backgroundColor;

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }
    }

    /**
     * Base of both wrappers. By default an item is never time based and sorts at
     * Integer.MAX_VALUE, so updateTimes neither refreshes nor removes it.
     */
    private abstract static class GenericItem {

        protected final Object object;

        public GenericItem(Object object) {
            if (object == null) {
                throw new IllegalArgumentException("object handed to GenericItem must not be null");
            }
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

        public abstract void bind(RecyclerView.ViewHolder holder, int pos);

        boolean isTimeBased(int currentTime) {
            return false;
        }

        int getSortMinutes() {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * One click handler serves both the whole row and its reminder checkbox, told apart by the
     * clicked view.
     */
    static class RideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final RideListener listener;
        @BindView(R.id.reminderSetCheckBox)
        CheckBox mReminderSetCheckBox;
        @BindView(R.id.countDown)
        RideCountdownView mCountdownView;
        @BindView(R.id.next_ride_times)
        TextView mRideTimes;
        @BindView(R.id.duration)
        TextView mDuration;
        @BindView(R.id.weekdays)
        TextView mWeekDays;
        @BindView(R.id.outline_container)
        AutoHorizontalScrollView mOutlineContainer;
        @BindView(R.id.outline)
        LinearLayout mOutline;
        private ResultSet.Ride ride;

        public RideViewHolder(View v, RideListener listener) {
            super(v);
            // Binding must come first, since the following lines use the bound checkbox.
            ButterKnife.bind(this, v);

            this.listener = listener;

            // Enlarges the checkbox's tap area within the row by 16 on each side, so it is easier
            // to hit than its drawn size.
            UiHelper.expandTouchArea(mReminderSetCheckBox, v, 16);

            applyTouchAnimation(mReminderSetCheckBox);
            mReminderSetCheckBox.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        /**
         * Stores the ride that clicks report; it is called on every bind, because recycled holders
         * change rides.
         */
        public void bindRide(ResultSet.Ride ride) {
            if (this.ride != ride) {
                Timber.d("Rebinding view holder for ride %s to ride %s", this.ride, ride);
                this.ride = ride;
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks that arrive before the first bind are ignored.
            if (ride == null || listener == null)
                return;

            if (v == mReminderSetCheckBox) {
                // The tag is the ride's reminder id, set in bind. Without one the click toggles a
                // reminder; with one it is passed on as an action tag.
                String tag = (String) mReminderSetCheckBox.getTag();
                if (tag == null) {
                    listener.onReminderToggled(ride);
                }
                else {
                    listener.onActionClicked(tag);
                }
            }
            else {
                listener.onRideClicked(ride);
            }
        }

    }

    /**
     * Caches a ride's time text, outline string and sort minutes at wrap time. Its countdown is
     * refreshed by isTimeBased.
     */
    private static class RideItem extends GenericItem {

        private final String rideTimesText;
        private final int sortMinutes;
        private String outlineTag;
        /**
         * Integer.MAX_VALUE keeps the countdown and grey state off until isTimeBased first runs.
         */
        private int countdownMinutes = Integer.MAX_VALUE;

        public RideItem(ResultSet.Ride ride, int currentMinute, MinuteTimeFormatter timeFormatter,
                ConnectionMetadata connectionMetadata) {
            super(ride);
            // The formatter is shared by all rides of the adapter, so its range must be set and
            // read straight after each other.
            timeFormatter.setRange(ride.getStartTime(), ride.getDestinationTime());
            rideTimesText = timeFormatter.toString();

            outlineTag = buildOutlineString(ride.getLegs(), connectionMetadata);

            // Minutes from the adapter's base minute to departure; for example, a start of 480
            // with a base of 450 gives 30.
            sortMinutes = ride.getStartTime() - currentMinute;
        }

        /**
         * Builds one segment per leg: "walk" for a foot leg, or else the first letter of the line
         * name followed by its color as a decimal int. Segments are joined with ';', for example
         * "U5;walk". If the metadata is null, or any leg's line is unknown, the whole result is
         * empty.
         */
        private static String buildOutlineString(ResultSet.RideLeg[] legs, ConnectionMetadata connectionMetadata) {
            if (connectionMetadata == null)
                return "";

            // The capacity is only a size estimate of 16 chars per leg.
            StringBuilder sb = new StringBuilder(16 * legs.length);
            for (ResultSet.RideLeg rl : legs) {
                String connectionId = rl.getConnectionId();
                if (!connectionMetadata.hasLine(connectionId))
                    return "";

                if (connectionMetadata.isFootLine(connectionId)) {
                    sb.append("walk");
                }
                else {
                    sb.append(connectionMetadata.getLineName(connectionId).substring(0, 1));
                    sb.append(connectionMetadata.getLineColor(connectionId));
                }
                sb.append(';');
            }
            // remove trailing semicolon again
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }

        /**
         * Rebuilds the outline views from the cached string, putting an arrow before every segment
         * but the first. An empty string splits into one empty segment, so it only clears the old
         * views.
         */
        private void buildOutline(RideViewHolder holder) {
            Timber.d("Building outline for ride %s from this string: %s", getRide(), outlineTag);
            holder.mOutline.removeAllViews();
            setupOutlineScroll(holder);

            LayoutInflater li = LayoutInflater.from(holder.itemView.getContext());
            for (int i = 0, len = outlineTag.split(";").length; i < len; i++) {
                if (i > 0) {
                    View arrow = li.inflate(R.layout.include_arrow, holder.mOutline, false);
                    holder.mOutline.addView(arrow);
                }
                String s = outlineTag.split(";")[i];
                if ("walk".equals(s)) {
                    // add an image of a walking man
                    View walkingMan = li.inflate(R.layout.include_walk, holder.mOutline, false);
                    holder.mOutline.addView(walkingMan);
                }
                else if (!s.isEmpty()) {
                    LineIndicatorView lineIndicatorView = (LineIndicatorView) li
                            .inflate(R.layout.include_line_indicator, holder.mOutline, false);
                    lineIndicatorView.setLineId(s.substring(0, 1));
                    // Everything after the letter is the color; parseInt also accepts a leading
                    // minus sign.
                    lineIndicatorView.setLineColor(Integer.parseInt(s.substring(1)));
                    holder.mOutline.addView(lineIndicatorView);
                }
            }
        }

        /**
         * Resets the scroll, since a recycled holder may still be scrolled from its last ride.
         */
        private void setupOutlineScroll(RideViewHolder holder) {
            final AutoHorizontalScrollView container = holder.mOutlineContainer;
            final LinearLayout outline = holder.mOutline;
            container.scrollTo(0, 0);
            holder.mOutlineContainer.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The container is told whether the outline is narrower than itself
                            // once layout has sized both; each rebuild adds its own listener, so
                            // this one goes.
                            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // Widths are only valid after layout, which is why the check waits for
                            // this callback.
                            final boolean tooSmall = outline.getWidth() < container.getWidth();
                            container.setTooSmall(tooSmall);
                        }
                    });
        }

        private ResultSet.Ride getRide() {
            return (ResultSet.Ride) object;
        }

        @Override
        public void bind(RecyclerView.ViewHolder holder, int pos) {
            Context ctx = holder.itemView.getContext();
            RideViewHolder rideVH = (RideViewHolder) holder;
            ResultSet.Ride ride = getRide();
            // Updates the holder's ride first, so clicks on this row report the right one.
            rideVH.bindRide(ride);

            // countdownMinutes comes from isTimeBased. For example, departure 480 at minute 450
            // gives 30: the countdown and reminder are shown. At minute 481 it gives -1: the times
            // turn grey and the reminder is hidden. Until isTimeBased runs, the value stays
            // Integer.MAX_VALUE and the countdown is hidden.
            final boolean showReminder = countdownMinutes > 1;
            final boolean isGone = countdownMinutes < 0;
            final boolean mayShowCountdown = countdownMinutes <= 60;
            if (mayShowCountdown) {
                rideVH.mCountdownView.setVisibility(View.VISIBLE);
                rideVH.mCountdownView.setTimeLeft(countdownMinutes);
            }
            else {
                rideVH.mCountdownView.setVisibility(View.GONE);
            }
            rideVH.mRideTimes.setTextColor(isGone ? Color.GRAY : Color.BLACK);
            if (showReminder) {
                rideVH.mReminderSetCheckBox.setVisibility(View.VISIBLE);
                rideVH.mReminderSetCheckBox.setChecked(ride.hasReminder());
            }
            else {
                rideVH.mReminderSetCheckBox.setVisibility(View.INVISIBLE);
            }
            // The tag is set even while the checkbox is hidden, so the click routing always
            // matches this ride.
            rideVH.mReminderSetCheckBox.setTag(ride.getReminderId());
            rideVH.mRideTimes.setText(rideTimesText);
            // The plural form follows the duration, and the trailing middle dot separates it from
            // the weekday text.
            rideVH.mDuration.setText(ctx.getResources()
                    .getQuantityString(R.plurals.x_minutes, ride.getDuration(), ride.getDuration()) + " \u00B7 ");

            // The weekday line is hidden only when all bits of 62 are set in the weekdays.
            if ((ride.getWeekdays() & 62) != 62) {
                rideVH.mWeekDays.setVisibility(View.VISIBLE);
                rideVH.mWeekDays.setText(DateFormats.formatDayList(ride.getWeekdays()));
            }
            else {
                rideVH.mWeekDays.setVisibility(View.GONE);
            }

            // The outline string is kept as the view tag, so a recycled holder showing the same
            // outline skips the rebuild. An empty outline clears what the holder showed before.
            if (!outlineTag.equals(rideVH.mOutline.getTag())) {
                Timber.d("Outline tag mismatch - is: %s, should be: %s", rideVH.mOutline.getTag(), outlineTag);
                buildOutline(rideVH);
                rideVH.mOutline.setTag(outlineTag);
            }
        }

        @Override
        boolean isTimeBased(int currentTime) {
            // Stores the countdown as a side effect for the next bind. For example, a start of 480
            // at minute 430 gives 50, which returns true.
            countdownMinutes = getRide().getStartTime() - currentTime;
            return countdownMinutes <= 60;
        }

        /**
         * Returns true only when the outline string changed, so the adapter redraws just those
         * rows. Bind then sees the tag mismatch and rebuilds.
         */
        public boolean updateOutline(ConnectionMetadata connectionMetadata) {
            String newOutline = buildOutlineString(getRide().getLegs(), connectionMetadata);
            if (!newOutline.equals(outlineTag)) {
                outlineTag = newOutline;
                return true;
            }
            return false;
        }

        @Override
        int getSortMinutes() {
            return sortMinutes;
        }
    }

    /**
     * Copies the message data at wrap time and acts as the button listener of the card it binds.
     */
    private static class MessageItem extends GenericItem implements MessageCardView.ButtonListener {

        private String title;
        private final String text;
        private final int backgroundColor;
        private final int textColor;

        private String actionTag;
        private Runnable action;

        public MessageItem(MessageData messageData) {
            super(messageData);
            title = messageData.getTitle();
            text = messageData.getText();
            backgroundColor = messageData.getBackgroundColor();
            textColor = 0;
        }

        @Override
        public void bind(RecyclerView.ViewHolder holder, int position) {
            MessageViewHolder h = (MessageViewHolder) holder;
            MessageCardView messageCard = h.messageCard;
            messageCard.setListener(this);
            messageCard.setTitle(title);
            messageCard.setText(text);
            // A value of 0 counts as unset, so the card keeps its default colors.
            if (backgroundColor != 0)
                messageCard.setCardBackgroundColor(backgroundColor);
            if (textColor != 0)
                messageCard.setTextColor(textColor);
            // The button is added only when both a tag and an action exist; its id "B1" comes back
            // through onButtonClicked.
            if (!TextUtils.isEmpty(actionTag) && action != null)
                messageCard.addButton(0, actionTag, "B1", false, 0);
        }

        @Override
        public void onButtonClicked(String tag) {
            // Runs the action only for the button added in bind.
            if ("B1".equals(tag) && action != null)
                action.run();
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {

        MessageCardView messageCard;

        public MessageViewHolder(View itemView) {
            super(itemView);
            // The inflated root view itself is the card, so the message layout's root must be a
            // MessageCardView.
            this.messageCard = (MessageCardView) itemView;
        }
    }
}
