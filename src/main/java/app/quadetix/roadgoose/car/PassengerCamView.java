/*
 * Builds a full-screen passenger overlay in code, which attach lays over the activity content; it
 * then stays inert until resume starts a five-second tick on the main thread. Each tick shows the
 * overlay only while navigating and swaps the camera card for a "turn cameras on" prompt while
 * that layer is off. It also rebuilds the list of cameras ahead from RouteExtras, keeping the
 * flipper on the camera being read, then binds the card and requests its photo. Photos are fetched
 * one at a time on a background thread, and each result is applied on the main thread only if the
 * user is still on that camera. pause stops the tick, and destroy also shuts the fetch thread
 * down.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.RoadCams;
import app.quadetix.roadgoose.TabletLayout;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.util.Distance;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full-screen passenger overlay during navigation: the cameras ahead on the route with
 *  a flipper, the next turn, and a button to continue on the phone. */
public final class PassengerCamView {

    private final Activity mActivity;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs fetches one after another; destroy shuts it down with shutdownNow.
     */
    private final ExecutorService mIo = Executors.newSingleThreadExecutor();

    private final FrameLayout mRoot;
    private final LinearLayout mColumn, mCamBox, mCamsOff;
    private final TextView mHeader, mName, mAge, mNone, mTurn;
    private final ImageView mImage;
    private final Button mPrev, mNext;

    /**
     * Replaced wholesale on every tick, holding only entries whose aheadM is zero or more.
     */
    private JSONArray mCams = new JSONArray();   // cams ahead on the route
    /**
     * Index into mCams that can point past its end; current() then yields null.
     */
    private int mIndex;
    /**
     * elapsedRealtime at which the last fetch started; 0 means the next load fetches at once.
     */
    private long mLoadedAt;
    /**
     * True from the moment a fetch is queued until its result reaches the main thread, so fetches
     * never overlap.
     */
    private boolean mLoading;
    /**
     * mPaused starts true, so the first active tick logs "passenger resumed".
     */
    private boolean mVisible, mPaused = true;
    /**
     * Starts empty, so the first camera bound counts as a switch.
     */
    private String mLoadedUrl = "";

    /**
     * Kept in a field so removeCallbacks can find the exact Runnable that postDelayed queued.
     */
    private final Runnable mTick = () -> tick();

    private PassengerCamView(Activity activity, Runnable continueOnPhone) {
        mActivity = activity;
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(20 * dp);

        mRoot = new FrameLayout(activity);
        mRoot.setBackgroundColor(Color.rgb(24, 23, 30));
        mRoot.setVisibility(View.GONE);
        mRoot.setClickable(true);   // swallow taps so they don't reach the map below

        mColumn = new LinearLayout(activity);
        mColumn.setOrientation(LinearLayout.VERTICAL);
        mColumn.setGravity(Gravity.CENTER);
        mColumn.setPadding(pad, pad, pad, pad);
        mRoot.addView(mColumn, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Camera card: header → photo → name row with the flip buttons.
        mCamBox = new LinearLayout(activity);
        mCamBox.setOrientation(LinearLayout.VERTICAL);

        mHeader = text(activity, 15, Color.rgb(201, 195, 211), true);
        mCamBox.addView(mHeader);

        mImage = new ImageView(activity);
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImage.setAdjustViewBounds(true);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.rgb(33, 33, 33));   // placeholder before the photo loads
        frame.setCornerRadius(14 * dp);
        mImage.setBackground(frame);
        mImage.setClipToOutline(true);   // photo follows the rounded frame
        mImage.setMinimumHeight(Math.round(200 * dp));
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgLp.topMargin = Math.round(10 * dp);
        mCamBox.addView(mImage, imgLp);

        // Tapping the image opens the full-screen viewer.
        mImage.setOnClickListener(v -> openFullScreen());
        // The description is built lazily from the camera and URL current at that moment, not the
        // ones present at construction.
        CamFullScreen.speakAtReadTime(mImage, () -> {
            JSONObject c = current();
            return CamFullScreen.imageDescription(mActivity,
                c == null ? "" : c.optString("name"), mLoadedUrl);
        });

        LinearLayout nameRow = new LinearLayout(activity);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout nameStack = new LinearLayout(activity);
        nameStack.setOrientation(LinearLayout.VERTICAL);
        mName = text(activity, 19, Color.WHITE, true);
        mAge = CamFullScreen.ageLabel(activity);
        nameStack.addView(mName);
        nameStack.addView(mAge);
        // Zero width with weight 1 gives the name stack all leftover width, leaving the flip
        // buttons their natural size.
        nameRow.addView(nameStack, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        mPrev = new Button(activity);
        mPrev.setText("‹");
        mPrev.setContentDescription(activity.getString(R.string.passenger_previous));
        mPrev.setOnClickListener(v -> step(-1));
        mNext = new Button(activity);
        mNext.setText("›");
        mNext.setContentDescription(activity.getString(R.string.passenger_next));
        mNext.setOnClickListener(v -> step(1));
        nameRow.addView(mPrev);
        nameRow.addView(mNext);

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = Math.round(10 * dp);
        mCamBox.addView(nameRow, rowLp);
        mColumn.addView(mCamBox, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // A horizontal fling on the card steps like the buttons (left → next).
        GestureDetector flips = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // Without claiming the down event, the detector would see no later events and
                // never report a fling.
                return true;   // claim the gesture so move and lift events follow
            }
            @Override public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
                // Example: vx = -800 and vy = 200 is a leftward fling, so it steps +1 to the next
                // camera.
                if (Math.abs(vx) < Math.abs(vy)) return false;   // scroll, not flip
                step(vx < 0 ? 1 : -1);
                return true;
            }
        });
        mCamBox.setOnTouchListener((v, event) -> flips.onTouchEvent(event));

        // Shown instead of the card while the cameras layer is off.
        mCamsOff = new LinearLayout(activity);
        mCamsOff.setOrientation(LinearLayout.VERTICAL);
        mCamsOff.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView camsOffBody = text(activity, 18, Color.WHITE, true);
        camsOffBody.setGravity(Gravity.CENTER);
        camsOffBody.setText(R.string.passenger_turn_on_cams);
        mCamsOff.addView(camsOffBody);
        Button camsOn = new Button(activity);
        camsOn.setText(R.string.passenger_cams_toggle);
        camsOn.setOnClickListener(v -> {
            Framework.nativeSetRoadCamerasShown(true);
            // Calling tick re-reads the layer state and shows the card without waiting up to five
            // seconds.
            tick();   // repaint right away
        });
        mCamsOff.addView(camsOn);
        mColumn.addView(mCamsOff);

        // "No cams ahead".
        mNone = text(activity, 17, Color.rgb(201, 195, 211), true);
        mNone.setGravity(Gravity.CENTER);
        mNone.setText(R.string.passenger_no_cams);
        mColumn.addView(mNone);

        mTurn = text(activity, 15, Color.rgb(201, 195, 211), false);
        mTurn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams turnLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        turnLp.topMargin = Math.round(16 * dp);
        mColumn.addView(mTurn, turnLp);

        Button back = new Button(activity);
        back.setText(R.string.car_continue_on_the_phone);
        back.setOnClickListener(v -> continueOnPhone.run());
        mColumn.addView(back);
    }

    /**
     * Adds the hidden root over the whole activity content; nothing renders until resume is
     * called.
     */
    public static PassengerCamView attach(Activity activity, Runnable continueOnPhone) {
        PassengerCamView view = new PassengerCamView(activity, continueOnPhone);
        ((ViewGroup) activity.findViewById(android.R.id.content))
            .addView(view.mRoot, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TabletLayout.cap(view.mColumn, view.mRoot);
        return view;
    }

    /**
     * Removing the pending tick first keeps two five-second loops from running at once.
     */
    public void resume() {
        mVisible = true;
        mMain.removeCallbacks(mTick);
        tick();   // renders immediately and reschedules itself
    }

    public void pause() {
        // With mVisible false, any tick already queued returns before rescheduling.
        mVisible = false;
        mMain.removeCallbacks(mTick);
        setPaused("screen off or background");
    }

    public void destroy() {
        pause();
        mIo.shutdownNow();
    }

    private void tick() {
        mMain.removeCallbacks(mTick);
        if (!mVisible || mActivity.isFinishing()) return;
        // Rescheduling comes before the early returns, so the loop keeps polling while there is no
        // route or the layer is off, and it stops only when hidden or finishing.
        mMain.postDelayed(mTick, 5000);

        // The overlay is shown only while navigating.
        boolean navigating = RoutingController.get().isNavigating();
        mRoot.setVisibility(navigating ? View.VISIBLE : View.GONE);
        if (!navigating) {
            setPaused("no route");
            return;
        }
        updateTurn();

        boolean layerOn = Framework.nativeAreRoadCamerasShown();
        mCamsOff.setVisibility(layerOn ? View.GONE : View.VISIBLE);
        if (!layerOn) {
            // No cards and no image fetches while the layer is off.
            mCamBox.setVisibility(View.GONE);
            mNone.setVisibility(View.GONE);
            setPaused("cameras layer off");
            return;
        }
        if (mPaused) { mPaused = false; Trace.event("cam", "passenger resumed"); }

        // Re-read the ahead list every pass so newly reached cams appear in the flipper.
        String keep = current() == null ? null : current().optString("url");
        JSONArray all = RouteExtras.cameras();
        JSONArray ahead = new JSONArray();
        int keptIndex = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject cam = all.optJSONObject(i);
            // Missing or non-object entries, and those without aheadM (default -1), count as
            // behind or unknown and are skipped.
            if (cam == null || cam.optDouble("aheadM", -1) < 0) continue;
            // Keep the flipper on the cam the user was reading.
            if (cam.optString("url").equals(keep)) keptIndex = ahead.length();
            ahead.put(cam);
        }
        mCams = ahead;
        // Example: if the kept camera moved to index 3 of five, the flipper stays at 3; if it is
        // gone, keptIndex stays 0. An empty list gives max(0, -1) = 0, and current() then returns
        // null, so bind shows "no cams".
        mIndex = keep == null ? 0 : Math.min(keptIndex, Math.max(0, ahead.length() - 1));
        bind();
        // A non-urgent load respects the one-minute throttle, so the five-second tick does not
        // refetch each time.
        load(false);
    }

    // Paired with "passenger resumed" in the trace.
    private void setPaused(String why) {
        // Only transitions are logged, so repeated ticks in the same state add nothing to the
        // trace.
        if (mPaused) return;
        mPaused = true;
        Trace.event("cam", "passenger paused (" + why + ")");
    }

    private JSONObject current() {
        // optJSONObject returns null for a non-object entry, so callers must handle null even when
        // the index is in range.
        return mIndex < mCams.length() ? mCams.optJSONObject(mIndex) : null;
    }

    private void step(int delta) {
        int next = mIndex + delta;
        // Steps off either end are ignored; the flipper does not wrap around.
        if (next < 0 || next >= mCams.length()) return;
        mIndex = next;
        bind();
        // Urgent loads skip the minute throttle but still wait for a fetch in flight.
        load(true);
    }

    /** Fills the card from the current cam, or shows "no cams" when there is none. */
    private void bind() {
        JSONObject cam = current();
        mCamBox.setVisibility(cam == null ? View.GONE : View.VISIBLE);
        mNone.setVisibility(cam == null ? View.VISIBLE : View.GONE);
        if (cam == null) return;
        mHeader.setText(mActivity.getString(R.string.cam_next_title) + " · "
            + mActivity.getString(R.string.route_cam_ahead, cam.optString("dist")));
        String ref = cam.optString("route");
        mName.setText(cam.optString("name") + (ref.isEmpty() ? "" : " · " + ref));
        // The buttons are only enabled when a neighbour exists in that direction, matching the
        // bounds check in step.
        mPrev.setEnabled(mIndex > 0);
        mNext.setEnabled(mIndex + 1 < mCams.length());
    }

    /** Shows the distance to the next turn and, when known, the street it leads onto. */
    private void updateTurn() {
        RoutingInfo info = RoutingController.get().getCachedRoutingInfo();
        // Without a distance the line is blanked rather than left showing an earlier turn.
        if (info == null || info.distToTurn == null) {
            mTurn.setText("");
            return;
        }
        String dist = info.distToTurn.toString(mActivity);
        String street = info.nextStreet == null ? "" : info.nextStreet.trim();
        mTurn.setText(street.isEmpty()
            ? mActivity.getString(R.string.passenger_turn_in, dist)
            : mActivity.getString(R.string.passenger_turn_onto, dist, street));
    }

    private void load(boolean urgent) {
        JSONObject cam = current();
        // Nothing is fetched while paused, with no camera, or with the layer off, even when a flip
        // asks for urgency.
        if (mPaused || cam == null || !Framework.nativeAreRoadCamerasShown()) return;
        String url = cam.optString("url");
        // Switching cams clears the old photo so it isn't shown under the new name.
        if (!url.equals(mLoadedUrl)) {
            mImage.setImageBitmap(null);
            mLoadedUrl = url;
            mLoadedAt = 0;   // a switch loads now
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a non-urgent call 40 s after the last fetch returns, while one after 61 s
        // fetches again.
        if (mLoading || (!urgent && mLoadedAt != 0 && now - mLoadedAt < 60000)) return;
        mLoading = true;
        // mLoadedAt is stamped when the fetch starts, so the minute is counted from the request,
        // not the result.
        mLoadedAt = now;
        // The next cam is prefetched so flipping to it is quick.
        String neighbor = mIndex + 1 < mCams.length()
            ? mCams.optJSONObject(mIndex + 1).optString("url") : null;
        mIo.execute(() -> {
            Bitmap bmp = RoadCams.fetchCameraThumbnail(url);
            // The prefetched bitmap is discarded here; the fetch only runs so a later flip is
            // quick, and it is skipped once paused.
            if (neighbor != null && !neighbor.isEmpty() && !mPaused)
                RoadCams.fetchCameraThumbnail(neighbor);
            mMain.post(() -> {
                // mLoading is cleared even for a discarded result, so the next tick can fetch the
                // camera now shown.
                mLoading = false;
                if (!url.equals(mLoadedUrl)) return;   // the user has flipped on
                // A stale photo retries sooner than the full minute.
                long[] ago = CamFullScreen.age(url);
                // For a stale photo, mLoadedAt is moved 30 s into the past, so the non-urgent
                // throttle lapses about 30 s later instead of 60.
                if (ago != null && NextCamCard.isStale(ago[0]))
                    mLoadedAt = SystemClock.elapsedRealtime() - 30000;
                // A failed fetch leaves the image as it was: blank after a switch, or the previous
                // photo of the same camera.
                if (bmp == null) return;
                mImage.setImageBitmap(bmp);
                CamFullScreen.paintAge(mAge, url);
            });
        });
    }

    /** Opens the full-screen viewer on the current cam. */
    private void openFullScreen() {
        if (current() == null) return;
        // The viewer receives the whole ahead list and the index, so it opens on the same camera.
        CamFullScreen.show(mActivity, mCams, mIndex, null);
    }

    private static TextView text(Activity a, float sp, int color, boolean bold) {
        TextView v = new TextView(a);
        // Sizes are in sp, so the text follows the user's font scale.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        // Bold is applied to the view's current typeface, so the font family is kept.
        if (bold) v.setTypeface(v.getTypeface(), Typeface.BOLD);
        return v;
    }
}
