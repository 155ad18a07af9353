package app.quadetix.util;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

/**
 * Small view helpers: showing and hiding views, the status bar icon shade and the toolbar's up
 * button.
 */
public final class UiUtils
{
  private UiUtils() {}

  public static void show(@NonNull View view)
  {
    view.setVisibility(View.VISIBLE);
  }

  /** Hidden views take no room (GONE). */
  public static void hide(@NonNull View view)
  {
    view.setVisibility(View.GONE);
  }

  public static boolean isVisible(@NonNull View view)
  {
    return view.getVisibility() == View.VISIBLE;
  }

  public static void showIf(boolean condition, @NonNull View view)
  {
    if (condition)
      show(view);
    else
      hide(view);
  }

  /** Dark status bar icons over a light background, light icons otherwise. */
  public static void setLightStatusBar(@NonNull Activity activity, boolean light)
  {
    WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(light);
  }

  /** The back arrow as the toolbar's navigation icon, running {@code listener} on a tap. */
  public static void setupHomeUpButtonAsNavigationIcon(@NonNull Toolbar toolbar,
                                                       @NonNull View.OnClickListener listener)
  {
    toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
    toolbar.setNavigationOnClickListener(listener);
  }
}
