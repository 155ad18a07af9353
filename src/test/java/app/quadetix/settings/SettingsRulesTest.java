/*
 * Robolectric tests of the rules behind the settings screens. Each test starts the map activity,
 * triggers a settings start, and uses opened() to build the next SettingsActivity it launched,
 * then checks which fragment that activity shows. The tests cover the page allowlist, opening a
 * section as the root screen, SettingsIndex search results and how they open, the main page's
 * search box, and a walk over the preference XML. That walk checks that every list whose values
 * the code parses as numbers holds only integers.
 */
package app.quadetix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.help.HelpFragment;

import java.util.List;

/** The rules the settings jobs rest on: the page allowlist, sections, search and list values. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest
{
  /**
   * Started anew before each test, and every start under test is made from it, so opened() always
   * reads its queue.
   */
  private MwmActivity mMap;

  @Before
  public void start() throws Exception
  {
    mMap = Program.start().get();
  }

  private SettingsActivity opened()
  {
    // Takes the next activity started from the map and asserts that it is a SettingsActivity, so
    // it must follow exactly one start per call.
    return SettingsScreensTest.next(mMap, SettingsActivity.class);
  }

  @Test
  public void onlyAllowedPagesOpenByName()
  {
    // The toolbar takes the title passed here, as the next assertion checks.
    SettingsActivity.startFragment(mMap, UpdateSettingsFragment.class, "Updates");
    SettingsActivity page = opened();
    assertTrue(SettingsScreensTest.shown(page) instanceof UpdateSettingsFragment);
    assertEquals("Updates", page.getToolbar().getTitle().toString());

    // A fragment that is not a settings page falls back to the main settings.
    SettingsActivity.startFragment(mMap, HelpFragment.class, "About");
    assertTrue(SettingsScreensTest.shown(opened()) instanceof SettingsPrefsFragment);
    // A raw intent that names a class which is not a fragment at all also falls back to the main
    // settings.
    mMap.startActivity(new Intent(mMap, SettingsActivity.class).putExtra("ux4_fragment", "java.lang.Object"));
    assertTrue(SettingsScreensTest.shown(opened()) instanceof SettingsPrefsFragment);
  }

  @Test
  public void aSectionOpensRootedAtItsScreen()
  {
    // Opens the main settings with the screen of this key as the root, titled with the given text.
    SettingsActivity.startSection(mMap, "pref_screen_birds", "Bird mode");
    final SettingsActivity birds = opened();
    final PreferenceFragmentCompat page = (PreferenceFragmentCompat) SettingsScreensTest.shown(birds);
    assertEquals("pref_screen_birds", page.getPreferenceScreen().getKey());
    assertTrue(page.findPreference("pref_bird_mode") != null);
    assertEquals("Bird mode", birds.getToolbar().getTitle().toString());
  }

  @Test
  public void searchListsSectionsPagesAndNothingForBlankQueries()
  {
    final Context c = mMap;
    // A query of only spaces yields no hits at all, not every row.
    assertTrue(SettingsIndex.search(c, "   ").isEmpty());
    // A section's own hit opens the section, under the settings title.
    final SettingsIndex.Hit section = SettingsIndex.search(c, c.getString(R.string.pref_sec_driving)).get(0);
    assertEquals(c.getString(R.string.ux4_settings_title), section.where);
    assertEquals("ux4_sec_driving", section.mSection);
    assertNull(section.mFragment);
    // Opening a section hit starts a SettingsActivity from the context, so opened() can pick it
    // up.
    section.open(c);
    final PreferenceFragmentCompat driving = (PreferenceFragmentCompat) SettingsScreensTest.shown(opened());
    assertEquals("ux4_sec_driving", driving.getPreferenceScreen().getKey());
    // Rows of a linked page open that page; case does not matter.
    final List<SettingsIndex.Hit> cache = SettingsIndex.search(c, "CACHE SIZE");
    // Exactly one hit, so the upper-case query matched the row without duplicating it.
    assertEquals(1, cache.size());
    assertEquals(ImagerySettingsFragment.class.getName(), cache.get(0).mFragment);
    // The extras row is listed while the paywall is on.
    assertFalse(SettingsIndex.search(c, c.getString(R.string.extras_title)).isEmpty());
  }

  @Test
  public void searchBoxWithNoMatchSaysSoAndClearingItBringsTheSectionsBack()
  {
    mMap.startActivity(new Intent(mMap, SettingsActivity.class));
    final SettingsActivity settings = opened();
    final SettingsPrefsFragment main = (SettingsPrefsFragment) SettingsScreensTest.shown(settings);
    // With no match the results category still holds one row, the "none" message.
    main.onQueryChanged("zzz");
    final PreferenceCategory results = main.findPreference("ux4_search_results");
    assertEquals(1, results.getPreferenceCount());
    assertEquals(settings.getString(R.string.ux4_settings_none), results.getPreference(0).getTitle().toString());
    // A blank query hides and empties the results and brings the sections back.
    main.onQueryChanged(" ");
    assertFalse(results.isVisible());
    assertEquals(0, results.getPreferenceCount());
    assertTrue(main.findPreference("ux4_sec_app").isVisible());
  }

  /**
   * Namespace for reading android: attributes from the raw parser.
   */
  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  /** Lists whose values the settings code parses as numbers. */
  private static final String[] INT_LISTS = {"pref_sound_alpr", "pref_sound_honk_alerts", "pref_munits",
      "ux4_prefer_readers", "pref_cam_ahead_style", "alerts_level", "alerts_alpr", "alerts_prefer_readers",
      "alerts_reports"};

  @Test
  public void numericListsHoldOnlyIntegers() throws Exception
  {
    final List<String> keys = List.of(INT_LISTS);
    // Counts each matching list found, so the final check fails if a key in INT_LISTS is not found
    // in either XML file.
    int lists = 0;
    for (int xml : new int[]{R.xml.prefs_main, R.xml.prefs_alerts})
      try (XmlResourceParser p = mMap.getResources().getXml(xml))
      {
        for (int ev = p.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = p.next())
        {
          // Only ListPreference start tags are of interest, and every other event is skipped.
          if (ev != XmlResourceParser.START_TAG || !"ListPreference".equals(p.getName()))
            continue;
          // The key may be a string resource reference or a literal; resource id 0 means it is a
          // literal.
          final int keyId = p.getAttributeResourceValue(ANDROID_NS, "key", 0);
          final String key = keyId != 0 ? mMap.getString(keyId) : p.getAttributeValue(ANDROID_NS, "key");
          if (!keys.contains(key))
            continue;
          lists++;
          final int values = p.getAttributeResourceValue(ANDROID_NS, "entryValues", 0);
          // Integer.parseInt throws NumberFormatException on any non-integer value, which fails
          // the test.
          for (String v : mMap.getResources().getStringArray(values))
            Integer.parseInt(v);
        }
      }
    assertEquals(INT_LISTS.length, lists);
  }
}
