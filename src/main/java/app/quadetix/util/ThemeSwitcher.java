package app.quadetix.util;

import android.content.Context;
import android.content.res.Configuration;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.maplayer.Mode;

/**
 * Keeps the map style in step with the app: the day or night style as the system's dark theme
 * says, each in its Outdoors variant while the Outdoors layer is on. The style lives in the
 * engine; restart() works it out again and hands it over.
 */
public enum ThemeSwitcher
{
  INSTANCE;

  /** Style bits as the engine reads them. */
  public static final int STYLE_NIGHT = 1;
  public static final int STYLE_OUTDOORS = 2;

  /**
   * Applies the current style. With {@code isRendererActive} the engine redraws the map with it at
   * once (the Outdoors layer changes the map's geometry, so its drawing is rebuilt); otherwise the
   * style is only stored for when the map is drawn next.
   */
  public void restart(boolean isRendererActive)
  {
    final Context context = MwmApplication.sInstance;
    int style = 0;
    if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES)
      style |= STYLE_NIGHT;
    if (Mode.OUTDOORS.isEnabled(context))
      style |= STYLE_OUTDOORS;
    Framework.nativeSetMapStyle(style, isRendererActive);
  }
}
