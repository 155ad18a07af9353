package app.quadetix.settings;

import app.quadetix.R;

/** The settings page of prefs_power. */
public class PowerSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_power;
  }
}
