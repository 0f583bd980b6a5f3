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

import com.gallanor.stubs.devices.MwmGattStandIn;
import com.gallanor.stubs.devices.GattHarness;
import com.gallanor.stubs.server.LockSecrets;
import com.gallanor.stubs.server.StubServer;
import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.blescans.DLBleScanData;
import com.prirevel.devices.interfaces.ConfigurableDevice;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLKey;
import com.prirevel.keys.DLV2Key;
import com.prirevel.standin.MwmLockStandIn;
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

/** Unlock, lock and the settings of a stand-in V2 (MWM) lock, through DLDevice and BluetoothLeEkeyService. */
@RunWith(RobolectricTestRunner.class)
public class MwmLockStandInTest {

    private static final String OWNER = "owner@example.com";
    private static final String MAC = "D0:AA:BB:CC:DD:01";

    private StubServer server;
    private BluetoothLeEkeyService service;
    private MwmLockStandIn lock;
    private MwmGattStandIn radio;
    private DLKey key;
    private DLDevice device;
    private int disconnects;

    @Before
    public void setUp() throws Exception {
        ShadowDmi.reset();
        server = StubServer.start(0, 0);
        StubServer.seedUser(OWNER, "secret123");
        StubServer.seedLockV2(OWNER, MAC, 10, "v2.2.0", "Back door", null);
        key = DLV2Key.parseJson2DLKeysList(new JSONArray(StubServer.keysOf(OWNER).getAsJsonArray("PLCIRS").toString()))
                .iterator().next();

        lock = new MwmLockStandIn(MAC, LockSecrets.of(MAC).slek);
        radio = new MwmGattStandIn(lock);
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
    private void seen() {
        ScanResult r = GattHarness.scanResult(radio);
        device.touch(DLBleScanData.parseData(r.getScanRecord().getBytes(), r.getDevice()), r.getRssi(), r.getDevice().getAddress());
    }

    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Connects as the app does, runs one operation, disconnects; the operation's status. */
    private DanaDevice.Status operate(Consumer<AtomicReference<DanaDevice.Status>> operation) {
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

    @Test
    public void unlockLockAndSettings() {
        assertTrue(lock.latched);
        assertEquals(DLDevice.LockState.LATCHED, ((MWMLock) device).getLockState());

        assertEquals(DanaDevice.Status.OKAY, operate(s -> ((LockableDevice) device).unlock(s::set)));
        assertFalse(lock.latched);
        seen();
        assertEquals(DLDevice.LockState.UNLATCHED, ((MWMLock) device).getLockState());

        assertEquals(DanaDevice.Status.OKAY, operate(s -> ((LockableDevice) device).lock(s::set)));
        assertTrue(lock.latched);

        Map<LockSetting, Integer> settings = new HashMap<>();
        settings.put(LockSetting.SPEED, 3);
        settings.put(LockSetting.AUTO_LOCK_TIMER, 30);
        assertEquals(DanaDevice.Status.OKAY, operate(s -> ((ConfigurableDevice) device).saveLockSettings(settings, s::set)));
        assertEquals(Integer.valueOf(30), lock.settings.get(LockSetting.AUTO_LOCK_TIMER));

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
}
