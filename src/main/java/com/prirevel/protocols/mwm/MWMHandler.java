/*
 * Classifies one burst received from the lock into an event id and wraps it in an MWMPacket. The
 * packet's handler state tells the caller whether the burst succeeded, failed or is still
 * incomplete. The first byte picks the path: single-byte status codes such as ready, ack or the
 * error codes map straight to events, while 0x01 marks a framed packet whose length, command class
 * and command bytes are inspected further. Ids below EVT_ERR_OFFSET are treated as success and ids
 * at or above it as errors, which decides how the returned packet is filled. SetEventID logs most
 * chosen ids by the name kept in the static lookup map.
 */
package com.prirevel.protocols.mwm;

import com.prirevel.utils.MLog;
import com.prirevel.utils.ByteUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MWMHandler {

    /**
     * Success events count up from 0. EVT_ID_NONE means nothing matched yet, and handleInput turns
     * a framed packet still at 0 into EVT_ID_UNEXPECTED_CMD, while non-framed bursts left at 0 are
     * returned as successes.
     */
    public final static int EVT_ID_NONE                 = 0;
    public final static int EVT_ID_READY                = 1;
    public final static int EVT_ID_INTRO_RETURNED       = 2;
    public final static int EVT_ID_SLEK_RETURNED        = 3;
    public final static int EVT_ID_ACK_RECEIVED         = 4;
    public final static int EVT_ID_PLCIR_LOGIN          = 5;
    public final static int EVT_ID_PLCIR_NEW_SLEK       = 6;
    public final static int EVT_ID_NONCE_RECEIVED       = 7;
    public final static int EVT_ID_CHALLENGE_OK         = 8;
    public final static int EVT_ID_LOCK_CMD_RETURNED    = 9;
    public final static int EVT_ID_LOCK_SETUP_RETURNED  = 10;
    public final static int EVT_ID_BATTERY_VAL_RETURNED = 11;
    public final static int EVT_ID_BLUETOOTH_VAL_RETURNED = 12;

    public final static int EVT_ID_KEY_RESET_RETURNED = 13;
    public final static int EVT_ID_FACTORY_RESET_RETURNED = 14;
    public final static int EVT_ID_ZWAVE_BASIC_RETURNED = 15;
    public final static int EVT_ID_ROTATION_SENSOR_RETURNED = 16;
    public final static int EVT_ID_ZWAVE_REMOTE_RETURNED = 17;
    public final static int EVT_ID_CONFIRM_IDENTIFY_RETURNED = 18;

    public final static int EVT_ID_PIN_RETURN = 21;
    public final static int EVT_ID_PIN_KEYPAD_APPROVAL = 22;
    public final static int EVT_ID_PIN_KEY_FOB_APPROVAL = 23;
    public final static int EVT_ID_SCHEDULE_SAT = 24;
    public final static int EVT_ID_SCHEDULE_REMOVED = 25;
    public final static int EVT_ID_TIMEZONE_DST_SAT = 26;
    public final static int EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED = 27;
    public final static int EVT_ID_UNIVERSAL_SETTINGS_V2_RETURNED = 28;


    public final static int EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED = 28;


    /**
     * Error ids are offset by 100 so handleInput can tell failures from successes with the single
     * test eventId < EVT_ERR_OFFSET. Any new success id must stay below 100 and any new error id
     * must be at or above it, or the packet will be built on the wrong path.
     */
    public final static int EVT_ERR_OFFSET = 100;
    public final static int EVT_ID_ERR_INV_PACKAGE = EVT_ERR_OFFSET + 1;
    public final static int EVT_ID_ERR_TIMEOUT = EVT_ERR_OFFSET + 2;
    public final static int EVT_ID_ERR_INVALID_PIN = EVT_ERR_OFFSET + 3;
    public final static int EVT_ID_ERR_ENCRYPTION = EVT_ERR_OFFSET + 4;
    public final static int EVT_ID_ERR_PERMISSION = EVT_ERR_OFFSET + 5;
    public final static int EVT_ID_UNEXPECTED_CMD = EVT_ERR_OFFSET + 6;

    public final static int EVT_ID_ERR_PLCIR = EVT_ERR_OFFSET + 7;
    public final static int EVT_ID_ERR_CHALLENGE = EVT_ERR_OFFSET + 8;
    public final static int EVT_ID_ERR_UNSUP_CLASS = EVT_ERR_OFFSET + 9;
    public final static int EVT_ID_ERR_UNSUP_CMD = EVT_ERR_OFFSET + 10;




    /**
     * Handler states set on every packet handleInput returns. ERR is used for error events and
     * DONE for success events, including EVT_ID_NONE. INCOMPLETE is used when a 0x01 burst's size
     * doesn't match its length byte.
     */
    public  final static int MWM_HANDLER_ERR = 0;
    public  final static int MWM_HANDLER_DONE = 2;
    public  final static int MWM_HANDLER_INCOMPLETE = 3;


    /**
     * Id-to-name lookup used only for log text. The static block replaces it with an unmodifiable
     * view, so it can't be changed after class load. Ids without an entry are logged as "eventid:
     * " plus the number.
     */
    private static Map<Integer, String> EventIDStrings = new HashMap<Integer, String>();
    static {
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(EVT_ID_NONE, "EVT_ID_NONE");
        aMap.put(EVT_ID_READY, "EVT_ID_READY");
        aMap.put(EVT_ID_INTRO_RETURNED, "EVT_ID_INTRO_RETURNED");
        aMap.put(EVT_ID_SLEK_RETURNED, "EVT_ID_SLEK_RETURNED");
        aMap.put(EVT_ID_ACK_RECEIVED, "EVT_ID_ACK_RECEIVED");

        aMap.put(EVT_ID_PLCIR_LOGIN, "EVT_ID_PLCIR_LOGIN");
        aMap.put(EVT_ID_PLCIR_NEW_SLEK, "EVT_ID_PLCIR_NEW_SLEK");
        aMap.put(EVT_ID_NONCE_RECEIVED, "EVT_ID_NONCE_RECEIVED");
        aMap.put(EVT_ID_CHALLENGE_OK, "EVT_ID_CHALLENGE_OK");

        aMap.put(EVT_ID_LOCK_CMD_RETURNED, "EVT_ID_LOCK_CMD_RETURNED");
        aMap.put(EVT_ID_LOCK_SETUP_RETURNED, "EVT_ID_LOCK_SETUP_RETURNED");
        aMap.put(EVT_ID_BATTERY_VAL_RETURNED, "EVT_ID_BATTERY_VAL_RETURNED");
        aMap.put(EVT_ID_BLUETOOTH_VAL_RETURNED, "EVT_ID_BLUETOOTH_VAL_RETURNED");

        aMap.put(EVT_ID_KEY_RESET_RETURNED, "EVT_ID_KEY_RESET_RETURNED");
        aMap.put(EVT_ID_FACTORY_RESET_RETURNED, "EVT_ID_FACTORY_RESET_RETURNED");
        aMap.put(EVT_ID_ROTATION_SENSOR_RETURNED, "EVT_ID_ROTATION_SENSOR_RETURNED");
        aMap.put(EVT_ID_ZWAVE_REMOTE_RETURNED, "EVT_ID_ZWAVE_REMOTE_RETURNED");
        aMap.put(EVT_ID_CONFIRM_IDENTIFY_RETURNED, "EVT_ID_CONFIRM_IDENTIFY_RETURNED");

        aMap.put(EVT_ID_PIN_RETURN, "EVT_ID_PIN_RETURN");
        aMap.put(EVT_ID_PIN_KEYPAD_APPROVAL, "EVT_ID_PIN_KEYPAD_APPROVAL");




        aMap.put(EVT_ID_SCHEDULE_SAT, "EVT_ID_SCHEDULE_SAT");

        aMap.put(EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED, "EVT_ID_UNIVERSAL_SETTINGS_V1_RETURNED");
        aMap.put(EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED, "EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED");


        aMap.put(EVT_ID_ERR_INV_PACKAGE, "EVT_ID_ERR_INV_PACKAGE");

        aMap.put(EVT_ID_ERR_TIMEOUT, "EVT_ID_ERR_TIMEOUT");
        aMap.put(EVT_ID_ERR_INVALID_PIN, "EVT_ID_ERR_INVALID_PIN");
        aMap.put(EVT_ID_ERR_ENCRYPTION, "EVT_ID_ERR_ENCRYPTION");
        aMap.put(EVT_ID_ERR_PERMISSION, "EVT_ID_ERR_PERMISSION");
        aMap.put(EVT_ID_UNEXPECTED_CMD, "EVT_ID_UNEXPECTED_CMD");
        aMap.put(EVT_ID_ERR_PLCIR, "EVT_ID_ERR_PLCIR");
        aMap.put(EVT_ID_ERR_CHALLENGE, "EVT_ID_ERR_CHALLENGE");
        aMap.put(EVT_ID_ERR_UNSUP_CLASS, "EVT_ID_ERR_UNSUP_CLASS");
        aMap.put(EVT_ID_ERR_UNSUP_CMD, "EVT_ID_ERR_UNSUP_CMD");

        EventIDStrings = Collections.unmodifiableMap(aMap);
    }

    /**
     * Logs the id by name and returns it unchanged, so callers can assign and log in one step.
     */
    private static int SetEventID(int id) {
        String s = EventIDStrings.get(id);
        if (s == null)
            s = "eventid: " +  id;
        MLog.i("Setting event id: ", s);
        return id;
    }

    /**
     * Expects a non-empty burst whose first byte is a status code or 0x01. For 0x01 it also reads
     * byte 1 as the count of bytes that follow the first two.
     */
    public static MWMPacket handleInput(byte[] burst)
    {
        int eventId = 0;

        // Several distinct lock error bytes (BOF, NAK, QOF, 0xEE, 0xE0 to 0xE4) collapse into
        // EVT_ID_ERR_INV_PACKAGE. The raw byte is kept later through setErrorCodeFromLock, so the
        // caller can still tell them apart.
        switch(burst[0]) {
            case (byte) 0xAA:
                MLog.i("MWMApi.REA");
                eventId = SetEventID(EVT_ID_READY);
                break;
            case 0x06:
                MLog.i("MWMApi.ACK");
                eventId = SetEventID(EVT_ID_ACK_RECEIVED);
                break;
            // eventId stays EVT_ID_NONE here, so a wake-up burst is returned as a DONE packet with
            // event 0.
            case (byte) 0xFF:
                MLog.i("MWMApi.WAK");
                // wake-up message, no event
                break;
            case 0x07:
                MLog.i("MWMApi.BOF");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0x15:
                MLog.i("MWMApi.NAK");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0x03:
                MLog.i("MWMApi.LTO");
                eventId = SetEventID(EVT_ID_ERR_TIMEOUT);
                break;
            case 0x08:
                MLog.i("MWMApi.QOF");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case 0x04:
                MLog.i("MWMApi.INP");
                eventId = SetEventID(EVT_ID_ERR_INVALID_PIN);
                break;
            case (byte) 0xEE:
                MLog.i("MWMApi.ERRE");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case (byte) 0xE0:
                MLog.i("MWMApi.ERR0");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case (byte) 0xE1:
                MLog.i("MWMApi.ERR1");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case (byte) 0xE2:
                MLog.i("MWMApi.ERR2");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case (byte) 0xE3:
                MLog.i("MWMApi.ERR3");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case (byte) 0xE4:
                MLog.i("MWMApi.ERR4");
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;
            case (byte) 0xE5:
                MLog.i("MWMApi.ERR5");
                eventId = SetEventID(EVT_ID_ERR_PERMISSION);
                break;
            case (byte) 0xE6:
                MLog.i("MWMApi.ERR6");
                eventId = SetEventID(EVT_ID_ERR_ENCRYPTION);
                break;
            case 0x01:
                // packet, handled below
                break;
            // Any other first byte is logged in hex and reported as an invalid package.
            default:
                MLog.i("MWMApi.default", ", burst: " + ByteUtils.byteArrayToHexString(burst));
                eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                break;

        }
        if (burst[0] == 0x01)
        {
            MWMPacket mwmPacket = new MWMPacket(burst);

            // Frame check: byte 1 holds the length of what follows the first two bytes, masked
            // with 0xFF so values over 127 don't go negative. For example, burst[1] = 0x05 needs
            // exactly 7 bytes, and 0x90 needs 146.
            if (burst.length == ((burst[1] & 0xFF) + 2)) {
                int classId = mwmPacket.getCommandClass();

                // Class 10 carries the security handshake replies: SLEK, encrypted command, IR
                // mode, challenge and nonce. A command or sub-command that matches no branch
                // leaves eventId at EVT_ID_NONE.
                if(classId == 10)
                {
                    int commandId = mwmPacket.getCommand();
                    switch (commandId)
                    {
                        case 3:
                            if(mwmPacket.getSubCommand() == 0) // SLEK returned
                            {
                                eventId = SetEventID(EVT_ID_SLEK_RETURNED);
                            }
                            break;
                        case 1:
                            if(mwmPacket.getSubCommand() == 0)
                            {
                                MLog.i("Encrypted Command Received ", mwmPacket.getPacketLength());
                                // copy of the encrypted payload, not used further
                                int[] payloadCopy = new int[128];
                                byte[] payLoad = mwmPacket.getPayLoad();
                                int copyLength = mwmPacket.getPacketLength() - 4;
                                copyLength = Math.min(copyLength, payloadCopy.length);
                                copyLength = Math.min(copyLength, payLoad == null ? 0 : payLoad.length - 1);
                                for (int index = 0; index < copyLength; index++) {
                                    payloadCopy[index] = payLoad[index + 1];
                                }
                                // Assigned directly rather than through SetEventID, so no "Setting
                                // event id" log line is written for this event.
                                eventId = EVT_ID_ENCRYPTED_SECURE_PACKET_RECEIVED;
                            }
                            break;
                        case 11:
                            if(mwmPacket.getSubCommand() == 1)
                            {

                                // Sub-command 1 with a sub-sub-command other than 1 is a PLCIR
                                // error. With 1, the fourth selector picks login mode (1) or
                                // new-SLEK mode (2), and any other value falls through to
                                // EVT_ID_UNEXPECTED_CMD.
                                if(mwmPacket.getSubSubCommand() != 1)
                                {
                                    eventId =  SetEventID(EVT_ID_ERR_PLCIR);
                                }
                                else
                                {
                                    if(mwmPacket.getSubSubSubCommand() == 1)
                                    {
                                        //IR Receipt in Login mode
                                        eventId = SetEventID(EVT_ID_PLCIR_LOGIN);
                                    }
                                    else if (mwmPacket.getSubSubSubCommand() == 2) {
                                        //IR Command in New SLEK mode
                                        eventId = SetEventID(EVT_ID_PLCIR_NEW_SLEK);
                                    }
                                }
                            }
                            break;
                        case 7:
                            // Any challenge sub-command other than 1, including 0, counts as a
                            // failed challenge.
                            if(mwmPacket.getSubCommand() == 1)
                            {
                                eventId = SetEventID(EVT_ID_CHALLENGE_OK);
                            }
                            else
                            {
                                eventId = SetEventID(EVT_ID_ERR_CHALLENGE);
                            }
                            break;
                        case 5:
                            // Sub-commands 0, 1 and 2 all report a nonce; any other value ends as
                            // unexpected.
                            if(mwmPacket.getSubCommand() == 0
                                    || mwmPacket.getSubCommand() == 1
                                    || mwmPacket.getSubCommand() == 2)
                            {
                                eventId = SetEventID(EVT_ID_NONCE_RECEIVED);
                            }
                            break;
                    }
                }
                else if(classId == 3)
                {
                    // Class 3 replies: 10 is intro, 12 is key or factory reset, and 18 is identify
                    // confirmation. Any other command leaves EVT_ID_NONE and ends as unexpected.
                    int commandId = mwmPacket.getCommand();
                    switch (commandId) {
                        case 10:
                            eventId = SetEventID(EVT_ID_INTRO_RETURNED);
                            break;
                        case 12:
                            // Only sub-command 0 means key reset; every non-zero value is read as
                            // factory reset.
                            if(mwmPacket.getSubCommand() == 0)
                                eventId = SetEventID(EVT_ID_KEY_RESET_RETURNED);
                            else
                                eventId = SetEventID(EVT_ID_FACTORY_RESET_RETURNED);

                            break;
                        case 18:
                            eventId = SetEventID(EVT_ID_CONFIRM_IDENTIFY_RETURNED);

                    }
                }
                else {
                    // Any class other than 3 or 10 is rejected as an invalid package.
                    MLog.e("Invalid MWM Package Received: " + mwmPacket.toString());
                    eventId = SetEventID(EVT_ID_ERR_INV_PACKAGE);
                }
            } else {
                // A length mismatch returns at once with no event id set, so the caller can treat
                // the burst as partial. None of the class checks run in that case.
                mwmPacket.setHandlerState(MWM_HANDLER_INCOMPLETE);
                return mwmPacket;
            }
            // Catches every well-framed packet that no branch above matched and turns it into an
            // error event.
            if(eventId == EVT_ID_NONE){
                MLog.e("Unexpected package received.");
                eventId = SetEventID(EVT_ID_UNEXPECTED_CMD);
            }
        }


        MWMPacket mwmPacket = null;
        // Success events keep the whole burst in a newly built packet. Error events get a packet
        // built only from the first byte and a zero, with that first byte stored as the lock's
        // error code. For a 0x01 packet that ended in an error, such as a failed challenge, the
        // stored code is therefore 0x01.
        if(eventId < EVT_ERR_OFFSET) {
            mwmPacket = new MWMPacket(burst);
            mwmPacket.setEventId(eventId);
            mwmPacket.setHandlerState(MWM_HANDLER_DONE);
        }
        else {
            mwmPacket = new MWMPacket(burst[0], (byte)0);
            mwmPacket.setErrorCodeFromLock(burst[0]);
            mwmPacket.setErrorEventId(eventId);
            mwmPacket.setHandlerState(MWM_HANDLER_ERR);
        }
        return mwmPacket;
    }
}
