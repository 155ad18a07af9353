package app.quadetix.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class AboutTest
{
  /**
   * The map's intent is only recorded by its shadow and never launched, so HelpActivity is built
   * here from that intent; setup takes it through create, start and resume.
   */
  private static HelpActivity openAbout() throws Exception
  {
    final MwmActivity map = Program.start().get();
    map.onHelpOptionSelected();
    final Intent intent = shadowOf(map).getNextStartedActivity();
    assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
  }

  private static Fragment shown(HelpActivity help)
  {
    // Fragment transactions committed by a click or by back are posted to the main looper, so
    // without idling this could still return the previous fragment.
    shadowOf(Looper.getMainLooper()).idle();
    return help.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  /**
   * Depth-first, in child order: each TextView gives its text and a newline, each ViewGroup joins
   * its children, and any other view gives an empty string. For example, a group holding TextViews
   * "A" and "B" gives "A\nB\n".
   */
  private static String texts(View view)
  {
    if (view instanceof TextView)
      return ((TextView) view).getText() + "\n";
    final StringBuilder sb = new StringBuilder();
    if (view instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
        sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
    return sb.toString();
  }

  @Test
  public void helpOptionShowsAboutWithVersionAndMapDataDate() throws Exception
  {
    final HelpActivity help = openAbout();
    assertTrue(shown(help) instanceof HelpFragment);
    assertEquals("2026.11.12-1", ((TextView) help.findViewById(R.id.version)).getText().toString());
    // The expected date goes through the same short formatter as the screen, so the check follows
    // whatever format that formatter gives.
    final String date = DateUtils.getShortDateFormatter().format(Framework.getDataVersion());
    assertTrue(((TextView) help.findViewById(R.id.osm_presentation)).getText().toString().contains(date));
    // The community rows are hidden; copyright and data sources stay.
    assertEquals(View.GONE, help.findViewById(R.id.faq).getVisibility());
    assertEquals(View.VISIBLE, help.findViewById(R.id.data_sources).getVisibility());
  }

  @Test
  public void dataSourcesListImagerySourcesAndBackReturnsToAbout() throws Exception
  {
    final HelpActivity help = openAbout();
    help.findViewById(R.id.data_sources).performClick();
    final Fragment sources = shown(help);
    assertTrue(sources instanceof DataSourcesFragment);
    assertEquals(help.getString(R.string.data_sources), help.getToolbar().getTitle().toString());
    // Because texts ends every TextView with a newline, a name followed by a newline and then the
    // attribution matches only where the attribution's text comes right after the name's view in
    // tree order.
    final String text = texts(sources.requireView());
    for (String id : Framework.nativeGetImageryPresetIds())
      assertTrue(text.contains(Framework.nativeGetImagerySourceName(id) + "\n"
                               + Framework.nativeGetImagerySourceAttribution(id)));
    assertTrue(text.contains("OpenStreetMap contributors\nOpen Database License (ODbL) 1.0"));

    // Back pops the data sources page, so the about fragment and its toolbar title come back.
    help.onBackPressed();
    assertTrue(shown(help) instanceof HelpFragment);
    assertEquals(help.getString(R.string.about_help), help.getToolbar().getTitle().toString());
  }

  @Test
  public void copyrightOpensOverAbout() throws Exception
  {
    final HelpActivity help = openAbout();
    help.findViewById(R.id.copyright).performClick();
    assertTrue(shown(help) instanceof CopyrightFragment);
    assertTrue(texts(help.findViewById(R.id.fragment_container)).contains("Apache License 2.0"));
  }
}
