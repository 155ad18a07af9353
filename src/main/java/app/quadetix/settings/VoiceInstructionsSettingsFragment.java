package app.quadetix.settings;

import app.quadetix.R;

/** The settings page of prefs_voice_instructions. */
public class VoiceInstructionsSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_voice_instructions;
  }
}
