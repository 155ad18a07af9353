package app.quadetix.settings;

import app.quadetix.R;

/** The settings page of prefs_navigation. */
public class NavigationSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_navigation;
  }
}
