/*
 * Stand-in state for the settings the native core keeps (libquadetix is not in the project): the
 * alert, imagery, 3D, update, unit, sound, map-marker, bike and gaggle settings that ShadowFramework,
 * ShadowUnitLocale, ShadowSounds, ShadowMapMarker, ShadowBikeMode and ShadowConvoy read and write. The core keeps
 * them with its writable directory: a new directory (a fresh install, as in each test) starts from
 * the core's defaults.
 */
package app.quadetix.natives;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class SettingsStore
{
  private static SettingsStore sNow;
  private static String sWritablePath;

  /** The settings of the core started last. */
  static SettingsStore now()
  {
    if (sNow == null || !Objects.equals(sWritablePath, ShadowQuadeTix.sWritablePath))
    {
      sNow = new SettingsStore();
      sWritablePath = ShadowQuadeTix.sWritablePath;
    }
    return sNow;
  }

  // Alerts: level 0 off, 1 important only, 2 all; modes 0 off, 1 sound, 2 speak.
  int mAlertLevel = 2;
  int mAlprMode = 1;
  int mPreferReaders;
  boolean mQuiet;
  int mQuietStart = 22 * 60;
  int mQuietEnd = 7 * 60;
  boolean mRailroad = true;
  boolean mSchool = true;
  boolean mRoadConditions = true;
  boolean mOverSpeed;

  // Imagery: the source is "" (none), a preset id or "custom".
  String mImagerySource = "";
  boolean mImageryEnabled;
  String mCustomUrl = "";
  int mAreaOpacity = 70;
  final Map<String, Integer> mCacheSizeMB = new HashMap<>();

  // 3D and Earth view.
  boolean m3d = true;
  boolean m3dBuildings = true;
  boolean mEarthView;

  // Whether the core checks for app updates; the running build's versionCode, the epoch seconds of
  // the last check the server answered (0 never) and the oldest build its last release allows.
  boolean mUpdateChecks = true;
  long mUpdateCurrent;
  long mUpdateLastCheck;
  long mUpdateMinVersion;

  // Units: -1 not chosen yet, 0 metric, 1 imperial. Sounds master switch.
  int mUnits = -1;
  boolean mSoundsOn = true;

  // The My Position marker variant.
  int mMarker;

  // The road cameras layer; the camera-ahead style, 0 a brief card then the chip, 1 the chip; the
  // camera ahead now and since when (uptime).
  boolean mRoadCamerasShown = true;
  int mCamAheadStyle;
  String mCamAhead = "";
  long mCamAheadSince;

  // Bike routing and ride settings.
  boolean mBikeOn;
  int mQuietness = 1;
  boolean mAvoidClimbs;
  boolean mWind = true;
  boolean mBeforeDark = true;

  // Gaggle: the name shown to the others, a custom relay ("" the default), relay only, gap alert.
  String mGaggleName = "";
  String mGaggleRelay = "";
  boolean mGaggleRelayOnly;
  String mGapAlert = "off";
}
