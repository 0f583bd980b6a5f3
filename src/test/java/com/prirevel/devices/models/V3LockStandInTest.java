package com.prirevel.devices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.gallanor.stubs.devices.DmiLockStandIn;
import com.gallanor.stubs.devices.GattHarness;
import com.gallanor.stubs.server.StubServer;
import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.blescans.DLBleScanData;
import com.prirevel.devices.interfaces.ConfigurableDevice;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLKey;
import com.prirevel.keys.DLV3Key;
import com.welviro.dmi.ShadowDmi;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unlock, lock and the settings of a stand-in V3 lock, through DLDevice and BluetoothLeEkeyService. */
@RunWith(RobolectricTestRunner.class)
public class V3LockStandInTest {

    private static final String OWNER = "owner@example.com";
    private static final String SERIAL = "9b:61:86:d5:76:8a";
    private static final String MAC = "C0:9B:61:86:D5:76";

    private StubServer server;
    private BluetoothLeEkeyService service;
    private DmiLockStandIn lock;
    private DLDevice device;
    private int disconnects;

    @Before
    public void setUp() throws Exception {
        ShadowDmi.reset();
        server = StubServer.start(0, 0);
        StubServer.seedUser(OWNER, "secret123");
        StubServer.seedLockV3(OWNER, SERIAL, "pelratro", "Front door");
        DLKey key = DLV3Key.parseJson3DLKeysList(new JSONArray(StubServer.keysOf(OWNER).getAsJsonArray("keys").toString()))
                .iterator().next();

        lock = DmiLockStandIn.fromServer(SERIAL, MAC);
        lock.putInRange();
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
    private void seen() {
        ScanResult r = GattHarness.scanResult(lock);
        device.touch(DLBleScanData.parseData(r.getScanRecord().getBytes(), r.getDevice()), r.getRssi(), r.getDevice().getAddress());
    }

    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Connects as the app does, runs one operation, disconnects (the lock ends the link); the operation's status. */
    private DanaDevice.Status operate(Consumer<AtomicReference<DanaDevice.Status>> operation) {
        int before = disconnects;
        AtomicReference<BluetoothLeEkeyService.BleStatus> ble = new AtomicReference<>();
        service.bleConnect(device.getMacAddress(), DLKey.DLKeyType.V3, ble::set);
        idleUntil(() -> ble.get() != null);
        assertEquals(BluetoothLeEkeyService.BleStatus.Connected, ble.get());
        AtomicReference<DanaDevice.Status> status = new AtomicReference<>();
        operation.accept(status);
        idleUntil(() -> status.get() != null);
        service.bleDisconnect();
        idleUntil(() -> disconnects > before);
        assertFalse(lock.isLinked());
        return status.get();
    }

    @Test
    public void unlockLockAndSettings() {
        assertTrue(lock.locked);
        assertEquals(DLDevice.LockState.LATCHED, ((DMILock) device).getLockState());

        assertEquals(DanaDevice.Status.OKAY, operate(s -> ((LockableDevice) device).unlock(s::set)));
        assertFalse(lock.locked);
        seen();
        assertEquals(DLDevice.LockState.UNLATCHED, ((DMILock) device).getLockState());

        assertEquals(DanaDevice.Status.OKAY, operate(s -> ((LockableDevice) device).lock(s::set)));
        assertTrue(lock.locked);

        Map<LockSetting, Integer> settings = new HashMap<>();
        settings.put(LockSetting.SPEED, 3);
        settings.put(LockSetting.AUTO_LOCK_TIMER, 30);
        assertEquals(DanaDevice.Status.OKAY, operate(s -> ((ConfigurableDevice) device).saveLockSettings(settings, s::set)));
        assertEquals(Integer.valueOf(30), lock.settings.get(DmiLockStandIn.AUTO_LATCH));

        AtomicReference<Map<LockSetting, Integer>> read = new AtomicReference<>();
        assertEquals(DanaDevice.Status.OKAY, operate(s -> ((ConfigurableDevice) device).getLockSettings(
                ((ConfigurableDevice) device).getValidLockSettings(), new DanaDevice.SettingsContinuation() {
                    @Override
                    public void run(DanaDevice.Status status, Map<LockSetting, Integer> map) {
                        read.set(map);
                        s.set(status);
                    }
                })));
        assertNotNull(read.get());
        assertEquals(Integer.valueOf(3), read.get().get(LockSetting.SPEED));
        assertEquals(Integer.valueOf(30), read.get().get(LockSetting.AUTO_LOCK_TIMER));
        assertEquals(Integer.valueOf(0), read.get().get(LockSetting.BRAKE_AND_GO_BACK));
    }

    @Test
    public void keyOfAnotherEnrolmentIsRefused() {
        // the lock was enrolled anew elsewhere: the server's login token no longer verifies
        lock.secret = new byte[16];
        AtomicReference<Integer> calls = new AtomicReference<>(0);
        DanaDevice.Status status = operate(s -> ((LockableDevice) device).unlock(st -> {
            calls.set(calls.get() + 1);
            s.set(st);
        }));
        assertTrue(status != DanaDevice.Status.OKAY);
        assertEquals(Integer.valueOf(1), calls.get());
        assertTrue(lock.locked);
    }
}
