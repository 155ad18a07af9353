/*
 * Shows a floating talk panel over the activity's content whenever a gaggle member is talking, and
 * keeps it up after talk ends while muted so the clip can be replayed. update() is fed status
 * JSON, picks a Mode and calls show() or hide(); show() builds the views once through ensure(),
 * sets which controls appear, and starts the mAnimate loop. The loop reads the incoming audio
 * level every 33 ms to pulse the rings and bars, stops itself once the panel is no longer visible,
 * and auto-hides eight seconds after a muted talk ends. All calls are expected on the main thread,
 * since they touch views and share plain fields with the handler loop.
 */
package app.quadetix.convoy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.RoadgooseMotion;
import app.quadetix.sdk.routing.RoutingController;

import org.json.JSONObject;

/// Listen-mode talk UI shown when a gaggle member is talking (other drivers or yourself).
public final class GaggleTalkOverlay
{
  /**
   * LIVE and MUTED describe another member talking, with gaggle audio on or off; ME means the
   * local user is transmitting.
   */
  public enum Mode
  {
    LIVE,
    MUTED,
    ME
  }

  public final Activity mActivity;
  public final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * The three outlined halo circles drawn behind the avatar, scaled and faded by mAnimate with a
   * growing lag per index.
   */
  public final View[] mRings = new View[3];

  public LinearLayout mRoot;
  public View mRing;
  public TextView mInitial;
  public LinearLayout mBars;
  public TextView mTitle;
  public TextView mHint;
  public TextView mPlay;
  public TextView mDismiss;
  public TextView mPtt;

  public boolean mAnimating;
  public Mode mMode = Mode.LIVE;
  /**
   * Node id of the talker currently displayed; dismiss() copies it into mDismissedFor, and hide()
   * clears it.
   */
  public String mShownTalker = "";
  public String mShownName = "";
  /**
   * Talker the user dismissed; update() ignores that talker until a status with nobody talking
   * clears it.
   */
  public String mDismissedFor = "";
  /**
   * Time the muted talk was seen to end; zero means no auto-hide countdown is running.
   */
  public long mTalkEndedMs;
  public boolean mWasTalking;
  /**
   * Decaying peak of the incoming audio level, kept between animation frames.
   */
  public float mSmooth;
  /**
   * Set only when a press on the talk button started transmission, so releasing that press stops
   * it again.
   */
  public boolean mHeldTalk;

  public GaggleTalkOverlay(Activity activity) { mActivity = activity; }

  /**
   * Order of the checks matters: the local user transmitting wins over any remote talker, and the
   * fallback branch keeps a muted panel open only if it was already showing another member.
   */
  public void update(JSONObject status)
  {
    boolean stateActive = "active".equals(status.optString("state"));
    String talker = status.optString("talker");
    boolean talking = ConvoyController.get().isTalking();
    boolean otherTalking = stateActive && !talker.isEmpty() && !talking && !talker.equals(status.optString("my_node_id"));
    boolean muted = ConvoyController.isGaggleMuted();

    if (stateActive && talking)
    {
      show(status, talker, mActivity.getString(R.string.gaggle_you_talking), "?", Mode.ME);
    }
    else if (otherTalking)
    {
      // A dismissed talker stays hidden for as long as they keep talking.
      if (talker.equals(mDismissedFor)) return;
      mWasTalking = true;
      mTalkEndedMs = 0;
      String name = status.optString("talker_name");
      show(status, talker, mActivity.getString(R.string.gaggle_talking_overlay, name), initial(name),
          muted ? Mode.MUTED : Mode.LIVE);
    }
    else
    {
      // Clearing here lets the same member raise the panel again on their next talk.
      mDismissedFor = "";
      if (mRoot != null && mRoot.getVisibility() == View.VISIBLE && mMode != Mode.ME && muted)
      {
        // mWasTalking turns true->false once per talk, so the end time is stamped on the first
        // quiet status and not pushed back by later ones.
        if (mWasTalking)
        {
          mWasTalking = false;
          mTalkEndedMs = System.currentTimeMillis();
        }
        refreshPlay();
      }
      else
      {
        hide();
      }
    }
  }

  /**
   * Takes one code point rather than one char, so a name starting with a surrogate pair is not
   * split; for example " ann " gives "A", and null or blank gives "?".
   */
  public static String initial(String name)
  {
    String s = name == null ? "" : name.trim();
    if (s.isEmpty()) return "?";
    return s.substring(0, s.offsetByCodePoints(0, 1)).toUpperCase();
  }

  /**
   * ensure() can leave mRoot null when the content view is not a FrameLayout; then only mMode
   * changes and nothing is shown.
   */
  public void show(JSONObject status, String talker, String title, String initial, Mode mode)
  {
    ensure();
    mMode = mode;
    if (mRoot == null) return;

    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRoot.getLayoutParams();
    // Sits lower (172dp instead of 72dp) while routing navigation is active; the params are
    // reassigned only when the margin changes, to avoid an extra layout pass on every status
    // update.
    int topDp = RoutingController.get().isNavigating() ? 172 : 72;
    int topPx = ConvoySuggestUi.dp(mActivity, topDp);
    if (lp.topMargin != topPx)
    {
      lp.topMargin = topPx;
      mRoot.setLayoutParams(lp);
    }

    mShownTalker = talker;
    mShownName = status.optString("talker_name");

    mTitle.setText(title);
    mInitial.setText(initial);
    // MUTED shows the hint and Play and hides the talk button; ME hides Dismiss and turns the talk
    // button red with the stop label.
    mHint.setVisibility(mode == Mode.MUTED ? View.VISIBLE : View.GONE);
    mHint.setText(R.string.gaggle_talking_muted_hint);
    mPlay.setVisibility(mode == Mode.MUTED ? View.VISIBLE : View.GONE);
    mDismiss.setVisibility(mode == Mode.ME ? View.GONE : View.VISIBLE);
    mPtt.setVisibility(mode != Mode.MUTED ? View.VISIBLE : View.GONE);
    mPtt.setText(mode == Mode.ME ? R.string.gaggle_tap_to_stop : R.string.gaggle_hold_to_reply);
    mPtt.setBackground(round(mode == Mode.ME ? 0xFFE53935 : 0xFF1E88E5, 16));

    refreshPlay();

    mRoot.setVisibility(View.VISIBLE);
    mRoot.post(() -> mRoot.requestLayout());

    // Guards against posting a second loop while one is already running.
    if (!mAnimating)
    {
      mAnimating = true;
      mHandler.post(mAnimate);
    }
  }

  public void refreshPlay()
  {
    // Play is enabled only when the controller reports a clip for the shown talker name; otherwise
    // it is dimmed to 40%.
    boolean canPlay = !mShownName.isEmpty() && ConvoyController.get().hasClip(mShownName);
    mPlay.setEnabled(canPlay);
    mPlay.setAlpha(canPlay ? 1f : 0.4f);
  }

  /**
   * The animation loop notices the GONE visibility on its next tick and stops itself.
   */
  public void hide()
  {
    if (mRoot != null)
      mRoot.setVisibility(View.GONE);
    mShownTalker = "";
    mTalkEndedMs = 0;
    mWasTalking = false;
  }

  /**
   * Redraw loop, reposted every 33 ms (about 30 frames per second) while the panel is visible.
   */
  public final Runnable mAnimate = new Runnable()
  {
    @Override public void run()
    {
      if (mRoot == null || mRoot.getVisibility() != View.VISIBLE)
      {
        mAnimating = false;
        return;
      }
      double t = System.currentTimeMillis() / 1000.0;
      boolean reduce = RoadgooseMotion.reduceMotion(mActivity);
      boolean muted = mMode == Mode.MUTED;
      float target = reduce ? 0 : PttAudio.incomingLevel();
      // Rises instantly and decays by 18% per frame; a level of 1 followed by silence gives 0.82,
      // 0.67, 0.55 and so on. Reduce-motion forces the target to 0.
      mSmooth = Math.max(target, mSmooth * 0.82f);
      float s = mSmooth;

      mRing.setScaleX(1f + s * 0.25f);
      mRing.setScaleY(1f + s * 0.25f);
      for (int i = 0; i < mRings.length; i++)
      {
        // Each outer ring lags the level by 0.12 more; at s=1 ring 2 eases to 0.76, scales to
        // 0.9+0.76*0.85≈1.55 and fades to 0.15+0.76*0.35≈0.42.
        float delay = i * 0.12f;
        float eased = Math.max(0f, s - delay);
        View ring = mRings[i];
        ring.setScaleX(0.9f + eased * (0.45f + i * 0.2f));
        ring.setScaleY(0.9f + eased * (0.45f + i * 0.2f));
        ring.setAlpha(reduce ? 0.3f : 0.15f + eased * (0.7f * (1 - i * 0.25f)));
      }
      for (int i = 0; i < mBars.getChildCount(); i++)
      {
        // Each bar gets its own sine speed and offset so they wobble out of step.
        double phase = Math.abs(Math.sin(t * (5 + i * 1.7) + i));
        double level = muted
            ? 0.35 + phase * 0.65
            : 0.15 + s * 0.85 * (0.4 + phase * 0.6);
        // Muted bars swing between 0.35 and 1.0 while the talk lasts, then sit flat at 0.25 once
        // it has ended.
        mBars.getChildAt(i).setScaleY(muted && !mWasTalking ? 0.25f : (float) level);
      }

      // Rescheduled before the auto-hide check; if hide() runs, the next tick finds the panel GONE
      // and ends the loop.
      mHandler.postDelayed(this, 33);

      if (!mWasTalking && mTalkEndedMs != 0 && System.currentTimeMillis() - mTalkEndedMs > 8000)
        hide();
    }
  };

  /**
   * Builds the view tree once and attaches it, hidden, to the activity's content FrameLayout;
   * later calls return at once.
   */
  public void ensure()
  {
    if (mRoot != null) return;
    View content = mActivity.findViewById(android.R.id.content);
    if (!(content instanceof FrameLayout)) return;
    FrameLayout parent = (FrameLayout) content;
    int dp = ConvoySuggestUi.dp(mActivity, 16);

    mRoot = ConvoySuggestUi.vertical(mActivity);
    mRoot.setGravity(Gravity.CENTER_HORIZONTAL);
    mRoot.setPadding(dp, dp, dp, dp);
    mRoot.setBackground(round(0xF2202124, 24));
    mRoot.setElevation(ConvoySuggestUi.dp(mActivity, 16));
    // Tapping anywhere on the panel that is not a button dismisses it, like the Dismiss button.
    mRoot.setOnClickListener(v -> dismiss());
    // Children may draw outside their bounds so the scaled rings are not clipped.
    mRoot.setClipChildren(false);

    FrameLayout avatarHost = new FrameLayout(mActivity);
    avatarHost.setClipChildren(false);
    int ringSize = ConvoySuggestUi.dp(mActivity, 96);

    mRing = new View(mActivity);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(0x551E88E5);
    mRing.setBackground(ring);
    avatarHost.addView(mRing, new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));

    for (int i = 0; i < mRings.length; i++)
    {
      mRings[i] = new View(mActivity);
      GradientDrawable border = new GradientDrawable();
      border.setShape(GradientDrawable.OVAL);
      border.setStroke(ConvoySuggestUi.dp(mActivity, 4), 0xFFFFFFFF);
      mRings[i].setBackground(border);
      mRings[i].setAlpha(0.15f);
      avatarHost.addView(mRings[i], new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));
    }

    mInitial = new TextView(mActivity);
    mInitial.setTextColor(0xFFFFFFFF);
    mInitial.setTextSize(44);
    mInitial.setTypeface(null, Typeface.BOLD);
    mInitial.setGravity(Gravity.CENTER);
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(0xFF1E88E5);
    mInitial.setBackground(circle);
    int avatarSize = ConvoySuggestUi.dp(mActivity, 76);
    avatarHost.addView(mInitial, new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.CENTER));

    mRoot.addView(avatarHost, new LinearLayout.LayoutParams(ringSize, ringSize));

    mBars = new LinearLayout(mActivity);
    mBars.setOrientation(LinearLayout.HORIZONTAL);
    mBars.setGravity(Gravity.CENTER);
    for (int i = 0; i < 7; i++)
    {
      View bar = new View(mActivity);
      bar.setBackground(round(0xFF64B5F6, 4));
      LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
          ConvoySuggestUi.dp(mActivity, 8), ConvoySuggestUi.dp(mActivity, 36));
      barLp.setMargins(ConvoySuggestUi.dp(mActivity, 4), 0, ConvoySuggestUi.dp(mActivity, 4), 0);
      mBars.addView(bar, barLp);
    }
    mRoot.addView(mBars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ConvoySuggestUi.dp(mActivity, 40)));

    mTitle = text(30, 0xFFFFFFFF, true);
    mRoot.addView(mTitle);
    mHint = text(16, 0xFFB0BEC5, false);
    mRoot.addView(mHint);

    LinearLayout actions = new LinearLayout(mActivity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    mPlay = button(R.string.gaggle_play_clip, 0xFF43A047);
    mPlay.setOnClickListener(v -> {
      if (!mShownName.isEmpty()) ConvoyController.get().playClip(mShownName);
    });
    mDismiss = button(R.string.gaggle_dismiss, 0xFF546E7A);
    mDismiss.setOnClickListener(v -> dismiss());
    actions.addView(mPlay, weight());
    actions.addView(mDismiss, weight());
    mRoot.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    mPtt = button(R.string.gaggle_hold_to_reply, 0xFF1E88E5);
    mPtt.setTextSize(26);
    mPtt.setMinHeight(ConvoySuggestUi.dp(mActivity, 84));
    // Hold-to-talk and tap-to-stop on the same button: a press while idle starts talking and the
    // release stops it, while a press during an ongoing talk toggles it off and the release does
    // nothing because mHeldTalk stays false. Every event is consumed, so the panel's dismiss click
    // never fires from this button.
    mPtt.setOnTouchListener((v, e) -> {
      switch (e.getActionMasked())
      {
        case MotionEvent.ACTION_DOWN:
          if (!ConvoyController.get().isTalking()) startTalk();
          else ConvoyController.get().toggleTalk(mActivity);
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (mHeldTalk && ConvoyController.get().isTalking())
            ConvoyController.get().toggleTalk(mActivity);
          mHeldTalk = false;
          return true;
      }
      return true;
    });
    LinearLayout.LayoutParams pttLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pttLp.topMargin = ConvoySuggestUi.dp(mActivity, 10);
    mRoot.addView(mPtt, pttLp);

    FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    int marginSide = ConvoySuggestUi.dp(mActivity, 12);
    rootLp.setMargins(marginSide, ConvoySuggestUi.dp(mActivity, 72), marginSide, 0);
    parent.addView(mRoot, rootLp);
    mRoot.setVisibility(View.GONE);
  }

  /**
   * When toggleTalk() returns false, the convoy screen is opened with the ask_mic extra instead of
   * marking the press as held.
   */
  public void startTalk()
  {
    if (ConvoyController.get().toggleTalk(mActivity))
      mHeldTalk = true;
    else
      mActivity.startActivity(new Intent(mActivity, ConvoyActivity.class).putExtra("ask_mic", true));
  }

  /**
   * Remembers the talker before hide() clears mShownTalker.
   */
  public void dismiss()
  {
    mDismissedFor = mShownTalker;
    hide();
  }

  public TextView text(int sp, int color, boolean bold)
  {
    TextView view = new TextView(mActivity);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    return view;
  }

  public TextView button(int title, int color)
  {
    TextView view = text(20, 0xFFFFFFFF, true);
    view.setText(title);
    view.setBackground(round(color, 16));
    view.setMinHeight(ConvoySuggestUi.dp(mActivity, 56));
    int dp = ConvoySuggestUi.dp(mActivity, 12);
    view.setPadding(dp, dp, dp, dp);
    return view;
  }

  /**
   * Equal-weight slot with zero width, so the two action buttons share the row evenly.
   */
  public LinearLayout.LayoutParams weight()
  {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    int dp = ConvoySuggestUi.dp(mActivity, 4);
    lp.setMargins(dp, ConvoySuggestUi.dp(mActivity, 12), dp, 0);
    return lp;
  }

  public GradientDrawable round(int color, int radiusDp)
  {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(ConvoySuggestUi.dp(mActivity, radiusDp));
    return drawable;
  }
}
