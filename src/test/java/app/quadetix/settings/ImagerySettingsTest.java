/*
 * Checks the imagery settings screen, which is opened in its own activity over a running map.
 * Changes are fed through callChangeListener, which returns false when the page takes over the
 * change itself. Choosing a source or turning imagery on first shows a privacy dialog, and the
 * value is stored only after agree() has pressed its positive button and idled the main looper.
 * The tests also check input rules for the cache size and a custom tile URL. Saved choices are
 * checked by opening the screen again, and by the map's credit line after the map restarts.
 */
package app.quadetix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;

@RunWith(RobolectricTestRunner.class)
public class ImagerySettingsTest
{
  /**
   * The map's controller, kept so that a test can stop the map and restart it around the settings
   * screen.
   */
  private ActivityController<MwmActivity> mMap;
  private ImagerySettingsFragment mPage;

  /** Opens the imagery settings as the layers sheet does, over the running program. */
  private ImagerySettingsFragment open()
  {
    // Each call builds a new activity, so a second open() gets a fresh page that reads back what
    // was stored.
    final ImagerySettingsActivity activity = Robolectric.buildActivity(ImagerySettingsActivity.class).setup().get();
    return (ImagerySettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  private static void agree()
  {
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The dialog must be showing, so agree() fails the test when no dialog was raised.
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Before
  public void setUp() throws Exception
  {
    mMap = Program.start();
    mPage = open();
  }

  @Test
  public void choosingASourceAsksAboutPrivacyThenShowsIt()
  {
    final ListPreference source = mPage.findPreference("imagery_source");
    // Returns false because the source is applied only after the privacy dialog, which leaves the
    // value empty until then.
    assertFalse(source.callChangeListener("usgs_imagery"));
    assertEquals("", source.getValue());
    agree();
    assertEquals("USGS Imagery", source.getSummary().toString());
    assertEquals("U.S. Geological Survey, The National Map\nPublic domain",
                 mPage.findPreference("imagery_attribution").getSummary().toString());

    final TwoStatePreference enabled = mPage.findPreference("imagery_enabled");
    enabled.callChangeListener(true);
    // The switch stays off until the privacy dialog is agreed to.
    assertFalse(enabled.isChecked());
    agree();
    assertTrue(enabled.isChecked());

    // The core keeps it: the screen opened again shows the same.
    final ImagerySettingsFragment again = open();
    // The new page reads the stored source and switch state back from the core.
    assertEquals("usgs_imagery", ((ListPreference) again.findPreference("imagery_source")).getValue());
    assertTrue(((TwoStatePreference) again.findPreference("imagery_enabled")).isChecked());
  }

  @Test
  public void theMapShowsTheCreditOnReturnFromImagerySettings()
  {
    // The map is left for the imagery settings, where a source is chosen and turned on, and back.
    mMap.pause().stop();
    ((ListPreference) mPage.findPreference("imagery_source")).callChangeListener("usgs_imagery");
    agree();
    ((TwoStatePreference) mPage.findPreference("imagery_enabled")).callChangeListener(true);
    agree();
    // The map is restarted and resumed after the changes, and it shows the chosen source's credit
    // on return.
    mMap.restart().resume();
    final TextView credit = mMap.get().findViewById(R.id.imagery_attribution);
    assertTrue(credit.isShown());
    assertEquals("U.S. Geological Survey, The National Map", credit.getText().toString());
  }

  @Test
  public void imageryNeedsASourceAndAMirrorNeedsNoWarning()
  {
    final TwoStatePreference enabled = mPage.findPreference("imagery_enabled");
    assertFalse(enabled.callChangeListener(true));
    // With no source chosen, turning imagery on is refused with a toast, and the switch stays off.
    assertEquals(mPage.getString(R.string.imagery_choose_source), ShadowToast.getTextOfLatestToast());
    assertFalse(enabled.isChecked());
    // Without a source there is no cache to size.
    assertFalse(mPage.findPreference("imagery_cache_size").isEnabled());

    ((ListPreference) mPage.findPreference("imagery_source")).callChangeListener("s2_mirror");
    // The mirror is stored at once, with no privacy dialog to agree to.
    assertEquals("s2_mirror", ((ListPreference) mPage.findPreference("imagery_source")).getValue());
    final EditTextPreference cache = mPage.findPreference("imagery_cache_size");
    // Once a source is set, the cache size can be edited.
    assertTrue(cache.isEnabled());
    cache.callChangeListener("lots");
    // Text that is not a number is rejected, and the size stays at 256.
    assertEquals("256", cache.getText());
    cache.callChangeListener(" 512 ");
    // Spaces around a number are trimmed before it is stored.
    assertEquals("512", cache.getText());
  }

  @Test
  public void customUrlIsCheckedBeforeItCanBeUsed()
  {
    final ListPreference source = mPage.findPreference("imagery_source");
    // With no custom URL yet, "custom" opens the URL editor instead of being chosen.
    assertFalse(source.callChangeListener("custom"));
    shadowOf(Looper.getMainLooper()).idle();
    // The preference's edit dialog is found through its fragment tag, which means the URL editor
    // is open.
    assertNotNull(mPage.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG"));
    assertEquals("", source.getValue());

    final EditTextPreference url = mPage.findPreference("imagery_custom_url");
    url.callChangeListener("https://tiles.example.org/{z}/{x}.jpg");
    // A template without {y} is refused with a toast that names what is missing, and the summary
    // stays the hint.
    assertEquals(mPage.getString(R.string.imagery_custom_url_invalid, "missing {y}"), ShadowToast.getTextOfLatestToast());
    assertEquals(mPage.getString(R.string.imagery_custom_url_hint), url.getSummary().toString());

    url.callChangeListener(" https://tiles.example.org/{z}/{x}/{y}.jpg ");
    // The URL is trimmed and accepted, and it becomes the summary.
    assertEquals("https://tiles.example.org/{z}/{x}/{y}.jpg", url.getSummary().toString());
    agree();
    assertEquals("custom", source.getValue());
    // Once agreed, "custom" is chosen, and its attribution is the URL's host.
    assertEquals("tiles.example.org", mPage.findPreference("imagery_attribution").getSummary().toString());
  }
}
