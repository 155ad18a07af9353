/*
 * Screen that lets the user download a release on demand, watch its progress, and pass the
 * verified package to the system installer. onSafeCreate builds the views in code and picks one of
 * three states from the stored release: no info, already current, or downloadable. start runs the
 * download on its own thread and reports back through onDownloaded on the UI thread, which calls
 * install; install either sends the user to the unknown-sources setting, with onResume finishing
 * the install on return, or launches the installer.
 */
package app.quadetix.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.sdk.util.log.Logger;

import java.io.File;
import java.io.IOException;

/** Download on your schedule, verify the signature, hand it to Android's installer. */
public class UpdateActivity extends BaseMwmFragmentActivity
{
  private static final String TAG = UpdateActivity.class.getSimpleName();

  @Nullable private UpdateChecker.Release mRelease;
  /**
   * Set once a download has verified; later taps install it without downloading again.
   */
  @Nullable private File mVerified;
  private ProgressBar mProgress;
  private TextView mStatus;
  private Button mButton;
  /**
   * True while a download thread runs; start ignores taps meanwhile.
   */
  private boolean mBusy;
  /**
   * Set when install sent the user to the settings page, so onResume knows to retry.
   */
  private boolean mWaitingForPermission;

  @Override protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    setTitle(R.string.app_update_title);
    int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(pad, pad, pad, pad);
    TextView heading = new TextView(this);
    heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    TextView notes = new TextView(this);
    notes.setPadding(0, pad, 0, pad);
    mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    mProgress.setMax(100);
    mProgress.setVisibility(View.GONE);
    mStatus = new TextView(this);
    mStatus.setPadding(0, pad / 2, 0, pad / 2);
    mButton = new Button(this);
    root.addView(heading);
    root.addView(notes);
    root.addView(mProgress);
    root.addView(mStatus);
    root.addView(mButton);
    ScrollView scroller = new ScrollView(this);
    scroller.setFitsSystemWindows(true);
    scroller.addView(root);
    setContentView(scroller);

    UpdateChecker.cancelNotification(this);
    mRelease = UpdateChecker.load(this);
    if (mRelease == null)
    {
      heading.setText(R.string.app_update_title);
      mStatus.setText(R.string.app_update_no_info);
      mButton.setVisibility(View.GONE);
      return;
    }
    heading.setText(getString(R.string.app_update_available, mRelease.versionName));
    // Empty notes leave the view blank instead of showing a bare header.
    notes.setText(mRelease.notes.isEmpty() ? "" : getString(R.string.app_update_notes) + "\n" + mRelease.notes);
    if (!mRelease.isNewer())
    {
      // Already up to date: show the installed version.
      heading.setText(installedVersion());
      mStatus.setText(R.string.app_update_up_to_date);
      mButton.setVisibility(View.GONE);
      return;
    }
    // Size is passed in megabytes as a double, e.g. 48,500,000 bytes becomes 48.5.
    mStatus.setText(getString(R.string.app_update_size, mRelease.size / 1e6));
    mButton.setText(R.string.app_update_download);
    mButton.setOnClickListener(v -> start());
  }

  private String installedVersion()
  {
    try
    {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // Missing package info leaves the heading empty rather than failing.
      return "";
    }
  }

  /** User just came back from granting install permission: install the verified package now. */
  @Override public void onResume()
  {
    super.onResume();
    // Acts only when a verified file exists and the permission has since been granted; a plain
    // resume does nothing.
    if (mWaitingForPermission && mVerified != null && canInstall())
    {
      mWaitingForPermission = false;
      install(mVerified);
    }
  }

  private void start()
  {
    if (mBusy || mRelease == null)
      return;
    if (mVerified != null) // already downloaded: this tap is the install tap (re-prompt)
    {
      install(mVerified);
      return;
    }
    mBusy = true;
    mButton.setEnabled(false);
    mProgress.setVisibility(View.VISIBLE);
    mStatus.setText(R.string.app_update_downloading);
    final UpdateChecker.Release release = mRelease;
    new Thread(() -> {
      File file = null;
      String error = null;
      try
      {
        // The progress callback runs on the download thread, so each update is posted to the UI
        // thread; reaching 100 switches the status to verifying.
        file = UpdateDownloader.downloadAndVerify(this, release, percent ->
            runOnUiThread(() -> {
              mProgress.setProgress(percent);
              if (percent == 100)
                mStatus.setText(R.string.app_update_verifying);
            }));
      }
      catch (IOException | SecurityException e)
      {
        // Some exceptions carry no message, so the class name is shown instead.
        error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        Logger.w(TAG, "Update not installed: " + error);
      }
      final File result = file;
      final String failure = error;
      // Results go through final copies because the lambda can only capture effectively final
      // locals.
      runOnUiThread(() -> onDownloaded(result, failure));
    }, "LiveRoadUpdate").start();
  }

  public final void onDownloaded(@Nullable File file, @Nullable String error)
  {
    // Called on the UI thread from start; the button is re-enabled whether or not the download
    // succeeded, so the user can retry.
    mBusy = false;
    mButton.setEnabled(true);
    mProgress.setVisibility(View.GONE);
    if (file == null)
    {
      mStatus.setText(getString(R.string.app_update_verify_failed, error));
      return;
    }
    mVerified = file;
    mButton.setText(R.string.app_update_install);
    install(file); // verified and in hand: keep going, don't make the user tap again
  }

  public final boolean canInstall()
  {
    // Below Android 8.0 there is no per-app install permission, so this returns true there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || getPackageManager().canRequestPackageInstalls();
  }

  public final void install(File file)
  {
    if (!canInstall())
    {
      // The tap lands on a settings switch, not the installer. Walk the user through it.
      mWaitingForPermission = true;
      mStatus.setText(R.string.app_update_allow_install);
      mButton.setText(R.string.app_update_allow_install_button);
      // Opens this app's page in the unknown sources settings; onResume continues the install once
      // it is granted.
      mButton.setOnClickListener(v -> startActivity(new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))));
      return;
    }
    mStatus.setText("");
    mButton.setText(R.string.app_update_install);
    // The button goes back to start, which with mVerified set re-launches the installer.
    mButton.setOnClickListener(v -> start());
    // getUriForFile throws unless a FileProvider with this authority is declared for the app.
    Uri apk = FileProvider.getUriForFile(this, "app.roadgoose.web.provider", file);
    // The read grant lets the installer open the content URI without file access of its own.
    Intent installer = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(apk, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try
    {
      startActivity(installer);
    }
    catch (ActivityNotFoundException e)
    {
      // No activity handles package archives; reported through the failure string.
      mStatus.setText(getString(R.string.app_update_verify_failed, "no installer"));
    }
  }

}
