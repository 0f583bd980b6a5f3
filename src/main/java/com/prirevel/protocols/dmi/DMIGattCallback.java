/*
 * Handles GATT callbacks for BluetoothLeEkeyService and reports each setup step as a
 * BT_LE_GATT_DMI_HANDSHAKE event. Setup runs in order: connection, service discovery, enabling
 * notifications through the CCCD, then the descriptor-write callback that marks the link ready.
 * Each setup failure broadcasts a GattTxNotificationSetup error event and calls onErrorEvent with
 * a code, and an exception in any callback becomes ERROR_INTERNAL. onBleReady is called both when
 * setup ends and after each write on the central-to-peripheral characteristic.
 */
package com.prirevel.protocols.dmi;

import com.prirevel.utils.MLog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.PCBleGattCallbackReciever;
import com.prirevel.devices.models.DLDevice;
import com.prirevel.utils.ByteUtils;
import com.welviro.dmi.Dmi;

import java.util.UUID;

/**
 * GATT setup and data path of the DMI UART service (V3 lock, Danapad, bridge). After discovery
 * it enables notifications on the peripheral-to-central characteristic; once that descriptor is
 * written the link is up, which is told to Dmi's link layer and to the service. Every completed
 * write paces the next one, and every notification goes to the service as it came, since Dmi
 * does its own reassembly.
 */
public class DMIGattCallback extends PCBleGattCallbackReciever {

	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
	 */
	public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * These UUIDs come from Dmi, so this GATT layer and the DMI library name the same service and
	 * characteristics.
	 */
	public static final UUID BLE_UART_SERVICE_SERVICE_UUID = UUID.fromString(Dmi.uartServiceUUID);
	public static final UUID BLE_UART_SERVICE_CENTRAL_TO_PERIPH_CHAR_UUID = UUID.fromString(Dmi.writeCharacteristicUUID);
	public static final UUID BLE_UART_SERVICE_PERIPH_TO_CENTRAL_CHAR_UUID = UUID.fromString(Dmi.readCharacteristicUUID);

	/** The link state Dmi.notifyNetworkInterface takes for a link that came up. */
	private static final int NOTIFICATION_LINK_POWER_UP_COMPLETED = 1;

	/**************************************
	 * Factory and constructor
	 **************************************/
	public static PCBleGattCallbackReciever getCallback(BluetoothLeEkeyService service){
		// Each call makes a new callback bound to the given service.
		return new DMIGattCallback(service);
	}
	private DMIGattCallback(BluetoothLeEkeyService service){
		super(service);
	}

	@Override
	public void gattSuccessfullyConnected(BluetoothGatt gatt, int status, int newState){
		// Only reports the connection step; the next step this class handles is
		// servicesSuccessfullyDiscovered.
		broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.ConnectedToGattServer, (gatt != null) ? gatt.getDevice().getAddress() : "null", DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
	}

	@Override
	public void servicesSuccessfullyDiscovered(final BluetoothGatt gatt, int status){
		try {
			broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.BTGattServicesDiscovered, (gatt.getDevice() != null) ? gatt.getDevice().getAddress() : "null, status=" + status, DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
			enableRXNotification(gatt);
			// Called even when enableRXNotification has returned early, since that method reports
			// its failures through events rather than by throwing.
			getService().kickDog1();
		}catch(Exception e){
			e.printStackTrace();
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
		try {
			broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattOnDescriptorWrite, (gatt != null) ? gatt.getDevice().getAddress() : "null, status=" + status, DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
			// A failed CCCD write leaves notifications off, so the link is not reported up and the
			// service gets ERROR_INTERNAL.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				MLog.e("onDescriptorWrite status=" + status);
				broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, ((gatt != null) ? gatt.getDevice().getAddress() : "null") + ", status=" + status, DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
				getService().onErrorEvent(ERROR_INTERNAL);
				return;
			}
			// Dmi's link layer is told the link is up before the service is told it is ready, so
			// Dmi can send as soon as onBleReady lets it.
			Dmi.notifyNetworkInterface(Dmi.DMI_LINK_LAYER_ID1, NOTIFICATION_LINK_POWER_UP_COMPLETED);
			broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattSetupDone, (gatt != null) ? gatt.getDevice().getAddress() : "null, DMI setup complete", DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
			getService().onBleReady(gatt);
		}catch(Exception e){
			e.printStackTrace();
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
		try {
			// Only a completed write on the central-to-peripheral characteristic readies the
			// service for the next write; a write on any other characteristic is logged and
			// ignored.
			if (BLE_UART_SERVICE_CENTRAL_TO_PERIPH_CHAR_UUID.equals(characteristic.getUuid())) {
				getService().onBleReady(gatt);
			} else {
				MLog.e("characteristic.getUuid(): " + characteristic.getUuid().toString());
			}
		}catch(Exception e){
			e.printStackTrace();
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
		try {
			// Notifications from any other characteristic are dropped without a log.
			if (BLE_UART_SERVICE_PERIPH_TO_CENTRAL_CHAR_UUID.equals(characteristic.getUuid())) {
				// Cloned so the service owns a copy independent of the characteristic's value
				// buffer.
				byte[] value = characteristic.getValue().clone();
				MLog.i("Bytes received : ", value.length, ", bytes: ", ByteUtils.byteArrayToHexString(value));
				getService().onDataReceived(value);
			}
		}catch(Exception e){
			e.printStackTrace();
			MLog.e(e.toString());
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}

	/**************************************
	 * Helper methods
	 **************************************/
	private void enableRXNotification(BluetoothGatt gatt) {
		// Each lookup failure ends setup with its own status text: a missing service gives
		// ERROR_RX_SERVICE_NOT_FOUND, a missing characteristic ERROR_RX_CHARACTERISTICS_NOT_FOUND,
		// and the later steps ERROR_INTERNAL.
		BluetoothGattService service = gatt.getService(BLE_UART_SERVICE_SERVICE_UUID);
		if (service == null) {
			MLog.e("DMI UART Service not found!!");
			broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, gatt.getDevice().getAddress() + ", status=DmiUartServiceNotFound", DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
			getService().onErrorEvent(ERROR_RX_SERVICE_NOT_FOUND);
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(BLE_UART_SERVICE_PERIPH_TO_CENTRAL_CHAR_UUID);
		if (characteristic == null) {
			MLog.e("DMI RX charateristic not found!");
			broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, gatt.getDevice().getAddress() + ", status=RxCharNotFound", DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
			getService().onErrorEvent(ERROR_RX_CHARACTERISTICS_NOT_FOUND);
			return;
		}
		// Enable notifications; the descriptor write continues in onDescriptorWrite
		if (!gatt.setCharacteristicNotification(characteristic, true)) {
			MLog.e("mBluetoothGatt.setCharacteristicNotification(RxChar,true) == false");
			broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, gatt.getDevice().getAddress() + ", status=SettingRxCharReturnedFalse", DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
			getService().onErrorEvent(ERROR_INTERNAL);
			return;
		}
		// setCharacteristicNotification only enables delivery on the phone; the peripheral sends
		// notifications only after this descriptor is written.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
		if (descriptor == null) {
			MLog.e("descriptor == null");
			broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, gatt.getDevice().getAddress() + ", status=RxCharDescriptorNotFound", DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
			getService().onErrorEvent(ERROR_INTERNAL);
			return;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// A false return means the write was never queued, so onDescriptorWrite will not follow
		// and the failure must be reported here.
		if (!gatt.writeDescriptor(descriptor)) {
			MLog.e("mBluetoothGatt.writeDescriptor(descriptor) == false");
			broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, gatt.getDevice().getAddress() + ", status=WriteDescriptorReturnedFalse", DLDevice.LockEvent.BT_LE_GATT_DMI_HANDSHAKE);
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}
}
