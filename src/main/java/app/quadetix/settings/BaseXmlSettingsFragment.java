package app.quadetix.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A settings page shown from its preference XML. A root key in the arguments (as
 * SettingsActivity.startSection puts it) shows only that screen of the XML.
 */
public abstract class BaseXmlSettingsFragment extends PreferenceFragmentCompat
{
  public abstract @XmlRes int getXmlResources();

  @Override
  public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
  {
    setPreferencesFromResource(getXmlResources(), rootKey);
  }

  /** The row with this key; the page's XML must have it. */
  @NonNull
  public <T extends Preference> T getPreference(@NonNull String key)
  {
    final T preference = findPreference(key);
    if (preference == null)
      throw new IllegalStateException("No preference " + key + " on " + getClass().getSimpleName());
    return preference;
  }
}
