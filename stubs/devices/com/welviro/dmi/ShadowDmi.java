/*
 * Stand-in for the native DMI engine (libdmi, outside code that cannot be had; part of
 * stubs/devices, not of the app): a Robolectric shadow of com.welviro.dmi.Dmi that implements its
 * native methods in Java, registered for every test in src/test/resources/robolectric.properties.
 * It does the engine's work over the BLE link in the stand-in frame format DmiFrame: one AFI
 * session at a time with the device named by its serial, one request at a time. Frames go out
 * through the DataGeneratedCallback Dmi's Java side registers; replies come in through
 * Dmi.dataReceived. Each continuation is called once, posted to the main looper; a request the
 * device does not answer within 10 s ends with DMI status 11, a link that breaks with 15.
 * DMI status: 0 ok, 4 busy, 11 no reply, 15 no link, 18 AFI error (the AFI error: lastAfiError),
 * 19 already connected.
 */
package com.welviro.dmi;

import android.os.Handler;
import android.os.Looper;

import com.gallanor.stubs.devices.DmiFrame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@Implements(value = Dmi.class, isInAndroidSdk = false)
public class ShadowDmi {

    static final int OK = 0;
    static final int BUSY = 4;
    static final int NO_REPLY = 11;
    static final int NO_LINK = 15;
    static final int AFI_ERROR = 18;
    static final int ALREADY_CONNECTED = 19;

    private static final int LINK_UP = 1;
    private static final long REPLY_TIMEOUT_MS = 10000;

    /** The answer to one request: the DMI status and the reply payload (empty on failure). */
    private interface Answer {
        void run(int status, byte[] payload);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final DmiFrame.Reassembler rx = new DmiFrame.Reassembler();
    private Dmi.LogCallback log;
    private Dmi.DataGeneratedCallback output;
    private Dmi.PowerManagementCallback power;
    private int interfaceId = Dmi.DMI_LINK_LAYER_ID1;
    private byte[] local = new byte[6];
    private boolean linkUp;
    private byte[] peer;
    private boolean sessionOpen;
    private int lastAfiError;
    private int sequence;
    private DmiFrame pendingFrame;
    private Answer pendingAnswer;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            log("no reply to opcode ", pendingFrame.opcode);
            finish(NO_REPLY, new byte[0]);
        }
    };

    /** Forgets the engine (Dmi's singleton), so the next Dmi.initialize starts a new one. */
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(Dmi.class, "sharedInstance", null);
    }

    private void log(Object... parts) {
        if (log != null) {
            StringBuilder sb = new StringBuilder("dmi engine: ");
            for (Object p : parts) sb.append(p);
            log.run(sb.toString());
        }
    }

    // ---- link layer ----

    @Implementation
    protected int Dmi_Initialize(Dmi.LogCallback logCallback) {
        log = logCallback;
        return OK;
    }

    @Implementation
    protected int DmiNetworkLayer_SetLocalAddress(byte[] serialNumber) {
        if (serialNumber == null || serialNumber.length != 6) {
            return 1;
        }
        local = serialNumber.clone();
        return OK;
    }

    @Implementation
    protected int Dmi_CreateNetworkInterface(int id, Dmi.DataGeneratedCallback dataGeneratedCallback, Dmi.PowerManagementCallback powerManagementCallback) {
        interfaceId = id;
        output = dataGeneratedCallback;
        power = powerManagementCallback;
        return OK;
    }

    @Implementation
    protected int Dmi_NotifyNetworkInterface(int id, int state) {
        if (id != interfaceId) {
            return 1;
        }
        // a link that comes up is a new link: nothing of the old session survives
        boolean wasUp = linkUp;
        linkUp = state == LINK_UP;
        rx.clear();
        sessionOpen = false;
        peer = null;
        if (pendingFrame != null) {
            finish(NO_LINK, new byte[0]);
        }
        log("link ", wasUp, " -> ", linkUp);
        if (power != null) {
            power.run(id, state);
        }
        return OK;
    }

    @Implementation
    protected int Dmi_HandleNetworkInterfaceData(int id, byte[] data) {
        if (id != interfaceId) {
            return 1;
        }
        for (DmiFrame f = rx.add(data); f != null; f = rx.add(null)) {
            if (pendingFrame != null && f.isReply() && f.sequence == pendingFrame.sequence
                    && f.opcode == (pendingFrame.opcode | DmiFrame.REPLY) && Arrays.equals(f.source, pendingFrame.destination)) {
                int status = OK;
                if (f.afiStatus != DmiFrame.AFI_OK) {
                    status = AFI_ERROR;
                    lastAfiError = f.afiStatus;
                }
                if (pendingFrame.opcode == DmiFrame.OP_CONNECT) {
                    sessionOpen = status == OK;
                    if (!sessionOpen) peer = null;
                } else if (pendingFrame.opcode == DmiFrame.OP_DISCONNECT) {
                    sessionOpen = false;
                    peer = null;
                }
                finish(status, f.payload);
            } else {
                log("dropped frame, opcode ", f.opcode);
            }
        }
        return OK;
    }

    @Implementation
    protected int AfiClient_Initialize(Dmi.LockClientEventHandler lockClientEventHandler) {
        return OK;
    }

    @Implementation
    protected int AfiClient_GetLastError() {
        return lastAfiError;
    }

    // ---- requests ----

    /** Sends one request of the open session (or a connect); the answer is posted later. Returns the immediate status. */
    private int request(int opcode, byte[] payload, Answer answer) {
        if (pendingFrame != null) {
            return BUSY;
        }
        if (!linkUp || output == null || peer == null || (opcode != DmiFrame.OP_CONNECT && !sessionOpen)) {
            return NO_LINK;
        }
        sequence = (sequence + 1) & 0xFF;
        DmiFrame f = new DmiFrame(peer, local, sequence, opcode, 0, payload);
        pendingFrame = f;
        pendingAnswer = answer;
        main.postDelayed(timeout, REPLY_TIMEOUT_MS);
        if (output.run(interfaceId, f.encode()) != 0) {
            main.removeCallbacks(timeout);
            pendingFrame = null;
            pendingAnswer = null;
            return NO_LINK;
        }
        return OK;
    }

    private void finish(final int status, final byte[] payload) {
        main.removeCallbacks(timeout);
        final Answer answer = pendingAnswer;
        pendingFrame = null;
        pendingAnswer = null;
        main.post(new Runnable() {
            @Override
            public void run() {
                answer.run(status, payload);
            }
        });
    }

    private int request(int opcode, byte[] payload, final Dmi.BasicContinuation continuation) {
        return request(opcode, payload, new Answer() {
            @Override
            public void run(int status, byte[] p) {
                continuation.run(status);
            }
        });
    }

    private int request(int opcode, byte[] payload, final Dmi.BasicArrayContinuation continuation) {
        return request(opcode, payload, new Answer() {
            @Override
            public void run(int status, byte[] p) {
                continuation.run(status, p);
            }
        });
    }

    private static byte[] one(int value) {
        return new byte[]{(byte) value};
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    // ---- session ----

    @Implementation
    protected int AfiClient_Connect(byte[] serialNumber, Dmi.BasicContinuation cont) {
        if (pendingFrame != null) {
            return BUSY;
        }
        if (sessionOpen) {
            return ALREADY_CONNECTED;
        }
        if (serialNumber == null || serialNumber.length != 6) {
            return 1;
        }
        peer = serialNumber.clone();
        int status = request(DmiFrame.OP_CONNECT, new byte[0], cont);
        if (status != OK) {
            peer = null;
        }
        return status;
    }

    @Implementation
    protected int AfiClient_Disconnect(final Dmi.BasicContinuation fp) {
        if (pendingFrame == null && (!sessionOpen || !linkUp)) {
            // nothing open (or the link is gone): closed at once
            sessionOpen = false;
            peer = null;
            main.post(new Runnable() {
                @Override
                public void run() {
                    fp.run(OK);
                }
            });
            return OK;
        }
        return request(DmiFrame.OP_DISCONNECT, new byte[0], fp);
    }

    // ---- authority ----

    @Implementation
    protected int AfiClient_AuthorityLogin(byte[] data, Dmi.BasicContinuation fp) {
        return request(DmiFrame.OP_LOGIN, data, fp);
    }

    @Implementation
    protected int AfiClient_AuthorityEnroll(byte[] settings, Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_ENROLL, settings, continuation);
    }

    @Implementation
    protected int AfiClient_AuthorityEnrollConfirm(byte[] settings, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_ENROLL_CONFIRM, settings, continuation);
    }

    @Implementation
    protected int AfiClient_AuthorityDisenroll(Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_DISENROLL, new byte[0], continuation);
    }

    @Implementation
    protected int AfiClient_AuthorityGetPairedDevices(byte[] settings, Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_GET_PAIRED, settings, continuation);
    }

    @Implementation
    protected int AfiClient_AuthoritySetPairedDevices(byte[] settings, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_SET_PAIRED, settings, continuation);
    }

    // ---- time ----

    @Implementation
    protected int AfiClient_TimeSetUtc(int time, Dmi.BasicContinuation fp) {
        return request(DmiFrame.OP_TIME_SET, ByteBuffer.allocate(4).putInt(time).array(), fp);
    }

    // ---- device ----

    @Implementation
    protected int AfiClient_DeviceIdentify(Dmi.BasicContinuation fp) {
        return request(DmiFrame.OP_IDENTIFY, new byte[0], fp);
    }

    @Implementation
    protected int AfiClient_DeviceResetSettings(Dmi.BasicContinuation fp) {
        return request(DmiFrame.OP_RESET_SETTINGS, new byte[0], fp);
    }

    @Implementation
    protected int AfiClient_DeviceActivateDfuMode(Dmi.BasicContinuation fp) {
        return request(DmiFrame.OP_DFU, new byte[0], fp);
    }

    @Implementation
    protected int AfiClient_DeviceGetInformation(final Dmi.BasicDeviceInformationContinuation continuation) {
        return request(DmiFrame.OP_DEVICE_INFO, new byte[0], new Answer() {
            @Override
            public void run(int status, byte[] p) {
                if (status == OK && p.length < 7) {
                    status = AFI_ERROR;
                    lastAfiError = DmiFrame.AFI_INVALID_PARAMETER;
                }
                if (status != OK) {
                    continuation.run(status, 0, 0, 0, 0, 0, 0, 0, null);
                    return;
                }
                // product, hardware major.minor.patch, firmware major.minor.patch, firmware id
                continuation.run(status, p[0] & 0xFF, p[1] & 0xFF, p[2] & 0xFF, p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF,
                        p[6] & 0xFF, new String(p, 7, p.length - 7, StandardCharsets.US_ASCII));
            }
        });
    }

    @Implementation
    protected int AfiClient_ExtensionModuleInitiateSetNetworkState(int modeState, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_EXT_SET_NETWORK_STATE, one(modeState), continuation);
    }

    @Implementation
    protected int AfiClient_ExtensionModuleGetSerialNumber(int extensionModulePort, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_EXT_GET_SERIAL, one(extensionModulePort), continuation);
    }

    // ---- lock mechanism ----

    @Implementation
    protected int AfiClient_LockOperate(int operate, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_LOCK_OPERATE, one(operate), continuation);
    }

    @Implementation
    protected int AfiClient_LockGetSettings(byte[] param, Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_LOCK_GET_SETTINGS, param, continuation);
    }

    @Implementation
    protected int AfiClient_LockSetSettings(byte[] settings, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_LOCK_SET_SETTINGS, settings, continuation);
    }

    @Implementation
    protected int AfiClient_LockSetCalibrationPoint(int counter, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_LOCK_SET_CALIBRATION, one(counter), continuation);
    }

    @Implementation
    protected int AfiClient_LockInitiateAutoCalibration(Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_LOCK_AUTO_CALIBRATE, new byte[0], continuation);
    }

    @Implementation
    protected int AfiClient_LockGetState(final Dmi.BasicLockGetStateContinuation continuation) {
        return request(DmiFrame.OP_LOCK_GET_STATE, new byte[0], new Answer() {
            @Override
            public void run(int status, byte[] p) {
                boolean whole = status == OK && p.length >= 3;
                continuation.run(status, whole ? p[0] & 0xFF : 0, whole ? p[1] & 0xFF : 0, whole && p[2] != 0);
            }
        });
    }

    // ---- pin codes ----

    @Implementation
    protected int AfiClient_PinCodesGetInformation(Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_PIN_GET_INFO, new byte[0], continuation);
    }

    @Implementation
    protected int AfiClient_PinCodesSetSettings(byte[] settings, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_PIN_SET_SETTINGS, settings, continuation);
    }

    @Implementation
    protected int AfiClient_PinCodesGetSettings(byte[] settings, Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_PIN_GET_SETTINGS, settings, continuation);
    }

    @Implementation
    protected int AfiClient_PinCodesSetPinCode(byte[] settings, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_PIN_SET_CODES, settings, continuation);
    }

    @Implementation
    protected int AfiClient_PinCodesGetPinCode(byte[] settings, Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_PIN_GET_CODES, settings, continuation);
    }

    // ---- universal module outputs / inputs ----

    @Implementation
    protected int AfiClient_OutputsSetOutputSettings(byte[] settingsTlvs, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_OUTPUTS_SET_SETTINGS, settingsTlvs, continuation);
    }

    @Implementation
    protected int AfiClient_OutputsGetOutputSettings(byte[] outputsTlvs, Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_OUTPUTS_GET_SETTINGS, outputsTlvs, continuation);
    }

    @Implementation
    protected int AfiClient_OutputsOperate(byte[] outputsTlvs, Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_OUTPUTS_OPERATE, outputsTlvs, continuation);
    }

    @Implementation
    protected int AfiClient_OutputsGetStates(byte[] outputsTlvs, Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_OUTPUTS_GET_STATES, outputsTlvs, continuation);
    }

    @Implementation
    protected int AfiClient_InputsGetStates(byte[] inputsTlvs, Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_INPUTS_GET_STATES, inputsTlvs, continuation);
    }

    // ---- bridge ----

    @Implementation
    protected int AfiClient_BridgeWifiConnect(String sSsid, String sPassphrase, Dmi.BasicContinuation continuation) {
        byte[] ssid = sSsid.getBytes(StandardCharsets.UTF_8);
        byte[] pass = sPassphrase != null ? sPassphrase.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (ssid.length > 255 || pass.length > 255) {
            return 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = tlv(1, ssid), b = tlv(2, pass);
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return request(DmiFrame.OP_WIFI_CONNECT, out.toByteArray(), continuation);
    }

    @Implementation
    protected int AfiClient_BridgeWifiScan(Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_WIFI_SCAN, new byte[0], continuation);
    }

    @Implementation
    protected int AfiClient_BridgeWifiDisconnect(Dmi.BasicContinuation continuation) {
        return request(DmiFrame.OP_WIFI_DISCONNECT, new byte[0], continuation);
    }

    @Implementation
    protected int AfiClient_BridgeWifiGetAccessPoint(Dmi.BasicArrayContinuation continuation) {
        return request(DmiFrame.OP_WIFI_GET_AP, new byte[0], continuation);
    }
}
