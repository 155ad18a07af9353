package app.quadetix.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.util.log.Logger;

import com.google.android.material.snackbar.Snackbar;

/** Opening links, mail, the app's store page and bug reports in other apps; snackbars. */
public final class Utils
{
  private static final String TAG = "Utils";

  private Utils() {}

  /** The donation page on the app's site, or null when the site address is unset. */
  @Nullable
  public static String getDonateUrl(@NonNull Context context)
  {
    final String site = context.getString(R.string.app_site_url);
    return TextUtils.isEmpty(site) ? null : site + "donate/";
  }

  /**
   * Opens {@code url} in the app that handles it (a browser for web links). An address without a
   * scheme is taken as https. Nothing happens for an empty url or when no app can open it.
   */
  public static void openUrl(@NonNull Context context, @Nullable String url)
  {
    if (TextUtils.isEmpty(url))
      return;
    final Uri uri = Uri.parse(url);
    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                     uri.getScheme() == null ? Uri.parse("https://" + url) : uri);
    start(context, intent);
  }

  /** A new mail to {@code email} (may be empty) with the subject filled in. */
  public static void sendTo(@NonNull Context context, @NonNull String email, @NonNull String subject)
  {
    final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(email, "@")))
        .putExtra(Intent.EXTRA_SUBJECT, subject);
    start(context, intent);
  }

  /**
   * Shares a bug report through the chooser: the subject (the app and version when empty) and the
   * body followed by the app version, Android version and device.
   */
  public static void sendBugReport(@NonNull ActivityResultLauncher<Intent> launcher, @NonNull Activity activity,
                                   @NonNull String subject, @NonNull String body)
  {
    final String version = activity.getString(R.string.project_name) + " " + MwmApplication.VERSION_NAME;
    final String text = (body.isEmpty() ? "" : body + "\n\n") + version + "\nAndroid "
                        + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                        + Build.MANUFACTURER + " " + Build.MODEL;
    final Intent send = new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject.isEmpty() ? version : subject)
        .putExtra(Intent.EXTRA_TEXT, text);
    try
    {
      launcher.launch(Intent.createChooser(send, activity.getString(R.string.share)));
    }
    catch (ActivityNotFoundException e)
    {
      Logger.w(TAG, "No app to send the report", e);
    }
  }

  /**
   * The app's page in the store app. A non-empty {@code referrer} is passed on as the store's
   * referrer.
   */
  public static void openAppInMarket(@NonNull Activity activity, @NonNull String referrer)
  {
    String url = "market://details?id=" + activity.getPackageName();
    if (!referrer.isEmpty())
      url += "&referrer=" + Uri.encode(referrer);
    start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /** A long snackbar with the text {@code message} at {@code view}. */
  public static void showSnackbar(@NonNull Context context, @NonNull View view, @StringRes int message)
  {
    Snackbar.make(view, context.getString(message), Snackbar.LENGTH_LONG).show();
  }

  private static void start(@NonNull Context context, @NonNull Intent intent)
  {
    // Outside an activity the other app needs a task of its own.
    if (!(context instanceof Activity))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      context.startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      Logger.w(TAG, "No app for " + intent.getData(), e);
    }
  }
}
