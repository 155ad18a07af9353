package app.quadetix.roadgoose;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;

/**
 * The card area above the navigation panel on the map screen: a column over the map whose bottom
 * sits on the panel's (R.id.nav_bottom_frame) top edge and whose sides are the panel's, for the
 * road warning, the trip brief and the weather chip. It follows the panel on every layout and is
 * hidden while the panel is.
 */
public final class NavAboveCard
{
  private static final String TAG = "roadgoose_nav_above";

  private NavAboveCard() {}

  /** The column, made on first use; null while the navigation panel is not showing. */
  @Nullable
  public static LinearLayout container(@NonNull Activity activity)
  {
    final FrameLayout content = activity.findViewById(android.R.id.content);
    if (content == null || !isPanelShown(activity.findViewById(R.id.nav_bottom_frame)))
      return null;
    final View found = content.findViewWithTag(TAG);
    if (found instanceof LinearLayout)
    {
      place(activity, content, found);
      return (LinearLayout) found;
    }
    final LinearLayout column = new LinearLayout(activity);
    column.setTag(TAG);
    column.setOrientation(LinearLayout.VERTICAL);
    content.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.WRAP_CONTENT,
                                                         Gravity.BOTTOM | Gravity.LEFT));
    place(activity, content, column);
    content.getViewTreeObserver().addOnGlobalLayoutListener(() -> place(activity, content, column));
    return column;
  }

  /** The column while it shows at least one card, else null. */
  @Nullable
  public static View shown(@NonNull Activity activity)
  {
    final View content = activity.findViewById(android.R.id.content);
    final View column = content == null ? null : content.findViewWithTag(TAG);
    if (column instanceof ViewGroup && column.isShown() && ((ViewGroup) column).getChildCount() > 0)
      return column;
    return null;
  }

  private static boolean isPanelShown(@Nullable View panel)
  {
    return panel != null && panel.isShown() && panel.getHeight() > 0;
  }

  private static void place(@NonNull Activity activity, @NonNull FrameLayout content, @NonNull View column)
  {
    final View panel = activity.findViewById(R.id.nav_bottom_frame);
    final boolean show = isPanelShown(panel);
    final int visibility = show ? View.VISIBLE : View.GONE;
    if (column.getVisibility() != visibility)
      column.setVisibility(visibility);
    if (!show)
      return;
    final int[] p = new int[2];
    final int[] c = new int[2];
    panel.getLocationInWindow(p);
    content.getLocationInWindow(c);
    final int left = p[0] - c[0];
    final int bottom = c[1] + content.getHeight() - p[1];
    final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) column.getLayoutParams();
    // Only a real move asks for a new layout, so this listener doesn't run itself in a loop.
    if (lp.leftMargin != left || lp.bottomMargin != bottom || lp.width != panel.getWidth())
    {
      lp.leftMargin = left;
      lp.bottomMargin = bottom;
      lp.width = panel.getWidth();
      column.setLayoutParams(lp);
    }
  }
}
