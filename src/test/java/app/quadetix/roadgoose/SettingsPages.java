package app.quadetix.roadgoose;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.Robolectric;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

/** Settings pages opened as the user opens them: the map screen's settings button, then the rows. */
public final class SettingsPages
{
  private SettingsPages() {}

  public static SettingsActivity open(MwmActivity map)
  {
    map.onSettingsOptionSelected();
    return Robolectric.buildActivity(SettingsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
  }

  /** Taps the rows with these keys in turn, each on the page the last one opened; returns the page shown. */
  @SuppressWarnings("unchecked")
  public static <T extends Fragment> T tap(SettingsActivity settings, String... keys)
  {
    for (String key : keys)
      ((PreferenceFragmentCompat) shown(settings)).findPreference(key).performClick();
    return (T) shown(settings);
  }

  public static Fragment shown(SettingsActivity settings)
  {
    shadowOf(Looper.getMainLooper()).idle();
    return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  /** The views of this class under the root, in layout order. */
  public static <T extends View> List<T> all(View view, Class<T> cls)
  {
    final List<T> out = new ArrayList<>();
    if (cls.isInstance(view))
      out.add(cls.cast(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        out.addAll(all(((ViewGroup) view).getChildAt(i), cls));
    return out;
  }
}
