/*
 * Stand-in for the native core's sound master switch (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.util.Config.Sounds, kept in SettingsStore. The voice lines
 * (app.quadetix.sdk.sound.TtsPlayer, shadowed by Voice) are on while that switch is.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.util.Config;

@Implements(Config.Sounds.class)
public class ShadowSounds
{
  @Implementation
  protected static boolean nativeIsOn()
  {
    return SettingsStore.now().mSoundsOn;
  }

  @Implementation
  protected static void nativeSetOn(boolean on)
  {
    SettingsStore.now().mSoundsOn = on;
  }

  /** Whether the voice lines are on: the master switch of sounds and voice. */
  @Implements(TtsPlayer.class)
  public static class Voice
  {
    @Implementation
    protected static boolean nativeIsEnabled()
    {
      return SettingsStore.now().mSoundsOn;
    }
  }
}
