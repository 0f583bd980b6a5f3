/*
 * Manages a V3 pad over DMI: pairing it with another DMI device, clearing that pairing and
 * disenrolling it, and deleting it from the device and the user server. connectAndLogin opens each
 * session, and the pairing and disenrollment chains both end by disconnecting. deleteMe joins the
 * device chain to the server call. It reports one Status to the caller through the inherited
 * continuationsStack, using the Status helpers for DMI failures and HTTP codes.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import android.content.Context;

import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.api.EkeyV3Api;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DevicePairing;
import com.welviro.dmi.models.DmiDisenrollmentToken;
import com.welviro.dmi.models.DmiStatus;
import com.prirevel.keys.DLV3Key;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Pad operations are promise chains where any rejected step skips every later step; a rejected
 * step before disconnect disconnects through a fail callback.
 */
public class DanaPadV3 extends DMIDevice {

    protected DanaPadV3(DLV3Key key) {
        super(key);
    }

    /**
     * Connects by a serial number built from the key's device id, then logs in with the DLV3Key
     * token bytes; a rejected connect skips the login.
     */
    @Override
    protected Promise<DmiStatus, DmiException, Void> connectAndLogin() {
        MLog.d( "Dmi connecting...");
        return Dmi_AfiClient.connect(
                new Dmi_SerialNumber(key.getDeviceId())
        ).then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
            @Override
            public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                return Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes());
            }
        });
    }

    public Promise<DmiStatus, DmiException, Void> pairWithDmiServerDevice(final Dmi_SerialNumber dmi_server, final DLDevice.DeviceModel product_type) {
        return connectAndLogin()
                .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                        // The pairing record carries the server's serial number and the product
                        // type's enum ordinal, so reordering DeviceModel constants changes the
                        // value sent to the device.
                        return Dmi_AfiClient_Authority.setPairedDevice(new DevicePairing(0, 0x01, dmi_server, product_type.ordinal()));
                    }
                })
                .fail(new FailCallback<DmiException>() {
                    @Override
                    public void onFail(DmiException result) {
                        disConnect();
                    }
                })
                .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                        // The caller's promise resolves with the disconnect's status, not the
                        // pairing status.
                        return disConnect();
                    }
                });
    }

    @Override
    public Promise<DevicePairing, DmiException, Void> getPairedDevice() {
        return super.getPairedDevice();
    }

    @Override
    public void getDeviceInfo(DeviceInfoContinuation continuation) {
        super.getDeviceInfo(continuation);
    }

    // Clears the pairing and disenrolls the device
    /* package */ Promise<DmiStatus, DmiException, Void> clearPairingAndDisenroll() {

        // Order matters: pairing is cleared before disenrolling, and disconnect follows whether
        // or not both succeed.
        return connectAndLogin()
                .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                        Dmi_SerialNumber no_pairing = new Dmi_SerialNumber("00:00:00:00:00:00");

                        // Uses the same record layout as pairWithDmiServerDevice, with no_pairing
                        // in place of a server serial and DMI_V3's ordinal as the product type.
                        return Dmi_AfiClient_Authority.setPairedDevice(new DevicePairing(0, 0x01,
                                no_pairing,
                                DeviceModel.DMI_V3.ordinal()));
                    }
                })
                .then(new DonePipe<DmiStatus, DmiDisenrollmentToken, DmiException, Void>() {
                    @Override
                    public Promise<DmiDisenrollmentToken, DmiException, Void> pipeDone(DmiStatus result) {
                        // The disenrollment token this yields is not kept; the last step only uses
                        // it to pipe into the disconnect.
                        return Dmi_AfiClient_Authority.disenroll();
                    }
                })
                .fail(new FailCallback<DmiException>() {
                    @Override
                    public void onFail(DmiException result) {
                        disConnect();
                    }
                })
                .then(new DonePipe<DmiDisenrollmentToken, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiDisenrollmentToken result) {
                        return disConnect();
                    }
                });
    }

    @Override
    public void deleteMe(final Context ctx, final DanaDevice.Continuation continuation) {
        // Pushed first; each path below pops it once: after the server call succeeds or fails, or
        // when the device chain is rejected.
        continuationsStack.pushCallback(continuation);

        // The server delete starts only after the device side has been cleared, disenrolled and
        // disconnected; a device failure skips the server call entirely.
        clearPairingAndDisenroll().done(new DoneCallback<DmiStatus>() {
            @Override
            public void onDone(DmiStatus result) {
                deleteFromServer(ctx).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // statusFromHttpResultCode(200) is OKAY, routed through the same mapping
                        // as the failure branch.
                        continuationsStack.popAndApplyCallback(DanaDevice.Status.statusFromHttpResultCode(200));
                    }
                }).fail(new FailCallback<ApiException>() {
                    @Override
                    public void onFail(ApiException result) {
                        // The API error's HTTP code is mapped, for example 409 to AlreadyExists,
                        // 403 to PermissionError and 404 to TransportError.
                        continuationsStack.popAndApplyCallback(DanaDevice.Status.statusFromHttpResultCode(result.getCode()));
                    }
                });
            }
        }).fail(new FailCallback<DmiException>() {
            @Override
            public void onFail(DmiException result) {
                // Only the DMI error code is passed, so the one-argument mapping reads the AFI
                // client's last error for codes that depend on it, such as 18.
                continuationsStack.popAndApplyCallback(DanaDevice.Status.getStatusFromDmiIntStatus(result.getDmiError()));
            }
        });

    }

    private Promise<Void, ApiException, Void> deleteFromServer(Context context) {
        // A new API client is built and configured from shared preferences on every call, so a
        // token or host stored later is picked up by the next delete.
        EkeyV3Api ekeyV3Api = new EkeyV3Api(); // create a v3 user server api

        // Here we set the ekey V3-specific token
        String persistedToken = context.getSharedPreferences("com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID", 0).
                getString("com.welviro.ekey.ApiV3.ServerV3Async.AUTHENTICATION_TOKEN", null);

        ekeyV3Api.getApiClient().setAccessToken(persistedToken);

        // The host comes from the stored preference first, then the lockserver.url system
        // property, then the built-in default.
        String persistedHost = context.getSharedPreferences("com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID", 0).
                getString("ekey.pelratro.persisted_host", System.getProperty("lockserver.url", "https://api.lockvendor.example"));

        ekeyV3Api.getApiClient().setBasePath(persistedHost);

        // The server record is addressed by the key's device id, the same id used as the DMI
        // serial number when connecting.
        return ekeyV3Api.deleteDeviceBySerialNumberAsync(key.getDeviceId());
    }

}
