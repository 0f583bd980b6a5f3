package com.prirevel;

import android.bluetooth.BluetoothGatt;

/**
 * What the GATT callbacks report back to the BLE service.
 */
public interface BleGattHandler {
    void onErrorEvent(int error);

    void onBleDisconnected(BluetoothGatt gatt, int status);

    void onBleReady(BluetoothGatt gatt);

    void onDataReceived(byte[] data);
}
