/*
 * Stand-in for the switch's bootloader (host side, for Robolectric runs only). After the DFU start
 * command SimSwitch reboots into this part: it advertises as "DfuTarg" and answers Nordic's legacy
 * DFU (service 1530: control point 1531 with notifications, packet 1532) in the order the DFU
 * library's LegacyDfuImpl drives it: start with the three image sizes, init packet, optional packet
 * receipt notifications, the image, validate (CRC-16 of the image against the init packet's last two
 * bytes), activate and reset. It keeps the image and boots it: the switch comes back with the
 * image's version on INFO and, as after an update, without key, timers or inverted setting. The
 * placeholder images in res/raw begin with their version string ("SMv2.32.3", "SMv2.2.1"),
 * NUL-padded to a whole word; the version is read up to the first NUL. Their init packets have the
 * legacy layout (little-endian): device type FFFF, revision FFFF, application version FFFFFFFF, one
 * softdevice FFFE (any), CRC-16 of the image.
 *
 * It also runs the DfuService the app starts, in tests that pump the looper with SimSwitch.run (the
 * launcher starts services itself): Robolectric only records a started service, so each DfuService
 * intent is given to a new service instance (create, then onStartCommand, which hands the intent to
 * IntentService's own worker thread, as Android does). The library reads a zip package
 * with ArchiveInputStream, which names each entry by its canonical path less one character and so
 * assumes Android's working directory "/"; under the JVM the working directory is the project, so
 * every entry misses. The package from res/raw is therefore unpacked here as the manifest names its
 * application image and init packet, and those two files are handed to the library instead.
 */
package com.velravan.sim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velravan.services.DfuService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

public class SimBootloader {
    static final UUID PACKET = SimSwitch.uuid(0x1532);
    /** Legacy DFU: response and receipt op codes, status codes. */
    private static final byte RESPONSE = 0x10, RECEIPT = 0x11, SUCCESS = 1, NOT_SUPPORTED = 3, SIZE_EXCEEDED = 4, CRC_ERROR = 5;
    private static final Set<Intent> started = Collections.newSetFromMap(new IdentityHashMap<>());

    private final SimSwitch sw;
    private final ByteArrayOutputStream init = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();
    /** The op code whose data the packet characteristic takes next (1 sizes, 2 init packet, 3 image), else 0. */
    private int expecting, imageSize, receiptEvery, packets;

    SimBootloader(SimSwitch sw) {
        this.sw = sw;
    }

    static BluetoothGattService service() {
        BluetoothGattService dfu = new BluetoothGattService(SimSwitch.DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(SimSwitch.notifying(SimSwitch.DFU_CTRL));
        dfu.addCharacteristic(new BluetoothGattCharacteristic(PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return dfu;
    }

    /** Takes one write to the control point or the packet characteristic; returns the notification to send, or null. */
    byte[] handle(SimSwitch.Link link, UUID ch, byte[] v) {
        if (ch.equals(PACKET)) return packet(v);
        switch (v[0]) {
            case 1: // start DFU: the image sizes follow
                expecting = 1;
                return null;
            case 2: // init packet: 00 starts it, 01 ends it
                if (v[1] == 0) {
                    init.reset();
                    expecting = 2;
                    return null;
                }
                expecting = 0;
                return response(2, SUCCESS);
            case 3: // receive the image
                image.reset();
                packets = 0;
                expecting = 3;
                return null;
            case 4: // validate
                byte[] p = init.toByteArray();
                boolean ok = p.length >= 2 && crc16(image.toByteArray()) == ((p[p.length - 2] & 0xFF) | (p[p.length - 1] & 0xFF) << 8);
                return response(4, ok ? SUCCESS : CRC_ERROR);
            case 5: // activate and reset
            case 6: // reset
                reboot(link, v[0] == 5);
                return null;
            case 8: // packet receipt notification every N packets
                receiptEvery = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
                return null;
            default:
                return response(v[0], NOT_SUPPORTED);
        }
    }

    private byte[] packet(byte[] v) {
        if (expecting == 1) { // softdevice, bootloader and application sizes: this stand-in takes applications only
            ByteBuffer sizes = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            imageSize = sizes.getInt(8);
            expecting = 0;
            return response(1, sizes.getInt(0) == 0 && sizes.getInt(4) == 0 ? SUCCESS : NOT_SUPPORTED);
        }
        if (expecting == 2) init.write(v, 0, v.length);
        if (expecting != 3) return null;
        image.write(v, 0, v.length);
        packets++;
        if (image.size() >= imageSize) {
            expecting = 0;
            return response(3, image.size() == imageSize ? SUCCESS : SIZE_EXCEEDED);
        }
        if (receiptEvery > 0 && packets % receiptEvery == 0) {
            return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(RECEIPT).putInt(image.size()).array();
        }
        return null;
    }

    /** Drops the link and boots the application: the new image after activation, else the old one. */
    private void reboot(final SimSwitch.Link link, final boolean activate) {
        sw.links.remove(link);
        link.later(() -> link.app.onConnectionStateChange(link.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED));
        SimSwitch.main.postDelayed(() -> {
            if (activate) {
                byte[] img = image.toByteArray();
                int end = 0;
                while (end < img.length && img[end] != 0) end++;
                sw.version = new String(img, 0, end, StandardCharsets.US_ASCII);
                sw.key = null;
                sw.inverted = false;
                sw.timeSync = true;
                for (byte[] t : sw.timers) Arrays.fill(t, (byte) 0xFF);
            }
            sw.boot = null;
            sw.bootloader = false;
            shadowOf(sw.device).setName(null);
        }, 500);
    }

    private static byte[] response(int op, byte status) {
        return new byte[]{RESPONSE, (byte) op, status};
    }

    /** CRC-16/CCITT, initial value FFFF, as the legacy init packet carries it. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** Runs each DfuService the app has started since the last call (see the top of this file). */
    static void runStartedServices() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (!started.add(intent) || intent.getComponent() == null
                    || !DfuService.class.getName().equals(intent.getComponent().getClassName())) continue;
            Intent own = withPackageUnpacked(intent);
            // Not the controller's startCommand: that runs onHandleIntent on the calling thread.
            Robolectric.buildIntentService(DfuService.class, own).create().get().onStartCommand(own, 0, 1);
        }
    }

    /**
     * A DfuService intent that names a zip package in res/raw, handing the library the package's
     * application image and init packet as files instead (see the top of this file); any other
     * intent as it is.
     */
    public static Intent withPackageUnpacked(Intent intent) {
        int res = intent.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0);
        if (res == 0) return intent;
        Map<String, File> files = unpack(res);
        Intent own = new Intent(intent);
        own.removeExtra(DfuBaseService.EXTRA_FILE_RES_ID);
        return own.putExtra(DfuBaseService.EXTRA_FILE_MIME_TYPE, DfuBaseService.MIME_TYPE_OCTET_STREAM)
                .putExtra(DfuBaseService.EXTRA_FILE_TYPE, DfuBaseService.TYPE_APPLICATION)
                .putExtra(DfuBaseService.EXTRA_FILE_PATH, files.get("bin_file").getPath())
                .putExtra(DfuBaseService.EXTRA_INIT_FILE_PATH, files.get("dat_file").getPath());
    }

    /** The application's bin_file and dat_file of a Nordic DFU zip, written to temporary files. */
    private static Map<String, File> unpack(int res) {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getResources().openRawResource(res))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), zip.readAllBytes());
            JsonObject app = JsonParser.parseString(new String(entries.get("manifest.json"), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("manifest").getAsJsonObject("application");
            Map<String, File> files = new HashMap<>();
            for (String key : new String[]{"bin_file", "dat_file"}) {
                File f = File.createTempFile("dfu", key);
                f.deleteOnExit();
                Files.write(f.toPath(), entries.get(app.get(key).getAsString()));
                files.put(key, f);
            }
            return files;
        } catch (IOException e) {
            throw new IllegalStateException("DFU package " + res, e);
        }
    }
}
