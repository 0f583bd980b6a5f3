/*
 * Keeps one BLE GATT link to a key device at a time and picks the DMI receiver for V3 keys or the
 * MWM receiver for V1 and V2 keys. Bytes produced by the Dmi and MWM layers arrive through their
 * data callbacks and enter transmitQueue. They are written one packet at a time, and each packet
 * leaves the queue only when the write is accepted; onBleReady then sends the next one. Received
 * bytes go back to Dmi or MWM according to the device type. A WatchDog handler turns connect and
 * disconnect timeouts into onBleDisconnected calls. That method closes the GATT and then either
 * reconnects within the retry budget or clears state, broadcasts BLE_DISCONNECTED locally and
 * calls the pending connect continuation.
 */
package com.prirevel;

import com.prirevel.utils.MLog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_SerialNumber;
import com.prirevel.ekey.User;
import com.prirevel.keys.DLKey;
import com.prirevel.protocols.dmi.DMIGattCallback;
import com.prirevel.protocols.mwm.MWM;
import com.prirevel.protocols.mwm.MWMGattCallback;
import com.prirevel.utils.BleUtils;
import com.prirevel.utils.ByteUtils;

import junit.framework.Assert;

public class BluetoothLeEkeyService extends Service implements BleGattHandler {

    public static final String BLE_DISCONNECTED = "action_ble_disconnected";
    public static final String BLE_DISCONNECTED_EXTRA_STRING_DATA_MACADDESS = "extra_disconnected_mac_address";
	public static final String BLE_DISCONNECTED_EXTRA_INT_DATA_STATUS = "extra_disconnected_status";
	public static final String BT_LE_MWM_HANDSHAKE_STEP_EXTRA = "bt_ble_gatt_mwm_extra";

	public static boolean DLBUG = true;
	/**
	 * With 4, a failing link is retried up to four times after the first attempt, because
	 * reconnect runs while mReConnectCounter is below the limit.
	 */
	private static final int DEFAULT_NUMBER_OF_CONNECTION_RETRY_ATTEMPTS = 4;

	/**
	 * Chooses the protocol for writes, reads and connect; it is null when no link is set up, and
	 * connect refuses to run then.
	 */
	public DLKey.DLKeyType mCurrentDeviceType;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mCurrentDevice;
	/**
	 * Packets wait here until a GATT write accepts the head; writeRXCharacteristic peeks and only
	 * removes the head on success.
	 */
	public TTBlockingFIFO transmitQueue;
	/**
	 * Points to mDmiGattCallback or mMWMGattCallBack and carries the live BluetoothGatt; it is
	 * nulled on cleanup.
	 */
	private PCBleGattCallbackReciever mCurrentBleGattCallbackReciever;

	public interface BleIOHandlerOut extends Dmi.DataGeneratedCallback {}


	public enum BtBleConnectionSetupStates {
		ConnectedToGattServer,
		DisconnectedFromGattServer,
		BTGattServicesDiscovered,
		GattTxNotificationSetup,
		GattOnDescriptorWrite,
		GattSetupDone
	}


	public enum BleStatus {
		Connected,
		Disconnected,
		BleStackError,
	}

	public interface BLEConnectContinuation {
		void callback(BleStatus status);
	}


	@Override
	public void onCreate() {
		super.onCreate();
        initializeBluetoothManagement();
		MLog.i("Info: onCreate called on BluetoothLeEkeyService");
		transmitQueue = new TTBlockingFIFO();

		try {
			Dmi.initialize(new Dmi_SerialNumber(User.getLocalSerialNumber(this)));
			Dmi.setDataGeneratedCallback(dataGeneratedDmiCallback, powerManagementCallback);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		MWM.setDataGeneratedCallback(dataGeneratedMWMCallback);
	}



	@Override
	public void onErrorEvent(int error) {
		MLog.e("onErrorEvent, broadcast error disconnect ( " + error + " ) called from " + MLog.whoCalledMe());

		if (error == PCBleGattCallbackReciever.ERROR_RX_SERVICE_NOT_FOUND) {
			restartBluetooth();
		}

		bleDisconnect();
	}


	private void restartBluetooth() {
		MLog.e("Todo Restart BT...");
	}


	/**
	 * Data is queued even while not connected; the return value only tells Dmi 0 when connected
	 * and 1 otherwise.
	 */
	Dmi.DataGeneratedCallback dataGeneratedDmiCallback = new Dmi.DataGeneratedCallback() {
		@Override
		public int run(int transactionId, byte[] data) {

			queueRXCharacteristic(data);

			if (!mConnected) {
				MLog.e("Connected: " , mConnected);
			}
			return (mConnected ? 0 : 1);
		}
	};



	BleIOHandlerOut dataGeneratedMWMCallback = new BleIOHandlerOut() {
        @Override
        public int run(int transactionId, byte[] data) {
            queueRXCharacteristic(data);
            return 0;
        }
	};


	/**
	 * Only reasons 1 to 3 are logged, the event argument is ignored and the result is always 0.
	 */
	private Dmi.PowerManagementCallback powerManagementCallback = new Dmi.PowerManagementCallback() {
		@Override
		public int run(int event, int reason) {

			switch (reason) {
				case 1:
					MLog.e("   From DMI -> AFI POWER MANAGEMENT action: ", reason, ", NOTIFICATION_LINK POWER_UP_COMPLETED");
					break;

				case 2:
					MLog.e("   From DMI -> AFI POWER MANAGEMENT action: ", reason, ", NOTIFICATION_LINK POWER_UP_FAILED");
					break;

				case 3:
					MLog.e("   From DMI -> AFI POWER MANAGEMENT action: ", reason, ", NOTIFICATION_LINK BROKE");
					break;
			}

			return 0;
		}
	};



	/**
	 * Set true by the first onBleReady that finds the queue empty after a connect, and reset only
	 * in cleanUpAndBroadcastDisconnected.
	 */
	boolean mConnected = false;
	/**
	 * Counts consecutive rejected writes of the head packet; a success, an onBleReady that finds
	 * queued data, and every disconnect reset it to 0.
	 */
	private int writeErrorCount = 0;
	private Handler mRetransmitHandler = new Handler();
	private int _transmitBurstErrorCount = 0;
	/**
	 * Only used to log the milliseconds between successive V3 write attempts.
	 */
	private long lastTSWrite = 0;
    private String mCurrentDeviceMacAddress;


    @Override
	public synchronized void onBleDisconnected(BluetoothGatt gatt, int status) {

		MLog.i("onBleDisconnected status: " + status + ", who called me? " + MLog.whoCalledMe());
		wdog.stopTimer();

		transmitQueue.clear();
		writeErrorCount = 0;

		// Callers such as the watchdog may pass null, so the receiver's stored handle is closed
		// instead.
		if (gatt == null && mCurrentBleGattCallbackReciever != null) {
			gatt = mCurrentBleGattCallbackReciever.getCurrentGatt();
		}

		if (gatt != null) {
			gatt.close();
		}

        MLog.i("wasLastDisconnectAnError? " + wasLastDisconnectAnError(status) + ", currentGatt: " + gatt);
		// Cleanup and the Disconnected result happen only when no retry was started; during a
		// retry the continuation waits for the new attempt.
		if (!reconnect(status)) {
			cleanUpAndBroadcastDisconnected(status);
			if (mCurrentBlecontinuation != null) {
				applyCurrentBleContinuation(BleStatus.Disconnected);
			}
		}
	}

	/**
	 * The broadcast must run before the address is cleared because the address travels as an
	 * extra; the counter goes back to 0 so the next bleConnect gets its full retry budget.
	 */
	private void cleanUpAndBroadcastDisconnected(int status) {
		MLog.i("cleanUpAndBroadcastDisconnected");
		wdog.stopTimer();

		if (mCurrentBleGattCallbackReciever != null) {
			mCurrentBleGattCallbackReciever.setCurrentGatt(null);
			mCurrentBleGattCallbackReciever = null;
		}

		mConnected = false;
		mCurrentDevice = null;
		broadCastDisconnected(mCurrentDeviceMacAddress, status);

		mCurrentDeviceMacAddress = null;
		mCurrentDeviceType = null;
		mReConnectCounter = 0;
	}


	private void broadCastDisconnected(String macaddress, int reason) {
		Intent intent = new Intent(BLE_DISCONNECTED);
        // Error statuses, as judged by wasLastDisconnectAnError, also notify Dmi that the link
        // broke, as the log states.
        if (wasLastDisconnectAnError(reason)) {
	    	MLog.e("notifying network interface, Link broke");
			Dmi.notifyNetworkInterface(1, 3);
	    }

		intent.putExtra(BLE_DISCONNECTED_EXTRA_STRING_DATA_MACADDESS, macaddress);
		intent.putExtra(BLE_DISCONNECTED_EXTRA_INT_DATA_STATUS, reason);
		MLog.i("broadcasting disconnect");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}



	@Override
	public void onBleReady(BluetoothGatt gatt) {
		if (transmitQueue.peek() != null) {
			writeErrorCount = 0;
			writeRXCharacteristic();

		} else if (!mConnected && mCurrentDevice != null) {
			mConnected = true;

			// BRSP is checked first, so it wins when both services exist, which matches the
			// service choice in writeRXCharacteristic.
			if (gatt.getService(MWMGattCallback.BRSP_SERVICE_UUID) != null) {
				MWM.setIsActiveBleServiceBR(true);
				MLog.i("Set to use BlueRadioes");

			} else if(gatt.getService(MWMGattCallback.MWM_SERVICE_UUID) != null) {
				MWM.setIsActiveBleServiceBR(false);
				MLog.i("Set to use Nordic V2");
			}

			applyCurrentBleContinuation(BleStatus.Connected);
			wdog.stopTimer();
		}
	}


	@Override
	public void onDataReceived(byte[] data) {

		if (mCurrentDeviceType == DLKey.DLKeyType.V3) {
			Dmi.dataReceived(data);

		} else {
			MLog.i("received -> MWM, bytes: ", ByteUtils.byteArrayToHexString(data));

			if (mCurrentDevice != null) {
				MWM.dataReceived(data);
			}
		}
	}


	/**
	 * The write is attempted at once; if the head is rejected the packet stays queued behind any
	 * earlier ones.
	 */
	private void queueRXCharacteristic(byte[] data) {
		transmitQueue.put(data);

		writeRXCharacteristic();
	}

	/**
	 * Synchronized with onBleDisconnected so that a write never sees the queue or receiver change
	 * halfway. Each call sends at most the head packet. A missing GATT returns early and leaves
	 * the data queued.
	 */
	private synchronized void writeRXCharacteristic() {

		if (mCurrentBleGattCallbackReciever == null || mCurrentBleGattCallbackReciever.getCurrentGatt() == null) {
			MLog.e("mCurrentBluetoothGatt is null");
			restartBluetooth();
			return;
		}

		BluetoothGatt mCurrentBluetoothGatt = mCurrentBleGattCallbackReciever.getCurrentGatt();

		if (transmitQueue.peek() == null) {
			MLog.e("transmitQueue is empty...");
			return;
		}

		if (mCurrentDeviceType == DLKey.DLKeyType.V3) {

			BluetoothGattService Service = mCurrentBluetoothGatt.getService(DMIGattCallback.BLE_UART_SERVICE_SERVICE_UUID);

			if (Service != null) {
				BluetoothGattCharacteristic characteristic = Service.getCharacteristic(DMIGattCallback.BLE_UART_SERVICE_CENTRAL_TO_PERIPH_CHAR_UUID);
			    if (characteristic != null) {
			        // V3 writes go without response, so acceptance by writeCharacteristic is the
			        // only success signal.
			        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			        characteristic.setValue(transmitQueue.peek());

					long ts = System.currentTimeMillis() - lastTSWrite;
					lastTSWrite = System.currentTimeMillis();
					boolean suc = mCurrentBluetoothGatt.writeCharacteristic(characteristic);

					// No retry is posted on this path; the packet stays at the head until the next
					// onBleReady or queued packet.
					if (!suc) {
						writeErrorCount++;
						MLog.e("writeRXCharacteristic failed, ", ByteUtils.byteArrayToHexString(transmitQueue.peek()), ", ts: ", ts, "mS");

					} else {
						transmitQueue.remove();
						writeErrorCount = 0;
					}

				} else {
					MLog.e("Rx charateristic not found!");
					onErrorEvent(PCBleGattCallbackReciever.ERROR_RX_SERVICE_NOT_FOUND);
				}

			} else {
			    MLog.e("Rx service not found!");
				onErrorEvent(PCBleGattCallbackReciever.ERROR_RX_SERVICE_NOT_FOUND);
			}

		} else {
            // V1 and V2 path: whichever of the BRSP or MWM transmit characteristics is present is
            // written with its default write type.
            BluetoothGattService service = mCurrentBluetoothGatt.getService(MWMGattCallback.MWM_SERVICE_UUID);
            BluetoothGattService brsp_service = mCurrentBluetoothGatt.getService(MWMGattCallback.BRSP_SERVICE_UUID);

            // At least one of the two MWM services must be present, and BRSP takes precedence
            // over the MWM service.
            if (service == null && brsp_service == null) {
                onErrorEvent(PCBleGattCallbackReciever.ERROR_TX_CHARACTERISTICS_NOT_FOUND);
                return;
            }

            BluetoothGattCharacteristic characteristic = null;

            if (brsp_service == null) {
                characteristic = service.getCharacteristic(MWMGattCallback.MWM_TX_CHAR_UUID);

            } else {
                characteristic = brsp_service.getCharacteristic(MWMGattCallback.BRSP_TX_CHAR_UUID);
            }

            if (characteristic == null) {
                onErrorEvent(PCBleGattCallbackReciever.ERROR_INTERNAL);
                return;
            }

            characteristic.setValue(transmitQueue.peek());
            boolean statusWrite = mCurrentBluetoothGatt.writeCharacteristic(characteristic);

            if (statusWrite) {
                MLog.i("write status: ", statusWrite, ", bytes: ", ByteUtils.byteArrayToHexString(transmitQueue.peek()));
                transmitQueue.remove();
                writeErrorCount = 0;

            } else {
                // The retry runs 200 ms later and reads writeErrorCount at that moment, so a
                // success in between resets it to 0 and the retry is skipped. Failures 1, 2 and 3
                // each post one retry.
                writeErrorCount++;

				mRetransmitHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (writeErrorCount != 0 && writeErrorCount <= 3) {
							MLog.e("Retransmit from mRetransmitHandler");
							writeRXCharacteristic();
						}
					}
				}, 200);

				// On the 4th consecutive failure the link is torn down and the posted retry is
				// skipped.
				if (writeErrorCount > 3) {
					++_transmitBurstErrorCount;
                    onErrorEvent(PCBleGattCallbackReciever.ERROR_INTERNAL);
                }
            }
		}
    }


	//**************************************************************************
	//                              Loal Binder
	//**************************************************************************

	public class LocalBinder extends Binder {
		/**
		 * Bound clients use this to reach the running service directly in the same process.
		 */
		public BluetoothLeEkeyService getService() {
			return BluetoothLeEkeyService.this;
		}
	}


	//**************************************************************************
	//                              Service Connections
	//**************************************************************************

	public void bleConnect(String address, DLKey.DLKeyType deviceType, BLEConnectContinuation continuation) {
		// Uses the default budget of four reconnects.
		bleConnect(address, deviceType, DEFAULT_NUMBER_OF_CONNECTION_RETRY_ATTEMPTS, continuation);
	}


	/**
	 * Upper bound for mReConnectCounter; the cleanup watchdog raises the counter to this value to
	 * block further retries.
	 */
	int mMaxConnectionRetryAttempts;
	/**
	 * Only one connect waits at a time; a new bleConnect replaces it without calling the old one.
	 */
	private BLEConnectContinuation mCurrentBlecontinuation;

	/**
	 * Precondition: the adapter is enabled, otherwise the JUnit assertion throws. The old GATT is
	 * closed directly without going through onBleDisconnected, so no broadcast is sent and
	 * mReConnectCounter keeps its current value.
	 */
	public void bleConnect(String deviceAddress, DLKey.DLKeyType deviceType, int maxConnectionRetries, BLEConnectContinuation continuation) {
		Assert.assertTrue(mBluetoothAdapter.isEnabled());
		if (mCurrentBleGattCallbackReciever != null && mCurrentBleGattCallbackReciever.getCurrentGatt() != null) {
			mCurrentBleGattCallbackReciever.getCurrentGatt().close();
		}
		mCurrentBlecontinuation = continuation;
		MLog.i("bleConnect to ", deviceAddress);

		mCurrentDeviceType = deviceType;
		mCurrentDeviceMacAddress = deviceAddress;
		mMaxConnectionRetryAttempts = maxConnectionRetries;
		connect();
	}


	/**
	 * Shared by bleConnect and reconnect and driven only by the stored address and type.
	 */
	private void connect() {

		if (mCurrentDeviceMacAddress == null || mCurrentDeviceType == null) {
			MLog.e("Cant connect. mCurrentDeviceMacAddress: " + mCurrentDeviceMacAddress + " mCurrentDeviceType: " + mCurrentDeviceType);
			return;
		}

		// The address is upper-cased because the adapter accepts only upper-case hex addresses.
		mCurrentDevice = mBluetoothAdapter.getRemoteDevice(mCurrentDeviceMacAddress.toUpperCase());

		// Reports status -1, which counts as an error, so this path uses up a retry while the
		// budget lasts.
		if (mCurrentDevice == null) {
			MLog.e("BluetoothAdapter.getRemoteDevice is null");
			if (mCurrentBleGattCallbackReciever != null) {
				onBleDisconnected(mCurrentBleGattCallbackReciever.getCurrentGatt(), -1);

			} else {
				onBleDisconnected(null, -1);
			}
			return;
		}

		boolean androidVersionPreferedAutoConnectType = BleUtils.getAndroidVersionPreferedAutoConnectType(mCurrentDeviceType);

		if (mCurrentDeviceType == DLKey.DLKeyType.V3) {
			MLog.i("connectGatt V3");
			mCurrentBleGattCallbackReciever = mDmiGattCallback;

			// On API levels above 24 the link is forced onto the LE transport; older levels use
			// the plain overload.
			if (Build.VERSION.SDK_INT > 24) {
				mCurrentBleGattCallbackReciever.setCurrentGatt(mCurrentDevice.connectGatt(this, androidVersionPreferedAutoConnectType, mDmiGattCallback, BluetoothDevice.TRANSPORT_LE));

			} else {
				mCurrentBleGattCallbackReciever.setCurrentGatt(mCurrentDevice.connectGatt(this, androidVersionPreferedAutoConnectType, mDmiGattCallback));
			}

		} else if(mCurrentDeviceType == DLKey.DLKeyType.V2 || mCurrentDeviceType == DLKey.DLKeyType.V1) {
			MLog.i("connectGatt V2");
			mCurrentBleGattCallbackReciever = mMWMGattCallBack;
			mCurrentBleGattCallbackReciever.setCurrentGatt(mCurrentDevice.connectGatt(this, androidVersionPreferedAutoConnectType, mMWMGattCallBack));
		}

		// Cancelled in onBleReady once the link is ready; otherwise it fires mReConnect after 12
		// s.
		wdog.wakeForConnecting();
	}


	/**
	 * Example with a limit of 4: errors at counters 0, 1, 2 and 3 each reconnect and raise the
	 * counter to 4, and the next error returns false so the caller cleans up.
	 */
	private boolean reconnect(int statusError) {

		MLog.i("mReConnectCounter: " + mReConnectCounter + ", mMaxConnectionRetryAttempts: " + mMaxConnectionRetryAttempts);

		if (wasLastDisconnectAnError(statusError) && mReConnectCounter < mMaxConnectionRetryAttempts) {
			mReConnectCounter++;
			connect();
			return true;
		}

		MLog.i("reconnect - don't reconnect");
		return false;
	}


	/**
	 * An active disconnect happens only for V2 with nothing left to send. Every type arms the 15 s
	 * cleanup, which ends the link if no disconnect callback arrives first.
	 */
	public void bleDisconnect() {
		if (mCurrentDeviceType == DLKey.DLKeyType.V2 && transmitQueue.peek() == null && mCurrentBleGattCallbackReciever != null && mCurrentBleGattCallbackReciever.getCurrentGatt() != null) {
			mCurrentBleGattCallbackReciever.getCurrentGatt().disconnect();
			MLog.i("disconnecting v2 bluetooth gatt");
		}

		wdog.wakeForCleanUpDisconnect();
	}

	/**
	 * V2 and V3 links are dropped at once without checking the queue; the result comes back
	 * through onConnectionStateChange.
	 */
	public void bleV3ForceDisconnect() {
		if (mCurrentDeviceType == DLKey.DLKeyType.V2 || mCurrentDeviceType == DLKey.DLKeyType.V3) {
			MLog.i("disconnecting bluetooth gatt");
			if (mCurrentBleGattCallbackReciever != null && mCurrentBleGattCallbackReciever.getCurrentGatt() != null) {
				mCurrentBleGattCallbackReciever.getCurrentGatt().disconnect();
			}
		}
	}

	/**
	 * The field is cleared after the call, so a continuation fires at most once per bleConnect.
	 */
	private void applyCurrentBleContinuation(BleStatus bleStatus) {
		if (mCurrentBlecontinuation != null) {
			mCurrentBlecontinuation.callback(bleStatus);

		} else {
			MLog.e("applyCurrentBleContinuation - mCurrentBlecontinuation is null!!");
		}
		mCurrentBlecontinuation = null;
	}


	//**************************************************************************
	//                              Private functions
	//**************************************************************************


	private void initializeBluetoothManagement() {
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
	}


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}


	//**************************************************************************
	//                              Bluetooth Callback's
	//**************************************************************************

	private final PCBleGattCallbackReciever mDmiGattCallback = DMIGattCallback.getCallback(this);
	/**
	 * Both receivers are built once with this service and reused for every connection; connect
	 * picks one by device type.
	 */
	private final PCBleGattCallbackReciever mMWMGattCallBack = MWMGattCallback.getCallback(this);

	boolean wasLastDisconnectAnError(int status) {
		// Statuses 0, 19 and 8 count as normal and every other value is an error, for example -1
		// or 133.
		return (status == PCBleGattCallbackReciever.ERROR_133 || (status != 0 && status != 19 && status != 8));
	}


	 //**************************************************************************
	//                              Private Membors
	//**************************************************************************

    int mReConnectCounter = 0;
    /**
     * The same binder is returned to every client in onBind.
     */
    private final IBinder mBinder = new LocalBinder();



	private WatchDog wdog = new WatchDog();

	/**
	 * Every wake method cancels both runnables first, so only one timer is pending at a time. The
	 * delays are 12 s for connecting, 2.5 s for searching and 15 s for disconnecting.
	 */
	class WatchDog {
		private static final long Watch_Dog_Time_Connecting = 1000 * 12;
		private static final long Watch_Dog_Time_Keep_Alive = 1800;
		private static final long Watch_Dog_Time_Searching = 2500;
		private static final long Watch_Dog_Time_Disconnecting = 1000 * 15;

		/**
		 * Bound to the looper of the thread that creates the service, so the runnables run on that
		 * thread.
		 */
		private Handler mWatchDog = new Handler();

		void wakeForConnecting() {
			stopTimer();
			mWatchDog.postDelayed(mReConnect, Watch_Dog_Time_Connecting);
		}

		void wakeForSearching() {
			stopTimer();
			mWatchDog.postDelayed(mReConnect, Watch_Dog_Time_Searching);
		}

		void stopTimer() {
			mWatchDog.removeCallbacks(mReConnect);
			mWatchDog.removeCallbacks(mDisconnectCleanUp);
		}

		void wakeForCleanUpDisconnect() {
			stopTimer();
			mWatchDog.postDelayed(mDisconnectCleanUp, Watch_Dog_Time_Disconnecting);
		}

		/**
		 * A timeout counts as a disconnect with status 133, which is an error, so the retry budget
		 * decides what happens next.
		 */
		private Runnable mReConnect = new Runnable() {
			@Override
			public void run() {
				MLog.i("WatchDog mReConnect");
				afterSDKTimeOut_DisconnectAndReconnect();
			}
		};

		/**
		 * Raising the counter to the limit stops reconnect from retrying, and status 0 is not an
		 * error in any case, so this always ends in full cleanup.
		 */
		private Runnable mDisconnectCleanUp = new Runnable() {
			@Override
			public void run() {
				MLog.i("WatchDog ... disconnect for cleanup");
				mReConnectCounter = mMaxConnectionRetryAttempts;
				MLog.i(" mReConnectCounter: ", mReConnectCounter);
				if (mCurrentBleGattCallbackReciever != null) {
					onBleDisconnected(mCurrentBleGattCallbackReciever.getCurrentGatt(), 0);

				} else {
					onBleDisconnected(null, 0);
				}
			}
		};
	}


	//**************************************************************************
	//                              Watch Dog Functionality
	//**************************************************************************


	public void kickDog1() {
		// Restarts the full 12 s connect window and cancels any pending cleanup.
		wdog.wakeForConnecting();
	}


	/**
	 * Gives a shorter 2.5 s window before the timeout and reconnect path runs.
	 */
	public void kickDog4Discovery() {
		wdog.wakeForSearching();
	}

	/**
	 * Passes status 133 so that a stalled connection goes through the same retry decision as a
	 * reported error.
	 */
	private void afterSDKTimeOut_DisconnectAndReconnect() {
		MLog.i("afterSDKTimeOut_DisconnectAndReconnect, set error=133 mMaxConnectionRetryAttempts > mReConnectCounter : ", mMaxConnectionRetryAttempts , " > ", mReConnectCounter);
		if (mCurrentBleGattCallbackReciever != null) {
			MLog.i("afterSDKTimeOut_DisconnectAndReconnect mCurrentBleGattCallbackReciever.getCurrentGatt() " + mCurrentBleGattCallbackReciever.getCurrentGatt());
			onBleDisconnected(mCurrentBleGattCallbackReciever.getCurrentGatt(), PCBleGattCallbackReciever.ERROR_133);

		} else {
			MLog.i("afterSDKTimeOut_DisconnectAndReconnect");
			onBleDisconnected(null, PCBleGattCallbackReciever.ERROR_133);
		}
	}


}
