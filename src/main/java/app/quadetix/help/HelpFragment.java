/*
 * Drives the About screen inflated from R.layout.about. onCreateView fills in the app version and
 * the formatted data version, attaches this fragment as the click listener for the menu items,
 * then hides most of them. It also stores the donate URL and a sharing launcher for later use.
 * onClick dispatches on the clicked view's id to open a URL, compose an email, send a bug report,
 * or stack another help fragment through HelpActivity. Both stored fields are set in onCreateView
 * and read in onClick, so clicks depend on the view having been created.
 */
package app.quadetix.help;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragment;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.util.DateUtils;
import app.quadetix.util.Graphics;
import app.quadetix.util.SharingUtils;
import app.quadetix.util.Utils;
import app.quadetix.util.WindowInsetUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

/**
 * A single listener serves every item, and onClick tells them apart only by view id.
 */
public class HelpFragment extends BaseMwmFragment implements View.OnClickListener
{
  /**
   * Registered in onCreateView and used only by the bug-report branch of onClick.
   */
  public ActivityResultLauncher shareLauncher;
  /**
   * A null or empty value hides the donate button, so the donate branch of onClick only runs with
   * a non-empty URL.
   */
  public String mDonateUrl;
  /**
   * The view with this id must exist in frame, because the click listener is set without a null
   * check.
   */
  public final void setupItem(@IdRes int id, final boolean tint, @NonNull View frame)
  {
    final TextView item = frame.findViewById(id);
    item.setOnClickListener(this);

    if (tint)
      Graphics.tint(item);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Read before inflation so the donate button's visibility can be decided below.
    mDonateUrl = Utils.getDonateUrl(requireContext());
    View root = inflater.inflate(R.layout.about, container, false);

    final MaterialTextView version = (MaterialTextView) root.findViewById(R.id.version);
    try
    {
      // Shows the installed package's versionName; if the lookup fails, the layout's default text
      // stays.
      version.setText(requireContext().getPackageManager()
          .getPackageInfo(requireContext().getPackageName(), 0).versionName);
    }
    catch (PackageManager.NameNotFoundException ignored)
    {
    }

    // True only in landscape orientation; it decides the tint of the report and donate items.
    final boolean isLaunchByDeepLink = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    // The native data version is formatted as a short date and substituted into the
    // osm_presentation string. The null check tolerates a layout without that view.
    final String dataVersion = DateUtils.getShortDateFormatter().format(Framework.getDataVersion());
    final MaterialTextView osmPresentationView = root.findViewById(R.id.osm_presentation);
    if (osmPresentationView != null)
    {
      osmPresentationView.setText(getString(R.string.osm_presentation, dataVersion));
      // Makes web URLs in the formatted text clickable.
      android.text.util.Linkify.addLinks(osmPresentationView, android.text.util.Linkify.WEB_URLS);
    }

    setupItem(R.id.faq, true, root);
    setupItem(R.id.news, true, root);
    setupItem(R.id.web, true, root);
    setupItem(R.id.code_repo, true, root);
    setupItem(R.id.mastodon, true, root);
    setupItem(R.id.matrix, true, root);
    setupItem(R.id.lemmy, true, root);
    setupItem(R.id.bluesky, true, root);
    setupItem(R.id.pixelfed, true, root);
    setupItem(R.id.openstreetmap, true, root);
    setupItem(R.id.email, true, root);
    setupItem(R.id.report, isLaunchByDeepLink, root);
    for (final int id : new int[]{R.id.faq, R.id.news, R.id.web, R.id.code_repo, R.id.mastodon,
                                  R.id.matrix, R.id.lemmy, R.id.bluesky, R.id.pixelfed,
                                  R.id.email, R.id.report})
      if (root.findViewById(id) != null)
        root.findViewById(id).setVisibility(View.GONE);
    setupItem(R.id.copyright, false, root);
    setupItem(R.id.data_sources, false, root);

    root.findViewById(R.id.support_us).setVisibility(View.GONE);

    final MaterialButton donateButton = root.findViewById(R.id.donate);
    // TextUtils.isEmpty covers null and "", and either leaves the button hidden and without a
    // listener.
    if (TextUtils.isEmpty(mDonateUrl))
      donateButton.setVisibility(View.GONE);
    else
      setupItem(R.id.donate, isLaunchByDeepLink, root);

    root.findViewById(R.id.rate).setVisibility(View.GONE);

    final View privacyPolicyLink = root.findViewById(R.id.privacy_policy);
    // The privacy link gets its own lambda instead of going through onClick.
    root.findViewById(R.id.term_of_use_link).setVisibility(View.GONE);
    privacyPolicyLink.setOnClickListener(v -> Utils.openUrl(requireActivity(), "https://app-site.example/privacy/"));

    shareLauncher = SharingUtils.RegisterLauncher(this);

    // Pads the root for window insets through the scrollable-content listener.
    ViewCompat.setOnApplyWindowInsetsListener(root, new WindowInsetUtils.ScrollableContentInsetsListener(root));
    return root;
  }

  @Override
  public void onClick(View v)
  {
    // Ids with no matching branch fall through and do nothing.
    final int id = v.getId();

    if (id == R.id.web)
    {
      // The site address comes from a string resource, so it can vary by configuration.
      Utils.openUrl(requireActivity(), getResources().getString(R.string.app_site_url));
    }
    else if (id == R.id.news)
    {
      Utils.openUrl(requireActivity(), "https://www.comaps.app/news/");
    }
    else if (id == R.id.email)
    {
      final String subject = getString(R.string.project_name);
      Utils.sendTo(requireContext(), "", subject);
    }
    else if (id == R.id.code_repo)
    {
      Utils.openUrl(requireActivity(), "https://codeberg.org/comaps/comaps");
    }
    else if (id == R.id.mastodon)
    {
      Utils.openUrl(requireActivity(), "https://floss.social/@comaps");
    }
    else if (id == R.id.matrix)
    {
      Utils.openUrl(requireActivity(), "https://matrix.to/#/%23comaps:matrix.org");
    }
    else if (id == R.id.lemmy)
    {
      Utils.openUrl(requireActivity(), "https://sopuli.xyz/c/CoMaps");
    }
    else if (id == R.id.bluesky)
    {
      Utils.openUrl(requireActivity(), "https://bsky.app/profile/comaps.app");
    }
    else if (id == R.id.pixelfed)
    {
      Utils.openUrl(requireActivity(), "https://pixelfed.social/comaps");
    }
    else if (id == R.id.openstreetmap)
    {
      Utils.openUrl(requireActivity(), getString(R.string.osm_wiki_about_url));
    }
    else if (id == R.id.faq)
    {
      ((HelpActivity) requireActivity()).stackFragment(FaqFragment.class, getString(R.string.faq), null);
    }
    else if (id == R.id.report)
    {
      // Uses the launcher registered in onCreateView.
      Utils.sendBugReport(shareLauncher, requireActivity(), "", "");
    }
    else if (id == R.id.support_us)
    {
      Utils.openUrl(requireActivity(),
                    getResources().getString(R.string.app_site_url) + "community/#volunteer-section");
    }
    else if (id == R.id.donate)
    {
      // Reached only when the button was wired in onCreateView, which required a non-empty URL.
      Utils.openUrl(requireActivity(), mDonateUrl);
    }
    else if (id == R.id.rate)
    {
      Utils.openAppInMarket(requireActivity(), "");
    }
    else if (id == R.id.copyright)
    {
      ((HelpActivity) requireActivity()).stackFragment(CopyrightFragment.class, getString(R.string.copyright), null);
    }
    else if (id == R.id.data_sources)
    {
      ((HelpActivity) requireActivity()).stackFragment(DataSourcesFragment.class, getString(R.string.data_sources),
                                                      null);
    }
  }
}
