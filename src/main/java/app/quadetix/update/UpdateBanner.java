package app.quadetix.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.quadetix.R;

/** Update prompts over the map: a required-update banner at the top and a dismissible nudge at the bottom. */
public final class UpdateBanner
{
  /**
   * The class holds static helpers only.
   */
  private UpdateBanner() {}

  /**
   * This is safe to call repeatedly because the tags find views already added, so nothing is added
   * twice. The nudge is refreshed first with the required flag, so it is removed while the banner
   * applies.
   */
  public static void refresh(Activity activity)
  {
    ViewGroup content = activity.findViewById(android.R.id.content);
    if (content == null)
      return;
    View existing = content.findViewWithTag("live_road_update_banner");
    boolean required = UpdateChecker.isUpdateRequired();
    refreshNudge(activity, content, required);
    if (!required)
    {
      if (existing != null)
        content.removeView(existing);
      return;
    }
    // The banner is already shown, so it is kept.
    if (existing != null)
      return;
    // 12 dp in pixels, also reused below as the elevation.
    int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, activity.getResources().getDisplayMetrics());
    TextView banner = new TextView(activity);
    banner.setTag("live_road_update_banner");
    banner.setText(R.string.app_update_required_banner);
    banner.setTextColor(Color.WHITE);
    banner.setBackgroundColor(0xFFC62828); // roadgoose red
    banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    banner.setGravity(Gravity.CENTER);
    banner.setPadding(pad, pad, pad, pad);
    // The banner is clickable so taps on it do not reach the map below.
    banner.setClickable(true);
    banner.setElevation(pad);
    banner.setOnClickListener(v -> {
      try
      {
        activity.startActivity(UpdateChecker.updateIntent(activity));
      }
      catch (ActivityNotFoundException e)
      {
        Toast.makeText(activity, R.string.app_update_required, Toast.LENGTH_LONG).show();
      }
    });
    // The map is edge-to-edge: pad by the system bar and cutout insets so the text stays clear of them.
    ViewCompat.setOnApplyWindowInsetsListener(banner, (view, inset) -> {
      Insets bars = inset.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      // The bottom padding skips insets because the banner sits at the top. For example, a 63 px
      // status bar at density 2 gives a top padding of 87 px.
      view.setPadding(bars.left + pad, bars.top + pad, bars.right + pad, pad);
      // The insets are returned unconsumed so other views still receive them.
      return inset;
    });
    content.addView(banner, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    // The banner may be added after insets were last dispatched, so they are requested again.
    ViewCompat.requestApplyInsets(banner);
  }

  /** Shows or removes the dismissible nudge about an available release; hidden while an update is required. */
  public static void refreshNudge(Activity activity, ViewGroup content, boolean blocked)
  {
    View existing = content.findViewWithTag("live_road_update_nudge");
    UpdateChecker.Release note = blocked
        ? null : UpdateChecker.releaseToNudge(activity);   // hard floor outranks the polite invite
    if (note == null)
    {
      if (existing != null)
        content.removeView(existing);
      return;
    }
    if (existing != null)
      return; // already showing
    float density = activity.getResources().getDisplayMetrics().density;

    LinearLayout bar = new LinearLayout(activity);
    bar.setTag("live_road_update_nudge");
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(0xF01565C0); // translucent blue over the map
    bar.setElevation(8f * density);
    // The right padding is small because the cross carries its own. At density 2 this gives 32,
    // 12, 8 and 12 px.
    bar.setPadding((int)(16f * density), (int)(6f * density), (int)(4f * density), (int)(6f * density));

    TextView label = new TextView(activity);
    label.setText(activity.getString(R.string.app_update_nudge, note.versionName));
    label.setTextColor(Color.WHITE);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    bar.addView(label, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    // The cross only dismisses this release's nudge; tapping the rest of the bar opens the update.
    TextView close = new TextView(activity);
    close.setText("\u2715");
    close.setTextColor(Color.WHITE);
    close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    // The padding widens the cross's touch target beyond its glyph.
    int hit = (int)(12f * density);
    close.setPadding(hit, (int)(8f * density), hit, (int)(8f * density));
    close.setContentDescription(activity.getString(R.string.app_update_nudge_dismiss));
    close.setOnClickListener(v -> {
      UpdateChecker.dismissNudge(activity, note);
      // Removing the bar detaches it, which also drops the layout listener.
      content.removeView(bar);
    });
    bar.addView(close);

    bar.setOnClickListener(v -> {
      try
      {
        activity.startActivity(UpdateChecker.updateIntent(activity));
      }
      catch (ActivityNotFoundException e)
      {
        Toast.makeText(activity, R.string.app_update_tap, Toast.LENGTH_LONG).show();
      }
    });

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    // Float above the map's bottom controls.
    int baseline = (int)(96f * density);
    // 96 dp, for example 192 px at density 2.
    params.bottomMargin = baseline;
    content.addView(bar, params);

    // Rise above the my-position button and the download pill whenever they are shown
    // in the lower half of the screen.
    ViewTreeObserver.OnGlobalLayoutListener follow = () -> {
      // Both locations are in window coordinates, so the content and the buttons can be compared.
      int[] where = new int[2];
      content.getLocationInWindow(where);
      int rise = baseline;
      int[] press = {R.id.my_position, R.id.download_pill};
      for (int id : press)
      {
        View button = activity.findViewById(id);
        // Hidden buttons and ones not yet measured do not push the bar up.
        if (button == null
            || !button.isShown()
            || button.getHeight() == 0)
          continue;
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Only a button whose top is in the lower half counts, and the bar then sits 8 dp above
        // it. For example, with content 2000 px tall at y 0, a button top at 1700 and density 2,
        // this gives 300 + 16 = 316 px, which beats the 192 px baseline.
        if (at[1] >= where[1] + content.getHeight() / 2)
          rise = Math.max(rise, where[1] + content.getHeight() - at[1] + (int)(8f * density));
      }
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)bar.getLayoutParams();
      if (lp.bottomMargin != rise) // equality, so the bar also drops back once the buttons go away
      {
        lp.bottomMargin = rise;
        // Skipping equal margins also ends the cycle, since setLayoutParams triggers another
        // layout and another call.
        bar.setLayoutParams(lp);
      }
    };
    // The listener sits on the content's tree, so it would outlive the bar unless it is removed
    // below.
    content.getViewTreeObserver().addOnGlobalLayoutListener(follow);
    // The layout listener must go away together with the bar.
    bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
    {
      @Override public void onViewAttachedToWindow(View v) {}
      @Override public void onViewDetachedFromWindow(View v)
      {
        // Without this, the listener would keep moving a bar that is no longer shown.
        content.getViewTreeObserver().removeOnGlobalLayoutListener(follow);
        bar.removeOnAttachStateChangeListener(this);
      }
    });
  }

}
