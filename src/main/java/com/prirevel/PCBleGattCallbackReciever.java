/*
 * Base GATT callback for the protocol receivers; it stores the owning service and the current
 * BluetoothGatt handle, which the service sets in connect and reads for writes. On connect it
 * starts service discovery and calls the subclass hook. On disconnect it passes the status to
 * onBleDisconnected, which decides whether to retry. A successful discovery requests high priority
 * and calls the subclass, and a failure reports ERROR_INTERNAL, which leads to bleDisconnect.
 * Subclasses can publish handshake steps with broadCastEvent.
 */
package com.prirevel;

import com.prirevel.utils.MLog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.prirevel.devices.models.DLDevice;

abstract public class PCBleGattCallbackReciever extends BluetoothGattCallback {
    /**
     * These codes are passed to the service's onErrorEvent; ERROR_133 is also the status the
     * watchdog passes to onBleDisconnected on a timeout.
     */
    public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_RX_SERVICE_NOT_FOUND = 0x01;
	public static final int ERROR_RX_CHARACTERISTICS_NOT_FOUND = 0x02;
	public static final int ERROR_INTERNAL = 0x03;
    public static final int ERROR_PROBABLY_NOT_CLOSED_PREVIOUSLY = 0x4;
    public static final int ERROR_TX_CHARACTERISTICS_NOT_FOUND = 0x06;

    public static final int ERROR_133 = 0x85;

    public static final int DEVICE_DOES_NOT_SUPPORT_UART = 1;


    private BluetoothLeEkeyService mService = null;
    /**
     * Set by the service in connect and cleared to null on cleanup; null means no live link.
     */
    private BluetoothGatt mCurrentGatt = null;
    private LocalBroadcastManager mBroadcaster;

	protected PCBleGattCallbackReciever(BluetoothLeEkeyService service) {
		this.mService = service;
	}

    public BluetoothGatt getCurrentGatt() {
        return mCurrentGatt;
    }

    public void setCurrentGatt(BluetoothGatt gatt) {
        mCurrentGatt = gatt;
    }

    public BluetoothLeEkeyService getService() {
        return mService;
    }


    //**************************************************************************
    //                              Broad Cast Functions
    //**************************************************************************

    protected void broadCastEvent(Context context, boolean stage, BluetoothLeEkeyService.BtBleConnectionSetupStates step, String macaddress, DLDevice.LockEvent mwm_pch_extra) {

        // The event name, step name and address travel under the service's extra keys; a null
        // event throws a NullPointerException at name().
        Intent intent = new Intent("action_device_event");
        intent.putExtra("extra_device_event_type", mwm_pch_extra.name());
        intent.putExtra(BluetoothLeEkeyService.BT_LE_MWM_HANDSHAKE_STEP_EXTRA, step.name());
        intent.putExtra(BluetoothLeEkeyService.BLE_DISCONNECTED_EXTRA_STRING_DATA_MACADDESS, macaddress);

        // Looked up lazily on the first broadcast and cached for later ones.
        if (mBroadcaster == null) {
            mBroadcaster = LocalBroadcastManager.getInstance(context);
        }

        if ( mBroadcaster != null) {
            mBroadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Only connected and disconnected states are handled here. If discovery cannot start,
        // nothing more happens here, and the connect watchdog, if armed, times out later.
        MLog.i("onConnectionStateChange");

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            MLog.i("newState is STATE_CONNECTED");

            // Discovery starts before the subclass hook runs, and its result arrives later in
            // onServicesDiscovered.
            if (gatt != null && gatt.discoverServices()) {
                // Discovering BluetoothGatt services after a successful connection
                MLog.i("gattSuccessfullyConnected");
                gattSuccessfullyConnected(gatt, status, newState);

            } else {
                MLog.e("gatt is null or failed to discover services");
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            MLog.i("newState is STATE_DISCONNECTED");

            // Status 19 only changes the log; the service treats it as a normal disconnect and
            // does not retry.
            if (status == 19) {
                MLog.e("Disconnected from GATT server. status: ", status, ", disconnected by peer ... slow poke");

            } else {
                MLog.i("Disconnected from GATT server. status: ", status);
            }

            getService().onBleDisconnected(gatt, status);
        }
    }



    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // On success a high connection priority is requested before the subclass continues the
        // setup.
        if (status == BluetoothGatt.GATT_SUCCESS && gatt != null && gatt.getServices() != null) {
            //Request a high connection priority
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            MLog.i("onServicesDiscovered BluetoothGatt services ", gatt.getServices());
            servicesSuccessfullyDiscovered(gatt, status);

        } else {
            MLog.e("onServicesDiscovered status != BluetoothGatt.GATT_SUCCESS, mCurrentGatt = null");
            // Goes through onErrorEvent, so the link is disconnected and the 15 s cleanup timer is
            // armed.
            getService().onErrorEvent(ERROR_INTERNAL);
        }
    }


    /**
     * Called after discovery succeeds, with the priority already requested.
     */
    abstract public void servicesSuccessfullyDiscovered(BluetoothGatt gatt, int status);

    /**
     * Called only after discoverServices has started successfully.
     */
    abstract public void gattSuccessfullyConnected(BluetoothGatt gatt, int status, int newState);
}
