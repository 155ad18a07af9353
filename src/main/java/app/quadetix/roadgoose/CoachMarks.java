package app.quadetix.roadgoose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.quadetix.R;

/**
 * A spotlight tour: paints a dim layer over the activity's content view
 * with a cutout at a widget's window position and a line naming its
 * function. Tapping the backdrop moves to the next step; the Skip (or,
 * on the last step, Done) control ends the tour. Steps whose widget is
 * missing, hidden or not laid out are skipped.
 */
public abstract class CoachMarks
{
  /**
   * Each row is {view id, string id}; row order is tour order.
   */
  public static final int[][] STEPS = {
      { R.id.where_to_bar, R.string.tour_where_to },
      { R.id.layers_button, R.string.tour_layers },
      { R.id.report_button, R.string.tour_honk },
      { R.id.goose_button, R.string.ux4_tour_goose },
  };

  /** Starts the tour at the first step whose widget is on screen. */
  public static void start(Activity activity)
  {
    ViewGroup root = activity.findViewById(android.R.id.content);
    if (root != null)
      root.post(() -> show(activity, root, 0));
  }

  public static void show(Activity activity, ViewGroup root, int from)
  {
    // Find the first step aimed at a widget that is actually present
    // (and has been laid out) rather than pointing at nothing.
    int index = from;
    while (index < STEPS.length)
    {
      View candidate = activity.findViewById(STEPS[index][0]);
      if (candidate != null && candidate.isShown() && candidate.getWidth() > 0)
        break;
      index++;
    }
    // Also reached when from is past the last step, which ends the tour quietly.
    if (index >= STEPS.length)
      return;
    final int[] step = STEPS[index];

    View target = activity.findViewById(step[0]);
    int[] tLoc = new int[2];
    int[] rootLoc = new int[2];
    target.getLocationInWindow(tLoc);
    root.getLocationInWindow(rootLoc);
    final float density = activity.getResources().getDisplayMetrics().density;
    final float pad = 8f * density;
    // Converted to root-relative coordinates because the overlay is a child of root, padded 8dp on
    // each side. The cutout is fixed here and does not follow the widget if it later moves.
    final RectF cutout = new RectF(tLoc[0] - rootLoc[0] - pad,
                                   tLoc[1] - rootLoc[1] - pad,
                                   tLoc[0] - rootLoc[0] + target.getWidth() + pad,
                                   tLoc[1] - rootLoc[1] + target.getHeight() + pad);

    FrameLayout overlay = new FrameLayout(activity);
    overlay.addView(new Dim(activity, cutout, 16f * density),
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                     ViewGroup.LayoutParams.MATCH_PARENT));

    // The line goes below the cutout when the widget is in the top half,
    // above it otherwise.
    TextView label = new TextView(activity);
    label.setText(step[1]);
    label.setTextColor(Color.WHITE);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
    label.setPadding((int)(24f * density), 0, (int)(24f * density), 0);
    label.setGravity(Gravity.CENTER);
    boolean labelBelow = cutout.centerY() < root.getHeight() / 2f;
    FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        labelBelow ? Gravity.TOP : Gravity.BOTTOM);
    if (labelBelow)
      labelLp.topMargin = (int)(cutout.bottom + 24f * density);
    else
      labelLp.bottomMargin = (int)(root.getHeight() - cutout.top + 24f * density);
    overlay.addView(label, labelLp);

    // On the side opposite the line, so Skip/Done never collides with it;
    // the last step names its exit "Done".
    final boolean last = index == STEPS.length - 1;
    TextView skip = new TextView(activity);
    skip.setText(last ? R.string.tour_done : R.string.tour_skip);
    skip.setTextColor(Color.WHITE);
    skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    skip.setPadding((int)(16f * density), (int)(16f * density),
                    (int)(16f * density), (int)(16f * density));
    FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        (labelBelow ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL);
    // Both margins are set; only the one on the gravity's side has effect.
    skipLp.topMargin = skipLp.bottomMargin = (int)(72f * density);
    overlay.addView(skip, skipLp);

    final int current = index;
    overlay.setOnClickListener(v -> {
      // Removed before the next step is measured, so each overlay is on screen alone.
      root.removeView(overlay);
      show(activity, root, current + 1);
    });
    // Handled by the Skip view itself, so the backdrop listener does not also advance the tour.
    skip.setOnClickListener(v -> root.removeView(overlay));
    overlay.setClickable(true);
    // Keeps the overlay drawn above siblings that carry their own elevation.
    overlay.setElevation(24f * density);
    root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                     ViewGroup.LayoutParams.MATCH_PARENT));
  }

  public static final class Dim extends View
  {
    public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF mHole;
    public final float mRadius;

    public Dim(Context ctx, RectF hole, float radius)
    {
      super(ctx);
      mHole = hole;
      mRadius = radius;
      // Black at alpha 0xC8 (200 of 255).
      mPaint.setColor(0xC8000000);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
      Path p = new Path();
      // Even-odd fill leaves the area covered by both the full rect and the rounded rect
      // unpainted, which makes the hole.
      p.setFillType(Path.FillType.EVEN_ODD);
      p.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
      p.addRoundRect(mHole, mRadius, mRadius, Path.Direction.CW);
      canvas.drawPath(p, mPaint);
    }
  }
}
