/*
 * Builds the app's main settings screen from the prefs_main XML. On every resume it re-reads each
 * row's state from the native engine, the car profile and the sound config, and re-attaches its
 * listeners, so changes made elsewhere show when the user returns. Many rows are backed by engine
 * getters and setters rather than SharedPreferences. A search bar swaps the tagged category
 * sections for a generated list of matching rows. The convoy relay URL is edited through a pair of
 * chained dialogs, and the About row shows the installed version name.
 */
package app.quadetix.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.quadetix.R;
import app.quadetix.convoy.SteeringWheelTalk;
import app.quadetix.editor.ProfileActivity;
import app.quadetix.help.HelpActivity;
import app.quadetix.roadgoose.ExtrasUi;
import app.quadetix.roadgoose.FounderPass;
import app.quadetix.roadgoose.RoadWarningSettings;
import app.quadetix.roadgoose.WhatsNew;
import app.quadetix.roadgoose.diag.Diag;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.Extras;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.MapMarker;
import app.quadetix.sdk.birdmode.BirdMode;
import app.quadetix.sdk.editor.OsmOAuth;
import app.quadetix.sdk.gas.GasPrices;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routechat.RouteReports;
import app.quadetix.sdk.settings.UnitLocale;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Rows whose key is not in the inflated XML are skipped everywhere through null checks, so each
 * bind method can run on any resume without failing.
 */
public class SettingsPrefsFragment extends BaseXmlSettingsFragment
{

  @Override
  public int getXmlResources()
  {
    // Layout resource that the base class inflates into the preference screen.
    return R.xml.prefs_main;
  }

  @Override
  public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(v, savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Every summary and listener below is rebuilt on each resume. Values changed in dialogs or
    // activities opened from this screen therefore appear when it comes back to the front, and
    // repeating the binding only replaces the old listeners.
    updateProfileSettingsPrefsSummary();
    updateAboutSummary();
    bindSettingsSearch();
    bindPreferReaders();

    // Convoy relay URL summary.
    updateConvoyRelaySummary();

    // Founder summary shows the current state; the "Enter Founder code"
    // row hides itself if already founder.
    updateFounderSummary();

    // Car profile, fuel and parking rows.
    updateCarPrefs();

    // Drive summary rows.
    app.quadetix.roadgoose.drive.DriveSummaryPrefs.bind(this);
    // The background location ask the summary switch starts goes on after the system's dialog.
    app.quadetix.roadgoose.drive.BackgroundLocationAsk.onResume(requireActivity());

    // "Sounds" page: master switch + the detail rows; turning the master
    // off greys the rest.
    bindSoundPage();
    // "Map" page: map marker + units.
    bindMapPage();

    // Diagnostics section.
    bindDiagPrefs();

    // Eco Bird Mode rows.
    app.quadetix.roadgoose.BirdModeUi.bindPrefs(this);

    // "What's new".
    var whatsNew = findPreference("pref_whats_new");
    // The lookup result is captured by the click lambda, so the guard also keeps a null row from
    // being wired.
    if (whatsNew != null)
    {
      whatsNew.setOnPreferenceClickListener(p -> {
        WhatsNew.show(requireActivity());
        return true;
      });
    }
    // Road warnings settings page.
    var roadWarn = findPreference("pref_road_warnings");
    if (roadWarn != null)
    {
      roadWarn.setOnPreferenceClickListener(p -> {
        RoadWarningSettings.show(requireActivity());
        return true;
      });
    }
  }

  /** Wire the Sounds page rows (called every resume; every lookup is
   *  null-guarded). */
  public final void bindSoundPage()
  {
    var master = (TwoStatePreference) findPreference("pref_sounds_master");
    if (master == null)
      return;
    // The checked state comes from Config on each bind, not from the stored preference, so the
    // switch always shows the live setting.
    master.setChecked(app.quadetix.sdk.util.Config.Sounds.isOn());
    master.setOnPreferenceChangeListener((p, v) -> {
      boolean on = (Boolean) v;
      // The listener writes Config first, then greys or enables the detail rows to match the new
      // state before the framework stores it.
      app.quadetix.sdk.util.Config.Sounds.setOn(on);
      enableSoundRows(on);
      return true;
    });
    // Applies the current state at once, so the detail rows are already greyed when the page opens
    // with sounds off.
    enableSoundRows(master.isChecked());

    // ALPR alerts — apply to the native store.
    var alpr = (ListPreference) findPreference("pref_sound_alpr");
    if (alpr != null)
    {
      // The engine's int becomes the list value string. If that string is not among the entry
      // values, getEntry returns null and the summary ends up blank.
      alpr.setValue(String.valueOf(Framework.nativeGetAlprAlertMode()));
      alpr.setSummary(alpr.getEntry());
      alpr.setOnPreferenceChangeListener((p, v) -> {
        // The chosen entry value is parsed back to an int for the engine. The listener returns
        // false, so AndroidX writes nothing to SharedPreferences and leaves the value unchanged,
        // which is why value and summary are set by hand here.
        Framework.nativeSetAlprAlertMode(Integer.parseInt((String) v));
        alpr.setValue((String) v);
        alpr.setSummary(alpr.getEntry());
        return false;
      });
    }
    // Honk reports.
    var honk = (ListPreference) findPreference("pref_sound_honk_alerts");
    if (honk != null)
    {
      // Uses the same pattern as the ALPR row. The engine holds the alert mode, and the listener
      // returns false after updating the row itself.
      honk.setValue(String.valueOf(RouteReports.nativeGetAlertMode()));
      honk.setSummary(honk.getEntry());
      honk.setOnPreferenceChangeListener((p, v) -> {
        RouteReports.nativeSetAlertMode(Integer.parseInt((String) v));
        honk.setValue((String) v);
        honk.setSummary(honk.getEntry());
        return false;
      });
    }
    // Eco bird facts.
    var bird = (TwoStatePreference) findPreference("pref_sound_bird_speak");
    if (bird != null)
    {
      // The switch mirrors the engine flag. Returning true also lets AndroidX store the new
      // checked state under the row's key.
      bird.setChecked(BirdMode.nativeGetSpeakFacts());
      bird.setOnPreferenceChangeListener((p, v) -> {
        BirdMode.nativeSetSpeakFacts((Boolean) v);
        return true;
      });
    }
  }

  /** Wire the Map page rows (every resume). */
  public final void bindMapPage()
  {
    var marker = findPreference("pref_map_marker_row");
    if (marker != null)
    {
      // The summary is the display name for the marker currently stored in the engine.
      marker.setSummary(MapMarkerPicker.nameOf(MapMarker.nativeGet()));
      marker.setOnPreferenceClickListener(p -> {
        // The picker callback ignores the picked id and re-reads the engine, so the summary shows
        // whatever was actually stored.
        MapMarkerPicker.show(requireContext(), id -> marker.setSummary(MapMarkerPicker.nameOf(MapMarker.nativeGet())));
        return true;
      });
    }
    // Units — applied instantly through UnitLocale.
    var units = (ListPreference) findPreference(getString(R.string.pref_munits));
    if (units != null)
    {
      // The listener returns true, so besides updating UnitLocale the chosen value is also stored
      // under the pref_munits key.
      units.setValue(String.valueOf(UnitLocale.getUnits()));
      units.setOnPreferenceChangeListener((p, v) -> {
        UnitLocale.setUnits(Integer.parseInt((String) v));
        return true;
      });
    }
  }

  /** Grey out the sound rows when the master switch is off — the values
   *  are kept, just not actionable. */
  public final void enableSoundRows(boolean on)
  {
    // These four rows depend on the master switch. Their values stay stored while they are
    // disabled.
    for (var key : new String[] {"ux4_voice", "ux4_sound_alerts", "ux4_sound_goose", "ux4_sound_gaggle"})
    {
      var p = findPreference(key);
      if (p != null)
        p.setEnabled(on);
    }
  }

  /** Search over the settings rows (SettingsIndex). Filtering hides the
   *  tagged categories and lists the matching rows instead. */
  public final void bindSettingsSearch()
  {
    var search = (SettingsSearchPreference) findPreference("ux4_settings_search");
    if (search == null)
      return;
    // The search row reports each query change back to onQueryChanged.
    search.setListener(this::onQueryChanged);
  }

  public final void onQueryChanged(String raw)
  {
    var screen = getPreferenceScreen();
    // Only non-blank input counts as a search. For example, "   " trims to empty and restores the
    // normal sections.
    final boolean filtering = !raw.trim().isEmpty();

    // Real categories (tagged): visible only when idle.
    for (int i = 0; i < screen.getPreferenceCount(); i++)
    {
      var p = screen.getPreference(i);
      var key = p.getKey();
      // Only top-level rows keyed "ux4_sec_…" are toggled. Untagged rows such as the search bar
      // and the results category keep their visibility.
      if (key != null && key.startsWith("ux4_sec_"))
        p.setVisible(!filtering); // search bar (ungrouped) stays
    }

    // The results category is created on the first query and added to the end of the screen, then
    // reused by later queries under the same key.
    var results = (androidx.preference.PreferenceCategory) findPreference("ux4_search_results");
    if (results == null)
    {
      results = new androidx.preference.PreferenceCategory(requireContext());
      results.setKey("ux4_search_results");
      screen.addPreference(results);
    }
    // Clears the previous query's rows, so each call lists only the hits for the current text.
    results.removeAll();
    results.setVisible(filtering);
    if (!filtering)
      return;

    // Each hit supplies a title, a location line used as the summary, and its own open action.
    var hits = SettingsIndex.search(requireContext(), raw);
    for (var hit : hits)
    {
      var row = new Preference(requireContext());
      row.setTitle(hit.title);
      row.setSummary(hit.where);
      // Generated rows are not persistent, so they never read or write SharedPreferences.
      row.setPersistent(false);
      row.setIconSpaceReserved(false);
      // Each lambda captures its own hit, so tapping a row opens that hit's destination.
      row.setOnPreferenceClickListener(p -> {
        hit.open(requireContext());
        return true;
      });
      results.addPreference(row);
    }
    // An empty hit list still leaves the results category visible, holding one disabled row that
    // says nothing matched.
    if (hits.isEmpty())
    {
      // Non-selectable "no results" row.
      var none = new Preference(requireContext());
      none.setTitle(R.string.ux4_settings_none);
      none.setSelectable(false);
      none.setIconSpaceReserved(false);
      results.addPreference(none);
    }
  }

  /** Prefer-readers list; the value is read from and written to the
   *  engine. */
  public final void bindPreferReaders()
  {
    var prefer = (ListPreference) findPreference("ux4_prefer_readers");
    if (prefer == null)
      return;
    // The engine stores this as an int. The list works with strings, so values are converted both
    // ways.
    prefer.setValue(String.valueOf(Framework.nativeGetPreferFewerReaders()));
    prefer.setSummary(prefer.getEntry());
    prefer.setOnPreferenceChangeListener((p, v) -> {
      Framework.nativeSetPreferFewerReaders(Integer.parseInt((String) v));
      prefer.setValue((String) v);
      prefer.setSummary(prefer.getEntry());
      return false; // persisted by the engine, not SharedPreferences
    });
  }

  /** Diagnostics rows (idempotent — every resume). Choices/Log open the
   *  diag actions; Mark appears only while tracing is on and adds a
   *  labeled mark. */
  public final void bindDiagPrefs()
  {
    var choices = findPreference("pref_diag_choices");
    var log = findPreference("pref_diag_log");
    if (choices != null)
      choices.setOnPreferenceClickListener(p -> {
        // Opens the diagnostics choices dialog, titled with the diagnostics settings string.
        Diag.showChoices(requireActivity(), R.string.diag_settings_title);
        return true;
      });
    if (log != null)
      log.setOnPreferenceClickListener(p -> {
        Diag.sendDebugLog(requireActivity());
        return true;
      });
    var mark = findPreference("pref_diag_mark");
    if (mark != null)
    {
      // Visibility follows the trace state at bind time. Turning tracing on from the choices
      // dialog shows the row on the next resume.
      mark.setVisible(Trace.isOn());
      mark.setOnPreferenceClickListener(p -> {
        // Trace.mark returns the number of the mark it added, and the toast reports it to the
        // user.
        int markNumber = Trace.mark(getView(), "settings");
        Toast.makeText(requireContext(), getString(R.string.diag_mark_done, markNumber), Toast.LENGTH_SHORT)
            .show();
        return true;
      });
    }
  }

  /** "My car" + "Fuel" summaries, the parking rows and the driving
   *  switches, off the car profile and the native store. */
  public final void updateCarPrefs()
  {
    // The car profile is read once per call. Every row below is derived from this snapshot or from
    // native getters.
    final var car = app.quadetix.roadgoose.car.CarUi.car();
    var my = findPreference("pref_my_car");
    if (my != null)
      my.setSummary(app.quadetix.roadgoose.car.CarUi.carLine(requireContext(), car));
    var fuel = findPreference("pref_fuel_level");
    if (fuel != null)
    {
      // The fuel row shows only while a car profile is set, but its summary is refreshed in both
      // cases.
      fuel.setVisible(app.quadetix.roadgoose.car.CarUi.isSet(car)); // only while a car exists
      fuel.setSummary(app.quadetix.roadgoose.car.CarUi.fuelLine(requireContext(), car));
    }
    var remember = (TwoStatePreference) findPreference("pref_remember_parking");
    if (remember != null)
    {
      // The checked state comes from the car profile's remember_parking field, while changes go to
      // the native store.
      remember.setChecked(car.optBoolean("remember_parking"));
      remember.setOnPreferenceChangeListener((p, v) -> {
        boolean on = (Boolean) v;
        MyDriving.nativeSetRememberParking(on);
        // Refreshes the parked-car state right after the native flag changes.
        app.quadetix.roadgoose.car.ParkedCar.refresh();
        // Turning it off with parkings on record: ask whether to clear them.
        if (!on && app.quadetix.roadgoose.car.RecentParkingUi.count() > 0)
          new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
              .setTitle(R.string.parking_off_title)
              .setMessage(R.string.parking_off_body)
              .setPositiveButton(R.string.parked_clear,
                                 (d, w)
                                     -> {
                                   // Clears all parking records, then rebinds the car rows so the
                                   // clear-history row's visibility follows the new record count.
                                   app.quadetix.roadgoose.car.RecentParkingUi.clearAll();
                                   updateCarPrefs();
                                 })
              .setNegativeButton(R.string.parking_keep, null)
              .show();
        // Returns true right away, so the switch turns off whether or not the user clears the
        // records in the dialog.
        return true;
      });
    }
    var clearParking = findPreference("pref_clear_parking_history");
    if (clearParking != null)
    {
      // The clear-history row appears only when at least one parking record exists.
      clearParking.setVisible(app.quadetix.roadgoose.car.RecentParkingUi.count() > 0);
      clearParking.setOnPreferenceClickListener(p -> {
        // Destructive → explicit confirm.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.parking_clear_confirm)
            .setMessage(R.string.parking_clear_confirm_body)
            .setPositiveButton(R.string.parked_clear,
                               (d, w)
                                   -> {
                                 // Clearing happens only after the user confirms. Cancel leaves
                                 // the records as they are.
                                 app.quadetix.roadgoose.car.RecentParkingUi.clearAll();
                                 updateCarPrefs();
                               })
            .setNegativeButton(R.string.cancel, null)
            .show();
        return true;
      });
    }
    // Hidden places list.
    var hiddenPlaces = findPreference("pref_hidden_places");
    if (hiddenPlaces != null)
    {
      hiddenPlaces.setOnPreferenceClickListener(p -> {
        app.quadetix.roadgoose.car.HiddenPlacesUi.showList(requireActivity());
        return true;
      });
    }
    // Cameras in the route preview, stored natively.
    var preview = (TwoStatePreference) findPreference("pref_route_preview_cams");
    if (preview != null)
    {
      // Cameras-in-route-preview is read from and written to the engine each time.
      preview.setChecked(MyDriving.nativeGetRoutePreviewCameras());
      preview.setOnPreferenceChangeListener((p, v) -> {
        MyDriving.nativeSetRoutePreviewCameras((Boolean) v);
        return true;
      });
    }
    // Camera-ahead style: the summary adds a line describing the chosen
    // style (1 = chip, anything else = brief).
    var camAhead = (ListPreference) findPreference("pref_cam_ahead_style");
    if (camAhead != null)
    {
      // The descriptions are indexed by style: index 0 is brief, 1 is chip.
      final String[] subKeys = { getString(R.string.cam_ahead_style_brief_summary),
                               getString(R.string.cam_ahead_style_chip_summary) };
      final int style = MyDriving.nativeGetCamAheadStyle();
      camAhead.setValue(String.valueOf(style));
      // Any style other than 1 shows the brief text. For example, a style of 2 still selects
      // subKeys[0].
      camAhead.setSummary(camAhead.getEntry() + "\n" + subKeys[style == 1 ? 1 : 0]);
      camAhead.setOnPreferenceChangeListener((p, v) -> {
        // Any value other than "1" maps to style 0. The summary indexes getEntries() by that
        // number, so the list's entries are taken to be ordered brief first, then chip.
        int s = "1".equals(v) ? 1 : 0;
        MyDriving.nativeSetCamAheadStyle(s);
        // setValue is not called here. Returning true lets AndroidX store the value and update the
        // list's selection.
        camAhead.setSummary(camAhead.getEntries()[s] + "\n" + subKeys[s]);
        return true;
      });
    }
    // Night dim.
    var nightDim = (TwoStatePreference) findPreference("pref_night_dim");
    if (nightDim != null)
    {
      nightDim.setChecked(MyDriving.nativeGetNightDim());
      nightDim.setOnPreferenceChangeListener((p, v) -> {
        MyDriving.nativeSetNightDim((Boolean) v);
        return true;
      });
    }
    // Elevation readout.
    var elev = (TwoStatePreference) findPreference("pref_elevation_readout");
    if (elev != null)
    {
      elev.setChecked(MyDriving.nativeGetElevationReadout());
      elev.setOnPreferenceChangeListener((p, v) -> {
        MyDriving.nativeSetElevationReadout((Boolean) v);
        return true;
      });
    }
    // Inverted: the switch turns the gas arrival prompt off.
    var gasArrival = (TwoStatePreference) findPreference("pref_gas_arrival_off");
    if (gasArrival != null)
    {
      // The switch shows the inverse of the engine flag. With the prompt on, the switch is
      // unchecked.
      gasArrival.setChecked(!GasPrices.nativeIsArrivalPromptOn());
      gasArrival.setOnPreferenceChangeListener((p, v) -> {
        // The new value is negated before storing. For example, checking the switch (v = true)
        // sets the arrival prompt to off.
        GasPrices.nativeSetArrivalPromptOn(!(boolean) v);
        return true;
      });
    }
  }

  /**
   * Extras row — shown only when the paywall is enabled; tapping it opens
   * the code dialog and refreshes the row afterwards.
   */
  public final void updateExtrasRow()
  {
    final var row = findPreference("pref_extras");
    if (row == null)
      return;
    // The row is hidden unless the paywall is enabled, but its summary and listener are still set.
    row.setVisible(Extras.paywallEnabled());
    row.setSummary(Extras.hasExtras() ? R.string.extras_footer_unlocked : R.string.extras_footer_locked);
    row.setOnPreferenceClickListener(p -> {
      // Passes this method as the dialog's completion callback, so the row's summary updates once
      // a code has been handled.
      ExtrasUi.showCodeDialog(requireActivity(), this::updateExtrasRow);
      return true;
    });
  }

  /**
   * Show current Founder state on the preference row. Also decides
   * whether the "Enter Founder code" row should be visible.
   */
  public final void updateFounderSummary()
  {
    // Refreshes the Extras row on every founder refresh, including the one run after a founder
    // code is entered.
    updateExtrasRow(); // refreshed at the same moment
    final var founderPref = findPreference("pref_founder");
    if (founderPref == null)
      return;

    final var codePref = findPreference("pref_founder_code");

    // The founder check reports through a callback. The row is updated only while the fragment is
    // still attached, because requireActivity would throw once it has been detached.
    FounderPass.isFounder(isFounder -> {
      if (!isAdded())
        return;
      founderPref.setSummary(isFounder ? R.string.founder_yes : R.string.founder_pending);
      if (codePref != null)
      {
        // The code entry row hides once the user is a founder. Its dialog calls this method again
        // so both rows update afterwards.
        codePref.setVisible(!isFounder);
        codePref.setOnPreferenceClickListener(p -> {
          ExtrasUi.showFounderCodeDialog(requireActivity(), this::updateFounderSummary);
          return true;
        });
      }
    });
  }

  @Override
  public boolean onPreferenceTreeClick(@NonNull Preference preference)
  {
    final String key = preference.getKey();

    // The profile and About keys come from string resources, while the rest are literal keys. Only
    // the first matching branch runs.
    if (key != null && key.equals(getString(R.string.pref_osm_profile)))
    {
      final Intent i = new Intent(requireActivity(), ProfileActivity.class);
      startActivity(i);
    }
    // Handle "About" click to show About page
    else if (key != null && key.equals(getString(R.string.pref_about)))
    {
      final Intent i = new Intent(requireActivity(), HelpActivity.class);
      startActivity(i);
    }
    // Driver card.
    else if ("pref_driver_card".equals(key))
    {
      app.quadetix.roadgoose.car.DriverCardActivity.start(requireContext());
    }
    else if ("pref_my_car".equals(key))
    {
      // Both car dialogs pass updateCarPrefs as their completion callback, so the summaries
      // refresh after editing.
      app.quadetix.roadgoose.car.CarUi.showVehicleSetup(requireActivity(), this::updateCarPrefs);
    }
    else if ("pref_fuel_level".equals(key))
    {
      app.quadetix.roadgoose.car.CarUi.showFuel(requireActivity(), this::updateCarPrefs);
    }
    // Convoy relay URL — custom or default.
    else if ("pref_convoy_relay_url".equals(key))
    {
      editConvoyRelayUrl();
    }
    // Steering-wheel talk, updated for the current convoy state.
    else if ("pref_gaggle_wheel_talk".equals(key))
    {
      // Refreshes steering-wheel talk using whether a convoy is currently active.
      SteeringWheelTalk.update(requireContext(), app.quadetix.sdk.convoy.Convoy.nativeIsActive());
    }
    // The super result is always returned. The branches above only add side effects and never
    // consume the click themselves.
    return super.onPreferenceTreeClick(preference);
  }

  public final void updateProfileSettingsPrefsSummary()
  {
    final Preference profile = findPreference(getString(R.string.pref_osm_profile));
    if (profile == null)
    {
      return;
    }

    // When signed in the summary shows the OpenStreetMap username, otherwise a not-signed-in
    // label.
    if (OsmOAuth.isAuthorized())
    {
      profile.setSummary(OsmOAuth.getUsername());
    }
    else
    {
      profile.setSummary(R.string.not_signed_in);
    }
  }

  // The app version is shown in the About row's summary.
  public final void updateAboutSummary()
  {
    final Preference about = findPreference(getString(R.string.pref_about));
    if (about != null)
    {
      try
      {
        // versionName of this app's own package, inserted into the About summary template.
        final String version = requireContext().getPackageManager()
            .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        about.setSummary(getString(R.string.pref_about_summary, version));
      }
      catch (android.content.pm.PackageManager.NameNotFoundException e)
      {
        // The app's own package is always installed.
      }
    }
  }

  // ── Convoy relay URL ───────────────────────────────────────────────────

  public final void updateConvoyRelaySummary()
  {
    final var pref = findPreference("pref_convoy_relay_url");
    if (pref == null)
      return;

    final var url = app.quadetix.sdk.convoy.Convoy.nativeGetRelayUrl();
    // An empty engine URL means the default relay. Otherwise the summary includes the custom URL.
    pref.setSummary(url.isEmpty() ? getString(R.string.convoy_relay_default)
                                  : getString(R.string.convoy_relay_custom_now, url));
  }

  public final void editConvoyRelayUrl()
  {
    final var choices = new String[] { getString(R.string.convoy_relay_use_default),
                                       getString(R.string.convoy_relay_use_custom) };
    // The dialog preselects "custom" when a URL is stored, and "default" otherwise.
    final boolean hasCustom = !app.quadetix.sdk.convoy.Convoy.nativeGetRelayUrl().isEmpty();

    new MaterialAlertDialogBuilder(requireContext(), R.style.MwmTheme_M3_AlertDialog)
        .setTitle(R.string.convoy_relay_url)
        .setSingleChoiceItems(choices, hasCustom ? 1 : 0,
                               (dlg, which) -> {
                                 dlg.dismiss();
                                 // Choosing default stores an empty string, which the summary
                                 // logic reads as the default relay. Choosing custom opens the
                                 // text entry dialog.
                                 if (which == 0)
                                 {
                                   app.quadetix.sdk.convoy.Convoy.nativeSetRelayUrl("");
                                   updateConvoyRelaySummary();
                                 }
                                 else
                                 {
                                   editCustomRelayUrl();
                                 }
                               })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  public final void editCustomRelayUrl()
  {
    final var input = new EditText(requireContext());
    // A text field with the URI variation, which gives a URL-friendly keyboard.
    input.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
    // The hint shows the engine's placeholder URL whenever the field is empty, and the text starts
    // as the stored URL.
    input.setHint(app.quadetix.sdk.convoy.Convoy.nativeGetPlaceholderRelayUrl());
    input.setText(app.quadetix.sdk.convoy.Convoy.nativeGetRelayUrl());

    new MaterialAlertDialogBuilder(requireContext(), R.style.MwmTheme_M3_AlertDialog)
        .setTitle(R.string.convoy_relay_url)
        .setView(input)
        .setPositiveButton(R.string.save,
                           (dlg, which) -> {
                             // The input is trimmed before checking, so "  " becomes empty and
                             // reverts to the default relay.
                             final var url = input.getText().toString().trim();
                             if (url.isEmpty() || url.startsWith("https://"))
                             {
                               app.quadetix.sdk.convoy.Convoy.nativeSetRelayUrl(url);
                               updateConvoyRelaySummary();
                             }
                             else
                             {
                               Toast.makeText(requireContext(), R.string.convoy_relay_https, Toast.LENGTH_SHORT).show();
                             }
                           })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }
}
