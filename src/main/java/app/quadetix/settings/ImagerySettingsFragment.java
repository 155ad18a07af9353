/*
 * Binds the imagery preference screen to the native framework, reading and writing every setting
 * through Framework calls. After the view is created, each init method attaches a change listener,
 * and refresh then copies current framework values back into all the widgets. Several listeners
 * apply the change themselves and return false, so the widget keeps its old value until refresh
 * redraws it. Enabling imagery or switching the source first goes through the privacy dialog,
 * whose callback makes the native call and then refreshes.
 */
package app.quadetix.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import app.quadetix.R;
import app.quadetix.maplayer.ImageryPrivacyDialog;
import app.quadetix.sdk.Framework;

import java.util.ArrayList;
import java.util.List;

@Keep
public class ImagerySettingsFragment extends BaseXmlSettingsFragment {
  private static final String KEY_ENABLED = "imagery_enabled";
  private static final String KEY_SOURCE = "imagery_source";
  private static final String KEY_CUSTOM_URL = "imagery_custom_url";
  private static final String KEY_AREA_OPACITY = "imagery_area_opacity";
  private static final String KEY_CACHE_SIZE = "imagery_cache_size";
  private static final String KEY_ATTRIBUTION = "imagery_attribution";

  // Index -> message for the error code returned by nativeSetImageryCustomUrl.
  private static final String[] URL_ERRORS = {
      "ok", "empty", "too long", "whitespace",
      "bad character", "not http(s)", "bad host",
      "unknown placeholder", "missing {z}", "missing {x}", "missing {y}"
  };

  @Override
  public int getXmlResources()
  {
    return R.xml.prefs_imagery;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    initEnabled();
    initSource();
    initCustomUrl();
    initAreaOpacity();
    initCacheSize();
    // Listeners are attached before this first refresh, and setting values in code does not fire
    // change listeners, so filling the widgets here triggers no native calls.
    refresh();
  }

  private void initEnabled()
  {
    final TwoStatePreference pref = getPreference(KEY_ENABLED);
    pref.setOnPreferenceChangeListener((p, newValue) ->
    {
      final boolean enable = (Boolean) newValue;
      // Enabling is refused while no source is chosen, and returning false leaves the switch off.
      if (enable && TextUtils.isEmpty(Framework.nativeGetImagerySource()))
      {
        Toast.makeText(requireContext(), R.string.imagery_choose_source, Toast.LENGTH_SHORT).show();
        return false;
      }
      if (!enable)
      {
        // Turning off needs no confirmation, so returning true lets the switch flip at once.
        Framework.nativeSetImageryEnabled(false);
        refresh();
        return true;
      }
      else
      {
        // The switch is only turned on by refresh inside the callback, so if the callback never
        // runs it stays off.
        ImageryPrivacyDialog.confirm(requireContext(), Framework.nativeGetImagerySource(),
            () -> {
              Framework.nativeSetImageryEnabled(true);
              refresh();
            });
      }
      return false;
    });
  }

  private void initSource()
  {
    final ListPreference pref = getPreference(KEY_SOURCE);
    final List<String> titles = new ArrayList<>();
    final List<String> values = new ArrayList<>();

    // Titles and values run in parallel: a none entry first, then each preset id with its display
    // name, then the custom pseudo-entry last.
    titles.add(getString(R.string.imagery_source_none));
    values.add("");
    for (final String id : Framework.nativeGetImageryPresetIds())
    {
      titles.add(Framework.nativeGetImagerySourceName(id));
      values.add(id);
    }
    // "Custom..." pseudo-entry lets the user enter a custom tile URL template.
    titles.add(getString(R.string.imagery_source_custom));
    values.add("custom");

    pref.setEntries(titles.toArray(new CharSequence[0]));
    pref.setEntryValues(values.toArray(new CharSequence[0]));
    pref.setOnPreferenceChangeListener((p, newValue) ->
    {
      final String id = (String) newValue;
      // Choosing custom only opens the URL editor when no URL is stored yet. With a stored URL it
      // goes through the normal confirmation below.
      if (id.equals("custom") && TextUtils.isEmpty(Framework.nativeGetImageryCustomUrl()))
      {
        // Open the custom URL dialog instead of selecting the pseudo-entry.
        onDisplayPreferenceDialog(getPreference(KEY_CUSTOM_URL));
        return false;
      }
      // Confirm the privacy notice before switching the source.
      ImageryPrivacyDialog.confirm(requireContext(), id, () -> {
        Framework.nativeSetImagerySource(id);
        refresh();
      });
      // The list value only changes when refresh runs after confirmation.
      return false;
    });
  }

  private void initCustomUrl()
  {
    final EditTextPreference pref = getPreference(KEY_CUSTOM_URL);
    pref.setOnBindEditTextListener(editText -> {
      // The URI variation gives a URL-friendly keyboard, and single line keeps Enter from
      // inserting a newline.
      editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
      editText.setSingleLine(true);
      editText.setHint("https://tiles.example.org/{z}/{x}/{y}.jpg");
    });
    pref.setOnPreferenceChangeListener((p, newValue) -> {
      // The framework checks and stores the trimmed template, returning 0 on success or a code
      // indexing URL_ERRORS.
      final int error = Framework.nativeSetImageryCustomUrl(((String) newValue).trim());
      if (error != 0)
      {
        // Known codes map to a message, for example 8 gives "missing {z}". Codes of 11 or more are
        // shown as the bare number.
        final String message = (error < URL_ERRORS.length) ? URL_ERRORS[error] : String.valueOf(error);
        Toast.makeText(requireContext(), getString(R.string.imagery_custom_url_invalid, message),
            Toast.LENGTH_LONG).show();
        return false;
      }
      // The URL is already stored here, and only switching the source to custom waits for
      // confirmation.
      ImageryPrivacyDialog.confirm(requireContext(), "custom", () -> {
        Framework.nativeSetImagerySource("custom");
        refresh();
      });
      // Refresh at once so the new URL shows in the summary even if the source switch is never
      // confirmed.
      refresh();
      return false;
    });
  }

  private void initAreaOpacity()
  {
    final SeekBarPreference pref = getPreference(KEY_AREA_OPACITY);
    pref.setOnPreferenceChangeListener((p, newValue) -> {
      // The seek bar value is passed through unchanged, and returning true keeps the new position.
      Framework.nativeSetImageryAreaOpacity((Integer) newValue);
      return true;
    });
  }

  private void initCacheSize()
  {
    final EditTextPreference pref = getPreference(KEY_CACHE_SIZE);
    pref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
    pref.setOnPreferenceChangeListener((p, newValue) -> {
      // The size applies to the active source only.
      final String source = Framework.nativeGetImagerySource();
      if (TextUtils.isEmpty(source))
      {
        // With no active source there is nothing to size, so the edit is dropped.
        return false;
      }
      try
      {
        // Non-numeric input, or a number outside the int range, throws here and is rejected by the
        // catch.
        Framework.nativeSetImageryCacheSizeMB(source, Integer.parseInt(((String) newValue).trim()));
      }
      catch (final NumberFormatException e)
      {
        return false;
      }
      refresh();
      // The field text is left to refresh, which reloads the size the framework reports for this
      // source.
      return false;
    });
  }

  private void refresh()
  {
    final String source = Framework.nativeGetImagerySource();
    final boolean hasSource = !TextUtils.isEmpty(source);

    final TwoStatePreference enabledPref = getPreference(KEY_ENABLED);
    // The switch reads on only when imagery is enabled and a source is set, so an enabled flag
    // with no source shows as off.
    enabledPref.setChecked(Framework.nativeIsImageryEnabled() && hasSource);

    final ListPreference sourcePref = getPreference(KEY_SOURCE);
    sourcePref.setValue(source);
    // getEntry finds the title for the value just set, and a value missing from the entry list
    // yields no entry.
    sourcePref.setSummary(sourcePref.getEntry());

    final EditTextPreference customUrlPref = getPreference(KEY_CUSTOM_URL);
    final String customUrl = Framework.nativeGetImageryCustomUrl();
    customUrlPref.setText(customUrl);
    customUrlPref.setSummary(TextUtils.isEmpty(customUrl) ? getString(R.string.imagery_custom_url_hint) : customUrl);

    final SeekBarPreference areaOpacityPref = getPreference(KEY_AREA_OPACITY);
    areaOpacityPref.setValue(Framework.nativeGetImageryAreaOpacity());

    final EditTextPreference cacheSizePref = getPreference(KEY_CACHE_SIZE);
    // Cache size is kept per source, so with no source the field is disabled and keeps its last
    // text.
    cacheSizePref.setEnabled(hasSource);
    if (hasSource)
    {
      final String sizeText = String.valueOf(Framework.nativeGetImageryCacheSizeMB(source));
      cacheSizePref.setText(sizeText);
      cacheSizePref.setSummary(sizeText);
    }

    final Preference attributionPref = getPreference(KEY_ATTRIBUTION);
    if (!hasSource)
    {
      attributionPref.setSummary("");
    }
    else
    {
      final String license = Framework.nativeGetImagerySourceLicense(source);
      final String attribution = Framework.nativeGetImagerySourceAttribution(source);
      // A non-empty license goes on a second line below the attribution. Otherwise the attribution
      // is shown alone.
      attributionPref.setSummary(!TextUtils.isEmpty(license) ? attribution + "\n" + license : attribution);
    }
  }
}
