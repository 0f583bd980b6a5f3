/*
 * Stand-in for the radio side of a real BLE device (part of stubs/devices, not of the app): the
 * base of every stand-in device (DMI lock, Danapad, bridge, MWM lock). It answers the app's
 * connectGatt through Robolectric's BluetoothDevice/BluetoothGatt shadows: the device's GATT
 * services are offered for discovery, and EVERY callback the app gets is posted to the main
 * looper (Robolectric's BluetoothGatt shadow calls back inside the app's own call, which the
 * app's write pump and watchdog do not survive). A subclass gives its services, reads what the
 * app writes and answers with notifyApp.
 */
package com.gallanor.stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class StandInDevice {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFICATION_SIZE = 20;

    public final String mac;
    public final String name;
    public int rssi = -60;

    protected final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** Failure knob: the status the next link reports instead of connecting (e.g. 133), 0 = connect. */
    public int failNextConnectWith;

    protected StandInDevice(String mac, String name) {
        this.mac = mac.toUpperCase();
        this.name = name;
    }

    /** The device's GATT services, built anew for each link; none for a device that only advertises. */
    protected List<BluetoothGattService> buildServices() {
        return Collections.emptyList();
    }

    /** Bytes the app wrote to one of the device's characteristics (a copy of them). */
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    /** The advertisement's manufacturer-specific data from the company id on, or null for none. */
    protected abstract byte[] manufacturerData();

    protected void onLinkUp() {
    }

    protected void onLinkDown() {
    }

    /** A service with a write characteristic and a notify/indicate characteristic that has a CCCD. */
    public static BluetoothGattService uartService(UUID service, UUID write, int writeProperties, UUID notify, int notifyProperties) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(write, writeProperties, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(notify, notifyProperties, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(rx);
        return s;
    }

    /** The device is in range: the adapter knows it, the app's connectGatt reaches it, scans see it. */
    public void putInRange() {
        GattHarness.enableAdapter();
        BluetoothDevice d = GattHarness.adapter().getRemoteDevice(mac);
        ShadowBluetoothDevice sd = shadowOf(d);
        if (name != null) {
            sd.setName(name);
        }
        sd.setGattConnectionInterceptor(this::onNewGattConnection);
        GattHarness.advertise(this);
    }

    /** Out of range: connects get no answer (the app's watchdog ends them) and a link drops with 8. */
    public void outOfRange() {
        shadowOf(GattHarness.adapter().getRemoteDevice(mac)).setGattConnectionInterceptor(null);
        dropLink(8);
    }

    /** Still in range and connectable, but the phone's scans miss its advertisements (a throttled or short scan). */
    public void unseenByScans() {
        GattHarness.forget(this);
    }

    /** Advertises the current state again (after a change the advertisement shows). */
    public void advertise() {
        GattHarness.advertise(this);
    }

    public boolean isLinked() {
        return gatt != null;
    }

    private void onNewGattConnection(final BluetoothGatt g) {
        final ShadowBluetoothGatt sg = shadowOf(g);
        final BluetoothGattCallback appCallback = sg.getGattCallback();
        if (failNextConnectWith != 0) {
            final int status = failNextConnectWith;
            failNextConnectWith = 0;
            main.post(() -> appCallback.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        for (BluetoothGattService s : buildServices()) {
            sg.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    sg.allowCharacteristicNotification(c);
                }
            }
        }
        // one link at a time: a new connection replaces the old one
        if (gatt != null) {
            gatt = null;
            onLinkDown();
        }
        gatt = g;
        app = appCallback;
        sg.setGattCallback(new Forwarder(g, appCallback));
        main.post(() -> {
            if (gatt == g) {
                onLinkUp();
                sg.notifyConnection(mac);
            }
        });
    }

    /** Sends bytes to the app as notifications of at most 20 bytes on the given characteristic. */
    protected void notifyApp(UUID characteristic, byte[] data) {
        final BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        for (int i = 0; i < data.length; i += NOTIFICATION_SIZE) {
            final byte[] chunk = Arrays.copyOfRange(data, i, Math.min(data.length, i + NOTIFICATION_SIZE));
            main.post(() -> {
                BluetoothGattCharacteristic c = find(g, characteristic);
                if (gatt == g && c != null) {
                    c.setValue(chunk);
                    app.onCharacteristicChanged(g, c);
                }
            });
        }
    }

    /** The device ends the link (19 = by the peer). */
    public void dropLink(final int status) {
        final BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        final BluetoothGattCallback a = app;
        gatt = null;
        onLinkDown();
        main.post(() -> a.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt g, UUID characteristic) {
        for (BluetoothGattService s : g.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** Stands between the gatt and the app's callback: the device sees the writes, the app gets posted callbacks. */
    private final class Forwarder extends BluetoothGattCallback {
        private final BluetoothGatt g;
        private final BluetoothGattCallback a;

        Forwarder(BluetoothGatt g, BluetoothGattCallback a) {
            this.g = g;
            this.a = a;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) {
                gatt = null;
                onLinkDown();
            }
            main.post(() -> a.onConnectionStateChange(gt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gt, int status) {
            main.post(() -> a.onServicesDiscovered(gt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> a.onDescriptorWrite(gt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic characteristic, int status) {
            // the value is the app's queue head: copy it before anything else runs
            byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : new byte[0];
            if (gatt == g) {
                onWrite(characteristic.getUuid(), value);
            }
            main.post(() -> a.onCharacteristicWrite(gt, characteristic, status));
        }
    }
}
