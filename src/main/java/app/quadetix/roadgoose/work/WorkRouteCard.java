package app.quadetix.roadgoose.work;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.car.RouteStyle;

/**
 * Takes the work-tab route card out of a layout, if it is there.
 */
public abstract class WorkRouteCard
{
  /** Puts the card that says the drive is logged as a work trip at the top of a layout; one at most. */
  public static void add(LinearLayout host)
  {
    remove(host);
    final Context c = host.getContext();
    final TextView card = RouteStyle.text(c, c.getString(R.string.work_mode_on_route), 15, 0xFFFFFFFF, true);
    card.setTag("roadgoose_work_route_card");
    final int pad = RouteStyle.dp(c, 12);
    card.setPadding(pad, pad, pad, pad);
    card.setBackground(RouteStyle.rounded(c, 0xFF18171E, 14));
    card.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_goose_hardhat, 0, 0, 0);
    card.setCompoundDrawablePadding(pad);
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = RouteStyle.dp(c, 8);
    host.addView(card, 0, params);
  }

  /** Removes the child tagged as the work route card; does nothing when there is none. */
  public static void remove(LinearLayout host)
  {
    // Matches by tag equality, so only a view tagged with exactly this string is removed.
    final View card = host.findViewWithTag("roadgoose_work_route_card");
    if (card != null)
      host.removeView(card);
  }
}
