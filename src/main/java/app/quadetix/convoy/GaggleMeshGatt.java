package app.quadetix.convoy;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.SparseArray;

import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.util.log.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * The GATT transport for the convoy mesh.
 *
 * <p>A node runs BOTH GATT roles at once. The client side connects out to advertising nodes
 * and writes {@link #INBOX}; the server side accepts those writes and notifies {@link #OUTBOX}
 * back to subscribed centrals.
 *
 * <p>MTU: fragments are sized PER LINK, by application bytes — a write or notify carries
 * {@code mtu - 3}. Never assume a link can take more than it negotiated.
 *
 * <h2>The two threads</h2>
 * Every GATT callback runs on a Bluetooth binder thread. Callbacks copy what they need and
 * post everything else to {@code mMain}; the calls into the core ({@code receive} and
 * {@code linkClosed}) run on {@code mCore} — the mesh worker.
 */
public final class GaggleMeshGatt
{
  private static final String TAG = GaggleMeshGatt.class.getSimpleName();

  /** The convoy's GATT service. Every node on the mesh uses the same UUIDs. */
  public static final UUID SERVICE  = UUID.fromString("101bb768-84d2-4552-bd04-03a6d776409d");
  /** Written by clients, one fragment per write. */
  public static final UUID INBOX    = UUID.fromString("dce909d2-e9a5-432a-838c-1483106555cc");
  /** Notify. Subscribed centrals are pushed fragments here. */
  public static final UUID OUTBOX   = UUID.fromString("db474b07-f0ba-475e-87ee-d15bd96a9234");
  /** The standard CCCD the {@code OUTBOX} subscription is written to. */
  public static final UUID CCCD     = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  static final byte[] EXT_MARKER = { 'r', 'g', 0x01 };

  /** How long an address stays blocked after failing us. */
  private static final long BLOCK_DOWN = 300_000L;
  /** A dialed link or a central that has not validated within this long is dropped and
      blocked. */
  private static final long LINK_STALE = 60_000L;
  /** Backstop for a notify callback that never arrives: notifications are serialized and the
      queue behind one is the entire outbound pipe. */
  private static final long OUTBOX_STUCK = 2_000L;
  /** Queued fragments beyond this are dropped. */
  private static final int QUEUE_MAX = 256;
  /** Most peers we dial at once. */
  private static final int MAX_LINKS = 3;
  /** Most centrals we accept at once. */
  private static final int MAX_CENTRALS = 6;

  private final Context mContext;
  /** Every callback owns only GATT state; everything else is posted here. */
  private final Handler mMain;
  /** The mesh worker; every call into the core runs here. */
  private final ExecutorService mCore;
  private final BluetoothManager mManager;

  /** Peers we dialed, by address. */
  private final Map mLinks = new HashMap();
  /** Connections PEERS made to us, by address. */
  private final Map mCentrals = new HashMap();
  /** Fragment size each peer's MTU exchange allows, by address; applied to a central created
      after the exchange. */
  private final Map mServerMtu = new HashMap();
  /** Addresses that failed us, blocked until the given elapsedRealtime. */
  private final Map mBlocked = new HashMap();
  /** Outbound notifications not yet on the air. */
  private final ArrayDeque mNotify = new ArrayDeque();

  private BluetoothGattServer mServer;
  private BluetoothGattCharacteristic mOutbox;
  private boolean mRunning;
  /** 0 = no notification in flight; otherwise SystemClock.elapsedRealtime() when the last
      one was handed to the stack. */
  private long mNotifyingSince;

  /**
   * Each callback only copies its arguments and posts. Inside the post, link(gatt) decides whether
   * the callback still applies.
   */
  private final BluetoothGattCallback mClientCallback = new BluetoothGattCallback()
  {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
      mMain.post(() -> {
        if (link(gatt) == null) return;
        // When the MTU request is queued, discovery starts from onMtuChanged, otherwise right
        // here, so it runs once either way. Asking for 247 allows up to 244 bytes per fragment.
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
          // Ask for a larger MTU; if the request cannot be queued, go on with the default.
          if (!gatt.requestMtu(247))
            gatt.discoverServices();
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
          dropLink(gatt);
      });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
      mMain.post(() -> {
        // An agreed mtu of 247 gives maxLen 244. The floor of 20 is the 23-byte ATT default minus
        // its header.
        Link link = link(gatt);
        if (link == null) return;
        // The agreed ATT mtu is app bytes plus the 3-byte ATT header; a failed exchange
        // leaves the default in force, and that is still a working link.
        if (status == BluetoothGatt.GATT_SUCCESS)
          link.maxLen = Math.max(20, mtu - 3);
        gatt.discoverServices();
      });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
      mMain.post(() -> {
        Link link = link(gatt);
        if (link == null) return;
        // A peer missing the service, either characteristic or the CCCD is blocked for BLOCK_DOWN
        // (5 min) and its link is closed.
        BluetoothGattService svc = gatt.getService(SERVICE);
        BluetoothGattCharacteristic inbox = (svc == null ? null : svc.getCharacteristic(INBOX));
        BluetoothGattCharacteristic outbox = (svc == null ? null : svc.getCharacteristic(OUTBOX));
        BluetoothGattDescriptor cccd = (outbox == null ? null : outbox.getDescriptor(CCCD));
        if (inbox == null || cccd == null
            || !gatt.setCharacteristicNotification(outbox, true))
        {
          block(gatt.getDevice().getAddress());
          return;
        }
        link.inbox = inbox;
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          ok = gatt.writeDescriptor(
              cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
        else
        {
          // Before API 33 the value is staged on the descriptor itself.
          cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          ok = gatt.writeDescriptor(cccd);
        }
        if (!ok) block(gatt.getDevice().getAddress());
      });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
      mMain.post(() -> {
        Link link = link(gatt);
        if (link == null) return;
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
          block(gatt.getDevice().getAddress());
          return;
        }
        // Notifications are on only once this write lands, so the link counts from here.
        link.ready = true;
        // Restarts the staleness clock, so validation gets the full LINK_STALE from here.
        link.since = SystemClock.elapsedRealtime();
      });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
      mMain.post(() -> {
        Link link = link(gatt);
        if (link != null) { link.writing = false; flushWrites(link); }
      });
    }

    /** API 33+: the value arrives as a parameter, and is valid only for this call. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
    {
      changed(gatt, characteristic, value);
    }

    /** Delivery before API 33; deprecated since. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        changed(gatt, characteristic, characteristic.getValue());
    }

    private void changed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
    {
      // Empty notifications, or ones on another characteristic, are dropped before anything is
      // posted.
      if (!OUTBOX.equals(characteristic.getUuid()) || value == null || value.length == 0) return;
      final byte[] copy = Arrays.copyOf(value, value.length);
      mMain.post(() -> {
        Link link = link(gatt);
        if (link == null) return;
        // "c:" keys the link we dialed and "s:" the one a peer made to us, so the core sees two
        // separate links to one address. linkClosed must use the same keys.
        receive("c:" + gatt.getDevice().getAddress(), copy, () -> link.ours = true);
      });
    }
  };

  private final BluetoothGattServerCallback mServerCallback = new BluetoothGattServerCallback()
  {
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
    {
      // Connects are not tracked here. A central is adopted only when it writes INBOX or enables
      // OUTBOX, through central().
      if (newState != BluetoothProfile.STATE_DISCONNECTED) return;
      mMain.post(() -> {
        String address = device.getAddress();
        // The stored MTU goes too, so a reconnect starts at the default of 20.
        mServerMtu.remove(address);
        if (mCentrals.remove(address) != null) linkClosed("s:" + address);
      });
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu)
    {
      mMain.post(() -> {
        int maxLen = Math.max(20, mtu - 3);
        mServerMtu.put(device.getAddress(), maxLen);
        Central central = (Central) mCentrals.get(device.getAddress());
        if (central != null) central.maxLen = maxLen;
      });
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value)
    {
      // Answered before any filtering, so every write that wants a response gets GATT_SUCCESS,
      // even one that is then ignored.
      respond(device, requestId, responseNeeded);
      // Only a whole, single write carries a fragment; prepared or offset writes are ignored.
      if (!INBOX.equals(characteristic.getUuid()) || preparedWrite || offset != 0
          || value == null || value.length == 0) return;
      final byte[] copy = Arrays.copyOf(value, value.length);
      mMain.post(() -> {
        Central central = central(device);
        if (central != null)
          receive("s:" + device.getAddress(), copy, () -> central.ours = true);
      });
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                         BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded,
                                         int offset, byte[] value)
    {
      respond(device, requestId, responseNeeded);
      if (!CCCD.equals(descriptor.getUuid()) || value == null) return;
      // Any value other than ENABLE_NOTIFICATION_VALUE counts as unsubscribing.
      boolean on = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      mMain.post(() -> {
        // Only enabling adopts a new central. Disabling just updates one that already exists.
        Central central = on ? central(device) : (Central) mCentrals.get(device.getAddress());
        if (central != null) central.subscribed = on;
      });
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status)
    {
      // The stack takes one notification at a time; this callback releases the next.
      mMain.post(() -> { mNotifyingSince = 0L; flushNotify(); });
    }
  };

  public GaggleMeshGatt(Context context, Handler main, ExecutorService core, BluetoothManager manager)
  {
    mContext = context;
    mMain = main;
    mCore = core;
    mManager = manager;
  }

  @SuppressLint("MissingPermission")
  public void start()
  {
    if (mRunning) return;
    // Set before the server opens. If opening fails it stays set, so dialing still works and
    // another start() does nothing until stop().
    mRunning = true;
    try
    {
      mServer = mManager.openGattServer(mContext, mServerCallback);
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "GATT server failed to open", e);
    }
    if (mServer == null) return;

    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic inbox = new BluetoothGattCharacteristic(
        INBOX,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGattCharacteristic outbox = new BluetoothGattCharacteristic(
        OUTBOX,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ);
    outbox.addDescriptor(new BluetoothGattDescriptor(
        CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(inbox);
    service.addCharacteristic(outbox);
    // Before API 33 each notification stages its value on this one object. flushNotify hands over
    // at most one at a time.
    mOutbox = outbox;
    // A failed add leaves this radio running but unreachable; it is only logged.
    if (!mServer.addService(service))
      Logger.w(TAG, "GATT service not added");
  }

  @SuppressLint("MissingPermission")
  public void stop()
  {
    if (!mRunning) return;
    mRunning = false;

    // Every dialed and accepted link is reported closed before the maps are cleared. Centrals get
    // no cancelConnection here, only the server close below.
    for (Object o : mLinks.entrySet())
    {
      Link link = (Link) ((Map.Entry) o).getValue();
      closeQuietly(link.gatt);
      linkClosed("c:" + ((Map.Entry) o).getKey());
    }
    for (Object o : mCentrals.keySet()) linkClosed("s:" + o);
    mLinks.clear();
    mCentrals.clear();
    mServerMtu.clear();
    // Blocks are cleared too, so a restart dials everyone afresh.
    mBlocked.clear();
    mNotify.clear();
    mNotifyingSince = 0L;

    if (mServer != null)
    {
      try
      {
        mServer.close();
      }
      catch (RuntimeException e)
      {
        Logger.e(TAG, "GATT server close failed", e);
      }
    }
    mServer = null;
    mOutbox = null;
  }

  // ---- mesh side ---------------------------------------------------------------------

  /** The distinct fragment sizes in use right now: ready dialed links, and subscribed
      centrals. */
  public int[] sizes()
  {
    // Each size appears once, dialed links first. Links at 244 and 20 plus a central at 244 give
    // {244, 20}.
    ArrayList seen = new ArrayList();
    for (Object o : mLinks.values())
    {
      Link link = (Link) o;
      if (link.ready && !seen.contains(link.maxLen)) seen.add(link.maxLen);
    }
    for (Object o : mCentrals.values())
    {
      Central central = (Central) o;
      if (central.subscribed && !seen.contains(central.maxLen)) seen.add(central.maxLen);
    }
    int[] out = new int[seen.size()];
    for (int i = 0; i < out.length; i++) out[i] = ((Integer) seen.get(i)).intValue();
    return out;
  }

  /** One fragment list per distinct size, framed by the core. */
  public static SparseArray fragments(String[] gulls, int[] mtus)
  {
    // Every gull is fragmented once per size, so two sizes and three gulls mean six core calls.
    // The keys are the maxLen values send() looks up.
    SparseArray out = new SparseArray();
    for (int maxLen : mtus)
    {
      List list = new ArrayList();
      for (String gull : gulls)
        for (String framed : Convoy.nativeMeshFragment(gull, maxLen))
          list.add(Base64.decode(framed, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
      out.put(maxLen, list);
    }
    return out;
  }

  public void send(SparseArray payloads)
  {
    if (!mRunning) return;
    expire();
    for (Object o : mLinks.values())
    {
      Link link = (Link) o;
      // payloads is keyed by fragment size, so it must be built from sizes(). A link whose maxLen
      // has no entry gets nothing this round.
      List fragments = (List) payloads.get(link.maxLen);
      if (!link.ready || fragments == null) continue;
      // Bounded: a link stuck not-writing would otherwise grow its queue without limit.
      if (link.pending.size() > QUEUE_MAX) link.pending.clear();
      link.pending.addAll(fragments);
      flushWrites(link);
    }
    // The same bound for the notification queue.
    if (mNotify.size() > QUEUE_MAX) mNotify.clear();
    for (Object o : mCentrals.values())
    {
      Central central = (Central) o;
      List fragments = (List) payloads.get(central.maxLen);
      // Subscribed, not merely connected: a notification to a central that has not asked
      // for them is dropped by the stack.
      if (!central.subscribed || fragments == null) continue;
      for (Object fragment : fragments)
        mNotify.add(new Object[] { central.device.getAddress(), fragment });
    }
    // Checked only here. If onNotificationSent never came, the gate reopens on the first send()
    // more than OUTBOX_STUCK (2 s) after the last hand-off.
    if (mNotifyingSince != 0L && SystemClock.elapsedRealtime() - mNotifyingSince > OUTBOX_STUCK)
      mNotifyingSince = 0L;
    flushNotify();
  }

  @SuppressLint("MissingPermission")
  public void connect(BluetoothDevice device)
  {
    // connectGatt with a transport argument needs API 23, so older devices never dial but still
    // accept centrals. A blocked address is refused even after its time has passed, until expire()
    // runs.
    String address = device.getAddress();
    // ATT links cost a slot on both ends: admit what fits.
    if (!mRunning || mLinks.containsKey(address) || mBlocked.containsKey(address)
        || mLinks.size() >= MAX_LINKS || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return;
    try
    {
      // TRANSPORT_LE: an advertising peer is a BLE device.
      BluetoothGatt gatt = device.connectGatt(
          mContext, false, mClientCallback, BluetoothDevice.TRANSPORT_LE);
      // Tracked before the connection exists, so it counts against MAX_LINKS and its staleness
      // clock starts now.
      if (gatt != null) mLinks.put(address, new Link(gatt));
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "GATT connect failed", e);
    }
  }

  // ---- implementation ----------------------------------------------------------------

  @SuppressLint("MissingPermission")
  private void flushWrites(Link link)
  {
    // One write per link at a time. onCharacteristicWrite clears writing and pulls the next
    // fragment.
    if (link.writing || !link.ready || link.inbox == null) return;
    byte[] fragment = (byte[]) link.pending.poll();
    if (fragment == null) return;
    boolean sent = false;
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        sent = link.gatt.writeCharacteristic(
            link.inbox, fragment, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothGatt.GATT_SUCCESS;
      else
      {
        link.inbox.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        link.inbox.setValue(fragment);
        sent = link.gatt.writeCharacteristic(link.inbox);
      }
    }
    catch (RuntimeException ignored) {}
    if (sent)
      link.writing = true;
    else
    {
      // The write was not queued; keep the fragment at the head for the next flush.
      link.pending.addFirst(fragment);
    }
  }

  private Link link(BluetoothGatt gatt)
  {
    Link link = (Link) mLinks.get(gatt.getDevice().getAddress());
    // Callbacks carry their gatt, and they only get to act for the link they are for.
    return (link != null && link.gatt == gatt) ? link : null;
  }

  private void dropLink(BluetoothGatt gatt)
  {
    Link link = link(gatt);
    // The given gatt is closed even when it is not the current one for its address, so a
    // superseded connection is still released. Only the current one is removed and reported.
    closeQuietly(gatt);
    if (link == null) return;
    String address = gatt.getDevice().getAddress();
    mLinks.remove(address);
    linkClosed("c:" + address);
  }

  private void block(String address)
  {
    mBlocked.put(address, SystemClock.elapsedRealtime() + BLOCK_DOWN);
    Link link = (Link) mLinks.remove(address);
    if (link != null) { closeQuietly(link.gatt); linkClosed("c:" + address); }
  }

  @SuppressLint("MissingPermission")
  private void expire()
  {
    long now = SystemClock.elapsedRealtime();
    // Blocks are lifted only here, so a block lasts at least BLOCK_DOWN and until the next send()
    // after that. connect() and central() only check that the key is present.
    for (Iterator it = mBlocked.values().iterator(); it.hasNext(); )
      if (((Long) it.next()).longValue() <= now) it.remove();
    // Iterate a copy, because block() removes from mLinks and would break a live iterator. A
    // dialed link is exempt once the core validates it. Otherwise it gets LINK_STALE (60 s) from
    // the moment its subscription lands, or from creation if it never gets that far.
    for (Object o : new ArrayList(mLinks.values()))
    {
      Link link = (Link) o;
      if (!link.ours && now - link.since > LINK_STALE)
        block(link.gatt.getDevice().getAddress());
    }
    // The central side of the same rule: drop and block a central that never validated,
    // and close our server connection to it unless we also dialed it.
    for (Object o : new ArrayList(mCentrals.values()))
    {
      Central central = (Central) o;
      if (!central.ours && now - central.since > LINK_STALE)
      {
        String address = central.device.getAddress();
        mCentrals.remove(address);
        mBlocked.put(address, now + BLOCK_DOWN);
        linkClosed("s:" + address);
        if (mServer != null && !mLinks.containsKey(address))
          mServer.cancelConnection(central.device);
      }
    }
  }

  private Central central(BluetoothDevice device)
  {
    String address = device.getAddress();
    Central central = (Central) mCentrals.get(address);
    if (central != null) return central;
    // A blocked address, or one beyond MAX_CENTRALS, gets no Central. Its writes are acknowledged
    // but never reach the core.
    if (!mRunning || mBlocked.containsKey(address) || mCentrals.size() >= MAX_CENTRALS)
      return null;
    central = new Central(device);
    Integer asked = (Integer) mServerMtu.get(address);
    if (asked != null) central.maxLen = asked.intValue();
    mCentrals.put(address, central);
    return central;
  }

  @SuppressLint("MissingPermission")
  private void respond(BluetoothDevice device, int requestId, boolean responseNeeded)
  {
    // Runs on the binder thread, so mServer is read once into a local copy for both the check and
    // the call.
    BluetoothGattServer server = mServer;
    if (!responseNeeded || server == null) return;
    try
    {
      server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "GATT response failed", e);
    }
  }

  @SuppressLint("MissingPermission")
  private void flushNotify()
  {
    BluetoothGattServer server = mServer;
    BluetoothGattCharacteristic outbox = mOutbox;
    // At most one notification is in flight. The loop stops once the stack accepts one, and
    // onNotificationSent or the OUTBOX_STUCK check in send() reopens it. A fragment the stack
    // refuses is dropped, not retried, and the next one is tried.
    while (mNotifyingSince == 0L && server != null && outbox != null && !mNotify.isEmpty())
    {
      Object[] next = (Object[]) mNotify.poll();
      Central central = (Central) mCentrals.get((String) next[0]);
      // The peer may have gone while its fragments waited a turn; those are dropped.
      if (central == null || !central.subscribed) continue;
      byte[] fragment = (byte[]) next[1];
      boolean sent = false;
      try
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          sent = server.notifyCharacteristicChanged(central.device, outbox, false, fragment)
              == BluetoothGatt.GATT_SUCCESS;
        else
        {
          outbox.setValue(fragment);
          sent = server.notifyCharacteristicChanged(central.device, outbox, false);
        }
      }
      catch (RuntimeException ignored) {}
      if (sent) mNotifyingSince = SystemClock.elapsedRealtime();
    }
  }

  @SuppressLint("MissingPermission")
  private static void closeQuietly(BluetoothGatt gatt)
  {
    try
    {
      gatt.disconnect();
      gatt.close();
    }
    catch (RuntimeException e)
    {
      Logger.e(TAG, "GATT close failed", e);
    }
  }

  /** Tells the core a link went away, on the mesh worker. */
  private void linkClosed(String key)
  {
    mCore.execute(() -> Convoy.nativeMeshLinkClosed(key));
  }

  /** Fragments go to the core base64-encoded; {@code loved} runs on the main thread when the
      core reports the link as validated. */
  private void receive(String address, byte[] fragment, Runnable loved)
  {
    final String wire = Base64.encodeToString(fragment, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    // The core call runs on mCore. loved is posted back to mMain, so ours is only ever written
    // there.
    mCore.execute(() -> {
      int events = Convoy.nativeMeshReceiveFragment(address, wire);
      // Bit 2: the link is validated as one of ours.
      if ((events & 2) != 0)
        mMain.post(loved);
    });
  }

  /**
   * A connection we dialed. pending holds fragments already sized for this link's maxLen. ready
   * turns on once the OUTBOX subscription write lands.
   */
  private static final class Link
  {
    final BluetoothGatt gatt;
    BluetoothGattCharacteristic inbox;
    final ArrayDeque pending = new ArrayDeque();
    int maxLen = 20;
    boolean ready;
    boolean writing;
    boolean ours;
    /**
     * Reset when the subscription lands. expire() measures LINK_STALE from it.
     */
    long since = SystemClock.elapsedRealtime();

    Link(BluetoothGatt gatt) { this.gatt = gatt; }
  }

  /**
   * A peer connected to our server, adopted in central(). maxLen follows the peer's MTU exchange,
   * and subscribed follows its CCCD writes.
   */
  private static final class Central
  {
    final BluetoothDevice device;
    int maxLen = 20;
    boolean subscribed;
    boolean ours;
    // Stamped on creation; every adoption flows through central().
    final long since = SystemClock.elapsedRealtime();

    Central(BluetoothDevice device) { this.device = device; }
  }
}
