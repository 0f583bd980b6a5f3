package com.prirevel.protocols.mwm;

import com.prirevel.utils.MLog;
import android.os.Handler;
import android.os.Looper;

import com.prirevel.BluetoothLeEkeyService;
import com.prirevel.devices.models.DanaDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.keys.DLV2Key;
import com.prirevel.utils.ByteUtils;

import java.util.Arrays;
import java.util.Map;

/**
 * Command layer for V1/V2 locks. Requests are built with MWMPacket and handed to the BLE service
 * through the data generated callback; the lock's answers come back through dataReceived, are
 * decoded by MWMHandler and end the one pending request. Only one request is pending at a time.
 *
 * The exchange, phone to lock (class cmd payload) and the lock's answer:
 * <pre>
 * connect      03 01                      -> 06 (ACK)
 * addLock      03 09                      -> 03 0A intro: [0] design id, [1..3] mcu fw, [4..6] rf fw, [7] meta
 *              0A 02                      -> 0A 03 00 SLEK(16)       (only while the lock has no SLEK, else E5)
 * identify     03 11                      -> 03 12 00
 * login        0A 0A PLCIR                -> 0A 0B 01 01 01          (0A 0B 01 00 .. when the PLCIR is not the lock's,
 *                                                                     E5 outside its validity)
 *              0A 04                      -> 0A 05 00 nonce(16)      (fresh for every login)
 *              session key = nonce XOR PLEK
 *              encrypted 0A 06 nonce[0..14] -> 0A 07 01              (0A 07 00 when it does not match)
 * unlock/lock  encrypted 04 01 / 04 02    -> encrypted 04 01 / 04 02 [0] 00, [1] latched, [2] battery
 * settings     encrypted 05 01            -> encrypted 05 01 settings
 *              encrypted 05 02 settings   -> encrypted 05 02 settings (E5 without the configure permission)
 * </pre>
 * The PLCIR is the key's payload: AES/CBC/NoPadding, IV 0, key SLEK, over PLEK(16) | "PLCR" |
 * valid_from(4) | valid_to(4) | permissions(1) | can_remote(1) | user index(2) (big endian; times in
 * epoch seconds, 0 = open; permission 4 = configure); the lock opens it
 * with its SLEK and so learns the PLEK of the key. An encrypted frame is
 * MWMPacket.asEncryptedByteArray with the session key (one block: class, cmd, 14 payload bytes).
 * The settings payload is SETTINGS_LAYOUT, byte by byte; its byte 0 is the parameter id. A universal
 * module's is UMV1_SETTINGS_LAYOUT or UMV2_SETTINGS_LAYOUT, from byte 0 on.
 * Any request may instead be answered by a single error byte (MWMHandler): E6 for a nonce or an
 * encrypted frame without a session, 15 for a request the lock does not know.
 */
public class MWM {

    public static final byte CLASS_DEVICE = 0x03;
    public static final byte CMD_HELLO = 0x01;
    public static final byte CMD_GET_INTRO = 0x09;
    public static final byte CMD_IDENTIFY = 0x11;

    public static final byte CLASS_SECURITY = 0x0A;
    public static final byte CMD_ENCRYPTED = 0x01;
    public static final byte CMD_GET_NEW_SLEK = 0x02;
    public static final byte CMD_GET_NONCE = 0x04;
    public static final byte CMD_CHALLENGE = 0x06;
    public static final byte CMD_PLCIR = 0x0A;

    // inside encrypted frames
    public static final byte CLASS_LOCK = 0x04;
    public static final byte CMD_UNLOCK = 0x01;
    public static final byte CMD_LOCK = 0x02;
    public static final byte CLASS_SETUP = 0x05;
    public static final byte CMD_GET_SETTINGS = 0x01;
    public static final byte CMD_SET_SETTINGS = 0x02;

    public static final int INTRO_DESIGN_ID = 0;
    public static final int INTRO_MCU_FIRMWARE = 1;
    public static final int INTRO_RF_FIRMWARE = 4;
    public static final int INTRO_META = 7;

    public static final int CHALLENGE_LENGTH = 14;
    public static final int ENCRYPTED_PAYLOAD_LENGTH = 14;

    /**
     * The settings payload, by index; a null entry is a byte that holds no setting (byte 0 is the
     * parameter id). MWMPacket.getSettings reads the same layout.
     */
    public static final LockSetting[] SETTINGS_LAYOUT = {null, LockSetting.DIRECTION, LockSetting.SPEED, null,
            LockSetting.DEGREES, LockSetting.AUTO_LOCK_TIMER, LockSetting.SOUND, LockSetting.TWIST_ASSIST,
            LockSetting.BRAKE_AND_GO_BACK, LockSetting.BLOCKED_TO_BLOCKED};

    /** A universal module's settings payload, by index (MWMPacket.getUMV1Settings / getUMV2Settings read the same layouts). */
    public static final LockSetting[] UMV1_SETTINGS_LAYOUT = {LockSetting.RELAY_1_TIME_ACTIVE, LockSetting.SOUND};
    public static final LockSetting[] UMV2_SETTINGS_LAYOUT = {LockSetting.UMV2_MODE, LockSetting.VOUT_TIME_DELAY,
            LockSetting.VOUT_TIME_ACTIVE, LockSetting.RELAY_1_TIME_DELAY, LockSetting.RELAY_1_TIME_ACTIVE,
            LockSetting.RELAY_2_TIME_DELAY, LockSetting.RELAY_2_TIME_ACTIVE};

    /** The layout of a device's settings, told by the settings it has, as the settings screen tells a module from a lock. */
    private static LockSetting[] settingsLayout(Map<LockSetting, Integer> settings) {
        if (settings.containsKey(LockSetting.BRAKE_AND_GO_BACK)) return SETTINGS_LAYOUT;
        if (settings.containsKey(LockSetting.RELAY_2_TIME_ACTIVE)) return UMV2_SETTINGS_LAYOUT;
        if (settings.containsKey(LockSetting.RELAY_1_TIME_ACTIVE)) return UMV1_SETTINGS_LAYOUT;
        return SETTINGS_LAYOUT;
    }

    public static final int REPLY_TIMEOUT_MS = 10000;

    public interface MWMResult {
        byte[] getNonce();

        byte[] getSessionKey(byte[] nonce, byte[] serialNumber);

        DanaDevice.Status getStatus();

        Map<LockSetting, Integer> getSettings();

        LockLogItem getLogItem();

        Map<LockSetting, Integer> getUMV1Settings();

        Map<LockSetting, Integer> getUMV2Settings();

        IntroInfo getBasicIntroInfo();

        String getNewBase64encodedSlek();
    }

    public interface MWMResultContinuation {
        void callback(MWMResult result);
    }

    public interface LockLogItem {
        long getLockTime();

        int getBatteryValue();

        int getLatches();

        int getUnlatches();

        int getErrors();
    }

    public static class MWMStackRuntimeException extends RuntimeException {
        private final DanaDevice.Status status;

        public MWMStackRuntimeException(DanaDevice.Status status) {
            super("MWM status: " + status);
            this.status = status;
        }

        public DanaDevice.Status getStatus() {
            return status;
        }
    }

    /**
     * The intro payload: design id, and the mcu and rf firmware as major, minor, patch.
     */
    public static class IntroInfo {
        private final byte[] payload;

        public IntroInfo(byte[] payload) {
            this.payload = payload;
        }

        public String getMcuFirmwareVersion() {
            return version(INTRO_MCU_FIRMWARE);
        }

        public String getRfFirmwareVersion() {
            return version(INTRO_RF_FIRMWARE);
        }

        public int getDesignId() {
            return payload[INTRO_DESIGN_ID] & 0xFF;
        }

        private String version(int index) {
            return "v" + (payload[index] & 0xFF) + "." + (payload[index + 1] & 0xFF) + "." + (payload[index + 2] & 0xFF);
        }

        @Override
        public String toString() {
            return "design id: " + getDesignId() + ", mcu: " + getMcuFirmwareVersion() + ", rf: " + getRfFirmwareVersion();
        }
    }

    /**
     * The next step of a request, run with the lock's answer when it is the awaited event.
     */
    private interface Reply {
        void received(MWMPacket packet);
    }

    private static BluetoothLeEkeyService.BleIOHandlerOut dataGeneratedCallback;
    private static boolean isActiveBleServiceBR;
    private static byte[] sessionKey;

    private static int awaitedEventId;
    private static MWMResultContinuation pendingContinuation;
    private static Reply pendingReply;
    private static Handler timeoutHandler;
    private static final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            MLog.e("MWM: no answer within ", REPLY_TIMEOUT_MS, " ms");
            complete(error(MWMHandler.EVT_ID_ERR_TIMEOUT));
        }
    };

    public static void setDataGeneratedCallback(BluetoothLeEkeyService.BleIOHandlerOut callback) {
        dataGeneratedCallback = callback;
    }

    public static void setIsActiveBleServiceBR(boolean isBR) {
        MLog.i("MWM: active service ", isBR ? "BRSP" : "Nordic UART");
        isActiveBleServiceBR = isBR;
    }

    /**
     * Gets every snapshot of the receive buffer; a frame that is not complete yet is left for the
     * next one.
     */
    public static void dataReceived(byte[] data) {
        MWMPacket packet = MWMHandler.handleInput(data);
        if (packet.getHandlerState() == MWMHandler.MWM_HANDLER_INCOMPLETE) {
            return;
        }
        if (packet.getHandlerState() == MWMHandler.MWM_HANDLER_DONE
                && (packet.getEventId() == MWMHandler.EVT_ID_NONE || packet.getEventId() == MWMHandler.EVT_ID_READY)) {
            return; // wake-up or ready byte, no answer
        }
        if (packet.getEventId() == MWMHandler.EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED
                && packet.getHandlerState() == MWMHandler.MWM_HANDLER_DONE) {
            packet = decrypt(packet);
        }
        complete(packet);
    }

    /**
     * Starts a new session on the current link: the previous session key is dropped and the lock
     * is asked to acknowledge.
     */
    public static void connect(MWMResultContinuation continuation) {
        sessionKey = null;
        send(new MWMPacket(CLASS_DEVICE, CMD_HELLO).asByteArray(), MWMHandler.EVT_ID_ACK_RECEIVED, continuation, null);
    }

    public static void login(final DLV2Key key, final MWMResultContinuation continuation) {
        sessionKey = null;
        send(new MWMPacket(CLASS_SECURITY, CMD_PLCIR, key.getPayloadBytes()).asByteArray(), MWMHandler.EVT_ID_PLCIR_LOGIN, continuation, new Reply() {
            @Override
            public void received(MWMPacket plcirReceipt) {
                send(new MWMPacket(CLASS_SECURITY, CMD_GET_NONCE).asByteArray(), MWMHandler.EVT_ID_NONCE_RECEIVED, continuation, new Reply() {
                    @Override
                    public void received(MWMPacket noncePacket) {
                        byte[] nonce = noncePacket.getNonce();
                        final byte[] key1 = noncePacket.getSessionKey(nonce, key.getPLEKBytes());
                        byte[] challenge = new MWMPacket(CLASS_SECURITY, CMD_CHALLENGE, Arrays.copyOf(nonce, CHALLENGE_LENGTH)).asEncryptedByteArray(key1);
                        send(challenge, MWMHandler.EVT_ID_CHALLENGE_OK, continuation, new Reply() {
                            @Override
                            public void received(MWMPacket challengeOk) {
                                sessionKey = key1;
                                continuation.callback(challengeOk);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reads the intro, then has the lock make its SLEK. The result holds both.
     */
    public static void addLock(final MWMResultContinuation continuation) {
        send(new MWMPacket(CLASS_DEVICE, CMD_GET_INTRO).asByteArray(), MWMHandler.EVT_ID_INTRO_RETURNED, continuation, new Reply() {
            @Override
            public void received(final MWMPacket intro) {
                send(new MWMPacket(CLASS_SECURITY, CMD_GET_NEW_SLEK).asByteArray(), MWMHandler.EVT_ID_SLEK_RETURNED, continuation, new Reply() {
                    @Override
                    public void received(MWMPacket slek) {
                        intro.slek = slek.getNewBase64encodedSlek();
                        continuation.callback(intro);
                    }
                });
            }
        });
    }

    public static void identify(MWMResultContinuation continuation) {
        send(new MWMPacket(CLASS_DEVICE, CMD_IDENTIFY).asByteArray(), MWMHandler.EVT_ID_CONFIRM_IDENTIFY_RETURNED, continuation, null);
    }

    public static void unlock(MWMResultContinuation continuation) {
        sendEncrypted(new MWMPacket(CLASS_LOCK, CMD_UNLOCK), MWMHandler.EVT_ID_LOCK_CMD_RETURNED, continuation);
    }

    public static void lock(MWMResultContinuation continuation) {
        sendEncrypted(new MWMPacket(CLASS_LOCK, CMD_LOCK), MWMHandler.EVT_ID_LOCK_CMD_RETURNED, continuation);
    }

    public static void getLockSettings(MWMResultContinuation continuation) {
        sendEncrypted(new MWMPacket(CLASS_SETUP, CMD_GET_SETTINGS), MWMHandler.EVT_ID_LOCK_SETUP_RETURNED, continuation);
    }

    /**
     * Writes every setting of the device's layout: a value from the map, else its default.
     */
    public static void saveLockSettings(Map<LockSetting, Integer> settings, MWMResultContinuation continuation) {
        LockSetting[] layout = settingsLayout(settings);
        byte[] payload = new byte[layout.length];
        payload[0] = MWMSettingsUtils.getMWMLockSettingsParameterId(settings);
        for (int i = 0; i < layout.length; i++) {
            if (layout[i] != null) {
                payload[i] = MWMSettingsUtils.getMWMSettingsByteOrDefault(layout[i], settings);
            }
        }
        sendEncrypted(new MWMPacket(CLASS_SETUP, CMD_SET_SETTINGS, payload), MWMHandler.EVT_ID_LOCK_SETUP_RETURNED, continuation);
    }

    public static void checkMWMStatus(MWMResult result, String message) {
        if (result.getStatus() != DanaDevice.Status.OKAY) {
            throw new MWMStackRuntimeException(result.getStatus());
        }
        MLog.i(message);
    }

    private static void sendEncrypted(MWMPacket packet, int eventId, MWMResultContinuation continuation) {
        if (sessionKey == null) {
            MLog.e("MWM: not logged in");
            continuation.callback(error(MWMHandler.EVT_ID_ERR_ENCRYPTION));
            return;
        }
        send(packet.asEncryptedByteArray(sessionKey), eventId, continuation, null);
    }

    /**
     * Sends one frame and awaits eventId. The awaited answer goes to reply, or to the continuation
     * when reply is null; an error answer, or any other one, goes to the continuation.
     */
    private static void send(byte[] frame, int eventId, MWMResultContinuation continuation, Reply reply) {
        if (dataGeneratedCallback == null) {
            continuation.callback(error(MWMHandler.EVT_ID_ERR_INV_PACKAGE));
            return;
        }
        synchronized (MWM.class) {
            if (pendingContinuation != null) {
                MLog.e("MWM: a new request replaces the one awaiting event ", awaitedEventId);
            }
            awaitedEventId = eventId;
            pendingContinuation = continuation;
            pendingReply = reply;
            if (timeoutHandler == null) {
                timeoutHandler = new Handler(Looper.getMainLooper());
            }
            timeoutHandler.removeCallbacks(timeout);
            timeoutHandler.postDelayed(timeout, REPLY_TIMEOUT_MS);
        }
        MLog.i("MWM send: ", ByteUtils.byteArrayToHexString(frame));
        dataGeneratedCallback.run(0, frame);
    }

    private static void complete(MWMPacket packet) {
        MWMResultContinuation continuation;
        Reply reply;
        int eventId;
        synchronized (MWM.class) {
            continuation = pendingContinuation;
            reply = pendingReply;
            eventId = awaitedEventId;
            pendingContinuation = null;
            pendingReply = null;
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeout);
            }
        }
        if (continuation == null) {
            MLog.e("MWM: answer without a request: ", packet);
            return;
        }
        if (packet.getHandlerState() == MWMHandler.MWM_HANDLER_ERR) {
            continuation.callback(packet);
        } else if (packet.getEventId() != eventId) {
            MLog.e("MWM: awaited event ", eventId, ", got ", packet);
            continuation.callback(error(MWMHandler.EVT_ID_UNEXPECTED_CMD));
        } else if (reply != null) {
            reply.received(packet);
        } else {
            continuation.callback(packet);
        }
    }

    /**
     * The inner packet of an encrypted frame, with the event its class stands for.
     */
    private static MWMPacket decrypt(MWMPacket packet) {
        if (sessionKey == null) {
            return error(MWMHandler.EVT_ID_ERR_ENCRYPTION);
        }
        MWMPacket inner = new MWMPacket(packet, sessionKey);
        MLog.i("MWM decrypted: ", inner, ", payload: ", ByteUtils.byteArrayToHexString(inner.getPayLoad()));
        switch (inner.getCommandClass()) {
            case CLASS_LOCK:
                inner.setEventId(MWMHandler.EVT_ID_LOCK_CMD_RETURNED);
                break;
            case CLASS_SETUP:
                inner.setEventId(MWMHandler.EVT_ID_LOCK_SETUP_RETURNED);
                break;
            default:
                return error(MWMHandler.EVT_ID_UNEXPECTED_CMD);
        }
        inner.setHandlerState(MWMHandler.MWM_HANDLER_DONE);
        return inner;
    }

    private static MWMPacket error(int eventId) {
        MWMPacket packet = new MWMPacket((byte) 0, (byte) 0);
        packet.setErrorEventId(eventId);
        packet.setHandlerState(MWMHandler.MWM_HANDLER_ERR);
        return packet;
    }
}
