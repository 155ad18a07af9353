/*
 * Stand-in for the native core's founder pass (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.convoy.Founder. The pass server can't be had, so every founder code
 * is refused and no pass is ever granted; the daily check reads the saved pass through the store
 * the app hands in and finds none it can verify. Settings go into a backup without the
 * founder and extras keys.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.convoy.Founder;

import java.util.regex.Pattern;

@Implements(Founder.class)
public class ShadowFounder
{
  /** nativeRedeemCode's answer for a code that isn't valid (0 ok, 2 offline). */
  static final int CODE_BAD = 1;
  private static final Pattern PASS_KEY = Pattern.compile("(?im)^\\s*(founder|extras)\\w*\\s*=.*(\\R|$)");

  private static Founder.Store sStore;

  @Implementation
  protected static void nativeUseStore(Founder.Store store)
  {
    sStore = store;
  }

  @Implementation
  protected static boolean nativeIsFounder()
  {
    return false;
  }

  @Implementation
  protected static int nativeRedeemCode(String code)
  {
    return CODE_BAD;
  }

  /** 0 when no pass is held after the check. */
  @Implementation
  protected static int nativeRunDailyCheck(boolean force)
  {
    loadPass();
    return 0;
  }

  /** Reads the saved pass, if any; without the pass server's key none is taken as valid. */
  static void loadPass()
  {
    if (sStore != null)
      sStore.load();
  }

  @Implementation
  protected static String nativeSettingsForBackup(String bundle)
  {
    return PASS_KEY.matcher(bundle).replaceAll("");
  }
}
