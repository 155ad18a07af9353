package app.quadetix.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.sdk.Extras;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Searches preference titles across the main settings XML and the page XMLs that it links to.
 */
public abstract class SettingsIndex
{
  /**
   * One matched label: the text a result row shows, and what opening it needs.
   */
  public static final class Hit
  {
    /** The result row's primary line — the matched label. */
    public final String title;
    /** The result row's subtitle — the breadcrumb. */
    public final String where;
    /** The preference section the result opens in. */
    public final String mSection;
    /** The page a result opens directly, or {@code null} to open {@link #mSection}. */
    public final String mFragment;

    public Hit(String title, String where, String section, String fragment)
    {
      this.title = title;
      this.where = where;
      this.mSection = section;
      this.mFragment = fragment;
    }

    /**
     * Opens the page directly when the hit has one. Otherwise it opens the section, with the
     * breadcrumb as the title.
     */
    public void open(Context ctx)
    {
      try
      {
        if (mFragment != null)
        {
          SettingsActivity.startFragment(ctx, Class.forName(mFragment).asSubclass(Fragment.class), title);
          return;
        }
      }
      catch (ClassNotFoundException ignored)
      {
        // If the page class is missing, the section still opens.
      }
      // Reached for section hits and when the page class cannot be loaded.
      SettingsActivity.startSection(ctx, mSection, where);
    }
  }

  /** Returns an empty list for a blank query. Case-insensitive, no normalisation. */
  public static List<Hit> search(Context ctx, String query)
  {
    // add lowercases titles with the same default locale, so both sides of the contains check
    // agree.
    final String q = query.trim().toLowerCase(Locale.getDefault());
    final List<Hit> hits = new ArrayList<>();
    if (q.isEmpty())
      return hits;

    // A malformed prefs file must not take the settings screen down with the search box;
    // whatever was found before the failure is returned.
    try
    {
      // Duplicates are tracked for a single search only.
      final HashSet<String> dedupe = new HashSet<>();
      readMain(ctx, q, hits, dedupe);
    }
    catch (Exception e)
    {
      Log.w("SettingsIndex", "settings index failed", e);
    }
    return hits;
  }

  /**
   * Walks {@code prefs_main}, then the XML of every page it links to, adding each title that
   * matches the query.
   */
  public static void readMain(Context ctx, String q, List<Hit> hits, Set<String> dedupe)
      throws IOException, XmlPullParserException
  {
    final Resources res = ctx.getResources();
    // {fragment, sectionKey, breadcrumb} for every page linked from the main XML.
    final List<String[]> sections = new ArrayList<>();

    // section follows the last ux4_sec_ key seen, in document order. Every later tag is filed
    // under it until the next section key, and tags before the first one get an empty section.
    String section = null;
    String sectionTitle = "";

    try (XmlResourceParser xml = res.getXml(R.xml.prefs_main))
    {
      for (int ev = xml.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = xml.next())
      {
        if (ev != XmlResourceParser.START_TAG)
          continue;

        final String key = xml.getAttributeValue(ANDROID_NS, "key");
        final String title = titleOf(res, xml);
        final String fragment = xml.getAttributeValue(APP_NS, "fragment");

        if (key != null && key.startsWith("ux4_sec_"))
        {
          section = key;
          sectionTitle = title == null ? "" : title;
        }

        if (title == null || key == null || "ux4_settings_search".equals(key))
          continue;
        // The extras entry is only listed when the paywall is enabled.
        if ("pref_extras".equals(key) && !Extras.paywallEnabled())
          continue;

        // A section header's own hit is labelled with the settings title and opens its section,
        // not a page.
        final boolean isSection = key.equals(section);
        add(hits, dedupe, q, title, isSection ? res.getString(R.string.ux4_settings_title) : sectionTitle,
            section == null ? "" : section, isSection ? null : fragment);

        // Linked pages are queued here and read only after the main XML is closed. For example,
        // section title "Map" and entry "Power" give the breadcrumb "Map › Power".
        if (fragment != null)
          sections.add(new String[]{ fragment, section == null ? "" : section, sectionTitle + " › " + title });
      }
    }

    for (String[] s : sections)
    {
      final int xmlRes = xmlOf(s[0]);
      if (xmlRes == 0)
        continue; // A page without known XML contributes nothing.
      try (XmlResourceParser xml = res.getXml(xmlRes))
      {
        for (int ev = xml.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = xml.next())
        {
          if (ev != XmlResourceParser.START_TAG)
            continue;
          final String title = titleOf(res, xml);
          // Hits from a page keep that page's fragment, so opening them goes straight to the page,
          // under the breadcrumb of the entry that linked it. A page linked twice under the same
          // breadcrumb adds no duplicate rows.
          if (title != null)
            add(hits, dedupe, q, title, s[2], s[1], s[0]);
        }
      }
    }
  }

  /** The preference XML of a settings page, by its fragment's class name, or 0 when unknown. */
  public static int xmlOf(String fragment)
  {
    // Matches on the simple class name: "app.quadetix.settings.PowerSettingsFragment" gives
    // "PowerSettingsFragment", and a name without a dot is used whole. A page not listed here is
    // searched only through its entry in the main XML.
    switch (fragment.substring(fragment.lastIndexOf('.') + 1))
    {
    case "MapAppearanceSettingsFragment": return R.xml.prefs_map_appearance;
    case "PowerSettingsFragment":         return R.xml.prefs_power;
    case "InterfaceSettingsFragment":     return R.xml.prefs_interface;
    case "AdvancedSettingsFragment":      return R.xml.prefs_advanced;
    case "ImagerySettingsFragment":          return R.xml.prefs_imagery;
    case "VoiceInstructionsSettingsFragment": return R.xml.prefs_voice_instructions;
    case "TrafficSettingsFragment":       return R.xml.prefs_traffic;
    case "AlertSettingsFragment":         return R.xml.prefs_alerts;
    case "NavigationSettingsFragment":    return R.xml.prefs_navigation;
    case "UpdateSettingsFragment":        return R.xml.prefs_updates;
    case "PrivacySettingsFragment":       return R.xml.prefs_privacy;
    case "DataManagementSettingsFragment": return R.xml.prefs_data_management;
    default:                              return 0;
    }
  }

  public static void add(List<Hit> hits, Set<String> dedupe, String q, String title, String where,
                         String section, String fragment)
  {
    // This is a plain substring match, so q must already be trimmed and lowercased by the caller.
    if (!title.toLowerCase(Locale.getDefault()).contains(q))
      return;
    // The same title under the same breadcrumb and target is reported once.
    if (dedupe.add(title + "|" + where + "|" + fragment))
      hits.add(new Hit(title, where, section, fragment));
  }

  /**
   * Title and key are read from the android namespace, and the fragment link from the app
   * namespace.
   */
  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

  /**
   * The title a preference displays: its string resource when {@code android:title} holds an id,
   * else a non-empty literal, else {@code null}.
   */
  public static String titleOf(Resources res, XmlResourceParser xml)
  {
    // Returns the default 0 when the title is a literal rather than a resource reference.
    final int id = xml.getAttributeResourceValue(ANDROID_NS, "title", 0);
    if (id != 0)
      return res.getString(id);
    final String literal = xml.getAttributeValue(ANDROID_NS, "title");
    return (literal == null || literal.isEmpty()) ? null : literal;
  }
}
