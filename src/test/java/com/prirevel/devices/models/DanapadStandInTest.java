package com.prirevel.devices.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.gallanor.stubs.devices.DanapadStandIn;
import com.gallanor.stubs.devices.GattHarness;
import com.gallanor.stubs.server.StubServer;
import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.blescans.DLBleScanData;
import com.prirevel.keys.DLKey;
import com.prirevel.keys.DLV3Key;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.ShadowDmi;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodes;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jdeferred.Promise;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PIN codes and pairing of a stand-in Danapad, through DanaPadV3 and BluetoothLeEkeyService. */
@RunWith(RobolectricTestRunner.class)
public class DanapadStandInTest {

    private static final String OWNER = "owner@example.com";
    private static final String PAD = "4e:11:22:33:44:55";
    private static final String LOCK = "9b:61:86:d5:76:8a";

    private StubServer server;
    private BluetoothLeEkeyService service;
    private DanapadStandIn pad;
    private DanaPadV3 device;
    private int disconnects;

    @Before
    public void setUp() throws Exception {
        ShadowDmi.reset();
        server = StubServer.start(0, 0);
        StubServer.seedUser(OWNER, "secret123");
        StubServer.seedLockV3(OWNER, PAD, "danapadv3", "Keypad");
        DLKey key = DLV3Key.parseJson3DLKeysList(new JSONArray(StubServer.keysOf(OWNER).getAsJsonArray("keys").toString()))
                .iterator().next();
        pad = DanapadStandIn.fromServer(PAD, null);
        pad.putInRange();
        service = Robolectric.setupService(BluetoothLeEkeyService.class);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnects++;
            }
        }, new IntentFilter(BluetoothLeEkeyService.BLE_DISCONNECTED));
        device = (DanaPadV3) DLDevice.getDevice(key);
        ScanResult r = GattHarness.scanResult(pad);
        device.touch(DLBleScanData.parseData(r.getScanRecord().getBytes(), r.getDevice()), r.getRssi(), r.getDevice().getAddress());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Connects, runs one promise, waits until the pad has ended the link; what it resolved to. */
    private <T> T operate(Supplier<Promise<T, ?, ?>> operation) {
        int before = disconnects;
        AtomicReference<BluetoothLeEkeyService.BleStatus> ble = new AtomicReference<>();
        service.bleConnect(device.getMacAddress(), DLKey.DLKeyType.V3, ble::set);
        idleUntil(() -> ble.get() != null);
        assertEquals(BluetoothLeEkeyService.BleStatus.Connected, ble.get());
        AtomicReference<Object> result = new AtomicReference<>();
        operation.get().done(result::set).fail(result::set);
        idleUntil(() -> result.get() != null);
        service.bleDisconnect();
        idleUntil(() -> disconnects > before);
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }

    @Test
    public void pinCodesAndPairing() {
        operate(() -> device.setPinCodes(Collections.singletonList(new PinCode(1, 2, new byte[]{1, 2, 3, 4}))));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, pad.activePinCode(1));

        PinCodes codes = operate(() -> device.getPinCodes());
        assertEquals("1234", codes.getPinCodes().get(0).getPinCodeString());
        assertEquals(2, codes.getPinCodes().get(0).getStatus());

        operate(() -> device.pairWithDmiServerDevice(new Dmi_SerialNumber(LOCK), DLDevice.DeviceModel.DMI_V3));
        assertEquals(1, pad.pairedRole);
        assertArrayEquals(new byte[]{(byte) 0x9b, 0x61, (byte) 0x86, (byte) 0xd5, 0x76, (byte) 0x8a}, pad.pairedSerial);
        assertEquals(3, pad.pairedProduct);
    }
}
