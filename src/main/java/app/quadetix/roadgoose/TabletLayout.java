package app.quadetix.roadgoose;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Limits how wide cards may grow on wide screens.
 */
public abstract class TabletLayout
{
  /**
   * Upper bound in dp for cap. It is converted with the screen density, so 600dp becomes 1200px at
   * density 2.
   */
  public static final float MAX_WIDTH_DP = 600f;

  public static final float HALF_MAX_WIDTH_DP = 560f;
  public static final float HALF_GAP_DP = 8f;

  /**
   * Sizes the card to at most half of the parent's room, pinned to the start
   * or the end side.
   */
  public static void half(View card, View parent, boolean atStart)
  {
    follow(card, parent, width -> applyHalf(card, width, atStart));
  }

  /** Keeps a card no wider than {@link #MAX_WIDTH_DP}, centred horizontally. */
  public static void cap(View card, View parent)
  {
    follow(card, parent, width -> apply(card, width));
  }

  /** Keeps a card narrow and pinned to the start side, with a small margin. */
  public static void side(View card, View parent)
  {
    follow(card, parent, width -> applySide(card, width));
  }

  public static void applySide(View card, int parentWidth)
  {
    final ViewGroup.LayoutParams lp = card.getLayoutParams();
    if (!(lp instanceof FrameLayout.LayoutParams))
      return;

    final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) lp;
    final float d = card.getResources().getDisplayMetrics().density;
    final int margin = Math.round(14f * d);
    // At density 2 the margin is 28px and the cap is 800px. A 1000px parent gives 800, and a 600px
    // parent gives 544.
    final int width = Math.min(Math.round(400f * d), parentWidth - margin * 2);
    // Keeps the existing vertical gravity and replaces only the horizontal part. An unset gravity
    // (-1) is treated as TOP.
    final int gravity = (p.gravity == -1 ? Gravity.TOP : p.gravity & Gravity.VERTICAL_GRAVITY_MASK)
                        | Gravity.START;
    // Returns without touching the params when nothing changed, so setLayoutParams does not
    // request another layout. A non-positive width, from a parent not yet laid out or narrower
    // than both margins, leaves the card as it is.
    if (width <= 0 || (p.width == width && p.gravity == gravity && p.getMarginStart() == margin))
      return;

    p.width = width;
    p.gravity = gravity;
    p.setMarginStart(margin);
    p.setMarginEnd(margin);
    card.setLayoutParams(p);
  }

  /** Reports the width of {@code parent} as it changes, detaching the listener with {@code card}. */
  public static void follow(View card, View parent, WidthChanged changed)
  {
    // Only a change in the parent's width is reported, and height-only changes are ignored. The
    // call is posted to the card so the params change runs after the current layout pass, not
    // inside it.
    final View.OnLayoutChangeListener resized = (v, l, t, r, b, ol, ot, or, ob) -> {
      // (left, right) are parent-relative `int l`, `int r` - the width arguments
      if (((r - l) != (or - ol)))
        card.post(() -> changed.on(r - l));
    };
    parent.addOnLayoutChangeListener(resized);
    card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
    {
      public void onViewAttachedToWindow(View v)
      {}

      public void onViewDetachedFromWindow(View v)
      {
        // Removing both listeners on detach stops the parent from holding the card once it leaves
        // the window.
        parent.removeOnLayoutChangeListener(resized);
        card.removeOnAttachStateChangeListener(this);
      }
    });
    // Apply now too, not just on change.
    changed.on(parent.getWidth());
  }

  public interface WidthChanged
  {
    void on(int width);
  }

  public static void apply(View card, int parentWidth)
  {
    final ViewGroup.LayoutParams lp = card.getLayoutParams();
    if (!(lp instanceof FrameLayout.LayoutParams))
      return;

    final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) lp;
    final int max = Math.round(MAX_WIDTH_DP * card.getResources().getDisplayMetrics().density);
    // Margins count against the room, so the cap applies only when the space inside them exceeds
    // max. A parent width of 0 before layout yields MATCH_PARENT.
    final int inner = parentWidth - p.leftMargin - p.rightMargin;
    final int width = (parentWidth > 0 && inner > max) ? max : ViewGroup.LayoutParams.MATCH_PARENT;
    final int gravity = (p.gravity == -1 ? Gravity.TOP : p.gravity & Gravity.VERTICAL_GRAVITY_MASK)
                        | Gravity.CENTER_HORIZONTAL;
    if (p.width == width && p.gravity == gravity)
      return;

    p.width = width;
    p.gravity = gravity;
    card.setLayoutParams(p);
  }

  public static void applyHalf(View card, int parentWidth, boolean atStart)
  {
    // Before layout there is nothing to size against.
    if (parentWidth <= 0)
      return;
    final ViewGroup.LayoutParams lpRaw = card.getLayoutParams();
    if (!(lpRaw instanceof FrameLayout.LayoutParams))
      return;

    final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) lpRaw;
    final float d = card.getResources().getDisplayMetrics().density;
    final int startInset = Math.round(108f * d);
    final int endInset = Math.round(64f * d);
    final int gap = Math.round(HALF_GAP_DP * d);
    // At density 2 the insets are 216 and 128 and the gap is 16. A 2000px parent gives (2000 - 216
    // - 128 - 16) / 2 = 820, under the 1120px cap.
    final int half = (parentWidth - startInset - endInset - gap) / 2;
    final int width = Math.min(Math.round(HALF_MAX_WIDTH_DP * d), half);
    final int gravity = (p.gravity == -1 ? Gravity.TOP : p.gravity & Gravity.VERTICAL_GRAVITY_MASK)
                        | (atStart ? Gravity.START : Gravity.END);

    // The start card takes only the start inset and the end card only the end inset. With equal
    // widths, the two halves leave exactly the gap between them.
    final int margin = atStart ? startInset : 0;
    final int end = atStart ? 0 : endInset;
    if (width <= 0 || (p.width == width && p.gravity == gravity
        && p.getMarginStart() == margin && p.getMarginEnd() == end))
      return;

    p.width = width;
    p.gravity = gravity;
    p.setMarginStart(margin);
    p.setMarginEnd(end);
    card.setLayoutParams(p);
  }
}
