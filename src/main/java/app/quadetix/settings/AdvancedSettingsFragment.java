package app.quadetix.settings;

import app.quadetix.R;

/** The settings page of prefs_advanced. */
public class AdvancedSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_advanced;
  }
}
