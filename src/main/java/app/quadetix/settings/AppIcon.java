/*
 * Switches among launcher entries to give alternate app icons, each keyed by "dusk", "night" or
 * "gold". get finds the current key by checking which alternate entry is enabled. set enables the
 * chosen entry and disables the rest.
 */
package app.quadetix.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

/** Alternate launcher icons: exactly one of the launcher entries below is enabled at a time. */
public abstract class AppIcon
{
  private static final String DEFAULT = "app.quadetix.DownloadResourcesActivity";
  private static final String NIGHT = "app.quadetix.LauncherNightIcon";
  private static final String GOLD = "app.quadetix.LauncherGoldIcon";

  public static @NonNull String get(@NonNull Context ctx)
  {
    PackageManager pm = ctx.getPackageManager();
    // An entry still in its manifest default state does not count as enabled, so a fresh install
    // reports "dusk".
    if (pm.getComponentEnabledSetting(component(ctx, NIGHT)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
      return "night";
    if (pm.getComponentEnabledSetting(component(ctx, GOLD)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
      return "gold";
    return "dusk";
  }

  public static void set(@NonNull Context ctx, @NonNull String key)
  {
    // Any key other than "night" or "gold" maps to the default entry.
    String target = "night".equals(key) ? NIGHT : "gold".equals(key) ? GOLD : DEFAULT;
    PackageManager pm = ctx.getPackageManager();
    // enable the target before disabling the others, so some launcher entry stays enabled
    pm.setComponentEnabledSetting(component(ctx, target),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    for (String other : new String[] { DEFAULT, NIGHT, GOLD })
      if (!other.equals(target))
        pm.setComponentEnabledSetting(component(ctx, other),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
  }

  public static ComponentName component(Context ctx, String cls)
  {
    return new ComponentName(ctx.getPackageName(), cls);
  }
}
