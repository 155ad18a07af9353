package app.quadetix.convoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.nayuki.qrcodegen.QrCode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.quadetix.MwmActivity;
import app.quadetix.natives.ShadowConvoy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

/** What the gaggle tests share: a fresh app process, buttons and fields found by their words. */
public final class ConvoyScreens
{
  private ConvoyScreens() {}

  /**
   * The controller is one per process and outlives a Robolectric test: this gives each test the
   * fresh one its application start would make, with location and the microphone allowed.
   */
  public static void freshProcess()
  {
    final ConvoyController c = ConvoyController.INSTANCE;
    c.mPtt.stopReceiving();
    c.mInitialized = c.mResuming = c.mRoutePending = c.mMapResumed = c.mFollowingStops = false;
    c.mContext = null;
    c.mListeners.clear();
    ShadowConvoy.reset();
    final Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    ConvoyController.get().init(app);
  }

  /** The goose menu's gaggle tile opens the gaggle screen. */
  public static ConvoyActivity openGaggle(MwmActivity map)
  {
    map.onConvoyOptionSelected();
    // The goose takes off first.
    ShareDriveScreens.idle();
    return open(ConvoyActivity.class, shadowOf(map).getNextStartedActivity());
  }

  /** Opens the screen the started intent names, as the system does. */
  public static <T extends Activity> T open(Class<T> screen, Intent started)
  {
    assertNotNull(started);
    assertEquals(screen.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(screen, started).setup().get();
  }

  /** Taps the button that reads {@code text}, and runs what is due. */
  public static void press(Activity a, String text)
  {
    click(a, text);
    ShareDriveScreens.idle();
  }

  /** Taps the button that reads {@code text}. */
  static void click(Activity a, String text)
  {
    final View v = find(a.getWindow().getDecorView(), text);
    assertNotNull(text, v);
    // A finger on a button takes the focus out of a text field, as touch mode does.
    if (a.getCurrentFocus() != null)
      a.getCurrentFocus().clearFocus();
    v.performClick();
  }

  /** Types into the field whose hint is {@code hint}. */
  public static void type(Activity a, String hint, String text)
  {
    final EditText field = (EditText) find(a.getWindow().getDecorView(), hint);
    assertNotNull(hint, field);
    field.setText(text);
  }

  /** The text view showing {@code text}. */
  static TextView text(Activity a, String text)
  {
    return (TextView) find(a.getWindow().getDecorView(), v -> v instanceof TextView t && text.contentEquals(t.getText()));
  }

  /** The button reading {@code text}, or the field with that hint. */
  private static View find(View v, String text)
  {
    return find(v, view -> view instanceof EditText e ? e.getHint() != null && text.contentEquals(e.getHint())
        : view instanceof Button b && view.isShown() && text.contentEquals(b.getText()));
  }

  private static View find(View v, Predicate<View> wanted)
  {
    if (wanted.test(v))
      return v;
    if (v instanceof ViewGroup g)
      for (int i = 0; i < g.getChildCount(); i++)
      {
        final View found = find(g.getChildAt(i), wanted);
        if (found != null)
          return found;
      }
    return null;
  }

  /** A camera picture of the QR code of {@code text}: a grey PGM, 4 pixels a module. */
  static File qrImage(String text) throws IOException
  {
    final QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
    final int side = (qr.size + 8) * 4;
    final ByteArrayOutputStream pgm = new ByteArrayOutputStream();
    pgm.write(("P5\n" + side + " " + side + "\n255\n").getBytes(StandardCharsets.US_ASCII));
    for (int y = 0; y < side; y++)
      for (int x = 0; x < side; x++)
        pgm.write(qr.getModule(x / 4 - 4, y / 4 - 4) ? 0 : 255);
    final File file = File.createTempFile("invite", ".pgm");
    Files.write(file.toPath(), pgm.toByteArray());
    return file;
  }
}
