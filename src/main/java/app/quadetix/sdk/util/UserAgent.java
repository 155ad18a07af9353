package app.quadetix.sdk.util;

import android.os.Build;

import androidx.annotation.NonNull;

/** The User-Agent the app's own HTTP requests carry. */
public abstract class UserAgent
{
  @NonNull
  public static String get()
  {
    return "Roadgoose (Android " + Build.VERSION.RELEASE + ")";
  }
}
