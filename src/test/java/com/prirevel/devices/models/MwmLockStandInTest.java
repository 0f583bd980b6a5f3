package com.prirevel.devices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallanor.stubs.devices.MwmGattStandIn;
import com.gallanor.stubs.server.LockSecrets;
import com.gallanor.stubs.server.StubServer;
import com.prirevel.devices.interfaces.ConfigurableDevice;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.standin.MwmLockStandIn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unlock, lock and the settings of a stand-in V2 (MWM) lock, through DLDevice and BluetoothLeEkeyService. */
@RunWith(RobolectricTestRunner.class)
public class MwmLockStandInTest extends StandInLockHarness {

    private static final String MAC = "D0:AA:BB:CC:DD:01";
    private MwmLockStandIn lock;

    @Before
    public void setUp() throws Exception {
        startServer();
        StubServer.seedLockV2(OWNER, MAC, 10, "v2.2.0", "Back door", null);
        // Built with the server's slek for this MAC, so the lock and the keys the server hands out
        // share one secret.
        lock = new MwmLockStandIn(MAC, LockSecrets.of(MAC).slek);
        // The PLCIRS array from keysOf is turned into text and re-read as an org.json JSONArray,
        // the type parseJson2DLKeysList takes; only the first parsed key is used.
        inRange(new MwmGattStandIn(lock), DLV2Key.parseJson2DLKeysList(
                new JSONArray(StubServer.keysOf(OWNER).getAsJsonArray("PLCIRS").toString())).iterator().next());
    }

    @Test
    public void unlockLockAndSettings() {
        assertTrue(lock.latched);
        assertEquals(DLDevice.LockState.LATCHED, ((MWMLock) device).getLockState());

        assertEquals(DanaDevice.Status.OKAY, operate(s -> ((LockableDevice) device).unlock(s::set)));
        assertFalse(lock.latched);
        // seen() passes the model the advertisement taken after the unlock, and UNLATCHED is
        // expected from it.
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
                        // The map is stored before the status because operate stops waiting as
                        // soon as the status is non-null.
                        read.set(map);
                        s.set(status);
                    }
                })));
        assertNotNull(read.get());
        assertEquals(Integer.valueOf(3), read.get().get(LockSetting.SPEED));
        assertEquals(Integer.valueOf(30), read.get().get(LockSetting.AUTO_LOCK_TIMER));
        // BRAKE_AND_GO_BACK was never saved, yet it is read back as 0, since every valid setting
        // is requested.
        assertEquals(Integer.valueOf(0), read.get().get(LockSetting.BRAKE_AND_GO_BACK));
    }
}
