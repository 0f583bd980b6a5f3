/*
 * Checks that a V3 lock whose secret no longer matches the server's refuses an unlock. It reports
 * exactly one non-OKAY status and stays locked. fromServer builds the lock with the server's
 * secret, and the test overwrites that secret before operating.
 */
package com.prirevel.devices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallanor.stubs.devices.DmiLockStandIn;
import com.gallanor.stubs.server.StubServer;
import com.prirevel.devices.interfaces.LockableDevice;
import com.prirevel.keys.DLV3Key;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A V3 lock refuses a key of another enrolment, through DLDevice and BluetoothLeEkeyService. */
@RunWith(RobolectricTestRunner.class)
public class V3LockStandInTest extends StandInLockHarness {

    private static final String SERIAL = "9b:61:86:d5:76:8a";
    private DmiLockStandIn lock;

    @Before
    public void setUp() throws Exception {
        startServer();
        StubServer.seedLockV3(OWNER, SERIAL, "pelratro", "Front door");
        lock = DmiLockStandIn.fromServer(SERIAL, "C0:9B:61:86:D5:76");
        inRange(lock, DLV3Key.parseJson3DLKeysList(new JSONArray(StubServer.keysOf(OWNER).getAsJsonArray("keys").toString()))
                .iterator().next());
    }

    @Test
    public void keyOfAnotherEnrolmentIsRefused() {
        // the lock was enrolled anew elsewhere: the server's login token no longer verifies
        lock.secret = new byte[16];
        // Counts callbacks so that a refusal reported more than once fails the test.
        AtomicReference<Integer> calls = new AtomicReference<>(0);
        DanaDevice.Status status = operate(s -> ((LockableDevice) device).unlock(st -> {
            calls.set(calls.get() + 1);
            s.set(st);
        }));
        // Any status other than OKAY passes; the exact AFI error is not checked.
        assertTrue(status != DanaDevice.Status.OKAY);
        assertEquals(Integer.valueOf(1), calls.get());
        // The refused unlock must leave the mechanism locked.
        assertTrue(lock.locked);
    }
}
