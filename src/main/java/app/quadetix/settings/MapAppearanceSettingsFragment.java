package app.quadetix.settings;

import app.quadetix.R;

/** The settings page of prefs_map_appearance. */
public class MapAppearanceSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_map_appearance;
  }
}
