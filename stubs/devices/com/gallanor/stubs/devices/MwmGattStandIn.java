/*
 * Stand-in for the radio side of a real V1/V2 (MWM) lock (part of stubs/devices, not of the app):
 * it puts the protocol side, com.prirevel.standin.MwmLockStandIn, on the GATT harness. A V2 lock
 * (design id 9 and up) offers the Nordic UART service (DCFF0001: write DCFF0002, notify DCFF0003);
 * a V1 lock (design id 0-8) the BlueRadios serial port (DA2B84F1: write BF03260C, indicate
 * 18CDA784, mode A87988B9), and answers the app's switch to data mode with a single AA.
 */
package com.gallanor.stubs.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.prirevel.standin.MwmLockStandIn;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MwmGattStandIn extends StandInDevice {

    static final UUID NORDIC_SERVICE = UUID.fromString("DCFF0001-B574-3B39-A8EA-E179E8642C4B");
    static final UUID NORDIC_WRITE = UUID.fromString("DCFF0002-B574-3B39-A8EA-E179E8642C4B");
    static final UUID NORDIC_NOTIFY = UUID.fromString("DCFF0003-B574-3B39-A8EA-E179E8642C4B");
    static final UUID BRSP_SERVICE = UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");
    static final UUID BRSP_WRITE = UUID.fromString("BF03260C-7205-4C25-AF43-93B1C299D159");
    static final UUID BRSP_INDICATE = UUID.fromString("18CDA784-4BD3-4370-85BB-BFED91EC86AF");
    static final UUID BRSP_MODE = UUID.fromString("A87988B9-694C-479C-900E-95DFA6C00A24");

    public final MwmLockStandIn lock;

    public MwmGattStandIn(MwmLockStandIn lock) {
        super(lock.mac, null);
        this.lock = lock;
    }

    private boolean brsp() {
        return lock.designId <= 8;
    }

    @Override
    protected List<BluetoothGattService> buildServices() {
        if (!brsp()) {
            return Collections.singletonList(uartService(NORDIC_SERVICE, NORDIC_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    NORDIC_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        }
        BluetoothGattService s = uartService(BRSP_SERVICE, BRSP_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BRSP_INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        s.addCharacteristic(new BluetoothGattCharacteristic(BRSP_MODE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return Collections.singletonList(s);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (BRSP_MODE.equals(characteristic)) {
            if (value.length == 1 && value[0] == 0x01) {
                notifyApp(BRSP_INDICATE, new byte[]{(byte) 0xAA});
            }
        } else if (NORDIC_WRITE.equals(characteristic) || BRSP_WRITE.equals(characteristic)) {
            for (byte[] frame : lock.receive(value)) {
                notifyApp(brsp() ? BRSP_INDICATE : NORDIC_NOTIFY, frame);
            }
            advertise();
        }
    }

    @Override
    protected void onLinkDown() {
        lock.linkDown();
    }

    @Override
    protected byte[] manufacturerData() {
        return lock.manufacturerData();
    }
}
