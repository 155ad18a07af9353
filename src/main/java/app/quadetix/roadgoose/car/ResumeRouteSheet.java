package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.routing.RoutingController;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet offering to resume a previously active route. While a Convoy rejoin is possible the
 * offer is held and can be presented later through {@link #showHeld}.
 */
public abstract class ResumeRouteSheet
{
  /** The offer sheet currently shown, if any. */
  public static BottomSheetDialog sDialog;

  /**
   * Offer to resume, or hold the offer while a Convoy rejoin is possible.
   */
  public static void show(Activity activity, String destination, boolean transit)
  {
    // While a Convoy rejoin is possible, the offer is stored, not shown. A later offer overwrites
    // an earlier held one.
    if (ConvoyController.get().canRejoin())
    {
      sHeldDestination = destination;
      sHeldTransit = transit;
      return;
    }
    present(activity, destination, transit);
  }

  /** Presents a held offer, unless routing is already active. */
  public static void showHeld(Activity activity)
  {
    // The held offer is cleared before the check, so it is presented at most once. If routing is
    // already active, it is dropped.
    String destination = sHeldDestination;
    sHeldDestination = null;
    if (destination != null && !Framework.nativeIsRoutingActive())
      present(activity, destination, sHeldTransit);
  }

  public static void dropHeld()
  {
    sHeldDestination = null;
  }

  public static String sHeldDestination;
  public static boolean sHeldTransit;

  public static void present(Activity activity, String destination, boolean transit)
  {
    // Only one offer sheet at a time. A new offer while one is showing is discarded, not held.
    if (sDialog != null && sDialog.isShowing())
      return;
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(activity, 20);
    card.setPadding(pad, RouteStyle.dp(activity, 22), pad, pad);
    // destination must not be null. An empty one gives the generic title.
    String title = destination.isEmpty()
        ? activity.getString(R.string.resume_route_title)
        : activity.getString(R.string.resume_route_title_to, destination);
    String glyph = transit ? "\uD83D\uDE8B  " : "\uD83D\uDE97  ";
    TextView label = RouteStyle.text(activity, glyph + title, 20, -1, true);
    label.setMaxLines(3);
    card.addView(label);
    LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    TextView no = RouteStyle.text(activity, activity.getString(R.string.resume_route_no_thanks),
                                  17, -757066, true);
    no.setGravity(Gravity.CENTER);
    no.setMinHeight(RouteStyle.dp(activity, 52));
    no.setBackground(RouteStyle.rounded(activity, -13948621, 14));
    ViewGroup.MarginLayoutParams noLp = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    noLp.setMarginEnd(RouteStyle.dp(activity, 10));
    actions.addView(no, noLp);
    actions.addView(RouteStyle.primaryButton(
        activity, activity.getString(R.string.resume_route_resume),
        v -> {
      // dismissShown uses dismiss, not cancel, so the cancel listener does not decline the route
      // being resumed.
      dismissShown();
      RoutingController.get().resumeSavedRoute();
    }), new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // No thanks also dismisses rather than cancels, so it declines here, exactly once.
    no.setOnClickListener(v -> {
      dismissShown();
      // No thanks declines the saved route and tells Convoy the offer was declined.
      RoutingController.get().declineSavedRoute();
      ConvoyController.get().onResumeOfferDeclined();
    });
    card.addView(actions, RouteStyle.below(activity, 18));
    BottomSheetDialog sheet = RouteStyle.sheet(activity, card);
    // Cancelling the sheet declines the same way as "No thanks".
    sheet.setOnCancelListener(d -> {
      // Back, outside tap and the timeout all come through here.
      sDialog = null;
      RoutingController.get().declineSavedRoute();
      ConvoyController.get().onResumeOfferDeclined();
    });
    sDialog = sheet;
    sheet.show();
    // An unanswered offer cancels itself after 30 seconds, which declines it.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // The identity check stops an old timer from cancelling a newer offer sheet. An
      // already-answered sheet is left alone.
      if (sDialog == sheet && sheet.isShowing())
        sheet.cancel();
    }, 30000L);
  }

  public static boolean isShown()
  {
    return sDialog != null && sDialog.isShowing();
  }

  public static void dismissShown()
  {
    // sDialog is cleared before dismissing, so isShown is false from here on.
    BottomSheetDialog dialog = sDialog;
    sDialog = null;
    if (dialog != null && dialog.isShowing())
      dialog.dismiss();
  }
}
