package app.quadetix.roadgoose.work;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Takes the work-tab route card out of a layout, if it is there.
 */
public abstract class WorkRouteCard
{
  /** Removes the child tagged as the work route card; does nothing when there is none. */
  public static void remove(LinearLayout host)
  {
    // Matches by tag equality, so only a view tagged with exactly this string is removed.
    final View card = host.findViewWithTag("roadgoose_work_route_card");
    if (card != null)
      host.removeView(card);
  }
}
