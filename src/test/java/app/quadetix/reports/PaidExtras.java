package app.quadetix.reports;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.Extras;

/** For the tests alone: the extras as a paying user has them, so Bird Mode is unlocked. */
@Implements(Extras.class)
public class PaidExtras
{
  @Implementation
  protected static boolean nativePaywallEnabled()
  {
    return true;
  }

  @Implementation
  protected static boolean nativeBirdModeUnlocked()
  {
    return true;
  }
}
