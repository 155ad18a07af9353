/*
 * Supplies prefs_data_management to the base page, which inflates it whole or one screen.
 */
package app.quadetix.settings;

import app.quadetix.R;

/** The settings page of prefs_data_management. */
public class DataManagementSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_data_management;
  }
}
