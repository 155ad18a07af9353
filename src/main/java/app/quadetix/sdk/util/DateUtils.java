package app.quadetix.sdk.util;

import androidx.annotation.NonNull;

import java.text.DateFormat;

/** Date formats in the phone's locale. */
public abstract class DateUtils
{
  /** A short date, e.g. 1/5/26 in the US. */
  @NonNull
  public static DateFormat getShortDateFormatter()
  {
    return DateFormat.getDateInstance(DateFormat.SHORT);
  }
}
