/*
 * Drives the search screen. Each edit or submitted query goes through search(), which keeps the
 * engine's timestamp for the request, and answers come back through onResultsUpdate, which accepts
 * only that latest stamp. showRows merges the core's results with Overture places and address hits
 * into mRows, and open() maps a row's position back to a core index. mMapState follows the map
 * side of the session and decides when the map is fitted and when "Search this area" shows. The
 * fragment lives either in the map's sheet or on SearchActivity, and SearchSheet.hosts picks the
 * path that cancel, open and back take.
 */
package app.quadetix.search;

import android.app.Activity;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.base.BaseMwmFragment;
import app.quadetix.roadgoose.addresses.AddressResults;
import app.quadetix.roadgoose.car.HomeWorkUi;
import app.quadetix.roadgoose.car.RecentParkingUi;
import app.quadetix.roadgoose.places.OverturePlaces;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.search.SearchEngine;
import app.quadetix.sdk.search.SearchResult;
import app.quadetix.util.UiUtils;
import app.quadetix.widget.placepage.PlacePageViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The search: a query field over the result rows. The core's results are mixed with Overture
 * places and address pack hits; a tapped row opens its place (the place page, or the card of an
 * address or Overture place). Args: search_query, locale, search_is_category,
 * search_results_on_map.
 */
public class SearchFragment extends BaseMwmFragment implements SearchEngine.Listener
{
  /**
   * Holds the map side of the session: search, onResultsUpdate, onMapTouched and onDestroyView
   * report to it, and its answers decide map fitting and the "Search this area" button.
   */
  private final SearchMapState mMapState = new SearchMapState();
  private EditText mQueryView;
  private TextView mMessage;
  private LinearLayout mList;
  private LinearLayout mHomeWork;
  private LinearLayout mRecentParking;
  private View mSearchThisArea;
  @NonNull
  private String mQuery = "";
  @NonNull
  private String mLocale = "";
  private boolean mIsCategory;
  private boolean mResultsOnMap;
  /**
   * Stamp of the latest search; answers carrying any other stamp are dropped, and since engine
   * stamps start at 1, the 0 set for an empty query rejects every late answer.
   */
  private long mTimestamp;
  @NonNull
  private SearchResult[] mEngine = new SearchResult[0];
  @NonNull
  private SearchResult[] mRows = new SearchResult[0];

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_search, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    // With no arguments an empty bundle is used, giving null strings and false flags.
    final Bundle args = getArguments() != null ? getArguments() : new Bundle();
    final String query = args.getString("search_query");
    final String locale = args.getString("locale");
    // With no locale given, the phone's language tag (e.g. en-US) goes to the core.
    mLocale = TextUtils.isEmpty(locale) ? Locale.getDefault().toLanguageTag() : locale;
    mIsCategory = args.getBoolean("search_is_category");
    mResultsOnMap = args.getBoolean("search_results_on_map");
    mQueryView = view.findViewById(R.id.search_query);
    mMessage = view.findViewById(R.id.search_message);
    mList = view.findViewById(R.id.search_results);
    mHomeWork = view.findViewById(R.id.search_home_work);
    mRecentParking = view.findViewById(R.id.search_recent_parking);
    mSearchThisArea = view.findViewById(R.id.search_this_area);
    mSearchThisArea.setOnClickListener(v -> searchThisArea());
    view.findViewById(R.id.search_cancel).setOnClickListener(v -> cancel());

    // Registered before the first search below, so its answer reaches this fragment.
    SearchEngine.INSTANCE.addListener(this);
    // An address lookup finishing online rebuilds the rows from the same mEngine, without a new
    // core search.
    AddressResults.setOnlineRefresh(this::showRows);
    // The text is set before the watcher is added, so it starts no search; the explicit call at
    // the end does.
    mQueryView.setText(query);
    mQueryView.addTextChangedListener(new TextWatcher()
    {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s)
      {
        // Typed text is a plain query, never a category.
        mIsCategory = false;
        // Each keystroke starts a new search; its newer stamp makes answers to earlier text be
        // ignored.
        search(s.toString(), false);
      }
    });
    mQueryView.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_SEARCH)
        return false;
      // The keyboard's search key turns on map marks for this and all later searches of this view.
      mResultsOnMap = true;
      search(mQueryView.getText().toString(), false);
      hideKeyboard();
      // The map gets room to show the results.
      if (SearchSheet.hosts(this))
        SearchSheet.half(requireActivity());
      return true;
    });
    // Typing gets the whole height for the rows.
    mQueryView.setOnFocusChangeListener((v, focused) -> {
      if (focused && SearchSheet.hosts(this))
        SearchSheet.expand(requireActivity());
    });
    // Runs the passed query, or shows the empty-query state when none was passed.
    search(query == null ? "" : query, false);
  }

  @Override
  public void onDestroyView()
  {
    // Unhooks what onViewCreated hooked, so neither the engine nor AddressResults keeps calling
    // into this fragment.
    SearchEngine.INSTANCE.removeListener(this);
    AddressResults.setOnlineRefresh(null);
    AddressResults.reset();
    OverturePlaces.reset();
    // Ends the map session; the marks themselves are not cleared on this path.
    mMapState.stopped();
    super.onDestroyView();
  }

  /** Runs the query; an empty one clears the rows and asks for a query. */
  private void search(@NonNull String query, boolean keepViewport)
  {
    mQuery = query;
    // On a screen of its own an empty query offers Home, Work and the recent parking spots; each
    // opens the map and closes this screen, so the map's sheet has none.
    final boolean places = query.trim().isEmpty() && !SearchSheet.hosts(this);
    UiUtils.showIf(places, mHomeWork);
    UiUtils.showIf(places, mRecentParking);
    if (places)
    {
      HomeWorkUi.bindTiles(requireActivity(), mHomeWork);
      RecentParkingUi.bind(requireActivity(), mRecentParking);
    }
    // A blank query such as "  " counts as empty because it is trimmed first.
    if (query.trim().isEmpty())
    {
      mTimestamp = 0;
      mEngine = new SearchResult[0];
      mRows = mEngine;
      mList.removeAllViews();
      mMessage.setText(R.string.search_type_query);
      UiUtils.hide(mSearchThisArea);
      // Marks are cleared only when ending the session reports true.
      if (mMapState.stopped())
        SearchEngine.INSTANCE.clearResultsOnMap();
      return;
    }
    // For "Search this area" the search centres on the visible map, else on the last saved
    // position; with neither, NaN tells the core the position is unknown.
    double lat = Double.NaN;
    double lon = Double.NaN;
    final double[] center = keepViewport ? Framework.nativeGetScreenRectCenter() : null;
    final Location location = MwmApplication.from(requireContext()).getLocationHelper().getSavedLocation();
    if (center != null)
    {
      lat = center[0];
      lon = center[1];
    }
    else if (location != null)
    {
      lat = location.getLatitude();
      lon = location.getLongitude();
    }
    // A viewport search starts no new map session, so the session stays the one in which the user
    // moved the map.
    if (mResultsOnMap && !keepViewport)
      mMapState.submitted(query, mIsCategory, false);
    UiUtils.showIf(mMapState.offersSearchThisArea(), mSearchThisArea);
    // The engine returns the stamp it gave this request; onResultsUpdate compares answers against
    // it.
    mTimestamp = SearchEngine.INSTANCE.search(query, mLocale, mIsCategory, mResultsOnMap, lat, lon);
  }

  @Override
  public void onResultsUpdate(@NonNull SearchResult[] results, long timestamp)
  {
    // Stale answers, and answers arriving after the view is gone, are dropped.
    if (timestamp != mTimestamp || getView() == null)
      return;
    mEngine = results;
    showRows();
    final int fit = mMapState.resultsCame(results.length > 0);
    // 1: a fresh query, fit all its results into the map left free by the panel; 2: keep the
    // viewport the user chose for "Search this area".
    if (fit == 1)
    {
      // The map part not covered by the sheet; when null the visible rect stays as it was before
      // fitting.
      final int[] free = SearchSheet.freeMapRect(requireActivity());
      if (free != null)
        Framework.nativeSetVisibleRect(free[0], free[1], free[2], free[3]);
      SearchEngine.INSTANCE.showResultsOnMap(true);
    }
  }

  /** Mixes the core's results with Overture places and addresses, and shows the rows. */
  private void showRows()
  {
    final Activity activity = getActivity();
    // Also reached from the address refresh, which may fire after the query was cleared; then
    // nothing is shown.
    if (activity == null || getView() == null || mQuery.trim().isEmpty())
      return;
    // Overture places are merged first and addresses on top, so positions in mRows shift from core
    // indices; open() undoes the shifts in reverse order.
    SearchResult[] rows = OverturePlaces.merge(activity, mQuery, mEngine);
    rows = AddressResults.merge(activity, mQuery, rows, !mIsCategory);
    mRows = rows;
    mList.removeAllViews();
    mMessage.setText(rows.length == 0 ? getString(R.string.search_nothing_found) : "");
    for (int i = 0; i < rows.length; i++)
    {
      // Copied per row so each click opens its own position rather than the loop's last value.
      final int position = i;
      final View row = row(activity, rows[i]);
      row.setOnClickListener(v -> open(position));
      mList.addView(row);
    }
  }

  @NonNull
  private View row(@NonNull Activity activity, @NonNull SearchResult r)
  {
    final LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    // 12 dp in pixels; e.g. density 2.0 gives 24 px at the sides and 12 px at top and bottom.
    final int pad = Math.round(12 * activity.getResources().getDisplayMetrics().density);
    col.setPadding(pad, pad / 2, pad, pad / 2);
    line(col, r.getTitle(activity), 17);
    if (r.description != null)
    {
      // Empty parts are skipped, so a row with only a region shows no separator.
      line(col, join(" \u00b7 ", r.description.region, r.description.description), 14);
      // Distance.toString gives "" for a negative distance, which join then drops.
      line(col, join(" \u00b7 ", r.description.note,
                     r.description.distance == null ? "" : r.description.distance.toString(activity)), 12);
    }
    return col;
  }

  private static void line(@NonNull LinearLayout col, @Nullable String text, int sp)
  {
    // Empty text adds no view, so rows carry no blank lines.
    if (TextUtils.isEmpty(text))
      return;
    final TextView tv = new TextView(col.getContext());
    tv.setText(text);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    col.addView(tv);
  }

  @NonNull
  private static String join(@NonNull String sep, String... parts)
  {
    final List<String> kept = new ArrayList<>();
    for (String p : parts)
      if (!TextUtils.isEmpty(p))
        kept.add(p);
    // E.g. join(" · ", "Paris", "", "France") gives "Paris · France".
    return TextUtils.join(sep, kept);
  }

  /** Opens the row at {@code position}. */
  private void open(int position)
  {
    final FragmentActivity activity = requireActivity();
    final SearchResult r = mRows[position];
    // A hint row runs its own action and rebuilds the rows instead of leaving the search.
    if (r instanceof AddressResults.Hint)
    {
      AddressResults.onHintClick(activity, (AddressResults.Hint) r, this::showRows);
      return;
    }
    if (r instanceof AddressResults.Result)
      AddressResults.open(activity, ((AddressResults.Result) r).address);
    else if (r instanceof OverturePlaces.Result)
      OverturePlaces.open(activity, ((OverturePlaces.Result) r).place);
    else
    {
      // Rows added above the core's results have no index there.
      final int index = OverturePlaces.nativeIndex(AddressResults.innerIndex(position));
      // A negative index means the row has no core result, so nothing opens.
      if (index < 0)
        return;
      SearchEngine.INSTANCE.showResult(index);
      if (activity instanceof MwmActivity)
      {
        // The place page is built from the row itself; a row without a description gets an empty
        // feature id and description.
        final MapObject object = MapObject.createMapObject(
            r.description == null ? FeatureId.EMPTY : r.description.featureId,
            1, r.name, r.description == null ? "" : r.description.description, r.lat, r.lon);
        new ViewModelProvider(activity).get(PlacePageViewModel.class).setMapObject(object);
        // Returning skips the collapse below, so the place page opens over the panel as it is.
        return;
      }
      // Searched on a screen of its own: the map shows this search when it is back in front.
      SearchSheet.request(mQuery, mIsCategory, mLocale);
    }
    // Address and Overture cards, and core results from a screen of its own, end here: the sheet
    // collapses over the map, or this screen closes.
    if (activity instanceof MwmActivity)
      SearchSheet.collapse(activity);
    else
      activity.finish();
  }

  /** The place page opened over the panel: the keyboard makes way for it. */
  public void onPlaceSelected()
  {
    hideKeyboard();
  }

  private void hideKeyboard()
  {
    final InputMethodManager imm = requireContext().getSystemService(InputMethodManager.class);
    // mQueryView is null before onViewCreated, so there is no field to hide the keyboard from
    // then.
    if (imm != null && mQueryView != null)
      imm.hideSoftInputFromWindow(mQueryView.getWindowToken(), 0);
  }

  private void cancel()
  {
    if (SearchSheet.hosts(this))
      SearchSheet.close(requireActivity());
    else
      requireActivity().finish();
  }

  @Override
  public boolean onBackPressed()
  {
    // On a screen of its own back is left to the activity; in the sheet the sheet decides.
    return SearchSheet.hosts(this) && SearchSheet.onBackPressed(requireActivity());
  }

  private void searchThisArea()
  {
    // A null query means the session has nothing to repeat, so the button does nothing.
    final String query = mMapState.searchThisArea();
    if (query != null)
      search(query, true);
  }

  /** A drag on the map outside the panel: a result session offers "Search this area". */
  public static void onMapTouched(@NonNull FragmentActivity activity, @NonNull MotionEvent event)
  {
    // Only drags count; taps and lifts leave the session unchanged.
    if (event.getActionMasked() != MotionEvent.ACTION_MOVE)
      return;
    final Fragment f = activity.getSupportFragmentManager().findFragmentByTag("SearchSheet");
    final View panel = activity.findViewById(R.id.search_sheet);
    // Acts only when the sheet holds a search with a live view and the panel exists.
    if (!(f instanceof SearchFragment) || f.getView() == null || panel == null)
      return;
    final Rect r = new Rect();
    // Drags inside the visible panel scroll the rows rather than the map, so they are ignored.
    if (panel.getVisibility() == View.VISIBLE && panel.getGlobalVisibleRect(r)
        && r.contains((int) event.getRawX(), (int) event.getRawY()))
      return;
    final SearchFragment search = (SearchFragment) f;
    // The button shows once the session says the map moved; this path never hides it.
    if (search.mMapState.mapMoved())
      UiUtils.show(search.mSearchThisArea);
  }
}
