package app.quadetix.search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.quadetix.R;
import app.quadetix.sdk.search.SearchEngine;
import app.quadetix.util.UiUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The search panel: a side panel on wide or landscape windows, a draggable bottom sheet with
 * collapsed / half / expanded stops on phones.
 */
public abstract class SearchSheet
{
  /** A requested search, opened by {@link #openPending}. */
  public static Bundle sPending;
  /**
   * The place page is stacked over this sheet (phone). Set by {@link #setPlacePageOpen} on a real
   * coverage change, and reset whenever the sheet is opened or closed.
   */
  public static boolean sCovered;

  /* ------------------------------ requesting ----------------------------- */

  /** Stash a search for {@code query}, to be opened by {@link #openPending}. */
  public static void request(@NonNull String query, boolean isCategory, @NonNull String locale)
  {
    final Bundle args = new Bundle();
    args.putString("search_query", query);
    args.putString("locale", locale);
    args.putBoolean("search_is_category", isCategory);
    // A requested search always asks for its results on the map.
    args.putBoolean("search_results_on_map", true);
    sPending = args;
  }

  /** Drain and open anything pending. Returns whether a sheet was shown. */
  public static boolean openPending(@NonNull FragmentActivity activity)
  {
    final Bundle args = sPending;
    // Cleared before opening, so the same request is never opened twice, even if open returns
    // early.
    sPending = null;
    if (args == null)
      return false;
    open(activity, args);
    return true;
  }

  /* ----------------------------- lifecycle ------------------------------- */

  /** Replace (or first-show) the search sheet with {@code args}. Anything already shown is cleared. */
  public static void open(@NonNull FragmentActivity activity, @NonNull Bundle args)
  {
    final View container = activity.findViewById(R.id.search_sheet);
    // With no search_sheet container the request is dropped, yet openPending still returns true.
    if (container == null)
      return;
    final FragmentManager fm = activity.getSupportFragmentManager();
    final Fragment old = fm.findFragmentByTag("SearchSheet");
    // Both commits run synchronously, so findFragmentByTag and isOpen see the new fragment as soon
    // as open returns. Allowing state loss keeps a commit after onSaveInstanceState from throwing.
    if (old != null)
      fm.beginTransaction().remove(old).commitNowAllowingStateLoss();

    final SearchFragment fragment = new SearchFragment();
    fragment.setArguments(args);
    fm.beginTransaction().replace(R.id.search_sheet, fragment, "SearchSheet").commitNowAllowingStateLoss();

    // A freshly opened sheet is uncovered. Setting this before layout means a later swipe-away is
    // treated as a close.
    sCovered = false;
    // On phones layout installs a new BottomSheetBehavior on every call, so the state must be set
    // after it, on that new behavior.
    layout(activity, container);
    UiUtils.show(container);
    final BottomSheetBehavior b = behavior(container);
    if (b != null)
      b.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
  }

  /**
   * Re-show the container of an already-hosted session after the views were rebuilt. A sheet that
   * is already showing is left alone.
   *
   * @return whether a hosted session owns the panel.
   */
  public static boolean restore(@NonNull FragmentActivity activity)
  {
    final View container = activity.findViewById(R.id.search_sheet);
    if (container == null || !isOpen(activity))
      return false;
    // A hidden, uncovered container gets the layout and state of a freshly opened sheet.
    if (!UiUtils.isVisible(container) && !sCovered)
    {
      layout(activity, container);
      UiUtils.show(container);
      final BottomSheetBehavior b = behavior(container);
      if (b != null)
        b.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }
    return true;
  }

  /** Whether a search sheet currently hosts a session. */
  public static boolean isOpen(@NonNull FragmentActivity activity)
  {
    return activity.getSupportFragmentManager().findFragmentByTag("SearchSheet") != null;
  }

  /** Remove the search session entirely (Cancel). Returns whether a session was running. */
  public static boolean close(@NonNull FragmentActivity activity)
  {
    final FragmentManager fm = activity.getSupportFragmentManager();
    final Fragment fragment = fm.findFragmentByTag("SearchSheet");
    final View container = activity.findViewById(R.id.search_sheet);
    if (container != null)
      UiUtils.hide(container);
    // The container is hidden and the flag reset even when no fragment is hosted.
    sCovered = false;
    if (fragment == null)
      return false;
    // When the manager is destroyed nothing is committed and the result pins are left on the map.
    if (fm.isDestroyed())
      return false;
    // This commit is asynchronous, so isOpen can still report true right after close returns.
    fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
    // Cancel ends the session: drop the result pins from the map.
    SearchEngine.INSTANCE.clearResultsOnMap();
    return true;
  }

  /** Back dismisses the session like Cancel. Returns whether it was consumed. */
  public static boolean onBackPressed(@NonNull FragmentActivity activity)
  {
    return close(activity);
  }

  /**
   * The place page opened over (or closed from) the search sheet. On a phone the sheet is hidden
   * while covered and shown again when uncovered.
   */
  public static void setPlacePageOpen(@NonNull FragmentActivity activity, boolean open)
  {
    final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SearchSheet");
    final View container = activity.findViewById(R.id.search_sheet);
    if (!(fragment instanceof SearchFragment) || container == null)
      return;
    // The fragment is told about the place on both phone and side panel, even when the sheet is
    // already covered.
    if (open)
      ((SearchFragment) fragment).onPlaceSelected();
    // The side panel is never covered: the place page stacks above it.
    if (isSidePanel(activity))
      return;
    // Only a real change moves the sheet.
    if (sCovered == open)
      return;
    sCovered = open;
    UiUtils.showIf(!open, container);
  }

  /** Collapse a half-expanded bottom sheet to its peek height. */
  public static void collapse(@NonNull FragmentActivity activity)
  {
    final View container = activity.findViewById(R.id.search_sheet);
    final BottomSheetBehavior b = behavior(container);
    // Only a half-expanded sheet collapses. A side panel has no behavior, so b is null there.
    if (b == null || b.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED )
      return;
    b.setState(BottomSheetBehavior.STATE_COLLAPSED);
  }

  /** Expand the sheet fully (a bottom sheet only). No effect on a side panel. */
  public static void expand(@NonNull FragmentActivity activity)
  {
    final View container = activity.findViewById(R.id.search_sheet);
    final BottomSheetBehavior b = behavior(container);
    if (b != null)
      b.setState(BottomSheetBehavior.STATE_EXPANDED);
  }

  /** Half-expand the sheet (a bottom sheet only). No effect on a side panel. */
  public static void half(@NonNull FragmentActivity activity)
  {
    final View container = activity.findViewById(R.id.search_sheet);
    final BottomSheetBehavior b = behavior(container);
    if (b != null)
      b.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
  }

  /** Whether {@code fragment} is the one hosted in the search sheet. */
  public static boolean hosts(@NonNull Fragment fragment)
  {
    return "SearchSheet".equals(fragment.getTag());
  }

  /**
   * The map region left free by the search panel, in px, or {@code null} until the screen has
   * laid out: beside the side panel, or the top band above a phone bottom sheet.
   */
  public static @Nullable int[] freeMapRect(@NonNull FragmentActivity activity)
  {
    final View map = activity.findViewById(R.id.map);
    final View panel = activity.findViewById(R.id.search_sheet);
    // A width of 0 means the map has not been measured yet.
    if (map == null || panel == null || map.getWidth() == 0)
      return null; // not laid out yet

    final int w = map.getWidth();
    final int h = map.getHeight();
    if (isSidePanel(activity))
    {
      // This matches the panel width set in layout. For example, 360 dp at density 2 gives 720 px.
      final int panelW = dp(activity, 360); // the side panel's width
      // With gravity START the panel sits on the right in RTL, so the free area is the left part.
      // In LTR with w = 1080 and panelW = 720, the result is {720, 0, 1080, h}.
      return map.getLayoutDirection() == android.util.LayoutDirection.RTL
        ? new int[] { 0, 0, w - panelW, h }
        : new int[] { panelW, 0, w, h };
    }
    // A bottom sheet: fit into the top band that stays visible above the half-expanded sheet.
    return new int[] { 0, 0, w, Math.round(h * 0.55f) };
  }

  /** Wide or landscape windows get the side panel; the rest get the bottom sheet. */
  public static boolean isSidePanel(@NonNull FragmentActivity activity)
  {
    final Configuration cfg = activity.getResources().getConfiguration();
    // Landscape always gets the side panel, even below 600 dp.
    return cfg.screenWidthDp >= 600 || cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /* -------------------------------------------------------------------------
   * Internals.
   * ----------------------------------------------------------------------- */

  public static void layout(@NonNull FragmentActivity activity, @NonNull View container)
  {
    // Does nothing unless the container's parent is a CoordinatorLayout.
    final ViewGroup.LayoutParams raw = container.getLayoutParams();
    if (!(raw instanceof CoordinatorLayout.LayoutParams))
      return;
    final CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) raw;

    if (isSidePanel(activity))
    {
      // With no behavior, behavior() returns null, so collapse, expand and half do nothing on a
      // side panel.
      cp.setBehavior(null); // a docked panel, not a draggable sheet
      cp.width = dp(activity, 360);
      cp.height = ViewGroup.LayoutParams.MATCH_PARENT;
      cp.gravity = Gravity.START;
    }
    else
    {
      final BottomSheetBehavior b = new BottomSheetBehavior();
      // Collapsed / half / expanded stops; the peek height shows the sheet's head.
      b.setFitToContents(false);
      b.setHalfExpandedRatio(0.45f);
      b.setPeekHeight(dp(activity, 120));
      // Hideable lets a swipe reach STATE_HIDDEN, which the callback below turns into close.
      b.setHideable(true);
      b.setSkipCollapsed(false);
      b.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
      {
        @Override public void onSlide(@NonNull View sheet, float offset) {}
        @Override
        public void onStateChanged(@NonNull View sheet, int state)
        {
          // Swiping the sheet away ends the session, unless the place page covers it.
          if (state == BottomSheetBehavior.STATE_HIDDEN && !sCovered)
            close(activity);
        }
      });
      cp.setBehavior(b);
      cp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      cp.height = ViewGroup.LayoutParams.MATCH_PARENT;
      cp.gravity = Gravity.NO_GRAVITY; // bottom sheet manages its own anchor
    }
    container.setLayoutParams(cp);
  }

  public static @Nullable BottomSheetBehavior behavior(@Nullable View container)
  {
    if (container == null || !(container.getLayoutParams() instanceof CoordinatorLayout.LayoutParams))
      return null;
    final CoordinatorLayout.Behavior<?> b = ((CoordinatorLayout.LayoutParams) container.getLayoutParams()).getBehavior();
    return b instanceof BottomSheetBehavior ? (BottomSheetBehavior) b : null;
  }

  public static int dp(@NonNull FragmentActivity activity, int value)
  {
    // For example, 120 dp at density 2.75 rounds to 330 px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
