/*
 * Builds the app-update settings screen from R.xml.prefs_updates. It links the switches to the
 * native update flag and to AutoUpdater, shows the installed version, and offers check and install
 * actions. A check disables its own row, runs UpdateChecker.checkNow, then re-enables the row and
 * calls refresh with the returned status. The first refresh(null) shows the stored state. refresh
 * takes the last-check time from Framework and the saved release from UpdateChecker.load, then
 * sets the row summaries and whether the install row is visible.
 */
package app.quadetix.settings;

import android.content.ActivityNotFoundException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.update.AutoUpdater;
import app.quadetix.update.UpdateChecker;

@Keep
public class UpdateSettingsFragment extends BaseXmlSettingsFragment
{
  /**
   * These keys look up rows in the inflated preference screen.
   */
  private static final String KEY_ENABLED = "app_update_enabled";
  private static final String KEY_CHECK_NOW = "app_update_check_now";
  private static final String KEY_AVAILABLE = "app_update_install";
  private static final String KEY_CURRENT = "app_update_current";

  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_updates;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    final TwoStatePreference enabled = (TwoStatePreference) getPreference(KEY_ENABLED);
    // The switch state is read from native code each time the view is created. Returning true from
    // the listener lets the preference keep the new value.
    enabled.setChecked(Framework.nativeAppUpdateIsEnabled());
    enabled.setOnPreferenceChangeListener((p, v) -> {
      Framework.nativeAppUpdateSetEnabled((boolean) v);
      return true;
    });

    // The auto-update switch is shown only where the app installs its own updates.
    ((TwoStatePreference) getPreference("app_update_auto")).setVisible(UpdateChecker.selfInstalls());
    ((TwoStatePreference) getPreference("app_update_auto")).setChecked(AutoUpdater.isEnabled(requireContext()));
    ((TwoStatePreference) getPreference("app_update_auto")).setOnPreferenceChangeListener((p, v) -> {
      AutoUpdater.setEnabled(requireContext(), (boolean) v); return true;
    });
    // If the package lookup fails, the version row keeps its summary from XML.
    try
    {
      final PackageInfo info = requireContext().getPackageManager()
          .getPackageInfo(requireContext().getPackageName(), 0);
      getPreference(KEY_CURRENT).setSummary(info.versionName + " (" + info.versionCode + ")");
    }
    catch (PackageManager.NameNotFoundException ignored)
    {
    }

    getPreference(KEY_AVAILABLE).setOnPreferenceClickListener(p -> {
      install();
      return true;
    });

    getPreference(KEY_CHECK_NOW).setOnPreferenceClickListener(p -> {
      p.setEnabled(false);
      p.setSummary(R.string.app_update_checking);
      UpdateChecker.checkNow(requireContext(), (status, release, downloaded) -> {
        // The callback can arrive after the fragment is detached. In that case requireContext
        // inside refresh would throw, so the callback stops here.
        if (!isAdded())
          return;
        p.setEnabled(true);
        refresh(status);
      });
      return true;
    });

    refresh(null);
  }

  private void refresh(@Nullable String status)
  {
    final var check = getPreference(KEY_CHECK_NOW);
    long last = Framework.nativeAppUpdateLastCheck();
    // last is treated as seconds and converted to milliseconds for DateUtils. A value of zero or
    // less is shown as never checked.
    String lastText = last <= 0
        ? getString(R.string.app_update_never_checked)
        : getString(R.string.app_update_last_checked,
                    DateUtils.getRelativeTimeSpanString(last * 1000));
    // Any non-null status other than "ok" adds a failure line. The first refresh(null) adds
    // nothing.
    if (status != null && !"ok".equals(status))
      lastText += "\n" + getString(R.string.app_update_failed, status);
    check.setSummary(lastText);

    UpdateChecker.Release release = UpdateChecker.load(requireContext());
    final Preference available = getPreference(KEY_AVAILABLE);
    // A null release, meaning none is saved, hides the install row.
    boolean hasUpdate = release != null && release.isNewer();
    available.setVisible(hasUpdate);
    if (hasUpdate)
      available.setTitle(getString(R.string.app_update_available, release.versionName));
    // This replaces the summary set above. With status "ok" and no newer release, the row reads
    // the up-to-date text, then a newline, then the last-checked line.
    if (status != null && "ok".equals(status) && !hasUpdate)
      check.setSummary(getString(R.string.app_update_up_to_date) + "\n" + lastText);
  }

  private void install()
  {
    try
    {
      startActivity(UpdateChecker.updateIntent(requireContext()));
    }
    catch (ActivityNotFoundException e)
    {
      // If no activity can handle the update intent, a toast is shown instead of the app crashing.
      Toast.makeText(requireContext(), R.string.app_update_required, Toast.LENGTH_LONG).show();
    }
  }
}
