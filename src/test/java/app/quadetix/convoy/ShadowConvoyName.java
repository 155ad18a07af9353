package app.quadetix.convoy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.convoy.Convoy;

/**
 * The gaggle's display name for the share-drive tests, as a fresh install has it: none set. The
 * gaggle's own stand-in (issue 5) is not in the build yet; once it is, these tests drop this.
 */
@Implements(Convoy.class)
public class ShadowConvoyName
{
  @Implementation
  protected static String nativeGetDisplayName()
  {
    return "";
  }
}
