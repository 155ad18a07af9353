/*
 * Stand-in for the native core's string helpers (libquadetix is not in the project): a
 * Robolectric shadow of app.quadetix.sdk.util.StringUtils. Distances read in metres below 1 km,
 * then in kilometres.
 */
package app.quadetix.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.util.Distance;
import app.quadetix.sdk.util.StringUtils;

@Implements(StringUtils.class)
public class ShadowStringUtils
{
  @Implementation
  protected static Distance nativeFormatDistance(double meters)
  {
    final Object[] d = SearchData.format(meters);
    return new Distance(meters < 1000 ? meters : meters / 1000, (String) d[0], (byte) (int) (Integer) d[1]);
  }
}
