/*
 * Stand-in for the Estimote SDK (com.estimote:sdk), which is not served. Only the members the app
 * calls are here. Ranging scans over the phone's Bluetooth LE scanner for iBeacon advertisements
 * of the region's proximity UUID; each scan period reports the beacons heard in it (an empty list
 * when none is in range), on the main thread, as the SDK does.
 */
package com.estimote.coresdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconManager {

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private static final long SCAN_PERIOD_MS = 1000;
    /** iBeacon: Apple's company id, then type 0x02 and length 0x15 (UUID, major, minor, measured power). */
    private static final int IBEACON_COMPANY = 0x004C;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BeaconRegion, Runnable> rangedRegions = new HashMap<>();
    private final Map<BeaconRegion, ScanCallback> scans = new HashMap<>();
    private final Context context;
    private BeaconRangingListener rangingListener;

    public BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setRangingListener(BeaconRangingListener listener) {
        rangingListener = listener;
    }

    /** The service is ready at once; the callback comes on the main thread. */
    public void connect(final ServiceReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    public void startRanging(final BeaconRegion region) {
        if (rangedRegions.containsKey(region)) {
            return;
        }
        final Map<String, Beacon> heard = new LinkedHashMap<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Beacon beacon = iBeacon(result);
                if (beacon != null && region.matches(beacon)) {
                    heard.put(beacon.getMajor() + ":" + beacon.getMinor(), beacon);
                }
            }
        };
        Runnable scan = new Runnable() {
            @Override
            public void run() {
                List<Beacon> beacons = new ArrayList<>(heard.values());
                heard.clear();
                if (rangingListener != null) {
                    rangingListener.onBeaconsDiscovered(region, beacons);
                }
                handler.postDelayed(this, SCAN_PERIOD_MS);
            }
        };
        rangedRegions.put(region, scan);
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scans.put(region, callback);
            scanner.startScan(callback);
        }
        handler.postDelayed(scan, SCAN_PERIOD_MS);
    }

    public void stopRanging(BeaconRegion region) {
        Runnable scan = rangedRegions.remove(region);
        if (scan != null) {
            handler.removeCallbacks(scan);
        }
        ScanCallback callback = scans.remove(region);
        BluetoothLeScanner scanner = scanner();
        if (callback != null && scanner != null) {
            scanner.stopScan(callback);
        }
    }

    /** Stops every ranging still running; the service is left. */
    public void disconnect() {
        for (BeaconRegion region : new ArrayList<>(rangedRegions.keySet())) {
            stopRanging(region);
        }
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    /** The beacon an advertisement announces, or null if it is no iBeacon. */
    private static Beacon iBeacon(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(IBEACON_COMPANY);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(b.getLong(), b.getLong());
        int major = b.getShort() & 0xFFFF;
        int minor = b.getShort() & 0xFFFF;
        return new Beacon(uuid, major, minor, b.get(), result.getRssi());
    }
}
