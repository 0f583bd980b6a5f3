/*
 * Covers the universal module's lock, outputs and inputs: lock and unlock, reading and writing
 * output pulse settings, driving outputs, and reading output and input states. Most operations
 * come both as a jdeferred promise from Dmi_jdeferred and as a Dmi singleton call taking a
 * continuation. UniversalOutputSetting encodes one output's pulse delay and pulse time as nested
 * TLVs and parses them back. IOValue parses fixed-size state entries, and InputID and OutputID
 * convert device ids 1 to 3, with none for anything else.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiInputGetStates;
import com.welviro.dmi.models.DmiOutputGetSettings;
import com.welviro.dmi.models.DmiOutputGetStates;
import com.welviro.dmi.models.DmiStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

public class Dmi_AfiClient_UMV3 extends Dmi_AfiClient {
    // **** Low Level ****

    // Unlocks the lock
    @Deprecated
    public static int unlock(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().unLock(continuation);
    }

    // Locks the lock
    @Deprecated
    public static int lock( Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().lock(continuation);
    }

    /**
     * Promise forms of unlock and lock, the same Dmi_jdeferred calls that Dmi_AfiClient_Lock uses.
     */
    public static Promise<DmiStatus, DmiException, Void> unlock(){
        return Dmi_jdeferred.unLockJd();
    }
    public static Promise<DmiStatus, DmiException, Void> lock(){
        return Dmi_jdeferred.lockJd();
    }


    /**
     * Pulse settings for one output. Setters return this, so new
     * UniversalOutputSetting(OutputID.Output_Id_1).setValueForPulseDelay(500).setValueForPulseTime(1000)
     * builds a complete setting. The one-argument constructor starts both values at 0.
     */
    public static class UniversalOutputSetting{
        public final OutputID outputId;
        static final int TAG_PULSE_DELAY               = 0x01;
        static final int TAG_PULSE_TIME                = 0x02;

        private int valueForPulseDelay,valueForPulseTime;

        public UniversalOutputSetting(OutputID outputId) {
            this.outputId = outputId;
            valueForPulseDelay = 0;
            valueForPulseTime = 0;
        }

        public UniversalOutputSetting(OutputID outputId, int valueForPulseDelayTimeInMilliSeconds, int valueForPulseTimeInMilliSeconds){
            this.outputId = outputId;
            this.valueForPulseDelay = valueForPulseDelayTimeInMilliSeconds;
            this.valueForPulseTime = valueForPulseTimeInMilliSeconds;
        }

        public int getValueForPulseDelay() {
            return valueForPulseDelay;
        }

        public UniversalOutputSetting setValueForPulseDelay(int valueForPulseDelay) {
            this.valueForPulseDelay = valueForPulseDelay;
            return this;
        }

        public int getValueForPulseTime() {
            return valueForPulseTime;
        }

        public UniversalOutputSetting setValueForPulseTime(int valueForPulseTime) {
            this.valueForPulseTime = valueForPulseTime;
            return this;
        }

        /**
         * Each top-level TLV is one output. Its tag, narrowed to a byte, picks the OutputID, and
         * unknown tags give none. Its tag 1 and tag 2 children give the pulse delay and pulse
         * time.
         */
        public static List<UniversalOutputSetting> parseOutputSettings(byte[] bytes){
            List<UniversalOutputSetting> list = new ArrayList<>();

            for(TLV tlv : new TLV(bytes) ) {
                OutputID outputID = OutputID.fromByte((byte)tlv.tag);
                int pulseDelayTime = tlv.valueAsTLV().getTLvFromTag(TAG_PULSE_DELAY).valueAsNumber();
                int pulseDelayTimed = tlv.valueAsTLV().getTLvFromTag(TAG_PULSE_TIME).valueAsNumber();
                tlv.toOutputIDDebugString();
                UniversalOutputSetting setting = new UniversalOutputSetting(outputID, pulseDelayTime, pulseDelayTimed);
                list.add(setting);
            }
            DanaUtils.e("180000: ", Integer.toBinaryString(180000));
            return list;
        }

        /**
         * The output TLV's tag is the OutputID ordinal, which matches the byte OutputID.fromByte
         * reads back. So Output_Id_2 is written with tag 2 and children delay then time. A null or
         * none output yields an empty array.
         */
        byte[] getAsTlvBytes(){
            if (outputId == null || outputId == OutputID.none)
                return new byte[0];

            TLV tlvDelay = new TLV(TAG_PULSE_DELAY, valueForPulseDelay);
            TLV tlvTime = new TLV(TAG_PULSE_TIME, valueForPulseTime);
            TLV tlvOutput = new TLV(outputId.ordinal(), tlvDelay, tlvTime);

            return tlvOutput.asBytes();
        }

        /**
         * Builds the same TLV as getAsTlvBytes without serialising it. For a null or none output
         * it returns null instead of an empty result, so callers must check for null.
         */
        TLV getAsTlvs(){
            if (outputId == null || outputId == OutputID.none)
                return null;

            TLV tlvDelay = new TLV(TAG_PULSE_DELAY, valueForPulseDelay);
            TLV tlvTime = new TLV(TAG_PULSE_TIME, valueForPulseTime);
            TLV tlvOutput = new TLV(outputId.ordinal(), tlvDelay, tlvTime);

            return tlvOutput;
        }
    }

    public static Promise<DmiStatus, DmiException, Void> setOutputSettings(List<UniversalOutputSetting> settings){
        return Dmi_jdeferred.outputsSetSettingJd(settings);
    }

    public static int setOutputSettings(List<UniversalOutputSetting> settings, Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().outputsSetSetting(settings, continuation);
    }

    public static Promise<DmiOutputGetSettings, DmiException, Void> getOutputSettings(List<OutputID> ids){
        return Dmi_jdeferred.outputsGetSettingsJd(ids);
    }

    public static int getOutputSettings(List<OutputID> ids, Dmi.BasicArrayContinuation continuation) {
        return Dmi.getInstance().outputsGetSettings(ids, continuation);
    }


    // Switches the lock's auto-latch setting on or off
    public static int setTimedOutput( boolean enableTimedOutput, Dmi.BasicContinuation continuation){
        // The map holds only AUTO_LATCH: 1 when enabled and 0 when disabled.
        Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settings = new HashMap<>();
        settings.put(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH, enableTimedOutput ? 0x01 : 0x00);
        return Dmi.getInstance().setLockSettings(settings, continuation);
    }


    /**
     * Operation for each output passed to operateOutputs, keyed by OutputID in the caller's map.
     */
    public enum OutPutOperationValue{
        none,
        Set_Low,
        Set_High,
        Predefined,
    }

    public static int operateOutputs(Map<OutputID, OutPutOperationValue> params, Dmi.BasicContinuation continuation){
        return Dmi.getInstance().outputsOperate(params, continuation);
    }

    public static Promise<DmiStatus, DmiException, Void> operateOutputs(Map<OutputID, OutPutOperationValue> params){
        return Dmi_jdeferred.outputsOperateJd(params);
    }

    public static Promise<DmiOutputGetStates, DmiException, Void> getOutputStates(List<OutputID> ids){
        return Dmi_jdeferred.outputsGetStatesJd(ids);
    }

    public static int getOutputStates(List<OutputID> paramIds, Dmi.BasicArrayContinuation continuation){
        return Dmi.getInstance().outputsGetStates(paramIds, continuation);
    }

    public static Promise<DmiInputGetStates, DmiException, Void> getInputStates(List<InputID> ids){
        return Dmi_jdeferred.inputsGetStatesJd(ids);
    }

    public static int getInputStates(List<InputID> paramIDs, Dmi.BasicArrayContinuation continuation){
        return Dmi.getInstance().inputsGetStates(paramIDs, continuation);
    }

    public enum IOValue {
        none,
        Low,
        High;

        /**
         * Only 1 (Low) and 2 (High) are known; 0 or any other byte gives none.
         */
        static IOValue fromByte( byte value ){
            switch( value )
            {
                case 0x01:
                    return Low;
                case 0x02:
                    return High;
            }
            return none;
        }

        /**
         * Walks the buffer in 5-byte steps, reading the id from the first byte and the value from
         * the fifth and skipping the three between. A tail shorter than 5 bytes is ignored.
         * Example: 01 03 02 01 02 gives Input_Id_1 -> High. Unknown ids collapse to none, and a
         * repeated id keeps its last value.
         */
        public static Map<InputID,IOValue> parseInputStates(byte[] bytes){
            Map<InputID,IOValue> outputStates = new HashMap<>();
            int offset = 0;
            // each state entry is 5 bytes: id first, value at offset 4
            final int TLV_LEN_FOR_OUTPUT_STATE = 5;
            while( bytes.length >= (offset + TLV_LEN_FOR_OUTPUT_STATE) )
            {
                InputID id = InputID.fromByte( bytes[offset++] );
                offset++;
                // This is simplified due to the actual length of parameter
                // will be just 1 byte
                offset += 2;
                IOValue value = IOValue.fromByte( bytes[offset++] );
                outputStates.put(id, value);
            }

            return outputStates;
        }

        /**
         * Uses the same 5-byte layout and rules as parseInputStates, keyed by OutputID. For
         * example, 03 03 02 01 01 gives Output_Id_3 -> Low.
         */
        public static Map<OutputID, IOValue> parseOutputStates(byte[] bytes){
            Map<OutputID,IOValue> outputStates = new HashMap<>();
            int offset = 0;
            // each state entry is 5 bytes: id first, value at offset 4
            final int TLV_LEN_FOR_OUTPUT_STATE = 5;
            while( bytes.length >= (offset + TLV_LEN_FOR_OUTPUT_STATE) )
            {
                OutputID id = OutputID.fromByte( bytes[offset++] );
                offset++;
                // This is simplified due to the actual length of parameter
                // will be just 1 byte
                offset += 2;
                IOValue value = IOValue.fromByte( bytes[offset++] );
                outputStates.put(id, value);
            }

            return outputStates;
        }


    }

    /**
     * fromByte maps 1 to 3 onto the constants with the same ordinal, and any other byte to none.
     */
    public enum InputID{ none,Input_Id_1, Input_Id_2, Input_Id_3;
        public static InputID fromByte( byte value ){
            switch( value )
            {
                case 0x01:
                    return Input_Id_1;
                case 0x02:
                    return Input_Id_2;
                case 0x03:
                    return Input_Id_3;
            }
            return none;
        }
    }
    /**
     * As with InputID, each id's ordinal equals its device byte, which getAsTlvBytes relies on
     * when it writes ordinal() as the tag.
     */
    public enum OutputID{
        none, Output_Id_1, Output_Id_2, Output_Id_3;

        static OutputID fromByte( byte value ){
            switch( value )
            {
                case 0x01:
                    return Output_Id_1;
                case 0x02:
                    return Output_Id_2;
                case 0x03:
                    return Output_Id_3;
            }
            return none;
        }
    }
}
