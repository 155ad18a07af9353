package app.quadetix.settings;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;

import app.quadetix.R;

/** Interface settings: the launcher icon, which the package manager keeps (AppIcon). */
public class InterfaceSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_interface;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    final ListPreference icon = getPreference("pref_app_icon");
    icon.setValue(AppIcon.get(requireContext()));
    icon.setSummary(icon.getEntry());
    icon.setOnPreferenceChangeListener((p, v) -> {
      AppIcon.set(requireContext(), (String) v);
      // Shown as the package manager now has it.
      icon.setValue(AppIcon.get(requireContext()));
      icon.setSummary(icon.getEntry());
      return false;
    });
  }
}
