/*
 * Shows a card at the top of the route extras container that offers to switch to driving when a
 * transit route being planned either fell back or has no transit legs. show() first removes any
 * previous card, so calling it again keeps at most one card. hasTransitLeg() decides the no-legs
 * case from the cached transit steps.
 */
package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.transit.TransitPlanner;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.TransitRouteInfo;
import app.quadetix.sdk.routing.TransitStepInfo;
import app.quadetix.sdk.routing.TransitStepType;

/// Card shown while planning a transit route that fell back or has no transit legs, with a
/// button to switch to driving.
public abstract class TransitFallbackCard
{
  public static void show(Activity activity)
  {
    LinearLayout c = RouteExtras.container(activity);
    // Removed before any check, so the card disappears as soon as its conditions stop holding.
    remove(c);
    if (TransitPlanner.sNoteShown)
      return;
    RoutingController rc = RoutingController.get();
    if (!rc.isPlanning())
      return;
    // A fallback shows the card outright; otherwise the route must be a transit route with cached
    // info that holds no transit leg.
    if (!rc.isTransitFallback())
    {
      if (!rc.isTransitType())
        return;
      TransitRouteInfo info = rc.getCachedTransitInfo();
      if (info == null || hasTransitLeg(info))
        return;
    }
    LinearLayout card = new LinearLayout(activity);
    card.setTag("roadgoose_transit_fallback");
    card.setOrientation(LinearLayout.VERTICAL);
    int p = RouteStyle.dp(activity, 12);
    card.setPadding(p, p, p, p);
    card.setBackground(RouteStyle.rounded(activity, 0xFF18171E, 14));
    card.setElevation(RouteStyle.dp(activity, 6));
    card.setClickable(true);
    card.addView(RouteStyle.text(activity, activity.getString(R.string.transit_fallback_no_data),
                                 15, 0xFFFFFFFF, true));
    TextView drive = RouteStyle.text(activity, activity.getString(R.string.transit_fallback_drive),
                                     15, 0xFFFFFFFF, true);
    drive.setGravity(Gravity.CENTER);
    drive.setMinHeight(RouteStyle.dp(activity, 48));
    drive.setBackground(RouteStyle.rounded(activity, 0xFFBE185D, 12));
    drive.setOnClickListener(v -> rc.setRouterType(Router.Vehicle));
    LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                 LinearLayout.LayoutParams.WRAP_CONTENT);
    dl.topMargin = RouteStyle.dp(activity, 8);
    card.addView(drive, dl);
    LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                 LinearLayout.LayoutParams.WRAP_CONTENT);
    cl.topMargin = RouteStyle.dp(activity, 8);
    // Index 0 puts the card above the container's other views.
    c.addView(card, 0, cl);
  }

  public static void remove(LinearLayout c)
  {
    View v = c.findViewWithTag("roadgoose_transit_fallback");
    if (v != null)
      c.removeView(v);
  }

  public static boolean hasTransitLeg(TransitRouteInfo info)
  {
    // Any step other than walking or an intermediate point counts as a transit leg; an empty step
    // list returns false.
    for (TransitStepInfo s : info.getTransitSteps())
    {
      TransitStepType t = s.getType();
      if (t != TransitStepType.PEDESTRIAN && t != TransitStepType.INTERMEDIATE_POINT)
        return true;
    }
    return false;
  }
}
