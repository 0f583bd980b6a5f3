package com.prirevel.devices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.gallanor.stubs.devices.GattHarness;
import com.gallanor.stubs.devices.StandInDevice;
import com.gallanor.stubs.server.StubServer;
import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.blescans.DLBleScanData;
import com.prirevel.keys.DLKey;
import com.welviro.dmi.ShadowDmi;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.robolectric.Robolectric;

/** A stand-in lock in range of DLDevice and BluetoothLeEkeyService, with its own server; the library's steps as the app takes them. */
abstract class StandInLockHarness {

    static final String OWNER = "owner@example.com";

    StubServer server;
    BluetoothLeEkeyService service;
    StandInDevice radio;
    DLKey key;
    DLDevice device;
    private int disconnects;

    /** The server with its owner, before the lock is seeded. */
    void startServer() throws java.io.IOException {
        ShadowDmi.reset();
        server = StubServer.start(0, 0);
        StubServer.seedUser(OWNER, "secret123");
    }

    /** The lock in range, the service up, the key's device seen. */
    void inRange(StandInDevice radio, DLKey key) {
        this.radio = radio;
        this.key = key;
        radio.putInRange();
        service = Robolectric.setupService(BluetoothLeEkeyService.class);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnects++;
            }
        }, new IntentFilter(BluetoothLeEkeyService.BLE_DISCONNECTED));
        device = DLDevice.getDevice(key);
        seen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app sees the lock's current advertisement, as a scan would give it. */
    void seen() {
        ScanResult r = GattHarness.scanResult(radio);
        device.touch(DLBleScanData.parseData(r.getScanRecord().getBytes(), r.getDevice()), r.getRssi(), r.getDevice().getAddress());
    }

    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Connects as the app does, runs one operation, disconnects (the lock ends the link); the operation's status. */
    DanaDevice.Status operate(Consumer<AtomicReference<DanaDevice.Status>> operation) {
        int before = disconnects;
        AtomicReference<BluetoothLeEkeyService.BleStatus> ble = new AtomicReference<>();
        service.bleConnect(device.getMacAddress(), key.getType(), ble::set);
        idleUntil(() -> ble.get() != null);
        assertEquals(BluetoothLeEkeyService.BleStatus.Connected, ble.get());
        AtomicReference<DanaDevice.Status> status = new AtomicReference<>();
        operation.accept(status);
        idleUntil(() -> status.get() != null);
        service.bleDisconnect();
        idleUntil(() -> disconnects > before);
        assertFalse(radio.isLinked());
        return status.get();
    }
}
