package app.quadetix.roadgoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.natives.ShadowExtras;
import app.quadetix.sdk.Extras;

import java.util.concurrent.ExecutorService;

/** S16: the paywall footer, the code dialogs and the founder check at start; the checks stay in force. */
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

  private MwmActivity mMap;
  private int mChanged;

  @Before
  public void setUp() throws Exception
  {
    mMap = Program.start().get();
    founderDone();
  }

  private static void founderDone() throws Exception
  {
    ReflectionHelpers.<ExecutorService>getStaticField(FounderPass.class, "sExecutor").submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static <T extends View> T find(View view, Class<T> cls)
  {
    if (cls.isInstance(view))
      return cls.cast(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        final T found = find(((ViewGroup) view).getChildAt(i), cls);
        if (found != null)
          return found;
      }
    return null;
  }

  /** Types the code into the dialog shown and presses its main button. */
  private static void enter(String code)
  {
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void codesAreRefusedAndTheFooterStaysLocked() throws Exception
  {
    final ViewGroup footer = (ViewGroup) ExtrasUi.footer(mMap, () -> mChanged++);
    assertEquals("Support Roadgoose to unlock extras like Bird mode.", ((TextView) footer.getChildAt(0)).getText().toString());
    footer.getChildAt(1).performClick();
    enter("GOOSE-2026");
    assertEquals("That code isn't valid.", ShadowToast.getTextOfLatestToast());

    ExtrasUi.showFounderCodeDialog(mMap, () -> mChanged++);
    enter(" FOUNDER-1 ");
    founderDone();
    assertEquals("That founder code isn't valid.", ShadowToast.getTextOfLatestToast());
    assertEquals(0, mChanged);
    assertFalse(Extras.hasFounder());
    assertFalse(Extras.birdModeUnlocked());
  }

  @Test
  @Config(shadows = PaidExtras.class)
  public void heldExtrasShowTheUnlockedLine()
  {
    final ViewGroup footer = (ViewGroup) ExtrasUi.footer(mMap, () -> mChanged++);
    assertEquals(1, footer.getChildCount());
    assertEquals("Extras unlocked. Thanks for your support!", ((TextView) footer.getChildAt(0)).getText().toString());
  }
}
