/*
 * Checks whether a string is a share-drive link, using only string operations. It accepts either
 * the app-scheme watch form or an https form in which a host is followed by /d/#.
 */
package app.quadetix.convoy;

import androidx.annotation.Nullable;

/** Проверка ссылки sharing drive, без Android. */
public abstract class ShareDriveLinks
{
  private static final String SCHEME = "liveroad://";
  private static final String HTTPS_PREFIX = "https://";
  private static final String WATCH = SCHEME + "drive/watch#";
  private static final String HTTPS_DRIVE_LINK_SUFFIX = "/d/#";
  private static final String HTTPS_DRIVE_LINK_HOST_PATH_DELIMITERS = "/#?@";
  private static final int HTTPS_DRIVE_LINK_PREFIX_LENGTH = HTTPS_PREFIX.length();

  public static boolean isShareLink(@Nullable String value)
  {
    if (value == null)
      return false;

    // The watch form only needs at least one character after the '#'.
    if (value.startsWith(WATCH))
      return value.length() > WATCH.length();

    if (!value.startsWith(HTTPS_PREFIX))
      return false;

    final int suffixIndex = value.indexOf(HTTPS_DRIVE_LINK_SUFFIX);
    if (suffixIndex <= HTTPS_DRIVE_LINK_PREFIX_LENGTH
        || suffixIndex + HTTPS_DRIVE_LINK_SUFFIX.length() >= value.length())
    {
      return false;
    }

    // Хост не должен содержать разделителей пути, фрагмента, запроса или userinfo.
    final String host = value.substring(HTTPS_DRIVE_LINK_PREFIX_LENGTH, suffixIndex);
    for (int i = 0; i < HTTPS_DRIVE_LINK_HOST_PATH_DELIMITERS.length(); ++i)
    {
      if (host.indexOf(HTTPS_DRIVE_LINK_HOST_PATH_DELIMITERS.charAt(i)) >= 0)
        return false;
    }

    return true;
  }
}
