package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.quadetix.R;
import app.quadetix.roadgoose.GooseReaderDrawable;
import app.quadetix.roadgoose.RoadCamFrames;
import app.quadetix.roadgoose.diag.Diag;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fullscreen, swipeable road-camera image viewer for the phone.
 *
 * A fling left/right walks the row, a fling down (or a tap on the ✕) closes, and
 * a corner overlay shows the age chip ("live", or how old the frame is). If the
 * entry has coords, each swiped-to cam is handed to native so the route map
 * recenters on it.
 */
public abstract class CamFullScreen {
    /**
     * This is a single thread, so full-frame fetches from every viewer run one at a time in
     * submission order.
     */
    public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
    public static final Handler sMain = new Handler(Looper.getMainLooper());
    /**
     * Keyed by camera url and shared by every view. Each access holds its monitor.
     */
    public static final Map<String, long[]> sTaken = new HashMap<>();

    /**
     * Notes when the frame for {@code url} was taken, stored as
     * {anchorElapsedMs, hasCapturedTimestamp}. With a capture time the anchor is
     * moved back by how old the frame was at the server's date (or now, if no date);
     * without one, the anchor is the time we received it.
     */
    public static void record(String url, long modified, long date) {
        // Elapsed realtime is used so that wall-clock changes after recording do not shift the
        // age.
        long elapsed = SystemClock.elapsedRealtime();
        long[] entry;
        if (modified > 0) {
            long capturedAt = date > 0 ? date : System.currentTimeMillis();
            // The anchor is set back by the frame's age at the server's date, so age() counts from
            // capture rather than from arrival. Example: captured 10:00:00 and served at 10:00:30
            // puts the anchor 30 000 ms before now, and the chip starts at 30 s. Math.max keeps a
            // capture time later than the date from pushing the anchor into the future.
            entry = new long[]{elapsed - Math.max(0, capturedAt - modified), 1L};
        } else {
            entry = new long[]{elapsed, 0L};
        }
        synchronized (sTaken) {
            sTaken.put(url, entry);
        }
    }

    /** Age {elapsedMs, hasCapturedTimestamp}, or null if no frame was ever recorded. */
    public static long[] age(String url) {
        long[] entry;
        synchronized (sTaken) {
            entry = sTaken.get(url);
        }
        // The age is clamped at zero and returned in a fresh array, so callers never touch the
        // stored entry.
        return entry == null ? null : new long[]{Math.max(0, SystemClock.elapsedRealtime() - entry[0]), entry[1]};
    }

    /**
     * Spoken/shown age: "" when no frame was recorded; else the seconds, minutes or
     * hours phrase, wrapped in the fetched-only phrase when the camera gave no
     * capture time.
     */
    public static String ageText(Context ctx, String camUrl) {
        long[] age = age(camUrl);
        if (age == null) return "";
        // Integer division truncates. 59 999 ms reads as 59 s, 60 s as 1 minute, and 3 600 s as 1
        // hour.
        long ageSeconds = age[0] / 1000;
        String value;
        if (ageSeconds < 60) {
            value = ctx.getString(R.string.cam_age_seconds, (int) ageSeconds);
        } else if (ageSeconds < 3600) {
            value = ctx.getString(R.string.cam_age_minutes, (int) (ageSeconds / 60));
        } else {
            value = ctx.getString(R.string.cam_age_hours, (int) (ageSeconds / 3600));
        }
        // {hasCapturedTimestamp}: the plain phrase, else the fetched-only fallback.
        return age[1] != 0 ? value : ctx.getString(R.string.cam_age_fetched, value);
    }

    /** Label for the camera's image: short label, name and age (see {@link #ageText}). */
    public static String imageDescription(Context ctx, String shortName, String camUrl) {
        return CamDescription.join(ctx.getString(R.string.road_cam_image_short), shortName, ageText(ctx, camUrl));
    }

    /**
     * Gives accessibility the description at the moment the node info is built, so
     * the age in it is current when read.
     */
    public static void speakAtReadTime(View card, Description content) {
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        card.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(content.get());
            }
        });
    }

    /** Anything older than three minutes reads as stale. */
    public static boolean isStale(String camUrl) {
        long[] age = age(camUrl);
        // Strictly more than 180 000 ms, so a frame exactly three minutes old is not stale yet.
        // With no recorded frame, this returns false.
        return age != null && age[0] > 180_000;
    }

    /** Shows the age of {@code camUrl} on the chip; hidden when there is none, orange when stale. */
    public static void paintAge(TextView label, String camUrl) {
        String text = ageText(label.getContext(), camUrl);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        label.setText(text);
        label.setTextColor(isStale(camUrl) ? 0xFFF59E0B : Color.WHITE);
    }

    /** Repaints the label once a second, from the url in its tag, while it is attached. */
    public static void tickAge(TextView label) {
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The loop ends by not reposting once the label is detached. Reattaching restarts
                // it.
                if (!label.isAttachedToWindow()) return;
                Object tag = label.getTag();
                // The url is read from the tag on every tick, so changing the tag retargets the
                // label without re-registering.
                if (tag instanceof String) paintAge(label, (String) tag);
                sMain.postDelayed(this, 1000);
            }
        };
        label.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The tick is removed before posting, so repeated attaches never leave two tickers
                // running.
                sMain.removeCallbacks(tick);
                sMain.post(tick);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                sMain.removeCallbacks(tick);
            }
        });
    }

    /** Age chip: small white text on a translucent rounded background, hidden until painted. */
    public static TextView ageLabel(Context ctx) {
        float value = ctx.getResources().getDisplayMetrics().density;
        TextView label = new TextView(ctx);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTextColor(Color.WHITE);
        label.setPadding(Math.round(6 * value), Math.round(2 * value), Math.round(6 * value), Math.round(2 * value));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        background.setCornerRadius(6 * value);
        label.setBackground(background);
        label.setVisibility(View.GONE);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return label;
    }

    public static void showForUrl(Context phoneContext, String camUrl) {
        Context base = phoneContext;
        // A Dialog needs an Activity, so wrappers are peeled until one is found. If none is found,
        // nothing is shown.
        while (!(base instanceof Activity) && base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        if (!(base instanceof Activity)) return;
        Activity activity = (Activity) base;

        JSONArray cams = RouteExtras.cameras();
        for (int n = 0; n < cams.length(); n++) {
            if (camUrl.equals(cams.optJSONObject(n).optString("url"))) {
                show(activity, cams, n, null);
                return;
            }
        }
        // When the url is not in the route's camera list, the viewer opens on a one-entry list
        // with just that url. There is no swiping and no focus, since there are no coords.
        JSONArray single = new JSONArray();
        try {
            single.put(new JSONObject().put("url", camUrl));
        } catch (JSONException e) {
            return;
        }
        show(activity, single, 0, null);
    }

    /**
     * Shows the fullscreen viewer over {@code activity} on {@code cams}, starting at
     * {@code startIndex}. {@code onClose} (optional) receives the index shown last.
     */
    public static void show(Activity activity, JSONArray cams, int startIndex, OnClose onClose) {
        Diag.count(activity, "camfull");
        JSONObject open = cams.optJSONObject(startIndex);
        // The entry is looked up before the empty check, so it can be null when the index is out
        // of range.
        if (open != null && Trace.isOn())
            Trace.event("cam", "full open " + Trace.camId(open.optString("url")));
        // The open is counted and traced even when there is nothing to show.
        if (cams.length() == 0) return;

        float displayDensity = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * displayDensity);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        ZoomImageView image = new ZoomImageView(activity);
        image.setContentDescription(activity.getString(R.string.road_cam_image));
        root.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Top bar: age chip, refresh button, spacer, close button.
        LinearLayout topBar = new LinearLayout(activity);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(pad, Math.round(24 * displayDensity), Math.round(4 * displayDensity), 0);
        TextView age = ageLabel(activity);
        age.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        topBar.addView(age, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Shown only for a stale frame: polls right away instead of waiting for the next tick.
        TextView refresh = new TextView(activity);
        refresh.setText(R.string.cam_refresh);
        refresh.setTextColor(0xFFF59E0B); // same orange "get it now" as the age when stale
        refresh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        refresh.setGravity(Gravity.CENTER);
        refresh.setPadding(Math.round(12 * displayDensity), 0, Math.round(12 * displayDensity), 0); // ≥48dp target
        refresh.setMinHeight(Math.round(48 * displayDensity));
        refresh.setVisibility(View.GONE);
        topBar.addView(refresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // weighted spacer pushes the close button to the right edge
        topBar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView close = new TextView(activity);
        close.setText("✕");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        close.setTextColor(Color.WHITE);
        close.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x99000000);
        close.setBackground(circle);
        close.setContentDescription(activity.getString(R.string.close));
        topBar.addView(close, new LinearLayout.LayoutParams(Math.round(52 * displayDensity), Math.round(52 * displayDensity)));
        root.addView(topBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Caption at the bottom.
        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        label.setShadowLayer(4 * displayDensity, 0, 0, 0xFF000000);
        label.setPadding(pad, pad, pad, pad * 3);
        root.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The start index is clamped into range. Example: 7 on three cams opens the last one,
        // index 2.
        final int[] index = {Math.max(0, Math.min(startIndex, cams.length() - 1))};
        // Describe the current camera (image + age) whenever accessibility reads it.
        speakAtReadTime(image, () ->
                imageDescription(activity, cams.optJSONObject(index[0]).optString("name"), cams.optJSONObject(index[0]).optString("url")));
        // drives the chip's LIVE/stale states from the refresh rate.
        final Live live = new Live(image);
        final Runnable updateLabels = () -> {
            String url = cams.optJSONObject(index[0]).optString("url");
            if (live.isLive()) {
                age.setVisibility(View.VISIBLE);
                age.setText(R.string.cam_live);
                age.setTextColor(0xFFEF4444);
                refresh.setVisibility(View.GONE);
            } else {
                paintAge(age, url);
                refresh.setVisibility(isStale(url) ? View.VISIBLE : View.GONE);
            }
        };
        // These are one-element holders so the lambdas can reassign them or refer to themselves.
        final Runnable[] showAt = new Runnable[1];
        showAt[0] = () -> {
            JSONObject entry = cams.optJSONObject(index[0]);
            // Position 0 tells caption() to omit the number when there is only one cam.
            label.setText(caption(activity, entry, cams.length() > 1 ? index[0] + 1 : 0));
            live.start(entry.optString("url"));
            updateLabels.run();
            focus(entry, index[0]);
        };
        refresh.setOnClickListener(v -> live.pollNow());

        final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // When the fling is mostly vertical, only a downward one faster than 1000 px/s
                // closes. An upward one is consumed and does nothing.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY > 1000) dialog.dismiss();          // fling down closes
                    return true;
                }
                int next = index[0] + (velocityX < 0 ? 1 : -1);      // fling left → next, right → prev
                // The ends do not wrap. A fling past the first or last cam is ignored.
                if (next >= 0 && next < cams.length()) { index[0] = next; showAt[0].run(); }
                return true;
            }
        });
        // Touches the image doesn't use go to the fling detector.
        image.setFallbackTouch((view, ev) -> detector.onTouchEvent(ev));
        close.setOnClickListener(v -> dialog.dismiss());

        // 1Hz ticker: lets Live decide whether to poll, then repaints the labels.
        final Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            // The host activity is gone without a dismiss: stop polling and repainting.
            if (activity.isDestroyed()) {
                live.stop();
                return;
            }
            live.onTick();
            updateLabels.run();
            sMain.postDelayed(tick[0], 1000); // re-paint the age
        };
        // The ticker and Live are stopped here so no poll or repaint touches the viewer after it
        // closes. onClose receives the index shown last.
        dialog.setOnDismissListener(d -> {
            Trace.event("cam", "full close");
            sMain.removeCallbacks(tick[0]);
            live.stop();
            if (onClose != null) onClose.onClose(index[0]);
        });

        dialog.setContentView(root);

        // The first poll starts before the dialog appears. The first tick follows a second later.
        showAt[0].run(); // opening cam
        sMain.postDelayed(tick[0], 1000);
        dialog.show();
    }

    /** Hands the entry's coords to native so the route map recenters on this cam. */
    public static void focus(JSONObject entry, int position) {
        // Both coordinates are required. An entry with only one of them is not focused.
        if (!entry.has("lat") || !entry.has("lon")) return;
        // The position is passed one-based, matching the number in the caption.
        MyDriving.nativeFocusRouteCam(entry.optString("id"),
                entry.optDouble("lat"), entry.optDouble("lon"),
                position + 1, RoutingController.get().isPlanning());
    }

    /**
     * Caption: "[position · ]name[ · route]", then the distance ahead and the credit
     * on a second line.
     */
    public static String caption(Activity activity, JSONObject entry, int position) {
        String route = entry.optString("route");
        String dist = entry.optString("dist");
        String credit = entry.optString("credit");
        StringBuilder text = new StringBuilder();
        if (position > 0) text.append(position).append(" · ");
        text.append(entry.optString("name"));
        if (!route.isEmpty()) text.append(" · ").append(route);
        // The separator appears only when both distance and credit are present. Example: position
        // 2, name "A", route "N1", dist "3 km" and credit "C" give "2 · A · N1" with the ahead
        // phrase for "3 km", then " · C", on the second line.
        String aheadTail = (dist.isEmpty() ? "" : activity.getString(R.string.route_cam_ahead, dist))
                + (dist.isEmpty() || credit.isEmpty() ? "" : " · ") + credit;
        if (!aheadTail.isEmpty()) text.append('\n').append(aheadTail);
        return text.toString();
    }

    /** Loads and decodes the full-size frame; null when missing, undecodable or unreachable. */
    public static Frame fetch(String camUrl) {
        try {
            RoadCamFrames.Frame raw = RoadCamFrames.full(camUrl);
            // A frame marked missing, or one without bytes, falls through to null.
            if (raw != null && !raw.missing) {
                byte[] jpeg = raw.jpeg;
                if (jpeg != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (bmp == null) return null;
                    // Times from RoadCamFrames are multiplied by 1000 into ms. A zero stays zero,
                    // meaning unknown.
                    return new Frame(bmp, raw.captured * 1000L, raw.generated * 1000L, Arrays.hashCode(raw.jpeg));
                }
            }
        } catch (IOException e) {
            // treated like a missing frame
        }
        return null;
    }

    /** Receives the index shown last when the viewer closes. */
    public interface OnClose {
        void onClose(int lastIndex);
    }

    /**
     * Polls the camera's full-size frame: about once a second while settling or
     * while frames keep arriving, else every 10s. New frames are crossfaded in.
     */
    public static final class Live {
        private static final long FRESH_MS = 2_000;  // two refreshes this close = live
        private static final int SETTLE_POLLS = 5;   // polls spent establishing the refresh cadence
        private static final long RATIO = 5_000;     // a frame within this long keeps the fast poll

        public final ZoomImageView mImage;
        public String mUrl = "";
        public boolean mStopped;
        public boolean mInFlight;
        public long mLastPollMs;
        public int mPolls;

        public long mLastFrameMs;       // when the shown frame arrived
        public long mPrevFrameMs;       // the one before: live = two refreshes this close
        public long mShownModified;     // capture time of the shown frame
        public int mShownHash;          // byte hash of the shown frame

        public Live(ZoomImageView image) {
            mImage = image;
        }

        /** True while the last two frames came close together and the last one is recent. */
        public boolean isLive() {
            long now = SystemClock.elapsedRealtime();
            // This needs two frames at most FRESH_MS apart, with the latest under 3 s old.
            if (mPrevFrameMs <= 0 || mLastFrameMs - mPrevFrameMs > FRESH_MS
                    || now - mLastFrameMs > 3_000) return false;
            return true;
        }

        public void start(String url) {
            mUrl = url;
            mPolls = 0;
            // Timing and identity from the previous cam are cleared so its frames cannot make the
            // new one look live or unchanged.
            mPrevFrameMs = mLastFrameMs = 0;
            mShownModified = mShownHash = 0;
            mImage.setTag(url);
            mImage.resetZoom();
            // Placeholder until the first frame replaces it.
            mImage.setImageDrawable(new GooseReaderDrawable(mImage.getContext()));
            poll();
        }

        public void stop() {
            // Nothing resets this flag, so a stopped Live never polls again.
            mStopped = true;
        }

        public void pollNow() { poll(); }       // the refresh button: skip the wait

        /** Called ~1Hz from the ticker: polls every second while fast, else every 10s. */
        public void onTick() {
            // Only while the app is in the foreground and the image is on screen.
            if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                    .isAtLeast(Lifecycle.State.STARTED)) return;
            if (!mImage.isShown()) return;
            long now = SystemClock.elapsedRealtime();
            // Polling stays fast for the first SETTLE_POLLS polls, then only while the last new
            // frame is under RATIO ms old. Example: a frame 4 s ago gives a 1 s poll, and one 6 s
            // ago gives a 10 s poll.
            boolean fast = mPolls < SETTLE_POLLS
                    || (mLastFrameMs > 0 && now - mLastFrameMs < RATIO);
            if (now - mLastPollMs >= (fast ? 1_000 : 10_000)) poll();
        }

        public final void poll() {
            // Only one fetch runs at a time. If a fetch for the previous cam is still running when
            // start() switches url, this poll is skipped and the next ticker poll picks up the new
            // url.
            if (mInFlight || mStopped || mUrl.isEmpty()) return;
            mInFlight = true;
            mLastPollMs = SystemClock.elapsedRealtime();
            // Failed fetches count too, so the settle phase ends after five attempts whether or
            // not frames came back.
            mPolls++;
            final String url = mUrl;
            sIo.execute(() -> {
                Frame frame = fetch(url);
                sMain.post(() -> {
                    mInFlight = false;
                    // Results are dropped after the viewer closed or after a swipe to another cam.
                    // mInFlight is still cleared first so later polls can run.
                    if (mStopped || !url.equals(mUrl)) return;
                    if (frame == null) {
                        // A failed fetch before any frame arrived removes the placeholder. After
                        // that, a failure keeps the last frame.
                        if (mLastFrameMs == 0) mImage.setImageDrawable(null);
                        return;
                    }
                    // A new frame is one with another capture time, or other bytes when it has none.
                    long m = frame.modified;
                    boolean changed = m > 0 ? m != mShownModified : frame.hash != mShownHash;
                    // A repeat of the shown frame is ignored, except when nothing has been shown
                    // yet. Because of this, repeats never advance mPrevFrameMs/mLastFrameMs or
                    // reset the age anchor in record().
                    if (!changed && mLastFrameMs > 0) return;
                    mShownModified = m;
                    mShownHash = frame.hash;
                    // The previous arrival shifts back so isLive() measures the gap between two
                    // distinct frames. Example: frames at 10.0 s and 11.5 s with now at 13.0 s is
                    // live. At 14.1 s the last frame is over 3 s old and it is not.
                    mPrevFrameMs = mLastFrameMs;
                    mLastFrameMs = SystemClock.elapsedRealtime();
                    record(url, frame.modified, frame.date);
                    swap(frame.bmp);
                });
            });
        }

        public final void swap(Bitmap bmp) {
            Drawable cur = mImage.getDrawable();
            Drawable next = new BitmapDrawable(mImage.getResources(), bmp);
            // Nothing to fade from (empty or the placeholder): show directly.
            if (!(cur instanceof BitmapDrawable) && !(cur instanceof TransitionDrawable)) {
                mImage.setImageDrawable(next);
                return;
            }
            // Crossfade from the frame currently shown.
            Drawable from = cur instanceof TransitionDrawable
                    ? ((TransitionDrawable) cur).getDrawable(1) : cur;
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{from, next});
            td.setCrossFadeEnabled(true);
            mImage.setImageDrawable(td);
            td.startTransition(250);
        }
    }

    /** One full-size frame with its times in epoch ms and a hash of its bytes. */
    public static final class Frame {
        public final Bitmap bmp;
        public final long modified; // capture time, 0 if unknown
        public final long date;     // generation time, 0 if unknown
        public final int hash;      // byte hash: only compared to the one being replaced

        public Frame(Bitmap b, long m, long d, int h) { bmp = b; modified = m; date = d; hash = h; }
    }

    /** Supplies a description at the moment it is read. */
    public interface Description {
        String get();
    }
}
