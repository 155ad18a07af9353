package app.quadetix.convoy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.quadetix.R;
import app.quadetix.roadgoose.car.ResumeRouteSheet;
import app.quadetix.sdk.convoy.Convoy;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push-to-talk bar shown over the map while a convoy is live: a Talk button plus
 * a small status line.
 */
public final class ConvoyMapBar implements ConvoyController.StateListener
{
  public final Activity mActivity;
  public final GaggleTalkOverlay mTalkOverlay;
  public final View mBar;
  public final FloatingActionButton mTalk;
  public final TextView mStatus;
  // The open "send your route?" question, if any.
  public AlertDialog mRouteQuestion;

  // Re-places the bar's views before each draw and refreshes the state every two seconds.
  public final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Returning true lets the draw go ahead. place() runs before every frame while attached.
   */
  public final ViewTreeObserver.OnPreDrawListener mPlace = () -> { place(); return true; };
  public final Runnable mTick = new Runnable()
  {
    @Override
    public void run()
    {
      onConvoyChanged(ConvoyController.getState(), null);
      // The tick reschedules itself and passes a null delta. detach() is what stops it.
      mHandler.postDelayed(this, 2000);
    }
  };

  public ConvoyMapBar(Activity activity, View bar)
  {
    mActivity = activity;
    mTalkOverlay = new GaggleTalkOverlay(activity);
    mBar = bar;
    mTalk = bar.findViewById(R.id.convoy_talk);
    mStatus = bar.findViewById(R.id.convoy_status);
    mTalk.setOnClickListener(v -> toggleTalk());
    // Pressing starts talking; releasing after a hold of 350 ms or more stops
    // it again, while a quicker tap leaves the talk on.
    mTalk.setOnTouchListener((v, ev) -> {
      switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
          v.setPressed(true);
          mTalkDownAt = SystemClock.uptimeMillis();
          // Only a press that starts the talk may end it on release. A press that stops a running
          // talk leaves the release with nothing to do.
          mTalkStartedHere = !ConvoyController.get().isTalking();
          toggleTalk();
          // Returning true consumes the touch, so the click listener fires only for clicks that
          // don't come from touch, such as accessibility actions.
          return true;
        case MotionEvent.ACTION_UP:
          v.setPressed(false);
          if (mTalkStartedHere && ConvoyController.get().isTalking()
              && SystemClock.uptimeMillis() - mTalkDownAt >= 350)
            ConvoyController.get().toggleTalk(activity);
          mTalkStartedHere = false;
          return true;
        case MotionEvent.ACTION_CANCEL:
          v.setPressed(false);
          cancelPress();
          return true;
        default:
          return true;
        }
    });
    // The flags are checked in this order, and rejoin wins. Rejoin is tested first because the
    // other flags are not reset in the rejoin branch.
    mStatus.setOnClickListener(v -> {
      if (mOfferRejoin)
        ConvoyController.get().rejoin();
      else if (mOfferWait)
      {
        // Ask the host to wait.
        ConvoyController.get().sendTap(4, 0);
        Toast.makeText(activity, R.string.convoy_sent, Toast.LENGTH_SHORT).show();
      }
      else if (mOfferContinue)
        // Tell the host everyone is here and the convoy can carry on.
        Convoy.nativeRegroupContinue();
      else if (mOfferFindFuel)
      {
        // Clear the offer and open the fuel stops ahead.
        ConvoyController.get().clearFindFuel();
        StopsAheadActivity.start(activity, 1);
      }
      else if (mOfferFollow)
        // Adopt the host's changed route.
        Convoy.nativeSetFollowRoute(true);
      else if (mReroute)
      {
        // Reroute to the current stops.
        ConvoyController.get().rerouteNow();
      }
      else
        ConvoyActivity.start(activity, null);
    });
  }

  public boolean mTalkStartedHere;
  public long mTalkDownAt;

  // Scratch buffer for window locations.
  public final int[] mLoc = new int[2];

  /**
   * Gives the view's offset from mBar in window pixels, for setX/setY on the bar's children. For
   * example, a view at x 300 with the bar at 20 gives 280. mLoc is shared, so call this on the
   * main thread only.
   */
  public float left(View v)
  {
    v.getLocationInWindow(mLoc);
    final float x = mLoc[0];
    mBar.getLocationInWindow(mLoc);
    return x - mLoc[0];
  }

  public float top(View v)
  {
    v.getLocationInWindow(mLoc);
    final float y = mLoc[1];
    mBar.getLocationInWindow(mLoc);
    return y - mLoc[1];
  }

  /**
   * Places Talk beside the report button, or above My Position while navigating,
   * and the status line below the chips or above the navigation row.
   */
  public void place()
  {
    if (mBar.getVisibility() != View.VISIBLE)
      return;
    // 8 dp in pixels, e.g. 22 px at density 2.75.
    final float gap = 8 * mBar.getResources().getDisplayMetrics().density;
    final boolean rtl = mBar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    final View report = mActivity.findViewById(R.id.report_button);
    final View goose = mActivity.findViewById(R.id.goose_button);
    final View navFloating = mActivity.findViewById(R.id.nav_floating_row);
    final View myPosition = navFloating == null ? null
                                                : navFloating.findViewById(R.id.my_position);
    // The lower-right layout takes precedence; navigating counts only when it does not apply.
    final boolean lowerRight = report != null && report.isShown() && goose != null;
    final boolean navigating = !lowerRight && navFloating != null && navFloating.isShown();
    // While navigating, Talk shows only when the navigation row sits below the top third.
    final boolean clear = !navigating || top(navFloating) > mBar.getHeight() / 3;
    final boolean showTalk = mTalkActive && clear && (lowerRight || (navigating && myPosition != null));
    // Let go of any hold when the button goes away.
    if (!showTalk && mTalk.getVisibility() == View.VISIBLE)
      cancelPress();
    final int talkVisibility = showTalk ? View.VISIBLE : View.GONE;
    if (mTalk.getVisibility() != talkVisibility)
      mTalk.setVisibility(talkVisibility);
    if (showTalk)
    {
      if (lowerRight)
      {
        // In RTL, Talk sits right of the report button, otherwise left of it, a gap apart and
        // vertically centred on it.
        mTalk.setX(rtl ? left(report) + report.getWidth() + gap
                       : left(report) - gap - mTalk.getWidth());
        mTalk.setY(top(report) + (report.getHeight() - mTalk.getHeight()) / 2f);
      }
      else
      {
        // Centred over My Position, one gap above it.
        mTalk.setX(left(myPosition) + (myPosition.getWidth() - mTalk.getWidth()) / 2f);
        mTalk.setY(top(myPosition) - gap - mTalk.getHeight());
      }
    }
    if (mStatus.getVisibility() == View.VISIBLE)
    {
      final View chips = mActivity.findViewById(R.id.ux4_chips);
      // Without chips or navigation, the status sits 24% down the bar, e.g. 432 px of 1800.
      final float y = lowerRight && chips != null ? top(chips) + chips.getHeight() + gap
                      : navigating ? top(navFloating) - gap - mStatus.getHeight()
                                   : 0.24f * mBar.getHeight();
      // While navigating, hide the status when it would overlap the next-turn banner.
      final View turn = mActivity.findViewById(R.id.nav_next_turn_container);
      if (navigating && turn != null && turn.isShown() && y < top(turn) + turn.getHeight() + gap)
      {
        mStatus.setVisibility(View.GONE);
        // Hidden without placing. The next state refresh may make it visible again.
        return;
      }
      final float margin = lowerRight ? 2 * gap : gap;
      mStatus.setX(rtl ? mBar.getWidth() - margin - mStatus.getWidth() : margin);
      mStatus.setY(y);
    }
  }

  public boolean mTalkActive;
  public boolean mOfferWait, mOfferContinue, mOfferFindFuel, mOfferRejoin, mOfferFollow, mReroute;
  public String mStatusText;
  public long mStatusSinceMs;

  private void toggleTalk()
  {
    // When the controller refuses to toggle, the convoy screen opens with "ask_mic" set.
    if (!ConvoyController.get().toggleTalk(mActivity))
      mActivity.startActivity(new Intent(mActivity, ConvoyActivity.class).putExtra("ask_mic", true));
  }

  /**
   * Pair each attach with one detach. A second attach would double the ticks and the pre-draw
   * listener.
   */
  public void attach()
  {
    ConvoyController.get().addListener(this);
    mHandler.postDelayed(mTick, 2000);
    mBar.getViewTreeObserver().addOnPreDrawListener(mPlace);
  }

  public void detach()
  {
    // Leaving the map drops an in-flight hold.
    cancelPress();
    // Dismissing here sends neither answer for the route question.
    if (mRouteQuestion != null)
      mRouteQuestion.dismiss();
    mRouteQuestion = null;
    // Closing an unanswered rejoin question lets it be asked again after the next attach.
    if (mRejoinQuestion != null && mRejoinQuestion.isShowing())
    {
      mRejoinQuestion.dismiss();
      mRejoinAsked = false;
    }
    mRejoinQuestion = null;
    mHandler.removeCallbacksAndMessages(null);
    mBar.getViewTreeObserver().removeOnPreDrawListener(mPlace);
    ConvoyController.get().removeListener(this);
  }

  // Asks whether to send the host's own route to the gaggle; an empty question
  // closes the dialog.
  public void askToSendRoute(String asking)
  {
    // optString gives "" for a missing key, so a state without "host_route_asking" also closes the
    // dialog.
    if (asking.isEmpty())
    {
      if (mRouteQuestion != null)
        mRouteQuestion.dismiss();
      mRouteQuestion = null;
      return;
    }
    // A dialog cannot be shown from a finishing or destroyed activity.
    if (mActivity.isFinishing() || mActivity.isDestroyed())
      return;
    final String message = mActivity.getString(R.string.gaggle_send_route_text, asking);
    // An open question is reworded in place and keeps its original 30 s timeout.
    if (mRouteQuestion != null)
    {
      mRouteQuestion.setMessage(message);
      return;
    }
    final AlertDialog pane = new MaterialAlertDialogBuilder(mActivity)
      .setTitle(R.string.gaggle_send_route_title)
      .setMessage(message)
      .setCancelable(false)
      .setPositiveButton(R.string.gaggle_send_route_send, (d, w) -> {
        // The field is cleared before answering, so a later state can raise a new question.
        mRouteQuestion = null;
        Convoy.nativeSendHostRoute();
      })
      .setNegativeButton(R.string.gaggle_send_route_keep, (d, w) -> {
        mRouteQuestion = null;
        Convoy.nativeKeepGaggleRoute();
      })
      .show();
    mRouteQuestion = pane;
    // Left unanswered for 30 seconds, the gaggle route is kept.
    mHandler.postDelayed(() -> {
      // The identity check makes the timeout act only on the dialog it was scheduled for, not on a
      // later one.
      if (mRouteQuestion == pane && pane.isShowing())
      {
        pane.dismiss();
        mRouteQuestion = null;
        Convoy.nativeKeepGaggleRoute();
      }
    }, 30_000);
  }

  public void showStatusForAWhile(String text, long durationMs)
  {
    final long now = SystemClock.uptimeMillis();
    // The timer restarts only when the text changes. Repeating the same text on each 2 s tick does
    // not extend it: text set at t=0 with 30 000 ms hides from t=30 000 on.
    if (text != null && !text.equals(mStatusText))
      mStatusSinceMs = now;
    mStatusText = text;
    mStatus.setText(text);
    final boolean visible = text != null && now - mStatusSinceMs < durationMs;
    mStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Set once and reset only when detach closes the question unanswered, so the rejoin question
   * comes up at most once per bar unless it was interrupted.
   */
  public boolean mRejoinAsked;
  // The open rejoin question, if any.
  public AlertDialog mRejoinQuestion;

  // Offers once to rejoin the saved convoy; leaving forgets it and shows the
  // held route instead.
  public void askToRejoin()
  {
    if (mRejoinAsked || mActivity.isFinishing() || mActivity.isDestroyed())
      return;
    mRejoinAsked = true;
    final AlertDialog pane = new MaterialAlertDialogBuilder(mActivity)
      .setTitle(mActivity.getString(R.string.gaggle_rejoin_title,
                                    ConvoyController.getLocal().optString("name")))
      .setPositiveButton(R.string.gaggle_rejoin, (d, w) -> {
        ResumeRouteSheet.dropHeld();
        ConvoyController.get().rejoin();
      })
      .setNegativeButton(R.string.convoy_leave, (d, w) -> {
        ConvoyController.get().forgetSaved();
        ResumeRouteSheet.showHeld(mActivity);
      })
      // Cancelling keeps the saved convoy and shows the held route.
      .setOnCancelListener(d -> ResumeRouteSheet.showHeld(mActivity))
      .show();
    mRejoinQuestion = pane;
    // Left unanswered for 30 seconds, the dialog closes and the held route is shown.
    mHandler.postDelayed(() -> {
      // dismiss() does not run the cancel listener, so the held route is shown here explicitly.
      if (pane.isShowing())
      {
        pane.dismiss();
        if (!mActivity.isFinishing() && !mActivity.isDestroyed())
          ResumeRouteSheet.showHeld(mActivity);
      }
    }, 30_000);
  }

  public void cancelPress()
  {
    // Ends a talk that a press on this button started.
    if (mTalkStartedHere && ConvoyController.get().isTalking())
      ConvoyController.get().toggleTalk(mActivity);
    mTalkStartedHere = false;
  }


  public static final int COLOR_IDLE = Color.rgb(0x1E, 0x88, 0xE5);
  public static final int COLOR_TALKING = Color.rgb(0xE5, 0x39, 0x35);
  public static final int COLOR_BUSY = Color.rgb(0x9E, 0x9E, 0x9E);

  public LinearLayout mCard;
  public String mCardSid;
  public long mCardShownMs;

  @Override
  public void onConvoyChanged(JSONObject state, JSONObject delta)
  {
    askToSendRoute(state.optString("host_route_asking"));
    final String cs = state.optString("state", "idle");
    // Only the rejoin branch sets this, so it is cleared on every change.
    mOfferRejoin = false;
    if ("idle".equals(cs) && ConvoyController.get().canRejoin())
    {
      mBar.setVisibility(View.VISIBLE);
      mTalkActive = false;
      showStatusForAWhile(mActivity.getString(R.string.gaggle_rejoin), 30_000);
      mOfferRejoin = true;
      askToRejoin();
      showCard(null);
      mTalkOverlay.hide();
      return;
    }
    if (!"idle".equals(cs))
    {
      mBar.setVisibility(View.VISIBLE);
      mTalkOverlay.update(state);
      mTalkActive = "active".equals(cs);
      final boolean talking = ConvoyController.get().isTalking();
      // Someone else holds the floor: Talk turns grey.
      final boolean othersTalking = !state.optString("talker").isEmpty() && !talking;
      mTalk.setBackgroundTintList(ColorStateList.valueOf(
          talking ? COLOR_TALKING : othersTalking ? COLOR_BUSY : COLOR_IDLE));
      mTalk.setContentDescription(mActivity.getString(
          talking ? R.string.convoy_talk_stop : R.string.convoy_talk_start));
      // At most one status line at a time; each offer sets the flag its tap acts on.
      mReroute = mOfferWait = mOfferContinue = mOfferFindFuel = mOfferFollow = false;
      final JSONObject proposal = state.optJSONObject("regroup");
      String line = ConvoyController.joinWaiting(mActivity, state);
      long durationMs = 30_000;
      // A join-waiting line stays longer, unless the gaggle chip already shows it.
      final View gaggleChip = mActivity.findViewById(R.id.chip_gaggle);
      final boolean chipOwnsJoinStatus = gaggleChip != null && gaggleChip.isShown();
      // The order of these branches sets priority. If the gaggle chip shows the join-waiting line,
      // that line does not stay: a later branch replaces it or the final else clears it.
      if ("starting".equals(cs))
        line = mActivity.getString(R.string.convoy_connecting);
      else if ("pending".equals(cs))
        line = mActivity.getString(R.string.convoy_waiting_approval);
      else if (line != null && !chipOwnsJoinStatus)
        durationMs = 600_000;
      else if ("active".equals(cs) && state.optBoolean("deviating"))
      {
        line = mActivity.getString(R.string.convoy_offer_wait);
        mOfferWait = true;
      }
      else if ("active".equals(cs) && state.optBoolean("is_host")
          && proposal != null && proposal.optBoolean("all_here"))
      {
        line = mActivity.getString(R.string.convoy_offer_continue, proposal.optString("name"));
        mOfferContinue = true;
      }
      else if ("active".equals(cs) && state.optBoolean("route_pending"))
      {
        line = mActivity.getString(R.string.convoy_route_changed);
        mOfferFollow = true;
      }
      else if (ConvoyController.get().hasStopsChanged())
      {
        line = mActivity.getString(R.string.convoy_stops_changed);
        mReroute = true;
      }
      else if ("active".equals(cs) && ConvoyController.get().offersFindFuel())
      {
        line = mActivity.getString(R.string.convoy_find_fuel_ahead);
        mOfferFindFuel = true;
      }
      else
        line = null;
      showStatusForAWhile(line, durationMs);
    }
    else
    {
      mBar.setVisibility(View.GONE);
      showCard(null);
      mTalkOverlay.hide();
      return;
    }
    // Only an active convoy shows suggestion cards; other live states remove them.
    showCard("active".equals(cs) ? state : null);
  }

  public void showCard(JSONObject state)
  {
    final JSONArray cards = state == null ? null : state.optJSONArray("cards");
    final JSONObject own = state == null ? null : state.optJSONObject("own_suggestion");
    final JSONObject top = cards != null && cards.length() > 0 ? cards.optJSONObject(0) : null;
    if (top == null && own == null)
    {
      removeCard();
      return;
    }
    final boolean driver = ConvoySuggestUi.isDriverLayout(state);
    // An own suggestion's key includes its outcome, so a new outcome counts as a new card and
    // restarts its timeout.
    final String key = top != null ? top.optString("sid") : "own:" + own.optString("sid")
                                                           + own.optString("outcome");
    final long now = System.currentTimeMillis();
    if (!key.equals(mCardSid))
    {
      mCardSid = key;
      mCardShownMs = now;
    }
    // In driver layout a card times out counted from when it was first shown:
    // 10 s for added stops, 20 s otherwise.
    int quiet = 0;
    if (top != null && driver)
    {
      final long allowance = "added".equals(top.optString("kind")) ? 10_000L : 20_000L;
      final long remaining = allowance - (now - mCardShownMs);
      if (remaining <= 0)
      {
        ConvoyController.get().dismiss(ConvoySuggestUi.sids(top));
        return;
      }
      // Rounds the remaining time up to whole seconds: 12 001 ms shows 13, and 1 ms shows 1.
      quiet = (int) ((remaining + 999) / 1000);
    }
    // Card actions go to the controller by suggestion ids.
    final ConvoySuggestUi.CardActions actions = new ConvoySuggestUi.CardActions()
    {
      @Override
      public void answer(String[] sids, String decision)
      {
        ConvoyController.get().answer(sids, decision);
      }

      @Override
      public void dismiss(String[] sids)
      {
        ConvoyController.get().dismiss(sids);
      }
    };

    // state is not null here, because top or own came from it.
    final String name = state.optString("host_name");
    final LinearLayout card = top != null
      ? ConvoySuggestUi.cardView(mActivity, top, name, cards.length() - 1, quiet, driver, actions)
      : ConvoySuggestUi.ownCardView(mActivity, own, name, state.optBoolean("is_host"),
                                    driver, actions);
    ensureCard();
    // No card appears when the content root is not a FrameLayout.
    if (mCard == null)
      return;
    mCard.removeAllViews();
    mCard.addView(card);
    mCard.setVisibility(View.VISIBLE);
  }

  public void ensureCard()
  {
    // The container is created once and reused; removeCard only hides it.
    if (mCard != null)
      return;
    final View root = mActivity.findViewById(android.R.id.content);
    if (!(root instanceof FrameLayout))
      return;
    mCard = ConvoySuggestUi.vertical(mActivity);
    final int p = ConvoySuggestUi.dp(mActivity, 12);
    mCard.setPadding(p, p, p, p);
    final GradientDrawable bg = new GradientDrawable();
    // White at alpha 0xF2 (242 of 255, about 95% opaque).
    bg.setColor(0xF2FFFFFF);
    bg.setCornerRadius(ConvoySuggestUi.dp(mActivity, 12));
    mCard.setBackground(bg);
    mCard.setElevation(ConvoySuggestUi.dp(mActivity, 12));
    final FrameLayout.LayoutParams lp
      = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                     FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    final int m = ConvoySuggestUi.dp(mActivity, 8);
    // Kept above the map bar.
    lp.setMargins(m, m, m, ConvoySuggestUi.dp(mActivity, 150));
    ((FrameLayout) root).addView(mCard, lp);
  }

  public void removeCard()
  {
    // Clearing the key makes the next card start its timeout afresh.
    mCardSid = null;
    if (mCard != null)
      mCard.setVisibility(View.GONE);
  }

}
