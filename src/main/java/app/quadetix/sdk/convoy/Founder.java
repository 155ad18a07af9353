/*
 * Exposes native founder checks, and lets Java give native code a Store whose save and load keep
 * one string blob; nativeUseStore installs that store.
 */
package app.quadetix.sdk.convoy;

import androidx.annotation.Keep;

public abstract class Founder
{
  public static native void nativeUseStore(Store store);

  public static native boolean nativeIsFounder();
  public static native int nativeRedeemCode(String code);
  public static native int nativeRunDailyCheck(boolean force);
  public static native String nativeSettingsForBackup(String bundle);

  @Keep
  public interface Store
  {
    @Keep
    boolean save(String blob);

    @Keep
    String load();
  }
}
