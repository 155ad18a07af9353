/*
 * Builds a scrollable credits screen for the app's data sources entirely in code, with no layout
 * resource. onCreateView fills one vertical LinearLayout through heading and item calls, so
 * sections appear in the order of those calls. The imagery entries and the installed address-pack
 * attributions come from native framework calls at view-creation time. The other entries come from
 * literals and the TRAFFIC table. Pressing back hands control to the hosting HelpActivity, which
 * shows HelpFragment.
 */
package app.quadetix.help;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragment;
import app.quadetix.sdk.Framework;
import app.quadetix.util.WindowInsetUtils;

import org.json.JSONArray;

/**
 * Each entry is a plain TextView appended to the root, so reordering calls in onCreateView
 * reorders the screen.
 */
public class DataSourcesFragment extends BaseMwmFragment
{
  // {name, attribution} for the roadworks/closures sources.
  public static final String[][] TRAFFIC = {
      {"Idaho Transportation Department (ITD), 511.idaho.gov", "WZDx feed"},
      {"Arizona DOT (ADOT), AZ511", "WZDx feed"},
      {"Nevada DOT (NDOT), nvroads.com", "WZDx feed"},
      {"Alaska DOT&PF, 511.alaska.gov", "WZDx feed"},
      {"Caltrans, Lane Closure System (LCS)", "Caltrans conditions of use"},
      {"Wisconsin DOT, 511wi.gov", "WZDx feed"},
      {"North Carolina DOT, DriveNC", "WZDx feed"},
      {"Kansas DOT, KanDrive", "WZDx feed"},
      {"Indiana DOT", "WZDx feed"},
      {"Minnesota DOT", "WZDx feed"},
      {"Iowa DOT", "WZDx feed"},
      {"Missouri DOT (MoDOT)", "WZDx feed"},
      {"Kentucky Transportation Cabinet", "WZDx feed"},
      {"Maryland DOT (via RITIS)", "WZDx feed"},
      {"New Hampshire, Vermont and Maine DOTs (New England Compass)", "WZDx feed"},
      {"Oklahoma DOT, OKTraffic", "WZDx feed"},
      {"Delaware DOT", "WZDx feed"},
      {"Louisiana DOTD", "WZDx feed"},
      {"North Dakota DOT", "WZDx feed"},
      {"Mississippi DOT", "WZDx feed"},
      {"Florida DOT", "WZDx feed"},
      {"Washington State DOT (WSDOT)", "WZDx feed"},
      {"Oregon Department of Transportation (ODOT), TripCheck", "WZDx feed, mirrored by Roadgoose. "
          + "Provided \"as is\" without warranty of any kind, either express or implied; ODOT and the "
          + "agencies providing the data assume no responsibility for errors or omissions, and those "
          + "relying on it do so at their own risk."},
  };

  /**
   * Ignores the inflater and container and builds a new view tree on each call, so native sources
   * are re-read whenever the view is recreated.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Converts 16dp to pixels with the display density and truncates to int; at density 2.0 this
    // gives 32 px, so the top padding becomes 16 px.
    final int pad = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 16,
        getResources().getDisplayMetrics());
    final LinearLayout root = new LinearLayout(requireContext());
    root.setOrientation(LinearLayout.VERTICAL);
    // The top padding is only half because each heading adds a full pad of its own above its text.
    root.setPadding(pad, pad / 2, pad, pad);

    heading(root, "Map");
    item(root, "OpenStreetMap contributors", "Open Database License (ODbL) 1.0");
    item(root, "Licence plate reader (ALPR) locations: DeFlock / OpenStreetMap", "ODbL 1.0");

    heading(root, "Satellite and aerial imagery");
    // Adds one item per preset id, in the order the native call returns them; an empty array
    // leaves the heading with no entries under it.
    for (final String id : Framework.nativeGetImageryPresetIds())
    {
      final String license = Framework.nativeGetImagerySourceLicense(id);
      String desc = Framework.nativeGetImagerySourceAttribution(id);
      // TextUtils.isEmpty is true for both null and "", so the license goes on a second line only
      // when it has text.
      if (!TextUtils.isEmpty(license))
        desc += "\n" + license;
      item(root, Framework.nativeGetImagerySourceName(id), desc);
    }

    heading(root, "Road conditions");
    item(root, "National Weather Service (NWS) alerts", "Public domain (US Government work)");
    item(root, "National Interagency Fire Center (NIFC) fire perimeters", "Public domain (US Government work)");
    item(root, "Caltrans chain controls", "Caltrans conditions of use");
    item(root, "Airport delays: FAA National Airspace System Status", "The FAA lists only delays of 15 minutes or more.");

    heading(root, "Closures and roadworks");
    // Each row holds the source name at index 0 and its attribution at index 1.
    for (final String[] src : TRAFFIC)
      item(root, src[0], src[1]);
    item(root, "Roadgoose drivers", "Anonymous crowd speeds and driver reports");

    // This heading comes from a string resource, unlike the literal headings around it.
    heading(root, getString(R.string.addresses_sources_heading));
    item(root, "Overture Maps Foundation, addresses (overturemaps.org)", "Open data, per-source licences below");
    item(root, "U.S. DOT National Address Database (NAD)",
         "Public domain (US Government work, 17 U.S.C. § 105). Not for use as a mailing list.");
    item(root, "California and Florida county address points via OpenAddresses",
         "Public domain under the California Public Records Act and Florida public records law");
    item(root, "Hillsborough County, FL; Manatee County, FL; DeKalb County, GA; Clarke County, GA; "
              + "Waupaca County, WI (via OpenAddresses)",
         "CC BY 4.0");
    item(root, "MassGIS (Bureau of Geographic Information), Commonwealth of Massachusetts EOTSS",
         "Public domain (MassGIS)");
    item(root, "Minnesota Geospatial Information Office (MnGeo) and the opt-in open counties",
         "MnGeo: right to use for any purpose");
    item(root, "NYC Office of Technology and Innovation, AddressPoint (NYC Open Data), merged and reformatted",
         "NYC Open Data Law (no restrictions on use)");
    item(root, "MARIS and Mississippi Department of Environmental Quality, statewide parcels",
         "No restrictions on use");
    item(root, "Santa Cruz County, CA", "Free to use and share");
    item(root, "Oakland County, MI", "Oakland County Open Data Terms of Use");
    item(root, "Statistics Canada, National Address Register",
         "Adapted from Statistics Canada, National Address Register, 2024. This does not constitute an "
              + "endorsement by Statistics Canada of this product. Statistics Canada Open Licence.");
    item(root, "Government of Yukon, Civic Address Point",
         "Contains information licensed under the Open Government Licence – Yukon.");
    item(root, "Gouvernement du Québec, Adresses Québec", "CC BY 4.0");
    item(root, "Fresno County, CA; City of New Orleans, LA (via OpenAddresses)", "CC0 1.0");
    item(root, "Lackawanna County, PA; San Francisco, CA (via OpenAddresses)", "ODC Public Domain Dedication (PDDL) 1.0");
    // Plus the attributions of the address packs installed on this phone.
    try
    {
      // The native call returns JSON array text, and each element becomes its own "On this phone"
      // entry. A parse failure throws in the constructor before any entry is added, so malformed
      // input adds nothing. optString yields "" for a missing index, and item then shows the name
      // alone.
      final JSONArray packs = new JSONArray(app.quadetix.sdk.addresses.AddressPacks.nativeAttributions());
      for (int i = 0; i < packs.length(); i++)
        item(root, "On this phone", packs.optString(i));
    }
    catch (final org.json.JSONException ignored)
    {
    }

    heading(root, "Roadgoose");
    item(root, "Roadgoose is a fork of CoMaps (Organic Maps)", "Apache License 2.0");
    // An empty detail takes item's name-only branch, so no blank second line appears.
    item(root, "Built with AI, audited by multiple AI vendors' agents", "");

    // A ScrollView holds one direct child, so the whole list goes in as the single root layout.
    final ScrollView scroll = new ScrollView(requireContext());
    scroll.addView(root);
    // Applies window insets as padding on every side except the top.
    ViewCompat.setOnApplyWindowInsetsListener(scroll, WindowInsetUtils.PaddingInsetsListener.excludeTop());
    return scroll;
  }

  /**
   * The heading gets 18sp text, top padding equal to the root's left padding and a quarter of that
   * below; with pad 32 px that is 32 px above and 8 px below. This relies on the root's padding
   * being set first.
   */
  public final void heading(@NonNull LinearLayout root, @NonNull String text)
  {
    final TextView tv = new TextView(requireContext());
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    tv.setPadding(0, root.getPaddingLeft(), 0, root.getPaddingLeft() / 4);
    root.addView(tv);
  }

  /**
   * Puts the detail on a second line unless it is empty, and makes the text selectable so it can
   * be copied. It pads a quarter of the root's left padding above and below, 8 px each at pad 32.
   */
  public final void item(@NonNull LinearLayout root, @NonNull String name, @NonNull String detail)
  {
    final TextView tv = new TextView(requireContext());
    tv.setText(detail.isEmpty() ? name : name + "\n" + detail);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    tv.setTextIsSelectable(true);
    tv.setPadding(0, root.getPaddingLeft() / 4, 0, root.getPaddingLeft() / 4);
    root.addView(tv);
  }

  /**
   * The back press is consumed here rather than popped, and the help screen is stacked again
   * through the host.
   */
  @Override
  public boolean onBackPressed()
  {
    ((HelpActivity) requireActivity()).stackFragment(HelpFragment.class, getString(R.string.about_help), null);
    // Returning true tells the caller the back press was handled. The cast above requires the host
    // to be a HelpActivity.
    return true;
  }
}
