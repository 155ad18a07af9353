package app.quadetix.settings;

import app.quadetix.R;

/** The settings page of prefs_privacy. */
public class PrivacySettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_privacy;
  }
}
