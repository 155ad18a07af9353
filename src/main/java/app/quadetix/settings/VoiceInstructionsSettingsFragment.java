/*
 * Inflates the voice instructions XML, then binds its natural voice row to the picker.
 */
package app.quadetix.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.roadgoose.voice.NaturalVoicePicker;

/** The settings page of prefs_voice_instructions. */
public class VoiceInstructionsSettingsFragment extends BaseXmlSettingsFragment
{
  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_voice_instructions;
  }

  @Override
  public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
  {
    // Inflates the rows first; getPreference below throws if the XML lacks pref_natural_voice.
    super.onCreatePreferences(savedInstanceState, rootKey);
    NaturalVoicePicker.bind(this, getPreference("pref_natural_voice"));
  }
}
