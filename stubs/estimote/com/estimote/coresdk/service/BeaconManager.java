/*
 * Stand-in for the Estimote SDK (com.estimote:sdk), which is not served. Only the members the app
 * calls are here. There are no beacons here: while ranging, each scan period reports an empty
 * list, on the main thread, as the SDK does when nothing is in range.
 */
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private static final long SCAN_PERIOD_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BeaconRegion, Runnable> rangedRegions = new HashMap<>();
    private BeaconRangingListener rangingListener;

    public BeaconManager(Context context) {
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
        Runnable scan = new Runnable() {
            @Override
            public void run() {
                if (rangingListener != null) {
                    rangingListener.onBeaconsDiscovered(region, new ArrayList<Beacon>());
                }
                handler.postDelayed(this, SCAN_PERIOD_MS);
            }
        };
        rangedRegions.put(region, scan);
        handler.postDelayed(scan, SCAN_PERIOD_MS);
    }

    public void stopRanging(BeaconRegion region) {
        Runnable scan = rangedRegions.remove(region);
        if (scan != null) {
            handler.removeCallbacks(scan);
        }
    }
}
