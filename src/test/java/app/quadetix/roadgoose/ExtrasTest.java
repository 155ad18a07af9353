package app.quadetix.roadgoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.quadetix.Program;
import app.quadetix.natives.ShadowExtras;
import app.quadetix.sdk.Extras;

import java.util.concurrent.ExecutorService;

/** The extras and founder rows in settings, their code dialogs and the founder check; the checks stay in force. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest
{
  /** Extras held, as a purchase would give them: set by this test alone. */
  @Implements(Extras.class)
  public static class PaidExtras extends ShadowExtras
  {
    @Implementation
    protected static boolean nativeHasExtras()
    {
      return true;
    }
  }

  private PreferenceFragmentCompat mYou;

  @Before
  public void setUp() throws Exception
  {
    mYou = SettingsPages.tap(SettingsPages.open(Program.start().get()), "ux4_sec_you");
    founderDone();
  }

  /** The founder calls run one at a time on their worker; their answers come back on the main thread. */
  private static void founderDone() throws Exception
  {
    ReflectionHelpers.<ExecutorService>getStaticField(FounderPass.class, "sExecutor").submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the row, types the code into the dialog it opens and presses its main button. */
  private void redeem(String row, String code) throws Exception
  {
    mYou.findPreference(row).performClick();
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    SettingsPages.all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(code);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    founderDone();
  }

  @Test
  public void codesAreRefusedAndTheRowsStayLocked() throws Exception
  {
    assertEquals("Support Roadgoose to unlock extras like Bird mode.", mYou.findPreference("pref_extras").getSummary().toString());
    assertEquals("No Founder pass on this device yet.", mYou.findPreference("pref_founder").getSummary().toString());
    redeem("pref_extras", "GOOSE-2026");
    assertEquals("That code isn't valid.", ShadowToast.getTextOfLatestToast());
    redeem("pref_founder_code", " FOUNDER-1 ");
    assertEquals("That founder code isn't valid.", ShadowToast.getTextOfLatestToast());
    assertEquals("No Founder pass on this device yet.", mYou.findPreference("pref_founder").getSummary().toString());
    assertFalse(Extras.hasFounder());
    assertFalse(Extras.birdModeUnlocked());
  }

  @Test
  @Config(shadows = PaidExtras.class)
  public void heldExtrasShowUnlocked()
  {
    assertEquals("Extras unlocked. Thanks for your support!", mYou.findPreference("pref_extras").getSummary().toString());
    final ViewGroup footer = (ViewGroup) ExtrasUi.footer(mYou.requireContext(), () -> {});
    assertEquals(1, footer.getChildCount());
  }
}
