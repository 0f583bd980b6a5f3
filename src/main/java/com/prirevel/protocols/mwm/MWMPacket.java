/*
 * Frames, checksums, parses and encrypts MWM lock-protocol packets, and reads settings, log and
 * key data out of their payloads. On the wire a plain packet is a 0x01 start byte, a length byte,
 * commandClass, command, payload and a trailing XOR checksum. asByteArray writes that layout, and
 * the byte[] constructor reads it back only after checkpacketstructure accepts the length and
 * checksum. For encrypted traffic, asEncryptedByteArray AES-CBC-encrypts commandClass, command and
 * payload under a session key with a zero IV, and the (MWMPacket, byte[]) constructor reverses it.
 * Callers set eventId, handlerState and errorEventId after parsing, and several accessors only
 * answer for a matching eventId.
 */
package com.prirevel.protocols.mwm;

import com.prirevel.utils.MLog;
import android.util.Base64;

import com.prirevel.devices.models.DanaDevice;
import com.prirevel.devices.models.settings.LockSetting;
import com.prirevel.utils.ByteUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mutable result object: the parsing constructors fill the frame fields, while the status and
 * event fields stay at their defaults until the protocol handler calls the setters.
 */
class MWMPacket implements MWM.MWMResult {
    /**
     * Counts the length byte itself plus commandClass, command and payload, so it equals payload
     * length + 3 and the wire frame is packetLength + 2 bytes.
     */
    private int packetLength;
    private int[] securepayLoad;
    private byte commandClass;
    private byte command;
    private int handlerState;
    private int errorEventId;
    private byte errorCodeFromLock;
    /**
     * Last checksum computed; calcXOR and xor() both overwrite it, and the parsing constructor
     * stores the received byte sign-extended to int.
     */
    private int XOR;
    private int payLoadlen;
    private byte[] payLoad;
    private byte[] CurrentEncryptionkey;
    private boolean useEncryption = false;
    private boolean useOfflineEncryption = false;
    private int[] PLEK, TSMB, PLCIR, checkSum, packetType;
    private int eventId;

    String slek;

    MWMPacket(byte commandClass, byte command) {
        this.packetLength = 3;
        this.commandClass = commandClass;
        this.command = command;
        this.payLoad = new byte[0];
        this.XOR = calcXOR();
    }

    /**
     * Create MWMPacket
     *
     * @param commandClass MWM commandClass byte
     * @param command      MWM command
     * @param payLoad      byte data to set as payLoad
     */
    MWMPacket(byte commandClass, byte command, byte payLoad) {
        this.packetLength = 4;
        this.commandClass = commandClass;
        this.command = command;
        this.payLoad = new byte[]{payLoad};
        this.XOR = calcXOR();
    }

    /**
     * Create MWMPacket
     *
     * @param commandClass MWM commandClass byte
     * @param command      MWM command
     * @param payLoad      byte[] data to set as payLoad
     */
    MWMPacket(byte commandClass, byte command, byte[] payLoad) {
        this.packetLength = payLoad.length + 3;
        this.commandClass = commandClass;
        this.command = command;
        this.payLoad = Arrays.copyOfRange(payLoad, 0, payLoad.length);
        this.XOR = calcXOR();
    }

    /**
     * Create MWMPacket
     *
     * @param commandClass MWM commandClass byte
     * @param command      MWM command
     * @param payLoad      byte[] data to set as payLoad
     */
    MWMPacket(byte commandClass, byte command, byte[] payLoad, int packetLength) {
        // The caller's array is kept, not copied, and calcXOR reads packetLength - 3 payload
        // bytes, so the payload must be at least that long.
        this.packetLength = packetLength;
        this.commandClass = commandClass;
        this.command = command;
        this.payLoad = payLoad;
        this.XOR = calcXOR();

    }

    MWMPacket(MWMPacket message, byte[] sessionkey)  // Decrypts the payload of a received encrypted message.
    {
        // Zero-filled 128-byte buffer that is a multiple of 16, as AES/NoPadding requires. All 128
        // bytes are decrypted, even when fewer ciphertext bytes were copied in.
        byte[] cihpiertextToDecrypt = new byte[128];
        byte[] ivBytes;

        int i = 0;

        // Copies packetLength - 4 ciphertext bytes starting at payload index 1, skipping the first
        // payload byte. For example, packetLength 21 copies payload[1..17].
        while (i < message.getPacketLength() - 4) {
            cihpiertextToDecrypt[i] = message.getPayLoad()[i + 1];
            i++;
        }

        ivBytes = new byte[16];
        Arrays.fill(ivBytes, (byte) 0x00);
        byte[] resulDecrypt = null;
        try {
            resulDecrypt = decrypt(cihpiertextToDecrypt, sessionkey, ivBytes);
            MLog.i("cihpiertextToDecrypt.length: ", cihpiertextToDecrypt.length, ", resuldecrypt.length: ", resulDecrypt.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the first 16 plaintext bytes are used: commandClass, command and a 14-byte payload,
        // giving packetLength 2 + 14 = 16.
        this.commandClass = resulDecrypt[0];
        this.command = resulDecrypt[1];
        this.payLoadlen = 14;
        this.packetLength = 2 + payLoadlen;
        this.payLoad = new byte[payLoadlen];
        System.arraycopy(resulDecrypt, 2, this.payLoad, 0, payLoadlen);
        this.XOR = calcXOR();

    }

    /**
     * Create MWM packet
     *
     * @param byteResponse received response or response to parse
     */
    MWMPacket(byte[] byteResponse) {
        // A one-byte response becomes a packet holding just commandClass with packetLength 1;
        // payLoad stays null.
        if (byteResponse.length == 1) {
            this.commandClass = byteResponse[0];
            this.packetLength = 1;

        } else if (checkpacketstructure(byteResponse) == 1) {
            // Reached only when checkpacketstructure returns 1; on 0 or -1 every field keeps its
            // default. Payload is bytes 4..packetLength, so a 7-byte frame with length byte 5
            // yields a 2-byte payload and its checksum at index 6.
            this.packetLength = byteResponse[1] & 0xFF;
            this.commandClass = byteResponse[2];
            this.command = byteResponse[3];

            this.XOR = byteResponse[packetLength + 1];
            this.payLoad = Arrays.copyOfRange(byteResponse, 4, packetLength + 1);
        }
    }

    @Override
    public byte[] getNonce() {
        // Answers only after setEventId(7); returns payload bytes 1..16, so the payload needs at
        // least 17 bytes.
        if (eventId == 7) {
            byte[] serialNumber = new byte[16];
            System.arraycopy(getPayLoad(), 1, serialNumber, 0, 16);
            return serialNumber;
        }
        return null;
    }

    @Override
    public byte[] getSessionKey(byte[] nonce, byte[] serialNumber) {
        // The session key is the bytewise XOR of nonce and serial number, and is produced only for
        // eventId 7.
        if (eventId == 7) {
            return ByteUtils.xor(nonce, serialNumber);
        }
        return null;
    }

    @Override
    public DanaDevice.Status getStatus() {
        // handlerState only affects logging: 2 logs done, 0 and 3 log nothing, anything else logs
        // an error. The returned status comes from errorEventId alone, where 0 means OKAY.
        if (handlerState == 2) {
            MLog.e("MWM status: Handler_Done");
        } else if (handlerState != 3 && handlerState != 0) {
            MLog.e("MWM status: Handler_Error == 0? " + handlerState, ", errorEventId: ", errorEventId);
        }

        if (errorEventId == 0) {
            return DanaDevice.Status.OKAY;
        } else {
            DanaDevice.Status status = DanaDevice.Status.statusFromMWMError(errorEventId);
            return status;
        }
    }

    @Override
    public Map<LockSetting, Integer> getSettings() {
        Map<LockSetting, Integer> settings = new HashMap<>();
        byte[] payLoad = this.getPayLoad();
        MLog.d("getSettings Payload: ", ByteUtils.byteArrayToHexString(payLoad));
        // Fixed offsets skip payload[0] and payload[3], so the payload needs at least 10 bytes; &
        // 0xFF gives unsigned values 0..255.
        settings.put(LockSetting.DIRECTION, payLoad[1] & 0xFF);
        settings.put(LockSetting.SPEED, payLoad[2] & 0xFF);
        settings.put(LockSetting.DEGREES, payLoad[4] & 0xFF);
        settings.put(LockSetting.AUTO_LOCK_TIMER, payLoad[5] & 0xFF);
        settings.put(LockSetting.SOUND, payLoad[6] & 0xFF);
        settings.put(LockSetting.TWIST_ASSIST, payLoad[7] & 0xFF);
        settings.put(LockSetting.BRAKE_AND_GO_BACK, payLoad[8] & 0xFF);
        settings.put(LockSetting.BLOCKED_TO_BLOCKED, payLoad[9] & 0xFF);
        return settings;
    }

    @Override
    public MWM.LockLogItem getLogItem() {
        // The anonymous item reads getPayLoad() on every call, so a later setPayLoad changes its
        // answers. It needs 13 payload bytes: time in 1..4, battery in 6, then three two-byte
        // counters in 7..12.
        return new MWM.LockLogItem() {
            @Override
            public long getLockTime() {
                return ByteUtils.quadrupelBytesToLong(getPayLoad()[1], getPayLoad()[2], getPayLoad()[3], getPayLoad()[4]);
            }

            @Override
            public int getBatteryValue() {
                return getPayLoad()[6] & 0xFF;
            }

            @Override
            public int getLatches() {
                return ByteUtils.duppelBytesToInt(getPayLoad()[7], getPayLoad()[8]);
            }

            @Override
            public int getUnlatches() {
                return ByteUtils.duppelBytesToInt(getPayLoad()[9], getPayLoad()[10]);
            }

            @Override
            public int getErrors() {
                return ByteUtils.duppelBytesToInt(getPayLoad()[11], getPayLoad()[12]);
            }
        };
    }

    @Override
    public Map<LockSetting, Integer> getUMV1Settings() {
        byte[] payload = this.getPayLoad();
        Map<LockSetting, Integer> settings = new HashMap<>();
        // Unlike getSettings, UMV1 and UMV2 settings start at payload index 0.
        settings.put(LockSetting.RELAY_1_TIME_ACTIVE, payload[0] & 0xFF);
        settings.put(LockSetting.SOUND, payload[1] & 0xFF);

        return settings;
    }

    @Override
    public Map<LockSetting, Integer> getUMV2Settings() {
        Map<LockSetting, Integer> settings = new HashMap<>();
        byte[] payload = this.getPayLoad();
        MLog.e("payload: ", ByteUtils.byteArrayToHexString(payload));
        settings.put(LockSetting.UMV2_MODE, payload[0] & 0xFF);
        settings.put(LockSetting.VOUT_TIME_DELAY, payload[1] & 0xFF);
        settings.put(LockSetting.VOUT_TIME_ACTIVE, payload[2] & 0xFF);
        settings.put(LockSetting.RELAY_1_TIME_DELAY, payload[3] & 0xFF);
        settings.put(LockSetting.RELAY_1_TIME_ACTIVE, payload[4] & 0xFF);
        settings.put(LockSetting.RELAY_2_TIME_DELAY, payload[5] & 0xFF);
        settings.put(LockSetting.RELAY_2_TIME_ACTIVE, payload[6] & 0xFF);
        return settings;
    }

    @Override
    public MWM.IntroInfo getBasicIntroInfo() {
        return new MWM.IntroInfo(this.getPayLoad());
    }

    private byte[] getNewSlek() {
        // Answers only after setEventId(3); the new key is payload bytes 1..16.
        if (eventId == 3) {
            byte[] key = new byte[16];

            System.arraycopy(getPayLoad(), 1, key, 0, 16);
            return key;
        }
        return null;
    }


    @Override
    public String getNewBase64encodedSlek() {
        // Encoded once and cached in slek, so later calls return the first result even if the
        // payload or eventId changes; flag 0 is Base64.DEFAULT.
        if (slek == null)
            slek = new String(Base64.encode(getNewSlek(), 0));

        return slek;
    }

    /**
     * Returns the MAC as lowercase hex, two characters per byte with a leading zero for small
     * values, e.g. 0x0A becomes "0a". Returns null when the algorithm is unavailable or the key is
     * rejected.
     */
    public static String hmacDigest(byte[] msg, byte[] keyString, String algo) {
        String digest = null;
        try {
            SecretKeySpec key = new SecretKeySpec((keyString), algo);
            Mac mac = Mac.getInstance(algo);
            mac.init(key);

            byte[] bytes = mac.doFinal(msg);

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 1) {
                    hash.append('0');
                }
                hash.append(hex);
            }
            digest = hash.toString();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    private byte[] encrypt(byte[] targettoencrypt, byte[] key, byte[] IV) throws Exception { //Encrypt
        // NoPadding makes the input length a multiple of 16, which asEncryptedByteArray guarantees
        // by rounding up.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec secretkeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivparam = new IvParameterSpec(IV);
        cipher.init(Cipher.ENCRYPT_MODE, secretkeySpec, ivparam);
        byte[] returnval = cipher.doFinal(targettoencrypt);

        return returnval;
    }

    private byte[] decrypt(byte[] cipherToDecrypt, byte[] key, byte[] IV) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec secretkeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        cipher.init(Cipher.DECRYPT_MODE, secretkeySpec, ivParameterSpec);
        byte[] resultdecrypted = cipher.doFinal(cipherToDecrypt);

        return resultdecrypted;
    }

    /**
     * Reads two hex characters per byte, high nibble first: "1aF0" gives {0x1A, (byte) 0xF0}. An
     * odd-length string makes charAt(i + 1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Valid means a 0x01 start byte, a total size of length byte + 2, and an XOR that starts at
     * 0xFF and runs over the length byte through the checksum ending at 0. The caller must pass at
     * least 2 bytes, since data[1] is read first.
     */
    private static int checkpacketstructure(byte[] data) // Returns 1 if packet is valid, 0 on checksum error and -1 on length mismatch
    {
        int result = 0;
        byte xorval = (byte) 0xFF;
        int packetLength = data[1] & 0xFF;

        MLog.i("packetLength: ", packetLength, ", data.len: ", data.length, ", ", ByteUtils.byteArrayToHexString(data));

        if (data.length == packetLength + 2) {
            for (int i = 1; i <= packetLength + 1; i++) {
                xorval ^= data[i];
            }
            MLog.i("data[0]: ", data[0], ", xorval: ", xorval, ", data[-1]: ", data[data.length - 1]);

            if (data[0] == 0x01 && xorval == 0)
            {
                result = 1;
            } else {
                MLog.e("Checksum error");
                result = 0;
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Int version of xor(): bytes are sign-extended, so the upper bits can differ, but the low 8
     * bits match the checksum byte that xor() writes.
     */
    private int calcXOR() {
        int xorval = 0xFF;
        xorval ^= this.packetLength;
        xorval ^= this.commandClass;
        xorval ^= this.command;
        for (int i = 0; i < this.packetLength - 3; i++) {
            xorval ^= this.payLoad[i];
        }
        this.XOR = xorval;
        return xorval;
    }

    /**
     * Returns packet on byte array
     *
     * @return packet as byte array
     */
    byte[] asByteArray() {
        // For an empty payload this yields 5 bytes: 0x01, 0x03, commandClass, command, checksum.
        byte[] packet = new byte[this.packetLength + 2];
        packet[0] = 0x01;
        packet[1] = (byte) (this.packetLength & 0xFF);
        packet[2] = this.commandClass;
        packet[3] = this.command;

        for (int i = 0; i < packetLength - 3; i++) {
            packet[i + 4] = payLoad[i];
        }
        packet[packetLength + 1] = this.xor();

        return packet;

    }

    /**
     * XOR packetLength, commandClass, command and payLoad for checksum
     *
     * @return xor as byte
     */
    private byte xor() {
        // Starting from ~packetLength equals 0xFF ^ length in the low byte, so XOR-ing 0xFF with
        // every byte from the length through the checksum gives 0, which is exactly what
        // checkpacketstructure tests.
        byte xor = (byte) ~this.packetLength;
        xor ^= this.commandClass;
        xor ^= this.command;
        for (int i = 0; i < this.packetLength - 3; i++) {
            xor ^= this.payLoad[i];
        }
        this.XOR = xor;
        return xor;
    }

    byte[] asEncryptedByteArray(byte[] sessionkey) {
        byte[] byteIVdefault;
        float encryptionmultiplier = 16.0f;
        int arraysize = payLoad.length + 2; // commandClass and command precede the payload
        int arraysizemodified = arraysize;

        // Rounds the plaintext up to whole AES blocks: a 20-byte payload gives 22, which becomes
        // 32, and an empty payload gives 2, which becomes 16.
        arraysizemodified = (int) (encryptionmultiplier * (Math.ceil((float) arraysize / encryptionmultiplier)));

        if (arraysizemodified == 0) {
            arraysizemodified = 16;
        }

        // Bytes after the payload stay zero and serve as padding inside the last block.
        byte[] plciarray = new byte[arraysizemodified];
        plciarray[0] = this.commandClass;
        plciarray[1] = this.command;

        for (int i = 0; i < payLoad.length; i++) {
            plciarray[i + 2] = payLoad[i];
        }

        byteIVdefault = new byte[16];
        Arrays.fill(byteIVdefault, (byte) 0x00);
        byte[] resulencrypt = null;

        try {
            resulencrypt = encrypt(plciarray, sessionkey, byteIVdefault);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte xor = (byte) 0xFF;

        // The frame is the ciphertext plus start byte, length byte, 0x0A, 0x01, a 0x00 byte and
        // the checksum; a 16-byte ciphertext gives a 22-byte frame with length byte 20.
        byte[] returnval = new byte[resulencrypt.length + 6]; // 6 is arraysize correction and size of delimiter/command class/payLoadlength/xor

        int packetlength = resulencrypt.length + 4; // packetlength extra correction

        returnval[0] = 0x01;
        returnval[1] = (byte) packetlength;
        // Fixed outer commandClass 0x0A and command 0x01. The following 0x00 is the first payload
        // byte, which the decrypting constructor skips.
        returnval[2] = 0x0A;
        returnval[3] = 0x01;
        returnval[4] = 0x00;

        System.arraycopy(resulencrypt, 0, returnval, 5, resulencrypt.length);

        // XORs indices 1 through length - 2, that is every byte except the start byte and the
        // checksum slot, so the frame satisfies the same rule checkpacketstructure checks.
        for (int i = 0; i < returnval.length - 2; i++) {
            xor ^= returnval[i + 1];
        }

        returnval[packetlength + 1] = xor;

        MLog.i("\n, plaintexttoencrypt : ", ByteUtils.byteArrayToHexString(plciarray),
                "\n, resulencrypt : ", ByteUtils.byteArrayToHexString(resulencrypt),
                "\n, returnval : ", ByteUtils.byteArrayToHexString(returnval));

        return (returnval);
    }

    // Getters and Setters
    int[] getencryptedpacketint() {
        return this.PLEK;
    }

    int[] getPacketType() {
        return this.packetType;
    }

    void setPacketType(int packetType) {
        // Wraps the single value in a one-element array.
        this.packetType = new int[]{packetType};

    }

    int[] getTSMB() {
        return this.TSMB;
    }

    void setTSMB(int[] TSMB) {
        this.TSMB = TSMB;
    }

    int[] getCheckSum() {
        return this.checkSum;
    }

    void setCheckSum(int[] checkSum) {
        this.checkSum = checkSum;
    }

    int[] getPLCIRIntArray() {
        return PLCIR;
    }

    void setPLCIR(int[] PLCIR) {
        this.PLCIR = PLCIR;
    }

    int[] getSecurepayLoad() {
        return securepayLoad;
    }

    void setSecurepayLoad(int[] securepayLoad) {
        this.securepayLoad = securepayLoad;
    }

    int getPacketLength() {
        return packetLength;
    }

    void setPacketLength(int packetLength) {
        this.packetLength = packetLength;
    }

    int getXOR() {
        return XOR;
    }

    void setXOR(int XOR) {
        this.XOR = XOR;
    }

    int getCommandClass() {
        return commandClass;
    }

    public void setCommandClass(byte commandClass) {
        this.commandClass = commandClass;
    }

    /**
     * These sub-command getters return the raw byte sign-extended, so values 0x80 and above come
     * back negative.
     */
    int getSubCommand() {
        return payLoad[0];
    }

    int getSubSubCommand() {
        return payLoad[1];
    }

    int getSubSubSubCommand() {
        return payLoad[2];
    }

    int getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    byte[] getPayLoad() {
        return payLoad;
    }

    void setPayLoad(byte[] decryptedData) {
        this.payLoad = decryptedData;
    }

    @Override
    public String toString() {
        // Integer.toHexString on a negative byte prints the sign-extended form, e.g. (byte) 0x8A
        // shows as "ffffff8a".
        return "MWMPacket class: " +
                Integer.toHexString(commandClass) + ", cmd: " +
                Integer.toHexString(command) + ", eventId: " + eventId;
    }

    byte[] getCurrentEncryptionkey() {
        return CurrentEncryptionkey;
    }

    void setCurrentEncryptionkey(byte[] currentEncryptionkey) {
        CurrentEncryptionkey = currentEncryptionkey;
    }

    boolean isUseEncryption() {
        return useEncryption;
    }

    boolean isUseOfflineEncryption() {
        return useOfflineEncryption;
    }

    void setUseEncryption(boolean boo) {
        useEncryption = boo;
    }

    void setUseOfflineEncryption(boolean boo) {
        useOfflineEncryption = boo;
    }

    /**
     * Read only by getStatus, where it decides what gets logged.
     */
    void setHandlerState(int res) {
        handlerState = res;
    }

    int getHandlerState() {
        return handlerState;
    }

    void setErrorEventId(int res) {
        errorEventId = res;
    }

    /**
     * Gates getNonce and getSessionKey (7) and getNewSlek (3).
     */
    void setEventId(int eventId) {
        this.eventId = eventId;
    }

    int getEventId() {
        return eventId;
    }

    void setErrorCodeFromLock(byte errorCodeThing) {
        errorCodeFromLock = errorCodeThing;
    }
}
