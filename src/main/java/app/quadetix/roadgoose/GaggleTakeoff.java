package app.quadetix.roadgoose;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.quadetix.R;

/**
 * The lead goose beats its wings and glides off the right edge, followed by four wingmen
 * peeling away like a gaggle leaving the water, then the caller's outcome runs.
 *
 * The whole thing tops out around 1 s. With animations off (or no usable FrameLayout
 * parent) the outcome runs immediately - no half-animation.
 */
public abstract class GaggleTakeoff
{
  /** Followers as (size fraction of the lead, vertical offset in lead-heights). */
  public static final float[][] FOLLOWERS = {
      { 0.45f, -0.30f }, { 0.45f, 0.30f },
      { 0.35f, -0.55f }, { 0.35f, 0.55f },
  };

  /** @param goose the screen's goose indicator. @param then runs once the gaggle has left. */
  public static void run(@NonNull ImageView goose, @NonNull Runnable then)
  {
    final ViewGroup root = (ViewGroup) goose.getParent();
    // Wingmen need FrameLayout params, and a width of 0 means the parent is not laid out yet, so
    // there is no distance to fly. In any of these cases the outcome runs at once with nothing
    // animated.
    if (!ValueAnimator.areAnimatorsEnabled() || !(root instanceof FrameLayout) || root.getWidth() == 0)
    {
      then.run();
      return;
    }

    final float screen = root.getWidth();
    final Handler main = new Handler(Looper.getMainLooper());
    final long duration = 620;

    // Lead: flaps while gliding off the right edge, rising slightly.
    flap(goose, main, duration);
    // Offsetting by (root width - left) moves the goose's left edge to the parent's right edge,
    // fully off-screen.
    goose.animate()
        .translationX(screen - goose.getLeft())
        .translationY(-goose.getHeight() * 0.15f)
        .setInterpolator(new AccelerateInterpolator(1.3f))
        .setDuration(duration)
        .start();

    for (int i = 0; i < FOLLOWERS.length; i++)
    {
      // Sized from the lead: a 100 px lead gives wingmen of 45 and 35 px.
      final int size = Math.round(goose.getWidth() * FOLLOWERS[i][0]);
      final ImageView wingman = new ImageView(root.getContext());
      wingman.setImageResource(R.drawable.ic_goose_flap);
      final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
      lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
      root.addView(wingman, lp);
      // Starts exactly one wingman-width left of the start edge, just out of view.
      wingman.setTranslationX(-size);
      wingman.setTranslationY(goose.getHeight() * FOLLOWERS[i][1]);

      // Peel off in pairs a hair apart, rising as they cross. Each wingman flaps the whole
      // way out.
      final long delay = 100 + (i / 2) * 100 + (i % 2) * 25;
      // Flapping is posted with the same delay as the glide, so the wings start when the wingman
      // moves.
      main.postDelayed(() -> flap(wingman, main, duration + 160), delay);
      wingman.animate()
          .translationX(screen + size)
          .translationYBy(-size * 0.4f)
          .setStartDelay(delay)
          .setInterpolator(new AccelerateInterpolator(1.1f))
          .setDuration(duration + 160)
          .withEndAction(() -> root.removeView(wingman))
          .start();
    }
    // The outcome runs once the last wingman's delayed flight is over.
    final int last = FOLLOWERS.length - 1;
    main.postDelayed(then, 100 + (last / 2) * 100 + (last % 2) * 25 + duration + 160);
  }

  public static void flap(@NonNull ImageView view, @NonNull Handler on, long duration)
  {
    // One frame every 110 ms, both ends included. For example, 620 ms gives steps 0..5, which is
    // six frames at 0, 110, ... 550 ms.
    final int steps = (int) (duration / 110);
    for (int step = 0; step <= steps; step++)
    {
      // Even steps show wings up, so every flap starts with the wing-up frame.
      final boolean up = step % 2 == 0;
      on.postDelayed(() -> view.setImageResource(up ? R.drawable.ic_goose_wing_up
                                                    : R.drawable.ic_goose_flap),
                     step * 110L);
    }
  }
}
