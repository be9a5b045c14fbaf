/*
 * Stand-in switch (host side, for Robolectric runs only): a plain model of the company's BLE switch
 * that these machines lack, so the app's own ABLEScanner and BLECoordinator run against it on
 * Robolectric's Bluetooth shadows. It advertises the record ABLEScanner.checkUUID and
 * BLEDevice.mapFromRealDevice read, and answers over GATT as the app's BLECoordinator asks. Every
 * answer is posted to the main looper a little later, as a radio would deliver it, never inside
 * the app's call: the app's GATT callbacks are not re-entrant.
 *
 * Use (on the main/test thread): SimSwitch.install(); SimSwitch sw = SimSwitch.place("C0:FF:EE:00:00:01");
 * BLEDevice dev = sw.pairWithApp("Hall"); then the app's BLECoordinator calls, with
 * SimSwitch.run(ms, () -> done) to let them finish. With no activity resumed the app counts as in
 * the background and ABLEScanner waits 30 s between scan windows; resume one first for 2 s.
 */
package com.velravan.sim;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.IAuthListener;
import com.velravan.services.ScannerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class SimSwitch {

    static final UUID PRI = uuid(0x1523), DFU_SERVICE = uuid(0x1530), STATE = uuid(0x1526), TIMER = uuid(0x1527),
            INFO = uuid(0x1528), AUTH = uuid(0x1529), DFU_CTRL = uuid(0x1531),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte OK = 0x00, AUTH_FAIL = 0x04, BAD_REQUEST = 0x01;
    /** ms from a request to its answer, and between adverts. */
    static final int LATENCY = 20, ADVERT_INTERVAL = 200;

    /** Every switch placed since install(), near or not. */
    public static final List<SimSwitch> ALL = new CopyOnWriteArrayList<>();
    static Handler main;
    private static BluetoothAdapter adapter;
    private static ScannerService lastService;

    public final String address;
    public final BluetoothDevice device;
    public volatile boolean on, inverted, near = true;
    /** Set until the app sets the clock (TIMER op 01); shown in the advert's bit 4. */
    public volatile boolean timeSync = true;
    public volatile int battery = 7, rssi = -60;
    /** The pairing key, null until the first pairing and after a factory reset. */
    public volatile byte[] key;
    /** Slots 0..2: sHH sMM sDT sST eHH eMM eDT eST, FF when unset. */
    public final byte[][] timers = new byte[3][8];
    public volatile String version = "SMv2.32.3";
    /** Set once the DFU start command was taken: the switch then runs its bootloader. */
    public volatile boolean bootloader;
    /** Set by a test: the bootloader never advertises, as a switch that does not come back as DfuTarg. */
    public volatile boolean hideBootloader;
    volatile SimBootloader boot;

    private long pressedAt = -1;
    private Link waitingForPress;
    final List<Link> links = new CopyOnWriteArrayList<>();
    private final Random random = new Random();

    private SimSwitch(String address) {
        this.address = address;
        device = adapter.getRemoteDevice(address);
        for (byte[] t : timers) Arrays.fill(t, (byte) 0xFF);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                connect(gatt);
            }
        });
    }

    /**
     * Call once the Application exists: turns Bluetooth on (and tells the app, as the system
     * does), grants the Bluetooth and location permissions and starts advertising.
     */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // the Application's bind creates ScannerService
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (lastService != null) lastService.stop(); // the previous test's scanner thread
        ALL.clear();
        main = new Handler(Looper.getMainLooper());
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        run(100);
        lastService = com.velravan.Application.getScannerService();
        main.post(new Runnable() {
            @Override
            public void run() {
                advertise();
                main.postDelayed(this, ADVERT_INTERVAL);
            }
        });
    }

    /** ScannerService's scan and idle times from before installInForeground(), for restoreWindows(). */
    private static long[] windows;

    /**
     * install() with an activity resumed in front and short scan windows (400 ms scan, 300 ms
     * idle), so that leaving range shows within seconds. The windows are set after install() has
     * run the looper, as the app's foreground broadcast resets them. Tests call restoreWindows() in @After.
     */
    public static void installInForeground() {
        if (windows == null) windows = new long[]{ScannerService.SCAN_TIME, ScannerService.IDLE_TIME};
        Robolectric.buildActivity(Activity.class).setup();
        install();
        ScannerService.SCAN_TIME = 400;
        ScannerService.IDLE_TIME = 300;
    }

    /** Puts back the windows installInForeground() changed. */
    public static void restoreWindows() {
        if (windows == null) return;
        ScannerService.SCAN_TIME = windows[0];
        ScannerService.IDLE_TIME = windows[1];
        windows = null;
    }

    /** Forgets every device of the app's cache, which is static and outlives each test's Application. */
    public static void forgetDevices() {
        for (BLEDevice d : BLEDeviceCache.devices()) BLEDeviceCache.deleteDevice(d.address);
    }

    /** A new switch near the phone: advertising, off, not paired, the app's current firmware. */
    public static SimSwitch place(String address) {
        SimSwitch s = new SimSwitch(address);
        ALL.add(s);
        return s;
    }

    /** Switch n (1-based, in placing order), for the launcher's commands. */
    public static SimSwitch numbered(String n) {
        int i = Integer.parseInt(n.trim()) - 1;
        if (i < 0 || i >= ALL.size()) throw new IllegalArgumentException("no switch " + n.trim() + "; " + ALL.size() + " placed");
        return ALL.get(i);
    }

    /** Runs the main looper for ms while real time passes (the app's workers sleep on their own threads). */
    public static void run(long ms) {
        run(ms, null);
    }

    /** As run(ms), but returns as soon as until holds; returns whether it did. */
    public static boolean run(long ms, BooleanSupplier until) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            SimBootloader.runStartedServices();
            if (until != null && until.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return until == null;
    }

    /** Presses the switch's button: hands out a new key to a waiting pairing request, or to one coming within 30 s. */
    public void press() {
        main.post(new Runnable() {
            @Override
            public void run() {
                Link l = waitingForPress;
                waitingForPress = null;
                if (l != null && links.contains(l)) l.notify(AUTH, newKey());
                else pressedAt = SystemClock.uptimeMillis();
            }
        });
    }

    /** Takes the switch out of range (advertising stops, links drop) or brings it back. */
    public void setNear(boolean near) {
        this.near = near;
        if (!near) dropLinks();
    }

    public boolean isKeySet() {
        return key != null;
    }

    /** One line for the launcher's `switches`. */
    public String describe() {
        StringBuilder t = new StringBuilder();
        for (byte[] timer : timers) t.append(' ').append(hex(timer));
        return address + (near ? " near" : " away") + (bootloader ? " bootloader" : "") + " on=" + on
                + " inverted=" + inverted + " key=" + (key != null ? "set" : "none") + " version=" + version
                + " timers:" + t;
    }

    /**
     * Leaves this switch paired with the app as the add-device wizard does: AddNewDeviceStep5 maps
     * the scanned holder into a new BLEDevice, runs BLECoordinator.authDevice, the user presses the
     * button after onWriteComplete, and onComplete stores the key (setAuthKey, putKeyForAddress,
     * vHolder.add(true)); the last step (AddNewDeviceStep15 → AddNewDevice.deliverDevice) ends in
     * BLEDeviceCache.addDevice. Returns the cached device once its pairing session has closed, or
     * null if pairing failed. Afterwards the scanner sees the device as cached, and
     * ScannerService.timeUpdate soon syncs its clock over BLE on its own.
     */
    public BLEDevice pairWithApp(String name) {
        final BLEDevice dev = new BLEDevice();
        dev.mapFromRealDevice(new BLEHolder(address, rssi, advert(), device));
        final byte[][] got = {null};
        final boolean[] done = {false};
        BLECoordinator.authDevice(dev, new IAuthListener() {
            @Override
            public void onWriteComplete() {
                press();
            }

            @Override
            public void onComplete(byte[] k) {
                got[0] = k;
                done[0] = true;
            }

            @Override
            public void onFail() {
                done[0] = true;
            }
        });
        run(20000, () -> done[0]);
        if (got[0] == null) return null;
        dev.setAuthKey(got[0]);
        BLEDeviceCache.putKeyForAddress(got[0], address);
        dev.vHolder.add(true);
        dev.name = name;
        BLEDeviceCache.addDevice(dev);
        run(3000, () -> !dev.isConnected());
        return BLEDeviceCache.getByAddress(address);
    }

    // ---- the device side ----------------------------------------------------------------------

    private static void advertise() {
        if (adapter == null || adapter.getBluetoothLeScanner() == null) return;
        Set<ScanCallback> callbacks;
        try {
            callbacks = new HashSet<>(((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner())).getScanCallbacks());
        } catch (RuntimeException busy) { // the scanner thread started or stopped a scan meanwhile
            return;
        }
        for (SimSwitch s : ALL) {
            if (!s.near || s.bootloader && s.hideBootloader) continue;
            ScanResult r = new ScanResult(s.device, ScanRecord.parseFromBytes(s.advert()), s.rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback cb : callbacks) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
    }

    /** The advertising record: flags, maker data, the 1523 service UUID, then state and timer bytes at [56], [57]. */
    byte[] advert() {
        byte[] r = new byte[62];
        if (bootloader) { // the bootloader only names itself
            byte[] name = "\u0008\u0009DfuTarg".getBytes();
            System.arraycopy(new byte[]{2, 1, 6}, 0, r, 0, 3);
            System.arraycopy(name, 0, r, 3, name.length);
            return r;
        }
        System.arraycopy(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x59, 0x00}, 0, r, 0, 7);
        r[30] = 0x11;
        r[31] = 0x07;
        ByteBuffer.wrap(r, 32, 16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(PRI.getLeastSignificantBits()).putLong(PRI.getMostSignificantBits());
        System.arraycopy(new byte[]{0x09, (byte) 0xFF, 0x59, 0x00}, 0, r, 48, 4);
        r[56] = (byte) ((on ? 1 : 0) | battery << 1 | (timeSync ? 0x10 : 0) | (inverted ? 0x20 : 0));
        for (int i = 0; i < 3; i++) {
            if (isSet(timers[i])) r[57] |= 1 << i;
        }
        return r;
    }

    private void connect(BluetoothGatt gatt) {
        final ShadowBluetoothGatt sg = shadowOf(gatt);
        final Link link = new Link(gatt, sg.getGattCallback());
        sg.setGattCallback(link);
        if (bootloader) {
            sg.addDiscoverableService(SimBootloader.service());
        } else {
            addServices(sg);
        }
        link.later(() -> {
            if (near) {
                links.add(link);
                sg.notifyConnection(address);
            } else {
                link.app.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
            }
        });
    }

    private void addServices(ShadowBluetoothGatt sg) {
        BluetoothGattService pri = new BluetoothGattService(PRI, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{STATE, TIMER, AUTH}) pri.addCharacteristic(notifying(u));
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(INFO, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        info.setValue(version.getBytes());
        pri.addCharacteristic(info);
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(notifying(DFU_CTRL));
        sg.addDiscoverableService(pri);
        sg.addDiscoverableService(dfu);
    }

    static BluetoothGattCharacteristic notifying(UUID u) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Lost link: every open connection ends with a supervision timeout (status 8). */
    private void dropLinks() {
        for (final Link l : links) {
            links.remove(l);
            l.later(() -> l.app.onConnectionStateChange(l.gatt, 8, BluetoothGatt.STATE_DISCONNECTED));
        }
    }

    /** Takes one written command, changes state, and returns the notification to send, or null. */
    byte[] handle(Link link, UUID ch, byte[] v) {
        if (ch.equals(DFU_CTRL)) {
            if (v.length >= 2 && v[0] == 0x01 && v[1] == 0x04) { // START_DFU: reboot into the bootloader
                main.postDelayed(this::enterBootloader, 500);
            }
            return null;
        }
        if (v.length < 5) return null;
        byte op = v[4];
        if (ch.equals(AUTH) && op == 0x01) { // new key: only for a button press
            if (pressedAt >= 0 && SystemClock.uptimeMillis() - pressedAt < 30000) {
                pressedAt = -1;
                return newKey();
            }
            waitingForPress = link;
            return null;
        }
        if (!Arrays.equals(Arrays.copyOf(v, 4), key == null ? new byte[4] : signature(v, key))) {
            return new byte[]{0x20, op, AUTH_FAIL};
        }
        try {
            if (ch.equals(AUTH) && op == 0x02) { // factory reset
                key = null;
                on = inverted = false;
                timeSync = true;
                for (byte[] t : timers) Arrays.fill(t, (byte) 0xFF);
            } else if (ch.equals(STATE) && op == 0x01) {
                on = v[5] != 0;
            } else if (ch.equals(STATE) && op == 0x03) {
                inverted = v[5] != 0;
            } else if (ch.equals(TIMER) && op == 0x01) { // clock: HH MM day
                timeSync = false;
            } else if (ch.equals(TIMER) && op == 0x03) {
                System.arraycopy(v, 6, timers[v[5]], 0, 8);
            } else if (ch.equals(TIMER) && op == 0x04) {
                Arrays.fill(timers[v[5]], (byte) 0xFF);
            } else if (ch.equals(TIMER) && op == 0x05) {
                ByteBuffer b = ByteBuffer.allocate(12).put(new byte[]{0x20, op, OK, v[5]}).put(timers[v[5]]);
                return b.array();
            } else {
                return new byte[]{0x20, op, BAD_REQUEST};
            }
        } catch (IndexOutOfBoundsException e) { // short command or slot id out of 0..2
            return new byte[]{0x20, op, BAD_REQUEST};
        }
        return new byte[]{0x20, op, OK};
    }

    /** Reboots into the bootloader (SimBootloader), which advertises as DfuTarg. */
    void enterBootloader() {
        boot = new SimBootloader(this);
        bootloader = true;
        dropLinks();
        shadowOf(device).setName("DfuTarg");
    }

    private byte[] newKey() {
        byte[] k = new byte[4];
        do random.nextBytes(k); while (Arrays.equals(k, new byte[4]));
        key = k;
        return new byte[]{0x20, 0x01, OK, k[0], k[1], k[2], k[3]};
    }

    /** The protocol's signature: a hash over op|args|key, little-endian. */
    static byte[] signature(byte[] command, byte[] key) {
        byte[] d = new byte[command.length];
        System.arraycopy(command, 4, d, 0, command.length - 4);
        System.arraycopy(key, 0, d, command.length - 4, 4);
        int x = d[0] << 7;
        for (byte b : d) x = 1000003 * x ^ (b & 0xFF) ^ d.length;
        if (x == -1) x = -2;
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(x).array();
    }

    private static boolean isSet(byte[] timer) {
        for (int i = 0; i < 4; i++) if (timer[i] != (byte) 0xFF) return true;
        return false;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-1212-efde-1523-785feabcd123", id));
    }

    /**
     * One GATT connection. The shadow calls it inside the app's gatt calls; it takes in the write
     * at once and hands every callback on to the app's own callback later, in order.
     */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> subscribed = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** Delivers r after the radio's delay; a closed gatt gets nothing more. */
        void later(final Runnable r) {
            main.postDelayed(() -> {
                if (!shadowOf(gatt).isClosed()) r.run();
            }, LATENCY);
        }

        void notify(final UUID ch, final byte[] value) {
            later(() -> {
                BluetoothGattCharacteristic c = gatt.getService(ch.equals(DFU_CTRL) ? DFU_SERVICE : PRI).getCharacteristic(ch);
                if (!subscribed.contains(ch)) return;
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && !links.remove(this)) return; // already dropped
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(d.getCharacteristic().getUuid());
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            SimBootloader b = boot;
            byte[] v = c.getValue().clone();
            byte[] reply = b != null ? b.handle(this, c.getUuid(), v) : handle(this, c.getUuid(), v);
            later(() -> app.onCharacteristicWrite(g, c, status));
            if (reply != null) notify(b != null ? DFU_CTRL : c.getUuid(), reply);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] value, final int status) {
            later(() -> app.onCharacteristicRead(g, c, value, status));
        }
    }
}
