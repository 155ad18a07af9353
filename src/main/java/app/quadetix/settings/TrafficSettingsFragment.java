package app.quadetix.settings;

import app.quadetix.R;

/** The settings page of prefs_traffic. */
public class TrafficSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_traffic;
  }
}
