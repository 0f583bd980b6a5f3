/*
 * Drives a device over the Dmi client library. Each operation connects to the device, logs in with
 * the key's login token and, when the token grants time updates, sets the device clock; it then
 * runs one command and disconnects. Two styles exist side by side. The callback methods share the
 * inherited continuationsStack, and internalCheckDmiReturnValue is their common failure path: it
 * disconnects and pops on the caller's behalf. The promise-returning methods chain jdeferred pipes
 * onto connectAndLogin() and disconnect in an always callback whatever the outcome.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import android.content.Context;

import com.welviro.dmi.Dmi;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Device;
import com.welviro.dmi.Dmi_AfiClient_PinCodes;
import com.welviro.dmi.Dmi_AfiClient_Time;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodes;
import com.prirevel.ekey.ServerResultHandler;
import com.prirevel.ekey.ServerV3Async;
import com.prirevel.keys.DLV3Key;
import com.prirevel.keys.DLV3LoginToken;

import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so only subclasses are created; key, continuationsStack and broadcastErrorEvent, used
 * throughout, come from DanaDevice.
 */
public abstract class DMIDevice extends DanaDevice {
    /**
     * Static, so one slot is shared by every instance; getDeviceInfo overwrites it on each call
     * with the continuation it hands to getDeviceInformation.
     */
    static Dmi.BasicDeviceInformationContinuation deviceInfoConfirmation;

    public DMIDevice(DLV3Key key) {
        super(key);
    }

    /**
     * Pushes the given continuation and later pops it once. The pop carries OKAY after login, or
     * after the clock set when canSetTime allows it. If any step fails,
     * internalCheckDmiReturnValue pops it instead, with a status for the step that failed. Callers
     * push their own continuation before calling this, so the pop here reaches the one passed in,
     * not the caller's.
     */
    protected void connectAndLogin(final Continuation continuation) {
        continuationsStack.pushCallback(continuation);
        MLog.d("Dmi connecting...");

        // Dmi Connect
        @SuppressWarnings("unused")
        int dmiState = Dmi_AfiClient.connect(
                new Dmi_SerialNumber(key.getDeviceId()),
                new Dmi.BasicContinuation() {
                    @Override
                    public void run(final int status) {
                        final String TAG = "callback from Dmi_AfiClient.connect";
                        // Login is only attempted after a zero connect status; on failure
                        // internalCheckDmiReturnValue has already requested the disconnect and the
                        // pop, so nothing else must run here.
                        if (internalCheckDmiReturnValue(status, TAG)) {
                            // Dmi Login
                            int dmiState = Dmi_AfiClient_Authority.login(
                                    ((DLV3Key) key).getLoginTokenBytes(),
                                    new Dmi.BasicContinuation() {
                                        @Override
                                        public void run(final int status){
                                            final String TAG = "callback from Dmi_AfiClient_Authority.login";
                                            if (internalCheckDmiReturnValue(status, TAG)) {
                                                // The clock is set from the phone's time only when
                                                // the token grants the time-update permission;
                                                // otherwise a successful login ends the sequence.
                                                if (canSetTime((DLV3Key)key)) {
                                                    // Milliseconds are divided down to whole seconds
                                                    // before the int cast, e.g. 1234567 ms becomes 1234
                                                    // s.
                                                    int dmiState = Dmi_AfiClient_Time.setUtcTime((int) (System.currentTimeMillis() / 1000L), new Dmi.BasicContinuation() {
                                                        @Override
                                                        public void run(int status) {
                                                            MLog.d("callback from Dmi_AfiClient_Time.setUtcTime, status: ", status);
                                                            // A failure here is handled by
                                                            // internalCheckDmiReturnValue, which disconnects
                                                            // and pops the continuation; a tolerated status
                                                            // counts as OKAY and keeps the connection.
                                                            Status resStatus = Status.getStatusFromDmiIntStatus(status);
                                                            if (resStatus == Status.OKAY) {
                                                                continuationsStack.popAndApplyCallback(resStatus);
                                                            } else {
                                                                internalCheckDmiReturnValue(status, "callback from Dmi_AfiClient_Time.setUtcTime");
                                                            }
                                                        }
                                                    });
                                                    MLog.d("called Dmi_AfiClient_Time.setUtcTime, dmiState: ", dmiState);
                                                } else {
                                                    MLog.d("callback from Dmi_AfiClient_Authority.login, status: ", status);
                                                    // The status is known to be zero here, so this maps
                                                    // the login success to the status handed to the
                                                    // connect continuation.
                                                    Status resStatus = Status.getStatusFromDmiIntStatus(status);
                                                    continuationsStack.popAndApplyCallback(resStatus);
                                                }
                                            }
                                        }
                                    }
                            );
                            MLog.d("called Dmi_AfiClient_Authority.login, dmiState: ", dmiState);
                        }
                    }
                }
        );
        // The immediate return value is only logged; results arrive through the callbacks above.
        MLog.d("called Dmi_AfiClient.connect, dmiState: ", dmiState);
    }

    /**
     * Answers from the key alone, without contacting the device. A parsed DLV3LoginToken is asked
     * directly. Any other key has its JSON reparsed and its permissions array scanned: an entry
     * with an id matches only on that id, and an entry without one matches on its name. Example:
     * [{"id":3,"name":"afi_time_update"}] gives false, because the id is present and is not 5. A
     * missing permissions array or any parse error is caught and gives false.
     */
    boolean canSetTime(final DLV3Key key) {
        if (key instanceof DLV3LoginToken) {
            return  ((DLV3LoginToken)key).hasPermission("afi_time_update");
        } else {
            try {
                JSONObject notParsedLoginToken = new JSONObject(key.getJsonObjectAsString());
                JSONArray permissions = notParsedLoginToken.getJSONArray("permissions");
                for (int i = 0; i < permissions.length(); i++) {
                    if (permissions.getJSONObject(i).has("id")) {
                        // 5 is the id of the "afi_time_update" permission
                        if (5 ==  permissions.getJSONObject(i).getInt("id")) {
                            return  true;
                        }
                    } else if (permissions.getJSONObject(i).has("name") && "afi_time_update".equals(permissions.getJSONObject(i).getString("name"))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Pushes its continuation and pops it with the disconnect status on success; a nonzero status
     * goes through internalCheckDmiReturnValue, which requests another disconnect and pops with
     * the failure.
     */
    protected void disConnect(final Continuation continuation) {
        continuationsStack.pushCallback(continuation);

        // Dmi disConnect
        int dmiState =  Dmi_AfiClient.disconnect(
                new Dmi.BasicContinuation() {
                    @Override
                    public void run(final int status) {
                        final String TAG = "callback from dmi.disconnect";
                        if (internalCheckDmiReturnValue(status, TAG)) {
                            Status resStatus = Status.getStatusFromDmiIntStatus(status);
                            continuationsStack.popAndApplyCallback(resStatus);
                        }
                    }
                }
        );
        MLog.d("called Dmi_AfiClient.disconnect, dmiState: ", dmiState);
    }

    /**
     * Returns true for status zero and does nothing else. Any other status reads the last AFI
     * error, requests a disconnect and returns false at once. The error broadcast and the pop
     * happen later, inside the disconnect callback. Callers must stop on false and must not pop
     * themselves, or one continuation too many would be taken off the stack.
     */
    protected boolean internalCheckDmiReturnValue(final int status, final String tag) {
        if (status == 0) {
            MLog.d(tag, ", dmiStatus: ", status);
            return true;
        } else {
            // Captured before the disconnect request and reused both in the broadcast exception
            // and in the status mapping below.
            final int afiError = Dmi_AfiClient.lastAfiError();
            MLog.e(tag, ", dmiStatus: ", status, ", afiError: ", afiError);
            MLog.e("called Dmi_AfiClient.disconnect, dmiState: ", Dmi_AfiClient.disconnect(
                    new Dmi.BasicContinuation() {
                        @Override
                        public void run(int disconnectStatus) {
                            MLog.e("Dmi.Disconnected, status: ", disconnectStatus);
                            broadcastErrorEvent(LockEvent.Error,
                                    new DmiStackRuntimeException(status, afiError),
                                    key.getDeviceId());
                            // The popped status combines the Dmi status with the AFI error, unlike
                            // the success paths, which map the status alone.
                            continuationsStack.popAndApplyCallback(Status.getStatusFromDmiIntStatus(status, afiError));
                        }
                    }));
            return false;
        }
    }

    /**
     * Runs connect and login, then the device identify command, then a disconnect. A failure at
     * any stage pops the caller's continuation once; on success the caller receives the
     * disconnect's status.
     */
    @Override
    public void identify(final Continuation continuation) {
        // Pushed before connectAndLogin pushes its own, so it sits below that one on the stack and
        // is popped last.
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(final Status status){
                // A failed connect and login has already popped its own continuation inside
                // connectAndLogin, so this pops the one identify pushed.
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    @SuppressWarnings("unused")
                    int dmiState = Dmi_AfiClient_Device.identify(
                            new Dmi.BasicContinuation() {
                                @Override
                                public void run(final int status) {
                                    final String TAG = "callback from dmi.identify";
                                    if (internalCheckDmiReturnValue(status, TAG)) {
                                        // Dmi disConnect
                                        disConnect(new Continuation() {
                                            @Override
                                            public void run(final Status status) {
                                                MLog.d("callback from dmi.disconnect, status: ", status);
                                                continuationsStack.popAndApplyCallback(status);
                                            }
                                        });
                                    }
                                }
                            });
                    MLog.d("called Dmi_AfiClient_Device.identify, dmiState: ", dmiState);
                }
            }
        });
    }

    /**
     * Null is treated like OKAY and only logged; any other status pops the top continuation.
     * Callers must test the same condition afterwards and stop, as deleteMe does.
     */
    protected void checkStatusReturnValue(final Status status, final String tag) {
        if (status == Status.OKAY || status == null) {
            MLog.i(tag);
        } else {
            continuationsStack.popAndApplyCallback(status);
        }
    }

    /**
     * Disenrolls the device over Dmi, requests a disconnect, then deletes the device on the
     * server. The caller's continuation is popped with the HTTP result mapped to a Status, or with
     * the exception's status if the server request throws.
     */
    @Override
    public void deleteMe(final Context ctx, final Continuation continuation){
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(final Status status) {
                checkStatusReturnValue(status, "callback from dmi.connect+Login");
                // Mirrors checkStatusReturnValue's condition, so the flow stops exactly when that
                // method has already popped.
                if (status != Status.OKAY && status != null) {
                    return;
                }

                // Dmi Disenroll
                Dmi_AfiClient_Authority.disenroll(new Dmi.BasicArrayContinuation() {
                    @Override
                    public void run(final int status, byte[] value) {
                        checkDmiReturnValue(status, "callback from  DmiAuthority.disenroll");

                        // Dmi Disconnect
                        disConnect(new Continuation() {
                            @Override
                            public void run(final Status status){
                                MLog.d("callback from dmi.disconnect");
                            }
                        });

                        // The server deletion starts right after the disconnect request, without
                        // waiting for its callback, which only logs.
                        try {
                            ServerV3Async.deleteDevice(ctx, getDeviceId(), new ServerResultHandler() {
                                @Override
                                public void completion(final int status, String value) {
                                    MLog.d(status, "callback from serverv3.deleteDevice");
                                    // statusFromHttpResultCode turns the server's HTTP code into
                                    // the Status given to the caller.
                                    continuationsStack.popAndApplyCallback(Status.statusFromHttpResultCode(status));
                                }
                            });
                        } catch (ServerStackRuntimeException e) {
                            e.printStackTrace();
                            continuationsStack.popAndApplyCallback(e.getStatus());
                        }
                    }
                });
            }
        });
    }

    /**
     * Continuation for getDeviceInfo. A plain run(Status), as used by the failure paths, is
     * forwarded with a null product, versions and firmware id, so implementations must accept
     * nulls when the status is not OKAY.
     */
    public abstract static class DeviceInfoContinuation implements Continuation {
        @Override
        public void run(Status status) {
            run(status, null, null, null, null);
        }

        /**
         * The product can be null even on success, when the device reports a number outside
         * DeviceModel; both versions are in major.minor.patch form.
         */
        public abstract void run(Status status, DeviceModel product, String hwVersion, String fwVersion, String fwId);
    }

    /**
     * Same connect, command and disconnect shape as identify; on success the caller receives the
     * disconnect status.
     */
    public void enableDfuMode(final Continuation continuation) {
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(final Status status){
                if (status != Status.OKAY) {
                    continuationsStack.popAndApplyCallback(status);
                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    Dmi_AfiClient_Device.enableDfuModeWithContinuation(
                        new Dmi.BasicContinuation() {
                            @Override
                            public void run(final int status) {
                                final String TAG = "callback from dmi.enableDfuMode";
                                if (internalCheckDmiReturnValue(status, TAG)) {
                                    // Dmi disConnect
                                    disConnect(new Continuation() {
                                        @Override
                                        public void run(final Status status) {
                                            MLog.d("callback from dmi.disconnect, status: ", status);
                                            continuationsStack.popAndApplyCallback(status);
                                        }
                                    });
                                }
                            }
                        });
                }
            }
        });
    }

    /**
     * A failed time set is reported through internalCheckDmiReturnValue. After a successful one
     * the caller receives the disconnect's status.
     */
    public void setUtcTime(final int utcTimeNowInSeconds, final Continuation continuation) {
        // The clock value here comes from the caller, in seconds. When the token allows time
        // updates, the clock is set twice: once inside connectAndLogin with the phone time, then
        // with this value.
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(final Status status){
                if (status != Status.OKAY) {
                    MLog.e("callback from dmi.connect+Login, status: ", status);
                    continuationsStack.popAndApplyCallback(status);
                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    @SuppressWarnings("unused")
                    int dmiState = Dmi_AfiClient_Time.setUtcTime(
                            utcTimeNowInSeconds,
                            new Dmi.BasicContinuation() {
                                @Override
                                public void run(final int status) {
                                    final String TAG = "callback from Dmi_AfiClient_Time.setUtcTime";
                                    if (internalCheckDmiReturnValue(status, TAG)) {
                                        disConnect(new Continuation() {
                                            @Override
                                            public void run(final Status status) {
                                                MLog.d("callback from dmi.disconnect, status: ", status);
                                                continuationsStack.popAndApplyCallback(status);
                                            }
                                        });
                                    }
                                }
                            });
                    MLog.d("called Dmi_AfiClient_Time.setUtcTime, dmiState: ", dmiState);
                }
            }
        });
    }

    /**
     * Sends a network state value to the extension module using the same connect, command and
     * disconnect sequence; the value is passed through as given.
     */
    public void setNetworkStateExtensionModule(final int networkState, final Continuation continuation) {
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(final Status status){
                if (status != Status.OKAY) {
                    MLog.e("callback from dmi.connect+Login, status: ", status);
                    continuationsStack.popAndApplyCallback(status);
                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    @SuppressWarnings("unused")
                    int dmiState = Dmi_AfiClient_Device.extensionModuleInitiateSetNetworkState(
                            networkState,
                            new Dmi.BasicContinuation() {
                                @Override
                                public void run(final int status) {
                                    // The tag only labels the log lines written by
                                    // internalCheckDmiReturnValue.
                                    final String TAG = "callback from Dmi.lock";
                                    if (internalCheckDmiReturnValue(status, TAG)) {
                                        // Dmi disConnect
                                        disConnect(new Continuation() {
                                            @Override
                                            public void run(final Status status) {
                                                MLog.d("callback from dmi.disconnect, status: ", status);
                                                continuationsStack.popAndApplyCallback(status);
                                            }
                                        });
                                    }
                                }
                            });
                    MLog.d("called Dmi_AfiClient_Device.extensionModuleInitiateSetNetworkState, dmiState: ", dmiState);
                }
            }
        });
    }

    /**
     * Fetches the product number and the hardware and firmware versions. Unlike the other callback
     * methods, the caller is popped before the disconnect, with the information attached. The
     * disconnect's own continuation does nothing.
     */
    public void getDeviceInfo(final DeviceInfoContinuation continuation) {
        // Pushes a DeviceInfoContinuation, so failure pops through its plain run(Status) deliver
        // nulls for the data.
        continuationsStack.pushCallback(continuation);
        connectAndLogin(new Continuation() {
            @Override
            public void run(final Status status){
                if (status != Status.OKAY) {
                    MLog.e("callback from dmi.connect+Login, status: ", status);
                    continuationsStack.popAndApplyCallback(status);
                } else {
                    MLog.d("callback from dmi.connect+Login, status: ", status);
                    deviceInfoConfirmation = new Dmi.BasicDeviceInformationContinuation() {
                        @Override
                        public void run(final int status, int product, int hw_major, int hw_minor, int hw_patch, int fw_major, int fw_minor, int fw_patch, String fw_id) {
                            final String TAG = "callback from Dmi_AfiClient_Device.getDeviceInformation";
                            if (internalCheckDmiReturnValue(status, TAG)) {
                                // Each version is joined as major.minor.patch, e.g. 2, 1 and 0
                                // give "2.1.0".
                                String hwVersion = hw_major + "." + hw_minor + "." + hw_patch;
                                String fwVersion = fw_major + "." + fw_minor + "." + fw_patch;
                                MLog.e("Device info, dmiStatus: ", status, ", product: ", product, ", hw: ", hwVersion, ", fw: ", fwVersion, ", fwID: ", fw_id);
                                // The product number is used directly as a DeviceModel ordinal. A
                                // value outside DeviceModel.values() gives a null product.
                                DeviceModel[] deviceModels = DeviceModel.values();
                                DeviceModel deviceModel = product >= 0 && product < deviceModels.length ? deviceModels[product] : null;
                                // Popped before disconnecting, so the caller gets the data without
                                // waiting for the link to close.
                                continuationsStack.popAndApplyCallback(Status.getStatusFromDmiIntStatus(status), deviceModel, hwVersion, fwVersion, fw_id);
                                // The empty continuation still keeps the stack balanced:
                                // disConnect pushes it and its callback, or
                                // internalCheckDmiReturnValue, pops it.
                                disConnect(
                                        new Continuation() {
                                            @Override
                                            public void run(final Status status) {
                                            }
                                        });
                            }
                        }
                    };
                    final int dmiState = Dmi_AfiClient_Device.getDeviceInformation(deviceInfoConfirmation);
                    MLog.d("called Dmi_AfiClient_Device.getDeviceInformation, dmiState: ", dmiState);
                    // A nonzero immediate return is mapped to a status and popped here, where the
                    // other callback methods only log it.
                    if (dmiState != 0) {
                        continuationsStack.popAndApplyCallback(Status.getStatusFromDmiIntStatus(dmiState));
                    }
                }
            }
        });
    }

    /**
     * Promise form of connect and login. It resolves with the login status, or with the clock-set
     * status when canSetTime allows, and rejects with the first step's DmiException. On rejection
     * a disconnect is requested. The returned promise still rejects, so callers' own fail or
     * always handlers run as well.
     */
    protected Promise<DmiStatus, DmiException, Void> connectAndLogin() {
        if(canSetTime((DLV3Key)key)) {
            return Dmi_AfiClient.connect(new Dmi_SerialNumber(key.getDeviceId()))
                    .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                        @Override
                        public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                            return Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes());
                        }
                    }).then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                        @Override
                        public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                            // Same phone time in whole seconds as the callback form uses.
                            return Dmi_AfiClient_Time.setUtcTime((int) (System.currentTimeMillis() / 1000L));
                        }
                    }).fail(new FailCallback<DmiException>() {
                        @Override
                        public void onFail(DmiException result) {
                            // Runs for a rejection from any of the three chained steps.
                            Dmi_AfiClient.disconnect();
                        }
                    });
        } else {
            return Dmi_AfiClient.connect(new Dmi_SerialNumber(key.getDeviceId()))
                    .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                        @Override
                        public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                            return Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes());
                        }
                    }).fail(new FailCallback<DmiException>() {
                        @Override
                        public void onFail(DmiException result) {
                            Dmi_AfiClient.disconnect();
                        }
                    });
        }
    }

    /**
     * Returns the library's disconnect promise unchanged.
     */
    protected  Promise<DmiStatus, DmiException, Void> disConnect() {
        return Dmi_AfiClient.disconnect();
    }

    /**
     * Connects, writes a pairing record for the given client and disconnects whether the write
     * succeeds or not. The record carries DMI_DANAPAD_V3's enum ordinal as its model number, the
     * same ordinal scheme getDeviceInfo reads back.
     */
    protected Promise<DmiStatus, DmiException, Void> pairWithDmiClientDevice(final Dmi_SerialNumber dmi_client) {
        return connectAndLogin()
                .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                        return Dmi_AfiClient_Authority.setPairedDevice(
                                new DevicePairing(0, 2, dmi_client, DeviceModel.DMI_DANAPAD_V3.ordinal())
                        );
                    }
                }).always(new AlwaysCallback<DmiStatus, DmiException>() {
                    @Override
                    public void onAlways(Promise.State state, DmiStatus resolved, DmiException rejected) {
                        // Runs on resolve and reject alike, including when connectAndLogin already
                        // rejected and requested its own disconnect.
                        Dmi_AfiClient.disconnect();
                    }
                });
    }

    /**
     * Reads the stored pairing record, wrapped in connect and login and a closing disconnect.
     */
    protected Promise<DevicePairing, DmiException, Void> getPairedDevice() {
        return connectAndLogin().then(new DonePipe<DmiStatus, DevicePairing, DmiException, Void>() {
            @Override
            public Promise<DevicePairing, DmiException, Void> pipeDone(DmiStatus result) {
                return Dmi_AfiClient_Authority.getPairedDevice();
            }
        }).always(new AlwaysCallback<DevicePairing, DmiException>() {
            @Override
            public void onAlways(Promise.State state, DevicePairing resolved, DmiException rejected) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Requests a fixed set of pin code slots by id and resolves with whatever the device returns
     * for them.
     */
    protected Promise<PinCodes, DmiException, Void> getPinCodes() {
        return connectAndLogin().then(new DonePipe<DmiStatus, PinCodes, DmiException, Void>() {
            @Override
            public Promise<PinCodes, DmiException, Void> pipeDone(DmiStatus result) {
                // The ids are 1 to 20: index i holds i + 1, so pinCodeIds[0] is 1 and
                // pinCodeIds[19] is 20.
                byte[] pinCodeIds = new byte[20];
                try {
                    for (byte i = 0; i < 20; i++) {
                        pinCodeIds[i] = (byte)(i + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                return Dmi_AfiClient_PinCodes.getPinCodes(pinCodeIds);
            }
        }).always(new AlwaysCallback<PinCodes, DmiException>() {
            @Override
            public void onAlways(Promise.State state, PinCodes resolved, DmiException rejected) {
                // Logs the final promise state and, when resolved, how many pin codes came back;
                // it logs null when rejected.
                MLog.e("onAlways state?: ", state, ", ", resolved != null ? resolved.getPinCodes().size() : null);
                // Disconnects after either outcome.
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Reads the device's pin code information in one request between connect and disconnect.
     */
    protected Promise<PinCodeInformation, DmiException, Void> getPinCodeInformation() {
        return connectAndLogin().then(new DonePipe<DmiStatus, PinCodeInformation, DmiException, Void>() {
            @Override
            public Promise<PinCodeInformation, DmiException, Void> pipeDone(DmiStatus result) {
                return Dmi_AfiClient_PinCodes.getInformation();
            }
        }).always(new AlwaysCallback<PinCodeInformation, DmiException>() {
            @Override
            public void onAlways(Promise.State state, PinCodeInformation resolved, DmiException rejected) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Writes the given pin codes in a single request; the list is handed to the library as passed,
     * with no checks here.
     */
    protected Promise<DmiStatus, DmiException, Void> setPinCodes(final List<PinCode> pinCodes) {
        return connectAndLogin().then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
            @Override
            public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                return Dmi_AfiClient_PinCodes.setPinCodes(pinCodes);
            }
        }).always(new AlwaysCallback<DmiStatus, DmiException>() {
            @Override
            public void onAlways(Promise.State state, DmiStatus resolved, DmiException rejected) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Reads the device's pin code settings, wrapped like the other promise methods.
     */
    protected Promise<PinCodeSettings, DmiException, Void> getPinCodeSettings() {
        return connectAndLogin().then(new DonePipe<DmiStatus, PinCodeSettings, DmiException, Void>() {
            @Override
            public Promise<PinCodeSettings, DmiException, Void> pipeDone(DmiStatus result) {
                return Dmi_AfiClient_PinCodes.getSetting();
            }
        }).always(new AlwaysCallback<PinCodeSettings, DmiException>() {
            @Override
            public void onAlways(Promise.State state, PinCodeSettings resolved, DmiException rejected) {
                Dmi_AfiClient.disconnect();
            }
        });
    }

    /**
     * Writes the given setting values in one request; settings absent from the map are not part of
     * the call made here.
     */
    protected Promise<DmiStatus, DmiException, Void> setPinCodeSettings(final Map<PinCodeSettings.PinCodeSetting, Integer> pinCodeSettings) {
        return connectAndLogin().then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
            @Override
            public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                return Dmi_AfiClient_PinCodes.setSettings(pinCodeSettings);
            }
        }).always(new AlwaysCallback<DmiStatus, DmiException>() {
            @Override
            public void onAlways(Promise.State state, DmiStatus resolved, DmiException rejected) {
                Dmi_AfiClient.disconnect();
            }
        });
    }
}
