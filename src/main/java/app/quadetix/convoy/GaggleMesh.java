package app.quadetix.convoy;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.util.log.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Offline position gossip over Bluetooth LE. Once a second the core's packets go out as extended
// advertisements (where the adapter supports them) and over GATT links; packets heard in
// advertisements go back to the core. A legacy connectable beacon with the service UUID lets
// peers find each other for the GATT links.
public final class GaggleMesh
{
  public static final String TAG = "GaggleMesh";

  public final Context mContext;
  public final Handler mMain = new Handler(Looper.getMainLooper());
  public final ExecutorService mCore = Executors.newSingleThreadExecutor();
  public static GaggleMesh sInstance;

  public BluetoothLeScanner mScanner;
  public BluetoothLeAdvertiser mAdvertiser;
  public GaggleMeshGatt mGatt;

  public AdvertisingSet mSet;
  public boolean mRunning, mExtended;  // mExtended: the adapter supports LE extended advertising

  public final AdvertisingSetCallback mAdvertiseCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new AdvertisingSetCallback()
  {
    @Override
    public void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status)
    {
      if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) mSet = set;
      else Logger.w(TAG, "BLE advertising set failed: " + status);
    }

    @Override
    public void onAdvertisingSetStopped(AdvertisingSet set)
    {
      mSet = null;
    }
  } : null;

  // Only reports a failed start of the GATT beacon.
  public final AdvertisingSetCallback mBeaconCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new AdvertisingSetCallback()
  {
    @Override
    public void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status)
    {
      if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS)
        Logger.w(TAG, "BLE GATT beacon failed: " + status);
    }
  } : null;

  public final Runnable mRound = new Runnable()
  {
    @Override
    public void run()
    {
      if (!mRunning) return;
      // The GATT sizes are read here on the main thread; the core calls run on the core thread,
      // and the resulting packets and fragments come back to main to be sent.
      int[] sizes = mGatt == null ? new int[0] : mGatt.sizes();
      mCore.execute(() -> {
        String[] packets = Convoy.nativeMeshPackets();
        SparseArray<byte[]> frags = GaggleMeshGatt.fragments(packets, sizes);
        mMain.post(() -> {
          GaggleMesh.this.schedule(packets);  // spread over the next second
          if (mRunning && mGatt != null) mGatt.send(frags);
        });
      });
      mMain.postDelayed(this, 1000L);
    }
  };

  public final ScanCallback mScanCallback = new ScanCallback()
  {
    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
      ScanRecord record = result.getScanRecord();
      byte[] mfg = record == null ? null : record.getManufacturerSpecificData(0xFFFF);
      List<ParcelUuid> services = record == null ? null : record.getServiceUuids();
      if (services != null && services.contains(new ParcelUuid(GaggleMeshGatt.SERVICE)))
      {
        if (mfg != null && mfg.length >= 2 && mfg[0] == 'r' && mfg[1] == 'g')
          return;  // a beacon carrying the marker is not connected to
        // connect only to connectable results, where the API can tell
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || result.isConnectable())
          mMain.post(() -> { if (mRunning && mGatt != null) mGatt.connect(result.getDevice()); });
        return;
      }
      if (mfg != null && mfg.length >= 32)
      {
        String payload = Base64.encodeToString(mfg, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        mCore.execute(() -> Convoy.nativeMeshReceive(payload));
      }
    }

    @Override
    public void onScanFailed(int errorCode)
    {
      Logger.w(TAG, "BLE scan failed: " + errorCode);
    }
  };

  // Default on; read only when the mesh starts.
  public static boolean isEnabled(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("pref_gaggle_bluetooth", true);
  }

  // The Bluetooth runtime permissions exist from API 31 on; older devices need none here.
  public static String[] permissions()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
           new String[]{ Manifest.permission.BLUETOOTH_ADVERTISE,
                         Manifest.permission.BLUETOOTH_SCAN,
                         Manifest.permission.BLUETOOTH_CONNECT }
           : new String[0];
  }

  public static boolean hasPermissions(Context context)
  {
    for (String permission : permissions())
      if (ContextCompat.checkSelfPermission(context, permission)
          != PackageManager.PERMISSION_GRANTED)
        return false;
    return true;
  }

  // start and stop may be called repeatedly: a running mesh is not started again, a stopped one
  // is not stopped again.
  public static void start(Context context)
  {
    if (sInstance == null)
      sInstance = new GaggleMesh(context);
    sInstance.startIfPossible();
  }

  public static void stop()
  {
    if (sInstance != null)
      sInstance.stopAll();
  }

  public GaggleMesh(Context context)
  {
    mContext = context.getApplicationContext();
  }

  public final void startIfPossible()
  {
    if (mRunning || !isEnabled(mContext) || !hasPermissions(mContext) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null || !adapter.isEnabled())
    {
      Logger.i(TAG, "Bluetooth off: no offline gaggle");
      return;
    }
    mExtended = adapter.isLeExtendedAdvertisingSupported();
    if (!mExtended)
      Logger.i(TAG, "No BLE extended advertising: listen only there, GATT links still send");
    mAdvertiser = adapter.getBluetoothLeAdvertiser();
    mScanner = adapter.getBluetoothLeScanner();
    mRunning = true;
    mGatt = new GaggleMeshGatt(mContext, mMain, mCore, manager);
    mGatt.start();
    startScan();
    startAdvertising();  // sets the advertiser to null and logs if the stack cannot
    startGattBeacon();   // also without extended advertising
    mMain.post(mRound);
  }

  public final void startScan()
  {
    if (mScanner == null) return;
    // Two filters, one callback (the same instance is the key for stopScan): manufacturer data
    // carries the gossip packets, the service UUID marks the GATT beacons.
    ScanFilter byManufacturer = new ScanFilter.Builder()
        .setManufacturerData(0xFFFF, new byte[0])
        .build();
    ScanFilter byService = new ScanFilter.Builder()
        .setServiceUuid(new ParcelUuid(GaggleMeshGatt.SERVICE))
        .build();
    ScanSettings settings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .setLegacy(false).setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
        .build();
    try
    {
      mScanner.startScan(Arrays.asList(byManufacturer, byService), settings, mScanCallback);
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "BLE scan failed to start", e);
    }
  }

  public final void startAdvertising()
  {
    if (mAdvertiser == null || !mExtended || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    AdvertisingSetParameters params = new AdvertisingSetParameters.Builder()
        .setLegacyMode(false).setConnectable(false).setScannable(false)
        .setInterval(AdvertisingSetParameters.INTERVAL_LOW)            // 160 slots = 100 ms
        .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
        .build();
    try
    {
      mAdvertiser.startAdvertisingSet(params, data(new byte[0]), null, null, null, mAdvertiseCallback);
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "BLE advertising failed to start", e);
      mAdvertiser = null;
    }
  }

  // The beacon every legacy scanner can see: connectable and scannable, with the service UUID, so
  // that peers can find us and open a GATT link.
  public final void startGattBeacon()
  {
    if (mAdvertiser == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    AdvertisingSetParameters params = new AdvertisingSetParameters.Builder()
        .setLegacyMode(true).setConnectable(true).setScannable(true)
        .setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM)
        .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
        .build();
    AdvertiseData.Builder data = new AdvertiseData.Builder()
        .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
        .addServiceUuid(new ParcelUuid(GaggleMeshGatt.SERVICE));
    if (mExtended)  // the marker only where we also advertise extended
      data.addManufacturerData(0xFFFF, GaggleMeshGatt.EXT_MARKER);
    try
    {
      mAdvertiser.startAdvertisingSet(params, data.build(), null, null, null, mBeaconCallback);
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "BLE GATT beacon failed to start", e);
    }
  }

  public static AdvertiseData data(byte[] payload)
  {
    return new AdvertiseData.Builder()
        .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
        .addManufacturerData(0xFFFF, payload)
        .build();
  }

  // Shows up to eight packets one after another in the advertising set, spread over one second.
  public final void schedule(String[] ticketStrings)
  {
    int wanted = Math.min(ticketStrings.length, 8);
    if (!mRunning || mSet == null || wanted == 0) return;
    long gap = 1000L / wanted;
    for (int i = 0; i < wanted; ++i)
    {
      final byte[] packet = Base64.decode(ticketStrings[i],
          Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      mMain.postDelayed(() -> show(packet), i * gap);
    }
  }

  public final void show(byte[] packet)
  {
    if (!mRunning || mSet == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try
    {
      mSet.setAdvertisingData(data(packet));
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "BLE advertising update failed", e);
    }
  }

  public final void stopAll()
  {
    if (!mRunning) return;
    mRunning = false;
    mMain.removeCallbacksAndMessages(null);
    try
    {
      if (mScanner != null) mScanner.stopScan(mScanCallback);
      if (mAdvertiser != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        if (mExtended) mAdvertiser.stopAdvertisingSet(mAdvertiseCallback);
        mAdvertiser.stopAdvertisingSet(mBeaconCallback);
      }
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "BLE stop failed", e);
    }
    if (mGatt != null) mGatt.stop();
    mGatt = null;
    mScanner = null;
    mAdvertiser = null;
    mSet = null;
  }
}
