/*
 * Static helpers that play short view animations and a native marker effect, each checking
 * reduceMotion first so that an animator duration scale of zero skips the movement. rise and
 * honkBurst animate a view that already exists; honkBurst also adds a temporary word to the
 * window's content frame and removes it when its animation set ends. founderArt builds a new frame
 * of goose art and, when crowned, posts the crown's drop so it starts after construction returns.
 * keyframes supplies the five shared timing fractions that honkBurst's bounce uses.
 */
package app.quadetix.roadgoose;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.sdk.MapMarker;

/**
 * Small animations for markers and events. With Reduce Motion on (animator_duration_scale == 0)
 * the animations are skipped.
 */
public abstract class RoadgooseMotion
{
  /** True when the user has Reduce Motion (animations disabled) on. */
  public static boolean reduceMotion(Context context)
  {
    try
    {
      // The default of 1 means a missing setting counts as motion allowed; only an exact 0 turns
      // it off.
      return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }
    catch (RuntimeException e)
    {
      // A failure reading the setting also counts as motion allowed.
      return false;
    }
  }

  /** Play the native effect for a map marker placed or replaced. */
  public static void marker(Context context, int type)
  {
    try
    {
      // The native side receives the Reduce Motion flag and decides what to play; an unavailable
      // native method is caught below.
      MapMarker.nativeAnimate(type, reduceMotion(context));
    }
    catch (UnsatisfiedLinkError ignored)
    {
      // Native library not loaded: no effect.
    }
  }

  public static float dp(View view, float value)
  {
    // Converts dp to pixels with the screen density, e.g. 24 dp at density 2.0 gives 48 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics());
  }

  /**
   * Flags/markers "rise" with a slight spring.
   */
  public static void rise(View view, int index)
  {
    // Returns before alpha and translation are touched, so under Reduce Motion the view keeps its
    // current, visible state.
    if (reduceMotion(view.getContext()))
      return;
    // The last control point's y of 1.2 pushes the curve past the target before it settles, which
    // gives the spring.
    PathInterpolator spring = new PathInterpolator(0.2f, 0.8f, 0.3f, 1.2f);
    // The start state is set before animating: fully transparent and 24 dp below the resting
    // place.
    view.setAlpha(0f);
    view.setTranslationY(dp(view, 24f));
    // Each index adds 80 ms of delay, so index 3 starts after 240 ms and runs for 190 ms,
    // staggering a row of items.
    view.animate().alpha(1f).translationY(0f).setStartDelay(index * 80L).setDuration(190L).setInterpolator(spring)
        .start();
  }

  /**
   * Bounces the view around its center and floats a "HONK!" word up from it.
   */
  public static void honkBurst(View view)
  {
    if (reduceMotion(view.getContext()))
      return;
    // Centered pivots make the scale and the rotation work around the middle of the view.
    view.setPivotX(view.getWidth() / 2f);
    view.setPivotY(view.getHeight() / 2f);
    // Snap to the peak, ease back: [0 1, 0.293 1.14, 0.529 0.96, 0.764 1.04, 1 1].
    ObjectAnimator scaleX = ObjectAnimator.ofPropertyValuesHolder(
        view, PropertyValuesHolder.ofKeyframe("scaleX", keyframes(1f, 1.14f, 0.96f, 1.04f, 1f)),
        PropertyValuesHolder.ofKeyframe("scaleY", keyframes(1f, 1.14f, 0.96f, 1.04f, 1f)),
        PropertyValuesHolder.ofKeyframe("rotation", keyframes(0f, -3f, 3f, -2f, 0f)));
    // Over 450 ms the 1.14 peak falls at fraction 0.293, about 132 ms in, then the scale dips to
    // 0.96 and settles back to 1.
    scaleX.setDuration(450);
    scaleX.start();

    // "HONK!" bursts over the goose and floats up off it.
    ViewGroup overlay = view.getRootView().findViewById(android.R.id.content);
    // Without a content frame the bounce still plays, but no word is shown.
    if (overlay == null)
      return;
    TextView burst = new TextView(view.getContext());
    burst.setText(R.string.honk_burst);
    burst.setTextColor(view.getResources().getColor(R.color.ux4_primary, null));
    burst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
    burst.setTypeface(Typeface.DEFAULT_BOLD);
    // A white halo so the word still reads on the map.
    burst.setShadowLayer(dp(view, 3f), 0f, 0f, 0xFFFFFFFF);
    burst.setClickable(false);
    burst.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The view is placed at the top-start corner; the translations set below move it into
    // position.
    overlay.addView(burst, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT,
                                                   Gravity.TOP | Gravity.START));
    int[] viewXY = new int[2];
    int[] ovXY = new int[2];
    view.getLocationInWindow(viewXY);
    overlay.getLocationInWindow(ovXY);
    // The word is not laid out yet, so it is measured by hand to learn its size for centering
    // right away.
    burst.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    // Centers the word over the view in overlay coordinates: view at x 300, overlay at 0, view
    // width 100, word width 140 gives 300 + (100 − 140) / 2 = 280; ty0 puts the word's bottom edge
    // on the view's top.
    float tx0 = viewXY[0] - ovXY[0] + (view.getWidth() - burst.getMeasuredWidth()) / 2f;
    float ty0 = viewXY[1] - ovXY[1] - burst.getMeasuredHeight();
    burst.setPivotX(burst.getMeasuredWidth() / 2f);
    burst.setPivotY(burst.getMeasuredHeight() / 2f);
    burst.setTranslationX(tx0);
    burst.setTranslationY(ty0);
    burst.setScaleX(0.3f);
    burst.setScaleY(0.3f);
    burst.setAlpha(0f);

    // The pop grows the word to 1.15 and fades it in over 150 ms while it rises 38 dp.
    ObjectAnimator pop = ObjectAnimator.ofPropertyValuesHolder(
        burst, PropertyValuesHolder.ofFloat(View.SCALE_X, 0.3f, 1.15f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.3f, 1.15f),
        PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, ty0, ty0 - dp(view, 38f)));
    pop.setDuration(150);
    pop.setInterpolator(new DecelerateInterpolator());
    // The fade starts from the values where the pop ends, so there is no jump, and it continues 14
    // dp higher while shrinking back to 1 and fading out.
    ObjectAnimator fade = ObjectAnimator.ofPropertyValuesHolder(
        burst, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.15f, 1f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.15f, 1f),
        PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f),
        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, ty0 - dp(view, 38f), ty0 - dp(view, 52f)));
    fade.setDuration(400);
    fade.setInterpolator(new DecelerateInterpolator());
    AnimatorSet set = new AnimatorSet();
    set.playSequentially(pop, fade);
    // Ending the set, whether by finishing or by cancellation, removes the word, so each burst
    // leaves no view behind.
    set.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        overlay.removeView(burst);
      }
    });
    set.start();
  }

  /** Keyframes at the fixed fractions 0, 0.293, 0.529, 0.764 and 1 for up to five values. */
  public static Keyframe[] keyframes(float... values)
  {
    // More than five values would index past the fractions and throw; fewer values use only the
    // leading fractions, so three values end at fraction 0.529, not 1.
    float[] fractions = {0f, 0.293f, 0.529f, 0.764f, 1f};
    Keyframe[] kf = new Keyframe[values.length];
    for (int i = 0; i < values.length; i++)
      kf[i] = Keyframe.ofFloat(fractions[i], values[i]);
    return kf;
  }

  /**
   * Goose art, crowned when {@code crowned}; the crown drops in unless Reduce Motion is on.
   */
  public static View founderArt(Context context, boolean crowned)
  {
    FrameLayout art = new FrameLayout(context);
    // dp sizes are multiplied by density by hand, e.g. 120 dp at density 3 gives 360 px.
    float d = context.getResources().getDisplayMetrics().density;
    ImageView dog = new ImageView(context);
    dog.setImageResource(R.drawable.ic_goose);
    dog.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    art.addView(dog, new FrameLayout.LayoutParams((int) (120 * d), (int) (120 * d), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    if (!crowned)
    {
      // The uncrowned frame is 130 dp tall; the crowned one below is 140 dp to leave room for the
      // crown above the art.
      art.setMinimumHeight((int) (130 * d));
      return art;
    }
    ImageView crown = new ImageView(context);
    crown.setImageResource(R.drawable.ic_crown_gold);
    crown.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams((int) (44 * d), (int) (30 * d),
                                                               Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    cp.topMargin = (int) (4 * d);
    art.addView(crown, cp);
    art.setMinimumHeight((int) (140 * d));
    // Under Reduce Motion the crown is returned already at rest and fully visible.
    if (reduceMotion(context))
      return art;
    // The settle: falls from above, overshoots, and winks once.
    crown.setAlpha(0f);
    crown.setTranslationY(-90f * d);
    crown.setRotation(-20f);
    // Posting defers the animation until the frame's queue runs, after the caller has received and
    // added the frame.
    art.post(() -> {
      // The timing curve ends at 1 without overshoot; the overshoot comes from the rotation, which
      // swings past 0 to 4°.
      PathInterpolator spring = new PathInterpolator(0.3f, 0.7f, 0.4f, 1f);
      ObjectAnimator fall = ObjectAnimator.ofPropertyValuesHolder(
          crown, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -90f * d, 0f),
          PropertyValuesHolder.ofFloat(View.ROTATION, -20f, 4f),
          PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
      fall.setDuration(450);
      fall.setInterpolator(spring);
      ObjectAnimator wink = ObjectAnimator.ofPropertyValuesHolder(
          crown, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -8f * d),
          PropertyValuesHolder.ofFloat(View.ROTATION, 4f, -3f));
      wink.setDuration(120);
      ObjectAnimator settle = ObjectAnimator.ofPropertyValuesHolder(
          crown, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -8f * d, 0f),
          PropertyValuesHolder.ofFloat(View.ROTATION, -3f, 0f));
      settle.setDuration(140);
      AnimatorSet set = new AnimatorSet();
      // 450 + 120 + 140 = 710 ms in all, and each step starts where the one before it ended: the
      // crown lands at 4°, lifts 8 dp and tilts to −3°, then drops back to 0 dp and 0°.
      set.playSequentially(fall, wink, settle);
      set.start();
    });
    return art;
  }
}
