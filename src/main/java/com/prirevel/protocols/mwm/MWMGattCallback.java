/*
 * Drives the GATT client side of a serial-style BLE link over one of two services and reassembles
 * the bytes it receives. After service discovery, enableTXNotification picks the BRSP service if
 * present, else the MWM service, records the choice in mActiveService and writes the notification
 * descriptor; onDescriptorWrite reads that field to either switch the BRSP channel to data mode or
 * finish setup at once. Readiness is reported to the owning service through onBleReady from
 * several callbacks: a write on a TX or mode characteristic, a lone 0xAA byte, or a completed
 * incoming packet. Incoming fragments are gathered in RxBuffer, whose second byte holds the
 * remaining length, and each growing prefix is passed to onDataReceived.
 */
package com.prirevel.protocols.mwm;

import com.prirevel.utils.MLog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.Handler;

import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.PCBleGattCallbackReciever;
import com.prirevel.devices.models.DLDevice;
import com.prirevel.keys.DLKey;
import com.prirevel.utils.BleUtils;
import com.prirevel.utils.ByteUtils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Instances are created only through getCallback, since the constructor is private; one instance
 * holds receive state for one connection at a time.
 */
public class MWMGattCallback extends PCBleGattCallbackReciever {

	/**
	 * When true, the descriptor setup for matching module addresses is posted with a delay instead
	 * of run inline; servicesSuccessfullyDiscovered takes the delayed branch based on the address
	 * check alone.
	 */
	public static final boolean useIssue1595DelaySolution = true;
	public static final int ISSUE_1595_DELAY_MS = 50;

	public static final int MAX_BURST_SIZE = 20;
	public static final int WRITE_DELAY_mS = 200;
	/**
	 * Write position into RxBuffer, equal to the number of bytes gathered for the current packet;
	 * it goes back to zero when a packet completes or when a fragment would not fit.
	 */
	private int RxBufferIdx = 0;
	/**
	 * Fixed 1024-byte reassembly buffer; a packet whose fragments add up to more than this is
	 * dropped with an error rather than grown.
	 */
	private byte[] RxBuffer = new byte[1024];

	/* This SIG defined UUID allows remote BLE devices to handle device notifications and/or indications from GATT servers
	 * by enabling notifications or indications on the remote BLE device. Most peripherals don't allow for you to create
	 * this UUID attribute but instead have it included with the server implementation to identify the unique characteristics.
	 */
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static UUID MWM_SERVICE_UUID     		 = UUID.fromString("DCFF0001-B574-3B39-A8EA-E179E8642C4B");

    public static final UUID MWM_TX_CHAR_UUID      	     = UUID.fromString("DCFF0002-B574-3B39-A8EA-E179E8642C4B");
    /**
     * Notifications on this characteristic, or on BRSP_RX_CHAR_UUID, are the only ones
     * onCharacteristicChanged treats as incoming data.
     */
    public static final UUID MWM_RX_CHAR_UUID            = UUID.fromString("DCFF0003-B574-3B39-A8EA-E179E8642C4B");

	/* Blueradios BRSP SERVICE
     */
    public final static UUID BRSP_SERVICE_UUID     			= UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");

	private final static UUID BRSP_READ_REQUEST_UUID   		= UUID.fromString("99564A02-DC01-4D3C-B04E-3BB1EF0571B2");
	/**
	 * Writing BRSP_MODE_DATA here switches the BRSP channel into data mode; the write's completion
	 * arrives in onCharacteristicWrite.
	 */
	private final static UUID BRSP_SET_MODE_UUID   			= UUID.fromString("A87988B9-694C-479C-900E-95DFA6C00A24");

    public static final UUID BRSP_TX_CHAR_UUID     			= UUID.fromString("BF03260C-7205-4C25-AF43-93B1C299D159");
    private final static UUID BRSP_RX_CHAR_UUID             = UUID.fromString("18CDA784-4BD3-4370-85BB-BFED91EC86AF");

    private final static UUID UUID_P           = UUID.fromString("0A1934F5-24B8-4F13-9842-37BB167C6AFF");
    private final static UUID UUID_Q           = UUID.fromString("FDD6B4D3-046D-4330-BDEC-1FD0C90CB43B");
    public static final boolean USE_POSTPONE_HANDLING = false;
    public static final int MAX_WRITE_ERRORS = 3;
    public static final int BRSP_MODE_IDLE = 0x00;
    /**
     * Only this mode value is written by the shown code, as the single-byte payload sent after the
     * BRSP descriptor write succeeds.
     */
    public static final int BRSP_MODE_DATA = 0x01;
    public static final int BRSP_MODE_COMMAND = 0x02;
    public static final int BRSP_MODE_FIRMWARE_UPDATE = 0x04;

    /**
     * Which service enableTXNotification chose; onDescriptorWrite does nothing while this is still
     * NONE.
     */
    public static final int ACTIVE_SERVICE_NONE         = 0x00;
	public static final int ACTIVE_SERVICE_BRSP         = 0x01;
	public static final int ACTIVE_SERVICE_NORDIC_UART  = 0x02;

	/**
	 * Holds a delayed hand-off task that reads the same buffer and index as
	 * onCharacteristicChanged.
	 */
	RxPostpone mRxPostpone = null;

	/**************************************
	 * Fields
	 **************************************/
	private Handler mIssue1595Handler = new Handler();
	private int writeerrorcount = 0;
	private int mActiveService = ACTIVE_SERVICE_NONE;

	/**************************************
	 * Factory and constructor
	 **************************************/
	public static PCBleGattCallbackReciever getCallback(BluetoothLeEkeyService service){
		return new MWMGattCallback(service);
	}
	private MWMGattCallback(BluetoothLeEkeyService service){
		super(service);
	}

	/*********************************************************************
	 * Add protocol specific events that should trigger to ble service here
	 *********************************************************************/
	@Override
	public void gattSuccessfullyConnected(BluetoothGatt gatt, int status, int newState){
		// The device address is reported when known; with a null gatt the literal text "null" is
		// sent instead.
		broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.ConnectedToGattServer, (gatt != null) ? gatt.getDevice().getAddress() : "null", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
	}
	@Override
	public void servicesSuccessfullyDiscovered(final BluetoothGatt gatt, int status){
		try {
			broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.BTGattServicesDiscovered, (gatt.getDevice() != null) ? gatt.getDevice().getAddress() : "null, status=" + status, DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
			// The delay is chosen from the address alone; in both branches enableTXNotification is
			// the next setup step.
			if (BleUtils.isBlueRadiosModuleAddress(gatt.getDevice().getAddress())) {
				// BlueRadios modules get a short delay before notifications are enabled
				MLog.i(ISSUE_1595_DELAY_MS, "mS delay inserted to avoid issue 1595");
				mIssue1595Handler.postDelayed(new Runnable() {
					@Override
					public void run() {
							enableTXNotification(gatt);
						}
				}, ISSUE_1595_DELAY_MS);
			} else {
				enableTXNotification(gatt);
			}
			// Called after the setup step is started, including when it was only posted for later.
			getService().kickDog1();
		}catch(Exception e){
			e.printStackTrace();
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
		try {
			// mActiveService was set by enableTXNotification, so the branch taken here follows the
			// service chosen during discovery.
			if (mActiveService == ACTIVE_SERVICE_BRSP) {
				// BlueRadios BR07, continue init module
				if (status != BluetoothGatt.GATT_SUCCESS) {
					MLog.e("BRSP descriptor write failed, status=" + status);
					broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattOnDescriptorWrite, (gatt != null) ? gatt.getDevice().getAddress() : "null, BlueRadios, DescriptorWriteFailed, status=" + status, DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
					getService().onErrorEvent(ERROR_INTERNAL);
					return;
				}
				// getService(BRSP_SERVICE_UUID) is taken as non-null here because this branch is
				// only entered after that service was found; a null from it would land in the
				// catch block as ERROR_INTERNAL.
				BluetoothGattCharacteristic set_mode = gatt.getService(BRSP_SERVICE_UUID).getCharacteristic(BRSP_SET_MODE_UUID);
				if (set_mode == null) {
					MLog.e("BRSP_WRITE_REQUEST charateristic not found!");
					broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattOnDescriptorWrite, (gatt != null) ? gatt.getDevice().getAddress() : "null, BrspCharNotFound, status=" + status, DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
					getService().onErrorEvent(ERROR_RX_CHARACTERISTICS_NOT_FOUND);
				} else {
					// Sets the BRSP channel to "DATA" mode
					set_mode.setValue(new byte[]{BRSP_MODE_DATA});
					// The result of the write request is not checked; progress depends on
					// onCharacteristicWrite being called for this characteristic.
					gatt.writeCharacteristic(set_mode);
					broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattOnDescriptorWrite, (gatt != null) ? gatt.getDevice().getAddress() : "null, BlueRadios, SearchComplete, status=" + status, DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
					MLog.i("Try to enable BRSP DATA mode.....");
				}
			} else if (mActiveService == ACTIVE_SERVICE_NORDIC_UART) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					MLog.e("Nordic descriptor write failed, status=" + status);
					broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattOnDescriptorWrite, (gatt != null) ? gatt.getDevice().getAddress() : "null, Nordic, DescriptorWriteFailed, status=" + status, DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
					getService().onErrorEvent(ERROR_INTERNAL);
					return;
				}
				// Nordic UART: setup is complete once the descriptor is written
				broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattOnDescriptorWrite, (gatt != null) ? gatt.getDevice().getAddress() : "null, Nordic, SearchComplete, status=" + status, DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
				// For the MWM service no mode write or ready byte is exchanged, so the descriptor
				// write alone completes setup.
				MLog.i("Ready Byte faked to get the show on the road.");
				broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattSetupDone, (gatt != null) ? gatt.getDevice().getAddress() : "null, Nordic, V2 setup complete", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
				getService().onBleReady(gatt);
			}
		}catch(Exception e){
			e.printStackTrace();
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
		MLog.i("onCharacteristicWrite, characteristic.getUuid(): ", characteristic.getUuid().toString());
		try {
			// A completed write on either TX characteristic means the link can take the next
			// outgoing data.
			if (characteristic.getUuid().equals(BRSP_TX_CHAR_UUID) || characteristic.getUuid().equals(MWM_TX_CHAR_UUID)) {
                getService().onBleReady(gatt);
            } else
			if(characteristic.getUuid().equals(BRSP_SET_MODE_UUID) && getService().mCurrentDeviceType != DLKey.DLKeyType.V1){
				getService().onBleReady(gatt);
			}else{
				MLog.e("characteristic.getUuid(): " + characteristic.getUuid().toString());
			}
		}catch(Exception e){
			e.printStackTrace();
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
				// Read results are only logged; nothing is passed on to the owning service.
				MLog.i("Characteristic Read : ", characteristic.getValue());
			} else {
				MLog.e("onCharacteristicRead Error!!");
			}
		}catch(Exception e){
			e.printStackTrace();
			MLog.e(e.toString());
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
		try {
			// Notifications from any other characteristic are ignored without error.
			if (MWM_RX_CHAR_UUID.equals(characteristic.getUuid()) || BRSP_RX_CHAR_UUID.equals(characteristic.getUuid())) {
				int length = characteristic.getValue().length;
				MLog.i("Bytes received : ", length, ", bytes: ", ByteUtils.byteArrayToHexString(characteristic.getValue()));
				// Setup done for V1 when BR07 responds with a single byte of value 0xAA
				if ((length == 1) && characteristic.getValue()[0] == (byte) 0xAA) {
					getService().onBleReady(gatt);
					broadCastEvent(getService(), false, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattSetupDone, (gatt != null) ? gatt.getDevice().getAddress() : "null, BlueRadios, V1 setup complete", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
				} else {
					// -----------------------
					// Handle incoming packet
					// -----------------------
					if (length > RxBuffer.length - RxBufferIdx) {
						MLog.e("Incoming packet exceeds receive buffer, RxBufferIdx: ", RxBufferIdx, ", length: ", length);
						RxBufferIdx = 0;
						getService().onErrorEvent(ERROR_INTERNAL);
						return;
					}
					// Appends the fragment at the current write position, advancing RxBufferIdx
					// once per byte.
					for (int i = 0; i < length; i++) {
						RxBuffer[RxBufferIdx++] = characteristic.getValue()[i];
					}
					// The owning service gets the whole packet gathered so far on every fragment,
					// not only once it is complete, as a new array of RxBufferIdx bytes.
					getService().onDataReceived(Arrays.copyOf(RxBuffer, RxBufferIdx));
					// The second byte counts the bytes after the first two, read unsigned; for
					// example with RxBuffer[1] = 0x05 the packet needs 7 bytes, so a 4-byte
					// fragment leaves RxBufferIdx at 4 and keeps gathering, and a further 3-byte
					// fragment reaches 7 and resets. A lone byte also counts as complete, even
					// though index 1 then holds a byte left over from an earlier packet.
					if ((((RxBuffer[1] & 0xFF) + 2) <= RxBufferIdx) || RxBufferIdx == 1) {// reset the buffer when the packet is complete or a single byte arrived
						MLog.e("reset buffer? YES, RxBuffer[1]+2 = ", RxBuffer[1] + 2, ", RxBufferIdx: ", RxBufferIdx, " RxBufferIdx resat to ZERO 000");
						RxBufferIdx = 0;
						// After a complete packet the owning service is told the link is ready for
						// the next exchange.
						getService().onBleReady(gatt);

					} else {
						MLog.i("reset buffer? NO,  RxBuffer[1]+2 = ", RxBuffer[1] + 2, ", RxBufferIdx: ", RxBufferIdx);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			MLog.e(e.toString());
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}

	// Passes the buffered data on after a short wait
	private class RxPostpone extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Waits 150 ms off the main thread so that further fragments can arrive before
				// onPostExecute reads the buffer.
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
				MLog.e(e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			MLog.i("RxBufferIdx ", RxBufferIdx);
			getService().onDataReceived(Arrays.copyOf(RxBuffer, RxBufferIdx));
			// Here the length byte is read signed and must match the index exactly, so the buffer
			// is kept when more bytes than expected have arrived.
			if (((RxBuffer[1] + 2) == RxBufferIdx)) {
				MLog.e("reset buffer? YES, RxBuffer[1]+2 = ", RxBuffer[1] + 2, ", RxBufferIdx: ", RxBufferIdx, "RxBufferIdx resat to ZERO 000");
				RxBufferIdx = 0;
			} else {
				MLog.i("reset buffer? NO,  RxBuffer[1]+2 = ", RxBuffer[1] + 2, ", RxBufferIdx: ", RxBufferIdx);
			}
			super.onPostExecute(result);
		}
	}
	/**************************************
	 * Helper methods
	 **************************************/
	private void enableTXNotification(BluetoothGatt gatt) {
		try {
			MLog.i("mBluetoothGatt services: " + gatt.getServices());
			if (gatt.getServices().isEmpty()) {
				MLog.e("gatt services are empty!!");
			}
			// Both services are looked up; when both exist the BRSP service wins, since it is
			// checked first.
			BluetoothGattService brspService = gatt.getService(BRSP_SERVICE_UUID);
			BluetoothGattService mwmService = gatt.getService(MWM_SERVICE_UUID);
			// With neither service present, setup stops here with ERROR_RX_SERVICE_NOT_FOUND and
			// mActiveService keeps its earlier value.
			if (((brspService == null) && (mwmService == null))) {
				MLog.e("Neither NordicUART or BRSP Service found!!");
				broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, (gatt != null) ? gatt.getDevice().getAddress() : "null, status=NeitherNordicNorBRServiceFound", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
				getService().onErrorEvent(ERROR_RX_SERVICE_NOT_FOUND);
			} else {
				// Get the ekey Reader Rx characteristic
				BluetoothGattCharacteristic characteristic = null;
				if (brspService != null) {
					MLog.i("--- - Blueradios Uart Service Discovered - ---");
					mActiveService = ACTIVE_SERVICE_BRSP;
					characteristic = brspService.getCharacteristic(BRSP_RX_CHAR_UUID);
				} else {
					MLog.i("--- - Nordic UART Service Discovered - ---");
					mActiveService = ACTIVE_SERVICE_NORDIC_UART;
					characteristic = mwmService.getCharacteristic(MWM_RX_CHAR_UUID);
				}
				if (characteristic == null) {
					MLog.e((mActiveService == ACTIVE_SERVICE_BRSP ? "BRSP_RX_CHAR_UUID" : "MWM_RX_CHAR_UUID") + " charateristic not found!");
					broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, (gatt != null) ? gatt.getDevice().getAddress() : "null, status=RxCharNotFound", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
					getService().onErrorEvent(ERROR_RX_CHARACTERISTICS_NOT_FOUND);
				} else {
					// Enable notifications; the descriptor write continues in onDescriptorWrite
					if (!gatt.setCharacteristicNotification(characteristic, true)) {
						getService().onErrorEvent(ERROR_INTERNAL);
						broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, (gatt != null) ? gatt.getDevice().getAddress() : "null, status=SettingRxCharReturnedFalse", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
						MLog.e("mBluetoothGatt.setCharacteristicNotification(RxChar,true) == false");
					}
					// Client characteristic configuration descriptor (0x2902)
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
					if (descriptor == null) {
						getService().onErrorEvent(ERROR_INTERNAL);
						broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, (gatt != null) ? gatt.getDevice().getAddress() : "null, status=RxCharDescriptorNotFound", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
						MLog.e("descriptor == null");
					} else {
						// BRSP asks for indications, which the peer must acknowledge, while the
						// MWM service asks for plain notifications.
						if (!descriptor.setValue((mActiveService == ACTIVE_SERVICE_BRSP) ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
							broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, (gatt != null) ? gatt.getDevice().getAddress() : "null, status=SetDescriptorValue(" + ((mActiveService == ACTIVE_SERVICE_BRSP) ? "ENABLE_INDICATION_VALUE" : "ENABLE_NOTIFICATION_VALUE") + ")ReturnedFalse", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
							getService().onErrorEvent(ERROR_INTERNAL);
							MLog.e("descriptor.setValue(" + ((mActiveService == ACTIVE_SERVICE_BRSP) ? "ENABLE_INDICATION_VALUE" : "ENABLE_NOTIFICATION_VALUE") + ") == false");
						}
						// A true return only means the request was queued; the outcome arrives
						// later in onDescriptorWrite, which continues setup.
						if (!gatt.writeDescriptor(descriptor)) {
							getService().onErrorEvent(ERROR_INTERNAL);
							broadCastEvent(getService(), true, BluetoothLeEkeyService.BtBleConnectionSetupStates.GattTxNotificationSetup, (gatt != null) ? gatt.getDevice().getAddress() : "null, status=WriteDescriptorReturnedFalse", DLDevice.LockEvent.BT_LE_GATT_MWM_HANDSHAKE);
							MLog.e("mBluetoothGatt.writeDescriptor(descriptor) == false");
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			getService().onErrorEvent(ERROR_INTERNAL);
		}
	}
}
