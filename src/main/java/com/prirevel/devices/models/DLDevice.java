/*
 * Base for lock devices identified from a BLE advertisement, a stored key, or both; static
 * factories pick the concrete subclass from the scan data type or the key's model. Each touch
 * stores the newest reading, notifies the reading listener and, on API 23 and up, restarts a
 * fade-out timer. When that timer expires it calls the out-of-range listeners; the default one
 * drops scanData, so isInRange turns false. DMI and HTTP results are checked and turned into
 * runtime exceptions, and DMI errors are also broadcast as intents through one static
 * LocalBroadcastManager. Subclasses chain sequential requests through mCallback or the
 * CallbackHandler continuation stack.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.prirevel.blescans.DLBleScanData;
import com.prirevel.blescans.DMIBleScanData;
import com.prirevel.blescans.MWMBleScanData;
import com.prirevel.devices.interfaces.IdentifiableDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLKey;
import com.prirevel.keys.DLV2Key;
import com.prirevel.keys.DLV3Key;
import com.prirevel.protocols.mwm.MWM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DLDevice implements IdentifiableDevice {


    /**
     * Events are broadcast by name via event.name(), so receivers compare strings; the trailing
     * numbers are the ordinals, which shift if constants are inserted or reordered.
     */
    public enum LockEvent {
        Error,                                            // 0
        OperationLocked,                                  // 1
        OperationUnlocked,                                // 2
        AutoUnlock,                                       // 3
        LoggedIn,                                         // 4
        SatSettings,                                      // 5
        GotSettings,                                      // 6
        DmiConnected,                                     // 7
        IdentifiedDevice,                                 // 8
        MWMGotSlekFromLock,                               // 9
        MWMIncludedLockOnServer,                          // 10
        RemoteResat,                                      // 11
        PointCalibrated,                                  // 12
        AuthorityEnroll,                                  // 13
        AuthorityEnrollConfirmation,                      // 14
        EkeyGotEnrollToken,                               // 15
        GotEnrollConfirmationTokenFromServer,             // 16
        EditDeviceOnServer,                               // 17
        BleConnected,                                     // 18
        BleDisconnected,                                  // 19
        AutoCalibrated,                                   // 20
        BT_LE_GATT_MWM_HANDSHAKE,                         // 21
        BT_LE_GATT_DMI_HANDSHAKE                          // 22
    }
    /**
     * Action of every Intent built by the broadcast methods; the event type travels in
     * DEVICE_EVENT_TYPE_EXTRA as the enum name.
     */
    public static final String DEVICE_EVENT_ACTION = "action_device_event";
    public static final String DEVICE_EVENT_TYPE_EXTRA = "extra_device_event_type";

    /** The status extra contains the Dmi returned error code of the event,
     * these are only passed in the case of Error events  */
    public static final String DMI_STATUS_EXTRA = "dmi_status_extra";
    /**
     * MWM error events carry the MWM status as an enum name here, while DMI error events put the
     * int afi code under AFI_STATUS_EXTRA next to DMI_STATUS_EXTRA.
     */
    public static final String MWM_STATUS_EXTRA = "mwm_status_extra";
    public static final String AFI_STATUS_EXTRA = "afi_status_extra";

    public enum LockState{ IN_RANGE, UNKNOWN, LATCHED, UNLATCHED, REMOTE_LATCHED, REMOTE_UNLATCHED}
    /**
     * Derived by getDeviceRelation from the key's share permission.
     */
    public enum DeviceRelation{OWNER, GUEST, NO_RELATION}

    /**
     * Only ever replaced by a non-null value (see setMac), so it stays null until touch or setMac
     * supplies one.
     */
    private String macAddress;

    /**
     * A single listener, notified on each touch and again when the fade-out task fires.
     */
    private DeviceReadingListener deviceReadingListener;
    /**
     * Copy-on-write, so the Timer thread can iterate while other threads add or remove listeners.
     * It starts with one default listener that clears scanData.
     */
    private List<DeviceOutOfRangeListener> outOfRangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Created lazily in startFadeOutTimer and cancelled and nulled when a fade-out fires; it is
     * accessed under the DLDevice monitor.
     */
    private Timer fadeOutTimer;
    /**
     * The pending fade-out task is cancelled and replaced on every touch, so only the deadline of
     * the latest reading counts.
     */
    private TimerTask currentTask;
    /**
     * 35000 ms, so 35 s without a touch before the out-of-range listeners run.
     */
    private static final long DEFAULT_FADEOUT_TIME = 35000;
    private long fadeoutTime = DEFAULT_FADEOUT_TIME;
    //This is used as a stack of callbacks, so that when we do a sequential chain of requests
    // in a synchronous set of tasks, we don't get confused about where we came from.
    protected DanaDevice.Continuation mCallback;
    /**
     * Subclasses push a continuation before each step of a chain and pop it with that step's
     * status.
     */
    protected CallbackHandler continuationsStack = new CallbackHandler();
    /**
     * When set, it takes precedence for the model and the relation, and it supplies the
     * advertisement decryption key to scanData.
     */
    protected DLKey key;
    /**
     * Non-null means in range; the default out-of-range listener clears it.
     */
    protected DLBleScanData scanData;
    /**
     * The reserved entries hold ordinals 1 and 2, so DMI_V3 sits at ordinal 3; removing them
     * shifts every later ordinal.
     */
    public enum DeviceModel{DMI_UNKNOWN_SUBTYPE, reserved_ordinal1, reserved_ordinal2, DMI_V3, DMI_BRIDGE, DMI_UM_V3, DMI_DANAPAD_V3, UNKNOWN, MWM_V1, MWM_V2, MWM_UM_V1, MWM_UM_V2}
    /**
     * Reported as 999 until the first touch stores a measured value.
     */
    private int RSSI = 999;

    //Sends device events as local broadcasts
    private static LocalBroadcastManager mBroadcaster;


    /* ==========  constructors ========*/
    protected DLDevice(DLBleScanData sd) {
        // No key exists yet, so no decryption key is applied here; setKey does that later.
        scanData = sd;
        setDefaultOutOfRangeListener();
    }

    protected DLDevice(DLBleScanData sd, int rssi, String macAddress) {
        // touch also records the RSSI and MAC and, on API 23 and up, starts the fade-out countdown
        // from construction.
        touch(sd, rssi, macAddress);
        setDefaultOutOfRangeListener();
    }

    protected DLDevice(DLKey k){
        key = k;
        // Applies the key's advertisement decryption key to any scan data already attached.
        if( getScanData() != null ) {
            MLog.i("set adv key: ", k.getAlias(), k.getAdvertisementDecryptionKey());
            this.getScanData().setDecryptionKey(k.getAdvertisementDecryptionKey());
        }
        setDefaultOutOfRangeListener();
    }

    /**
     * Null is ignored, so a reading without a MAC keeps the last known address.
     */
    public void setMac(String macAddress) {
        if( macAddress != null )
            this.macAddress = macAddress;
    }

    /**
     * Adding the same listener twice makes it fire twice; remove drops only its first occurrence.
     */
    public void addDeviceOutOfRangeListener(DeviceOutOfRangeListener listener) {
        outOfRangeListeners.add(listener);
    }
    public void removeDeviceOutOfRangeListener(DeviceOutOfRangeListener listener) {
        outOfRangeListeners.remove(listener);
    }

    @Override
    public String toString() {
        // Prints the model and then the id; with neither a key nor scan data it reads "UNKNOWN
        // UNKNOWN".
        return getDeviceModel() + " " + getDeviceId();
    }

    /* ============ getters and updaters ====== */
    /** Sets how long the device may go without a new reading before it is reported out of range.
     */
    public void setFadeoutTime(long timeInMillis) { fadeoutTime = timeInMillis;}

    /**
     * Picks the scanned subclass from the scan data type; any other type, and null, yields null.
     */
    static public DLDevice getDevice(DLBleScanData sd) {
        if( sd instanceof MWMBleScanData ) {
            return new ScannedMWMDevice((MWMBleScanData) sd);
        } else if (sd instanceof DMIBleScanData) {
            return new ScannedDMIDevice((DMIBleScanData) sd);
        }
        return null;
    }

    /**
     * V2 keys map to MWM models by design id and return null for an unknown id; any other key is
     * cast to DLV3Key, and unmatched product types fall back to PelratroV3.
     */
    public static DLDevice getDevice(DLKey k) {

        // The model is computed before the branch. For a non-V2 key it casts to DLV3Key, so the
        // key must be a DLV2Key or a DLV3Key, and a null key throws.
        DeviceModel type = getDeviceModel( k );
        if( k instanceof DLV2Key) {
            MLog.i("getDevice v2Key: ", k.getAlias());

            // For example, design id 9 maps to MWM_V2 and builds a PelratroV2, while id 13 gives
            // UNKNOWN and falls through to return null.
            if (type == DeviceModel.MWM_V1) {
                return new PelratroV1((DLV2Key) k);
            } else if( type == DeviceModel.MWM_V2 ) {
                return new PelratroV2((DLV2Key) k);
            } else if( type == DeviceModel.MWM_UM_V1) {
                return new UniversalModuleV1((DLV2Key)k);
            } else if( type == DeviceModel.MWM_UM_V2) {
                return new UniversalModuleV2((DLV2Key)k);
            }
            return null;
        } else {
            // Product types are matched case-insensitively, so "DanaPadV3" gives DMI_DANAPAD_V3
            // and a DanaPadV3 instance.
            if( type == DeviceModel.DMI_UM_V3 ) {
                MLog.i("getDevice v3UMKey: ", k.getAlias());
                return new UniversalModuleV3((DLV3Key) k);
            } else if( type == DeviceModel.DMI_BRIDGE) {
                MLog.i("getDevice v3BridgeKey: ", k.getAlias());
                return new DanaHWBridge((DLV3Key) k);
            } else if( type == DeviceModel.DMI_DANAPAD_V3) {
                MLog.i("getDevice v3DanaPad: ", k.getAlias());
                return new DanaPadV3((DLV3Key) k);
            } else {
                MLog.i("getDevice v3Key: ", k.getAlias(), ", model: ", type);
                return new PelratroV3((DLV3Key) k);
            }
        }
    }

    /**
     * The list is cleared first, so any listener added earlier is dropped.
     */
    private void setDefaultOutOfRangeListener() {
        outOfRangeListeners.clear();
        outOfRangeListeners.add(new DeviceOutOfRangeListener() {
            @Override
            public void deviceOutOfRange(DLDevice device) {
                // Without scan data, getDeviceId falls back to the key's id and getDeviceModel to
                // the key, or to UNKNOWN when there is no key.
                scanData = null;
            }
        });
    }
    /**
     * Null is accepted and clears the key, leaving any decryption key already set on the scan data
     * in place.
     */
    public void setKey(DLKey k) {
        this.key = k;
        if( getScanData() != null && k != null ) {
            this.getScanData().setDecryptionKey(k.getAdvertisementDecryptionKey());
        }
    }

    public void setDeviceReadingListener(DeviceReadingListener deviceReadingListener) {
        this.deviceReadingListener = deviceReadingListener;
    }

    /**
     * Replaces all listeners, including the default one, so scanData is no longer cleared on
     * fade-out unless the new listener clears it.
     */
    public void setDeviceOutOfRangeListener(DeviceOutOfRangeListener deviceOutOfRangeListener) {
        outOfRangeListeners.clear();
        outOfRangeListeners.add(deviceOutOfRangeListener);
    }

    public boolean isInRange() {
        return scanData != null;
    }

    public int getRSSI() {
        return RSSI;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Ids 0 to 8 give MWM_V1, 9 and 10 give MWM_V2, 11 gives MWM_UM_V1 and 12 gives MWM_UM_V2; for
     * example, 4 gives MWM_V1, and 13 or a negative id gives UNKNOWN.
     */
    private static DeviceModel getModelFromDesignId(int designId) {
        switch(designId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: case 5:
            case 6: case 7:
            case 8:
                return DeviceModel.MWM_V1;
            case 9:
            case 10:
                return DeviceModel.MWM_V2;
            case 11:
                return DeviceModel.MWM_UM_V1;
            case 12:
                return DeviceModel.MWM_UM_V2;
        }
        return DeviceModel.UNKNOWN;
    }

    /**
     * The key wins over the scan data, so a device with both reports the key's model; getDeviceId
     * uses the opposite order.
     */
    public DeviceModel getDeviceModel() {
        if( key != null )
            return getDeviceModel(key);
        else if( scanData != null)
            return getDeviceModel(scanData);

        return DeviceModel.UNKNOWN;
    };
    /**
     * Any key that is not a DLV2Key is cast to DLV3Key. Each check calls getProduct().getType()
     * again, so a null product or type throws.
     */
    private static DeviceModel getDeviceModel(DLKey key) {
        if( key instanceof DLV2Key )
            return getModelFromDesignId( ((DLV2Key) key).getDesignid() );

            //the alternative is DLV3Key...
        DLV3Key v3Key = ((DLV3Key) key);
        if( v3Key.getProduct().getType().equalsIgnoreCase("universal") )
            return DeviceModel.DMI_UM_V3;
        if( v3Key.getProduct().getType().equalsIgnoreCase("bridge") || v3Key.getProduct().getType().equalsIgnoreCase("danabridgev3") )
            return DeviceModel.DMI_BRIDGE;
        if( v3Key.getProduct().getType().equalsIgnoreCase("pad") || v3Key.getProduct().getType().equalsIgnoreCase("danapadv3") )
            return DeviceModel.DMI_DANAPAD_V3;
        MLog.d("Device model: ", v3Key.getProduct().getType());
        // Any other product type string ends up here as DMI_V3, logged at debug level.
        return DeviceModel.DMI_V3;
    };

    /**
     * MWM scan data uses the same design-id table as V2 keys, while DMI scan data reports its own
     * model; any other type, and null, gives UNKNOWN.
     */
    private static DeviceModel getDeviceModel(DLBleScanData sd) {
        if( sd instanceof MWMBleScanData ) {
            return getModelFromDesignId( ((MWMBleScanData) sd).getDesignId() );
        } else if( sd instanceof DMIBleScanData ) {
            return ((DMIBleScanData) sd).getDeviceModel();
        }
        return DeviceModel.UNKNOWN;
    }


    @Override
    public abstract void identify(DanaDevice.Continuation call);

    /**
     * Scan data is preferred over the key; "UNKNOWN" is returned only when both are null.
     */
    public String getDeviceId() {
        if( scanData != null ) {
            return scanData.getDeviceId();
        } else if( key != null ) {
            return key.getDeviceId();
        }
        return "UNKNOWN"; // uninitialized device.
    }


    public DLKey getKey() {
        return key;
    }

    public DLBleScanData getScanData() {
        return scanData;
    }

    public DeviceRelation getDeviceRelation() {
        if( key == null )
            return DeviceRelation.NO_RELATION;

        // A key whose permissions allow sharing gives OWNER, and any other key gives GUEST.
        return key.getPermissions().canShare() ? DeviceRelation.OWNER : DeviceRelation.GUEST;
    }

    /**
     * The RSSI is stored on every call, but the scan data is swapped only when the new one is
     * non-null and not equal to the current one; an equal reading keeps the existing object and
     * its decryption key.
     */
    public void touch(DLBleScanData scanData, int rssi, String macAddress) {
        RSSI = rssi;
        if( scanData != null && !scanData.equals(this.scanData) ) {
            this.scanData = scanData;
            if( key != null )
                this.scanData.setDecryptionKey(key.getAdvertisementDecryptionKey());
        }
        setMac(macAddress);

        // The listener runs on the caller's thread, before the timer restarts.
        if( deviceReadingListener != null )
            deviceReadingListener.newReadingForDevice(this);

        // only start the fade-out timer on >= API 23
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            startFadeOutTimer();
    }

    /**
     * Each call cancels the pending task and schedules a new one fadeoutTime ms ahead. For
     * example, touches at 0 s and 20 s with the default 35 s fire once, at 55 s.
     */
    private synchronized void startFadeOutTimer() {
        if( currentTask != null ) {
            currentTask.cancel();
            currentTask = null;
            if (fadeOutTimer != null)
                fadeOutTimer.purge();
        }
        // The firing task cancels and nulls the timer, and a cancelled Timer cannot schedule
        // again, so a new one is created here.
        if( fadeOutTimer == null )
            fadeOutTimer = new Timer();
        currentTask = getFadeOutTimerTask();
        fadeOutTimer.schedule(currentTask, fadeoutTime);
    }

    private TimerTask getFadeOutTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Only the timer cleanup holds the lock; the listeners below are called outside
                // it, on the Timer thread.
                synchronized (DLDevice.this) {
                    if (fadeOutTimer != null) {
                        fadeOutTimer.cancel();
                        fadeOutTimer.purge();
                        fadeOutTimer = null;
                    }
                }
                for (DeviceOutOfRangeListener listener : outOfRangeListeners)
                    listener.deviceOutOfRange(DLDevice.this);

                // The reading listener then sees the device after the out-of-range listeners ran,
                // so with the default listener isInRange is already false.
                if (deviceReadingListener != null)
                    deviceReadingListener.newReadingForDevice(DLDevice.this);
            }
        };
    }

    /**
     * mCallback is cleared before it runs, so the callback may set a new mCallback for the next
     * step; calling this with none set throws NullPointerException.
     */
    protected void applyCallBack(DanaDevice.Status status) {
        MLog.i("callback from applyCallback: ", status, ", from: ", MLog.whoCalledMe());
        DanaDevice.Continuation callBack = mCallback;
        mCallback = null;
        callBack.run(status);
    }


    void checkHTTPReturnValue(int errorCode, String returnString) {
        // Only codes 200 to 299 pass. For example, 204 is logged at info level, while 302 or 404
        // is logged as an error and thrown.
        if( errorCode >= 300 || errorCode <= 199 /* 199 < should never happen*/ ) {
            MLog.e("http error, code: ", errorCode, ", json: ", returnString);
            throw new ServerStackRuntimeException(errorCode);
        } else {
            MLog.i(returnString, ", from: ", MLog.whoCalledMe());

        }
    }

    /** If the value wasn't success (0), we free the connection, broadcast an error event
     * and throw a runtime exception, except for status 18 with afi error 7 or 16.
     * If it was success, we don't do a thing.
     * @param returnValue The value returned from the DMI call
     * @param tag The tag originating from the DMI call
     */
    void checkDmiReturnValue(int returnValue, String tag) throws DmiStackRuntimeException {
        // Every call is logged with its caller, success included.
        MLog.i(tag, ", from where: ", MLog.whoCalledMe());
        if( returnValue != 0 ) {
            // The afi error is captured before disconnecting, and the connection is dropped for
            // every nonzero status, tolerated or not.
            int afiError = Dmi_AfiClient.lastAfiError();
            Dmi_AfiClient.disconnect(new Dmi.BasicContinuation() {
                @Override
                public void run(int status) {
                    MLog.e("Dmi.Disconnect, status: ", status);
                }
            });
            // For example, status 18 with afi 7 returns normally after disconnecting, while status
            // 18 with afi 3, or status 5 with any afi, broadcasts and throws.
            if( returnValue == 18 &&
                    (afiError == 7 || afiError == 16) ) {
                // tolerated: no error is reported or thrown
            } else {
                MLog.e(tag, ", dmiStatus: ", returnValue, ", afiError: ", afiError, ", from who: ", MLog.whoCalledMe());
                DmiStackRuntimeException e = new DmiStackRuntimeException(returnValue, afiError);
                // report we got a error... then terminate.
                broadcastErrorEvent(LockEvent.Error, e, getDeviceId());

                throw e;
            }
        }
    }

    /**
     * The broadcaster is static and shared by every device; until one of these setters is called,
     * events are built but not sent.
     */
    public static void setBroadcaster( LocalBroadcastManager lbcb ) {
        mBroadcaster = lbcb;
    }

    public static void setBroadcaster( Context c ) {
        mBroadcaster = LocalBroadcastManager.getInstance(c);
    }

    /**
     * The given id goes into the address extra as is, and no status extras are added.
     */
    protected void broadcastEvent(LockEvent event, String macAddressDeviceId) {

        Intent i = new Intent(DEVICE_EVENT_ACTION);
        i.putExtra(DEVICE_EVENT_TYPE_EXTRA, event.name());
        i.putExtra("extra_disconnected_mac_address", macAddressDeviceId);

        if( mBroadcaster != null )
            mBroadcaster.sendBroadcast(i);

    }

    protected void broadcastErrorEvent(LockEvent event, DmiStackRuntimeException e, String macAddressDeviceId) {

        Intent i = new Intent(DEVICE_EVENT_ACTION);
        i.putExtra(DEVICE_EVENT_TYPE_EXTRA, event.name());
        i.putExtra(DMI_STATUS_EXTRA, e.dmiError);
        i.putExtra(AFI_STATUS_EXTRA, e.afiError);
        // The address extra holds getDeviceId() at send time, next to the int DMI and afi codes.
        i.putExtra("extra_disconnected_mac_address", getDeviceId());

        if( mBroadcaster != null )
            mBroadcaster.sendBroadcast(i);

    }
    protected void broadcastErrorEvent(LockEvent event, MWM.MWMStackRuntimeException e, String macAddressDeviceId) {

        Intent i = new Intent(DEVICE_EVENT_ACTION);
        i.putExtra(DEVICE_EVENT_TYPE_EXTRA, event.name());
        i.putExtra(MWM_STATUS_EXTRA, e.getStatus().name());
        // This extra takes the stored macAddress field, which is null before any touch or setMac.
        i.putExtra("extra_disconnected_mac_address", macAddress);

        if( mBroadcaster != null )
            mBroadcaster.sendBroadcast(i);

    }

    /**
     * Called from touch on the caller's thread and from the fade-out task on the Timer thread.
     */
    public interface DeviceReadingListener {
        void newReadingForDevice(DLDevice d);
    }
    /**
     * Called on the Timer thread once fadeoutTime passes without a touch.
     */
    public interface DeviceOutOfRangeListener {
        void deviceOutOfRange(DLDevice d);
    }

    /**
     * Thrown when a DMI call returns an error status.
     */
    class DmiStackRuntimeException extends RuntimeException {
        int dmiError;
        int afiError;
        DmiStackRuntimeException(int dmiError, int afiError){
            this.dmiError = dmiError; this.afiError = afiError;
        }
        @Override
        public String toString() {
            // Appends the whole stack trace after the codes, e.g. "dmiError: 18, afiError: 3"
            // followed by the frames.
            return "dmiError: " + dmiError + ", afiError: " + afiError+"\n" + Arrays.toString(getStackTrace());
        }

        public DanaDevice.Status getStatus() {
            return DanaDevice.Status.getStatusFromDmiIntStatus(dmiError, afiError);
        }
    }

    /**
     * This is the server stack exception.
     */
    public class ServerStackRuntimeException extends RuntimeException {
        int httpCode;

        /**
         * As a non-static inner class it is only built through a DLDevice instance; getStatus maps
         * the stored HTTP code to a DanaDevice.Status.
         */
        public ServerStackRuntimeException(int httpCode) {
            this.httpCode = httpCode;
        }

        public DanaDevice.Status getStatus() {
            return DanaDevice.Status.statusFromHttpResultCode(httpCode);
        }
    }

    /**
     * On success the list behaves as a stack (the last pushed runs first); on any failure it
     * unwinds to the first pushed continuation and drops the rest.
     */
    protected class CallbackHandler {
        LinkedList<DanaDevice.Continuation> callbacks = new LinkedList<>();

        void pushCallback(DanaDevice.Continuation c) {
            // Appends to the end, which is the top that a successful pop runs.
            callbacks.add(c);
        }

        /**
         * For example, with A then B pushed, OKAY runs B and leaves A, while any other status runs
         * A with that status and discards B.
         */
        void popAndApplyCallback( DanaDevice.Status dmiStatus ) {
            if (callbacks.peekLast() != null) {
                if (dmiStatus == DanaDevice.Status.OKAY) {
                    callbacks.removeLast().run(dmiStatus);
                } else {
                    DanaDevice.Continuation c = callbacks.removeFirst();
                    callbacks.clear();
                    c.run(dmiStatus);
                }
            } else {
                // With nothing pushed, the status is only logged and no continuation runs.
                MLog.e("Oops, there is no callback, Who ate my callback?!");
            }
        }
        /**
         * On OKAY the top must be a SettingsContinuation to receive the map. Otherwise the top
         * runs with only the status whatever it is, and the failure unwind is skipped.
         */
        void popAndApplyCallback( DanaDevice.Status dmiStatus, Map<LockSetting, Integer> map ) {
            if( callbacks.peekLast() != null ) {
                if( callbacks.peekLast() instanceof DanaDevice.SettingsContinuation  ) {
                    if( dmiStatus == DanaDevice.Status.OKAY ) {
                        DanaDevice.SettingsContinuation c = (DanaDevice.SettingsContinuation)callbacks.removeLast();
                        c.run(dmiStatus, map);
                    } else {
                        DanaDevice.Continuation c = callbacks.removeFirst();
                        callbacks.clear();
                        c.run(dmiStatus);
                    }
                } else {
                    Log.e("DanaDevice", "Continuation stack bad sequence state . . .");
                    callbacks.removeLast().run(dmiStatus);
                }
            }  else {
                MLog.e("Oops, there is no callback, Who ate my callback?!");
            }
        }
        /**
         * Works like the settings variant: OKAY with a DeviceInfoContinuation on top passes the
         * model, serial and both firmware versions, while a failure reaches the first pushed
         * continuation with the status only.
         */
        public void popAndApplyCallback(DanaDevice.Status dmiStatus,
                                        DeviceModel deviceModel, String serial,
                                        String firmwareVersion, String customFirmwareVersion){
            if( callbacks.peekLast() != null ) {
                if( callbacks.peekLast() instanceof DMIDevice.DeviceInfoContinuation  ) {
                    if( dmiStatus == DanaDevice.Status.OKAY ) {
                        DMIDevice.DeviceInfoContinuation c = (DMIDevice.DeviceInfoContinuation)callbacks.removeLast();
                        c.run(dmiStatus, deviceModel, serial, firmwareVersion, customFirmwareVersion);
                    } else {
                        DanaDevice.Continuation c = callbacks.removeFirst();
                        callbacks.clear();
                        c.run(dmiStatus);
                    }
                } else {
                    Log.e("DanaDevice", "Continuation stack bad sequence state . . .");
                    callbacks.removeLast().run(dmiStatus);
                }
            }  else {
                MLog.e("Oops, there is no callback, Who ate my callback?!");
            }
        }
    }
}
