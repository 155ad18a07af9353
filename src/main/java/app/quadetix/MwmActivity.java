package app.quadetix;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.convoy.ConvoyActivity;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.convoy.ConvoyLinkProcessor;
import app.quadetix.convoy.ConvoyMapBar;
import app.quadetix.convoy.ShareDriveActivity;
import app.quadetix.convoy.ShareDriveLinkProcessor;
import app.quadetix.editor.PositionChooser;
import app.quadetix.help.HelpActivity;
import app.quadetix.intent.IntentProcessor;
import app.quadetix.roadgoose.GasCardUi;
import app.quadetix.roadgoose.WildlifeUi;
import app.quadetix.roadgoose.addresses.AddressResults;
import app.quadetix.roadgoose.car.HomeWorkUi;
import app.quadetix.roadgoose.gas.GasReportPrompt;
import app.quadetix.roadgoose.places.OverturePlaces;
import app.quadetix.roadgoose.weather.RadarOverlay;
import app.quadetix.search.SearchFragment;
import app.quadetix.search.SearchSheet;
import app.quadetix.update.UpdateBanner;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.update.UpdateChecker;
import app.quadetix.util.IntentNonce;
import app.quadetix.widget.placepage.PlacePage;
import app.quadetix.widget.placepage.PlacePageViewModel;

import java.util.List;
import java.util.Locale;

/** The map screen: the map with its buttons, sheets and cards around it. */
public class MwmActivity extends BaseMwmFragmentActivity
{
  /** The handlers an intent to the map screen is offered to, in turn, until one takes it. */
  private final List<IntentProcessor> mIntentProcessors = List.of(new ConvoyLinkProcessor(),
                                                                  new ShareDriveLinkProcessor());

  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    setContentView(R.layout.activity_map);
    mConvoyBar = new ConvoyMapBar(this, findViewById(R.id.convoy_bar));
    initSearch();
    PlacePage.attach(this);
    GasCardUi.attach(this);
    GasReportPrompt.start(this);
    // The map's wildlife zones and weather radar layers.
    WildlifeUi.attach(this);
    RadarOverlay.attach(this);
    if (savedInstanceState == null)
      processIntent(getIntent());
  }

  @Override
  protected void onSafeDestroy()
  {
    GasCardUi.detach();
    WildlifeUi.detach();
    RadarOverlay.detach();
    super.onSafeDestroy();
  }

  @Override
  protected void onNewIntent(@NonNull Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
    processIntent(intent);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    resumeSearch();
    resumeUpdates();
    HomeWorkUi.bindBar(this, findViewById(R.id.coordinator));
    resumeConvoy();
  }

  @Override
  protected void onPause()
  {
    ConvoyController.get().setMapResumed(false);
    mConvoyBar.detach();
    super.onPause();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    SearchFragment.onMapTouched(this, event);
    return super.dispatchTouchEvent(event);
  }

  /** Offers the intent to each processor until one takes it. */
  private void processIntent(@Nullable Intent intent)
  {
    if (intent == null)
      return;
    // Extras that plan a route count only on the app's own intents.
    if (IntentNonce.isTrusted(this, intent) && processRouteExtras(intent))
      return;
    for (IntentProcessor processor : mIntentProcessors)
      if (processor.process(intent, this))
        return;
  }

  /* ------------------------------- gaggle -------------------------------- */

  /** The talk button and status line over the map while a gaggle is live. */
  private ConvoyMapBar mConvoyBar;

  /** The gaggle bar follows the gaggle again, and a route asked for through its stops is planned now. */
  private void resumeConvoy()
  {
    mConvoyBar.attach();
    ConvoyController.get().setMapResumed(true);
    ConvoyController.get().consumePendingRoute();
  }

  /** The goose menu's gaggle tile: the gaggle screen. */
  public void onConvoyOptionSelected()
  {
    ConvoyActivity.start(this, null);
  }

  /** A route to Home or Work (started at once with go-now). */
  private boolean processRouteExtras(@NonNull Intent intent)
  {
    final int slot = intent.getIntExtra("rg_home_work_route", -1);
    if (slot < 0 || !HomeWorkUi.routeTo(this, slot))
      return false;
    if (intent.getBooleanExtra("rg_home_work_go_now", false))
      RoutingController.get().runWhenBuilt(this::onRoutingStart);
    return true;
  }

  /* ------------------------------- routing ------------------------------- */

  /** Plans a drive from the user's position to {@code to}. */
  public void startLocationToPointByCar(@NonNull MapObject to)
  {
    RoutingController.get().prepare(null, to, Router.Vehicle);
  }

  /** Plans a walk from the user's position to {@code to}. */
  public void startLocationToPointOnFoot(@NonNull MapObject to)
  {
    RoutingController.get().prepare(null, to, Router.Pedestrian);
  }

  /** Starts guidance on the planned route. */
  public void onRoutingStart()
  {
    RoutingController.get().start();
  }

  /* ------------------------------- search -------------------------------- */

  /** The search bar and button open the search panel; the place page covers it while open. */
  private void initSearch()
  {
    for (int id : new int[] {R.id.where_to_bar, R.id.btn_search})
    {
      final View v = findViewById(id);
      if (v != null)
        v.setOnClickListener(b -> showSearch(""));
    }
    new ViewModelProvider(this).get(PlacePageViewModel.class).getMapObject()
        .observe(this, object -> SearchSheet.setPlacePageOpen(this, object != null));
    SearchSheet.restore(this);
  }

  /** A search asked for meanwhile opens now; so does a place or address picked on another screen. */
  private void resumeSearch()
  {
    SearchSheet.openPending(this);
    AddressResults.showPending(this);
    OverturePlaces.showPending(this);
  }

  /** A due update check runs; the update banner and nudge show what is known, and again once it answers. */
  private void resumeUpdates()
  {
    UpdateChecker.maybeCheck(this, (status, release, required) -> UpdateBanner.refresh(this));
    UpdateBanner.refresh(this);
  }

  /** Opens the search panel on {@code query} ("" for an empty query field). */
  public void showSearch(@NonNull String query)
  {
    SearchSheet.request(query, false, Locale.getDefault().toLanguageTag());
    SearchSheet.openPending(this);
  }

  /**
   * Lets the user move the map to where a new place goes, then pick its kind for the editor.
   * With {@code applyPosition} the map first centres on the user's position.
   */
  public void showPositionChooserForEditor(boolean isBusiness, boolean applyPosition)
  {
    SearchSheet.close(this);
    PositionChooser.show(this, isBusiness, applyPosition);
  }

  /** The goose menu's share-drive tile: the share screen. */
  public void onShareDriveOptionSelected()
  {
    ShareDriveActivity.start(this, null);
  }

  /** The goose menu's help button: the about screen. */
  public void onHelpOptionSelected()
  {
    startActivity(new Intent(this, HelpActivity.class));
  }
}
