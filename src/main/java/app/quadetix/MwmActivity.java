package app.quadetix;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.convoy.ConvoyActivity;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.convoy.ConvoyLinkProcessor;
import app.quadetix.convoy.ConvoyMapBar;
import app.quadetix.convoy.ShareDriveActivity;
import app.quadetix.convoy.ShareDriveLinkProcessor;
import app.quadetix.downloader.DownloadPill;
import app.quadetix.downloader.DownloaderActivity;
import app.quadetix.editor.PositionChooser;
import app.quadetix.help.HelpActivity;
import app.quadetix.intent.IntentProcessor;
import app.quadetix.maplayer.MapButtonsController;
import app.quadetix.maplayer.StatusChips;
import app.quadetix.roadgoose.BirdModeUi;
import app.quadetix.roadgoose.DrivingScreen;
import app.quadetix.roadgoose.GaggleTakeoff;
import app.quadetix.roadgoose.GasCardUi;
import app.quadetix.roadgoose.RoadReady;
import app.quadetix.roadgoose.RoadWarningCard;
import app.quadetix.roadgoose.RoadgooseMotion;
import app.quadetix.roadgoose.SleepyGoose;
import app.quadetix.roadgoose.SystemMessages;
import app.quadetix.roadgoose.Welcome;
import app.quadetix.roadgoose.WhatsNew;
import app.quadetix.roadgoose.WildlifeUi;
import app.quadetix.roadgoose.addresses.AddressResults;
import app.quadetix.roadgoose.car.HomeWorkUi;
import app.quadetix.roadgoose.car.MarkButton;
import app.quadetix.roadgoose.car.PassengerCamView;
import app.quadetix.roadgoose.car.RecentParkingUi;
import app.quadetix.roadgoose.car.ResumeRouteSheet;
import app.quadetix.roadgoose.car.RouteAltUi;
import app.quadetix.roadgoose.car.RouteExtras;
import app.quadetix.roadgoose.car.StateLineCard;
import app.quadetix.roadgoose.car.TransitFallbackCard;
import app.quadetix.roadgoose.diag.Diag;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.roadgoose.drive.ArrivalCard;
import app.quadetix.roadgoose.drive.BackgroundLocationAsk;
import app.quadetix.roadgoose.drive.DriveRecapCard;
import app.quadetix.roadgoose.drive.DriveRecorder;
import app.quadetix.roadgoose.gas.GasReportPrompt;
import app.quadetix.roadgoose.places.OverturePlaces;
import app.quadetix.roadgoose.transit.TransitPlanner;
import app.quadetix.roadgoose.weather.RadarOverlay;
import app.quadetix.roadgoose.weather.RouteWeather;
import app.quadetix.roadgoose.work.WorkModeUi;
import app.quadetix.routechat.ReportActions;
import app.quadetix.routechat.ReportController;
import app.quadetix.routechat.ReportSheet;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.routechat.RouteReports;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.search.SearchFragment;
import app.quadetix.search.SearchSheet;
import app.quadetix.settings.SettingsActivity;
import app.quadetix.settings.SettingsSections;
import app.quadetix.update.UpdateBanner;
import app.quadetix.update.UpdateChecker;
import app.quadetix.util.IntentNonce;
import app.quadetix.ux4.GooseMenuFragment;
import app.quadetix.ux4.LayersSheetFragment;
import app.quadetix.widget.placepage.PlacePage;
import app.quadetix.widget.placepage.PlacePageViewModel;

import java.util.List;
import java.util.Locale;

/** The map screen: the map with its buttons, sheets and cards around it. */
public class MwmActivity extends BaseMwmFragmentActivity
{
  /** The handlers an intent to the map screen is offered to, in turn, until one takes it. */
  private final List<IntentProcessor> mIntentProcessors =
      List.of(new ConvoyLinkProcessor(), new ShareDriveLinkProcessor());
  /** The pill that shows a map download's progress. */
  private final DownloadPill mDownloadPill = new DownloadPill();
  /** The gaggle and work-mode chips, once the map buttons are made. */
  @Nullable
  private StatusChips mStatusChips;
  /** The night dim, the back-to-route pill and the elevation readout over the map. */
  @SuppressWarnings("NotNullFieldNotInitialized")
  @NonNull
  private DrivingScreen mDrivingScreen;
  /** A followed route that ends leaves an arrival for the arrival card. */
  private final RoutingController.RouteChangedListener mArrival = () -> ArrivalCard.maybeShow(this, true);

  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    // Its permission launcher must be registered before the activity starts.
    Welcome.register(this);
    setContentView(R.layout.activity_map);
    mDrivingScreen = new DrivingScreen(this);
    mConvoyBar = new ConvoyMapBar(this, findViewById(R.id.convoy_bar));
    initSearch();
    Welcome.showUntilAcknowledged(this);
    WhatsNew.showOnce(this);
    initDrive();
    PlacePage.attach(this);
    // What the core selects on the map (the parked car's mark) opens the page; its end closes it.
    Framework.nativeSetPlacePageListener(new ViewModelProvider(this).get(PlacePageViewModel.class)::setMapObject);
    GasCardUi.attach(this);
    GasReportPrompt.start(this);
    // The map's wildlife zones and weather radar layers.
    WildlifeUi.attach(this);
    RadarOverlay.attach(this);
    initAlerts();
    // Transit directions for the transit router.
    TransitPlanner.attach(this);
    initRouting(savedInstanceState == null);
    if (savedInstanceState == null)
      processIntent(getIntent());
  }

  @Override
  protected void onSafeDestroy()
  {
    RoutingController.get().removeRouteChangedListener(mRouteListener);
    mDownloadPill.detach();
    Framework.nativeSetPlacePageListener(null);
    GasCardUi.detach();
    WildlifeUi.detach();
    RadarOverlay.detach();
    TransitPlanner.detach();
    if (mPassengerCams != null)
      mPassengerCams.destroy();
    MwmApplication.from(this).getLocationHelper().removeListener(mWarningFixes);
    RoutingController.get().removeRouteChangedListener(mRouteWeather);
    ReportController.get().mListeners.remove(mReportPins);
    RoutingController.get().removeRouteChangedListener(mArrival);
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
    mDrivingScreen.onResume();
    // Imagery turned on or off in its settings shows on return: its credit and the layers button.
    refreshImageryAttribution();
    if (getSupportFragmentManager().findFragmentById(R.id.map_buttons) instanceof MapButtonsController buttons)
      buttons.updateLayerButton();
    SleepyGoose.start(this);
    if (mStatusChips != null)
      mStatusChips.onResume();
    // The welcome offers the starter downloads itself when it ends.
    if (Welcome.isFinished(this))
      RoadReady.onResume(this);
    SystemMessages.check(this, () -> getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
    resumePassengerCams();
    RouteExtras.refresh(this);
    StateLineCard.attach(this);
    MwmApplication.from(this).getLocationHelper().addListener(mNavFixes);
    WorkModeUi.onForeground(this);
    BackgroundLocationAsk.onResume(this);
    resumeConvoy();
    // Diagnostics: what waits is sent, while the user shares it.
    Diag.onAppStart(this);
  }

  @Override
  protected void onPause()
  {
    ConvoyController.get().setMapResumed(false);
    mConvoyBar.detach();
    if (mPassengerCams != null)
      mPassengerCams.pause();
    mDrivingScreen.onPause();
    SleepyGoose.stop();
    StateLineCard.detach();
    MwmApplication.from(this).getLocationHelper().removeListener(mNavFixes);
    super.onPause();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // A touch on the night dim only lifts it.
    if (mDrivingScreen.onTouch(event))
      return true;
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

  /* ----------------------------- map buttons ----------------------------- */

  /**
   * The map buttons' actions, set once MapButtonsController has made them: the search bar and
   * button open the search panel, the honk button honks and opens the report sheet.
   */
  public void initMapButtons(@NonNull View buttons)
  {
    for (int id : new int[] {R.id.where_to_bar, R.id.btn_search})
    {
      final View v = buttons.findViewById(id);
      if (v != null)
        v.setOnClickListener(b -> showSearch(""));
    }
    buttons.findViewById(R.id.report_button).setOnClickListener(v -> {
      RoadgooseMotion.honkBurst(v);
      ReportSheet.show(this);
    });
    buttons.findViewById(R.id.layers_button).setOnClickListener(v -> openLayersSheet());
    buttons.findViewById(R.id.goose_button).setOnClickListener(
        v -> new GooseMenuFragment().show(getSupportFragmentManager(), GooseMenuFragment.class.getName()));
    refreshImageryAttribution(buttons);
    mDownloadPill.attach(this);
    mStatusChips = StatusChips.bind(buttons, () -> ConvoyActivity.start(this, null));
  }

  /** The layers sheet, from the layers button or a layer found in the goose menu. */
  public void openLayersSheet()
  {
    new LayersSheetFragment().show(getSupportFragmentManager(), LayersSheetFragment.class.getName());
  }

  /** The imagery's credit shows while satellite imagery from a source is on. */
  public void refreshImageryAttribution()
  {
    final View buttons = findViewById(R.id.map_buttons);
    if (buttons != null)
      refreshImageryAttribution(buttons);
  }

  private static void refreshImageryAttribution(@NonNull View buttons)
  {
    final TextView credit = buttons.findViewById(R.id.imagery_attribution);
    final String source = Framework.nativeGetImagerySource();
    final String text = Framework.nativeIsImageryEnabled() && !TextUtils.isEmpty(source)
                        ? Framework.nativeGetImagerySourceAttribution(source) : null;
    credit.setText(text);
    credit.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
  }

  /** The layers sheet changed what the elevation readout shows. */
  public void refreshElevationReadout()
  {
    mDrivingScreen.refreshElevation();
  }

  /* ------------------------- drive and work mode -------------------------- */

  /** The drive recap card watches this screen, the arrival card waits for a route's end, the work badge shows. */
  private void initDrive()
  {
    DriveRecapCard.start(this);
    RoutingController.get().addRouteChangedListener(mArrival);
    WorkModeUi.bindBadge(findViewById(R.id.work_badge));
  }

  /** A walk to a parked car, or a route to Home or Work (started at once with go-now). */
  private boolean processRouteExtras(@NonNull Intent intent)
  {
    if (RecentParkingUi.walkTo(this, intent))
      return true;
    final int slot = intent.getIntExtra("rg_home_work_route", -1);
    if (slot < 0 || !HomeWorkUi.routeTo(this, slot))
      return false;
    if (intent.getBooleanExtra("rg_home_work_go_now", false))
      RoutingController.get().runWhenBuilt(this::onRoutingStart);
    return true;
  }

  /* ------------------------------- routing ------------------------------- */

  private final RoutingController.RouteChangedListener mRouteListener = this::onRouteChanged;
  /** While a route is followed, each fix refreshes the alternatives and their cards. */
  private final LocationListener mNavFixes = location -> RouteAltUi.update(this);
  private boolean mPlanning;
  private boolean mNavigating;

  /**
   * The route panel follows the routing controller; another panel over the map covers it. At a
   * fresh start a route followed before is offered again.
   */
  private void initRouting(boolean fresh)
  {
    final RoutingController routing = RoutingController.get();
    routing.addRouteChangedListener(mRouteListener);
    findViewById(R.id.nav_mark).setOnClickListener(v -> MarkButton.markWithToast(this, v));
    initPlanCard();
    new ViewModelProvider(this).get(PlacePageViewModel.class).getMapObject()
        .observe(this, object -> RouteExtras.setCovered(this, object != null));
    final String destination = routing.getSavedRouteDestination();
    if (fresh && destination != null && !routing.isNavigating())
      ResumeRouteSheet.show(this, destination, routing.isSavedRouteTransit());
  }

  /**
   * The route-planning card: each router choice (tagged with its Router name) builds the route
   * again for it, Start starts guidance, close drops the route.
   */
  private void initPlanCard()
  {
    final RadioGroup routers = findViewById(R.id.routing_plan_router);
    for (int i = 0; i < routers.getChildCount(); i++)
      routers.getChildAt(i).setOnClickListener(
          v -> RoutingController.get().setRouterType(Router.valueOf((String) v.getTag())));
    findViewById(R.id.routing_plan_start).setOnClickListener(v -> onRoutingStart());
    findViewById(R.id.routing_plan_close).setOnClickListener(v -> RoutingController.get().cancel());
    refreshPlanCard();
  }

  /** The card shows while a route is planned, with its router checked. */
  private void refreshPlanCard()
  {
    final RoutingController routing = RoutingController.get();
    findViewById(R.id.routing_plan_frame).setVisibility(routing.isPlanning() ? View.VISIBLE : View.GONE);
    final RadioGroup routers = findViewById(R.id.routing_plan_router);
    routers.check(routers.findViewWithTag(routing.getRouterType().name()).getId());
  }

  /** A built route shows its panel until planning ends; guidance starts and ends its cards. */
  private void onRouteChanged()
  {
    final RoutingController routing = RoutingController.get();
    refreshPlanCard();
    if (routing.isPlanning() && routing.isBuilt())
    {
      RouteExtras.show(this);
      TransitFallbackCard.show(this);
    }
    else if (mPlanning && !routing.isPlanning())
      RouteExtras.hide(this);
    if (routing.isNavigating() && !mNavigating)
    {
      RouteExtras.startNextCam(this);
      RouteAltUi.showTripBrief(this);
    }
    else if (!routing.isNavigating() && mNavigating)
      RouteExtras.stopNextCam();
    mPlanning = routing.isPlanning();
    mNavigating = routing.isNavigating();
    findViewById(R.id.nav_mark).setVisibility(mNavigating && Trace.isOn() ? View.VISIBLE : View.GONE);
  }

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

  /* ---------------------------- passenger cams ---------------------------- */

  /** The passengers' view of the cameras ahead, over the map while the car's display shows the map. */
  @Nullable
  private PassengerCamView mPassengerCams;

  private void resumePassengerCams()
  {
    if (mPassengerCams == null && MwmApplication.from(this).getDisplayManager().isCarDisplayUsed())
      // Continuing on the phone gives the map back to this screen, without the overlay.
      mPassengerCams = PassengerCamView.attach(this, () -> {
        MwmApplication.from(this).getDisplayManager().setCarDisplayUsed(false);
        recreate();
      });
    if (mPassengerCams != null)
      mPassengerCams.resume();
  }

  /* ------------------------ reports and warnings ------------------------- */

  /** Road warnings on each fix, a report pin tapped on the map, route weather, Bird Mode. */
  private final LocationListener mWarningFixes = location -> RoadWarningCard.update(this, location.getSpeed());
  private final RouteReports.Listener mReportPins = event -> {
    final String id = RouteReports.nativeSelectedItemId();
    if (event.startsWith("{\"type\":\"selected\"") && id != null && !id.isEmpty())
      ReportActions.show(this, id);
  };
  private final RoutingController.RouteChangedListener mRouteWeather = this::onRouteWeather;

  private void initAlerts()
  {
    MwmApplication.from(this).getLocationHelper().addListener(mWarningFixes);
    ReportController.get().mListeners.add(mReportPins);
    RoutingController.get().addRouteChangedListener(mRouteWeather);
    BirdModeUi.start(this);
  }

  /** A built route gets its forecast; following it shows the forecast once. */
  private void onRouteWeather()
  {
    final RoutingController routing = RoutingController.get();
    if (routing.isPlanning())
      routing.runWhenBuilt(() -> RouteWeather.check(this));
    else if (routing.isNavigating() && !RouteWeather.lastForecast().isEmpty())
      RouteWeather.showCard(this, RouteWeather.lastForecast());
  }

  /* ------------------------------- search -------------------------------- */

  /** The place page covers the search panel while open (the map buttons open it). */
  private void initSearch()
  {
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

  /* ------------------------------ goose menu ------------------------------ */

  /** The goose menu's settings button: the settings screen. */
  public void onSettingsOptionSelected()
  {
    startActivity(new Intent(this, SettingsActivity.class));
  }

  /** The goose menu's gaggle tile: the goose and its wingmen take off, then the gaggle screen opens. */
  public void onConvoyOptionSelected()
  {
    final ImageView goose = findViewById(R.id.goose_button);
    GaggleTakeoff.run(goose, () -> {
      ConvoyActivity.start(this, null);
      goose.animate().cancel();
      goose.setTranslationX(0);
      goose.setTranslationY(0);
      goose.setImageResource(R.drawable.ic_goose);
    });
  }

  /** The goose menu's share-location tile: the user's position, as a geo link, to the share sheet. */
  public void onShareLocationOptionSelected()
  {
    final Location me = MwmApplication.from(this).getLocationHelper().getSavedLocation();
    if (me == null)
    {
      Toast.makeText(this, R.string.home_work_no_location, Toast.LENGTH_LONG).show();
      return;
    }
    final String geo = String.format(Locale.US, "geo:%.6f,%.6f", me.getLatitude(), me.getLongitude());
    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                           .putExtra(Intent.EXTRA_TEXT, geo), getString(R.string.share)));
  }

  /** The goose menu's record tile: the drive recorder records the trips from the fixes, shown in My Driving. */
  public void onTrackRecordingOptionSelected()
  {
    DriveRecorder.start(this);
    SettingsSections.openMyDriving(this);
  }

  /** The goose menu's download tile: the map download list. */
  public void onDownloadMapsOptionSelected()
  {
    startActivity(new Intent(this, DownloaderActivity.class));
  }

  /** The goose menu's add-place tile: the user picks where the place goes, starting at their position. */
  public void onAddPlaceOptionSelected()
  {
    showPositionChooserForEditor(false, true);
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
