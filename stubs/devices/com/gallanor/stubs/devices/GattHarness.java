/*
 * Stand-in for the radio between the phone and real BLE devices (part of stubs/devices, not of
 * the app), on Robolectric's Bluetooth shadows: it switches the adapter on and makes the scan
 * results the stand-in devices advertise (ScanRecord.parseFromBytes, @hide, by reflection).
 * StandInDevice holds the link side.
 */
package com.gallanor.stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

public final class GattHarness {

    private GattHarness() {
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static void enableAdapter() {
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter()).setEnabled(true);
    }

    /** The raw advertisement: flags, the complete local name (when it fits), the manufacturer data. */
    static byte[] advertisementBytes(String name, byte[] manufacturerData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (manufacturerData != null) {
            out.write(manufacturerData.length + 1);
            out.write(0xFF);
            out.write(manufacturerData, 0, manufacturerData.length);
        }
        if (name != null && out.size() + 2 + name.length() <= 31) {
            byte[] n = name.getBytes(StandardCharsets.US_ASCII);
            out.write(n.length + 1);
            out.write(0x09);
            out.write(n, 0, n.length);
        }
        return out.toByteArray();
    }

    /** What a scan reports for the device now. */
    public static ScanResult scanResult(StandInDevice device) {
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            ScanRecord record = (ScanRecord) parse.invoke(null, advertisementBytes(device.name, device.manufacturerData()));
            BluetoothDevice d = adapter().getRemoteDevice(device.mac);
            return new ScanResult(d, record, device.rssi, SystemClock.elapsedRealtimeNanos());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the device's result out of the scanner: scans started later do not report it. */
    static void forget(StandInDevice device) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null) {
            Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
            results.removeIf(r -> r.getDevice().getAddress().equalsIgnoreCase(device.mac));
        }
    }

    /**
     * Replaces the device's result in the scanner (scans started later get it) and hands it to
     * the scans running now, posted to the main looper.
     */
    static void advertise(StandInDevice device) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        final ScanResult result = scanResult(device);
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        Set<ScanResult> results = ReflectionHelpers.getField(shadow, "scanResults");
        for (ScanResult r : new ArrayList<>(results)) {
            if (r.getDevice().getAddress().equalsIgnoreCase(device.mac)) {
                results.remove(r);
            }
        }
        shadow.addScanResult(result);
        Handler main = new Handler(Looper.getMainLooper());
        for (final ScanCallback callback : new ArrayList<>(shadow.getScanCallbacks())) {
            main.post(() -> callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }
}
