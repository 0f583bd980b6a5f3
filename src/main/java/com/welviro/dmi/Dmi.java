/*
 * Bridges Java callers to a native library that the static initializer loads, through one shared
 * instance. Dmi.initialize must create that instance first, because getInstance() throws until
 * then. Outbound link bytes leave through the DataGeneratedCallback registered for interface
 * DMI_LINK_LAYER_ID1, and inbound bytes come back through dataReceived on that same interface id.
 * Each request method encodes its arguments, often as a list of TLVs, stores its continuation in
 * that operation's field and calls one native AfiClient_ function. A nonzero status from that call
 * runs the continuation at once and is also returned, while on zero the Java side never calls the
 * continuation itself.
 */
package com.welviro.dmi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dmi {
    /**
     * Link-layer interface id shared by setDataGeneratedCallback, which creates the interface, and
     * dataReceived, which feeds it bytes, so changing it here moves both sides together.
     */
    public static final int DMI_LINK_LAYER_ID1 = 1;


    public static final String uartServiceUUID = "BCE90001-C6EB-4FF8-BB6B-91CF6443C685";
    public static final String writeCharacteristicUUID = "BCE90002-C6EB-4FF8-BB6B-91CF6443C685";
    public static final String readCharacteristicUUID = "BCE90003-C6EB-4FF8-BB6B-91CF6443C685";
    public static final int WELVIRO_MANUFACTURE_SPECIFIC_DATA = 0x01C8;

    /**************************************************************** Static Stuff *************************************************************/

    static {
        // A failed load is logged and swallowed, so class loading still succeeds; the first native
        // method called afterwards then throws UnsatisfiedLinkError instead of failing here.
        try {
            System.loadLibrary("dmi");
            DanaUtils.i("Loaded dmi library");
        } catch (final UnsatisfiedLinkError e) {
            DanaUtils.e("ERROR: Could not load native DMI library: ", e.getMessage());
        }
    }

    /**
     * Null until initialize runs, then the one instance that every static forwarding method uses;
     * nothing in this class resets it.
     */
    private static Dmi sharedInstance = null;

    /************************************************************ Public interface **************************************************************/

    public static int notifyNetworkInterface(final int interfaceId, final int state) {
        // Takes the interface id from the caller, unlike setDataGeneratedCallback and
        // dataReceived, which always use DMI_LINK_LAYER_ID1; like them it throws through
        // getInstance() if initialize has not run.
        return getInstance().Dmi_NotifyNetworkInterface(interfaceId, state);
    }

    /**
     * Only the first call builds the instance and so sets the local address; later calls with
     * another serial number do nothing, so updateLocalDmiAddress is the way to change the address
     * afterwards.
     */
    public static void initialize(final Dmi_SerialNumber local) {
        // instantiate singleton
        getInstance(local);
    }

    public static int updateLocalDmiAddress(final Dmi_SerialNumber local) {
        // Sets the native local address from the serial number bytes and returns the native
        // status; the constructor makes the same call once with the initial serial number.
        return getInstance().DmiNetworkLayer_SetLocalAddress(local.bytes);
    }

    public static int setDataGeneratedCallback(final DataGeneratedCallback callback, PowerManagementCallback powerManagementCallback) {
        // Both callbacks go to native code together when interface DMI_LINK_LAYER_ID1 is created,
        // and the native status is returned unchanged.
        return getInstance().createNetworkInterface(DMI_LINK_LAYER_ID1, callback, powerManagementCallback);
    }

    public static int dataReceived(final byte[] data) {
        // Inbound bytes go to the same interface id that setDataGeneratedCallback created, and the
        // native status is returned.
        return getInstance().handleNetworkInterfaceData(DMI_LINK_LAYER_ID1, data);
    }

    public static void setLogMessageGeneratedCallback(final LogCallback logCallback) {
        // Replaces only the Java field; the callback native code received is the one the
        // constructor passed to Dmi_Initialize, and this setter does not pass the new one on.
        getInstance().logCallback = logCallback;
    }

    public interface PowerManagementCallback {
        /**
         * Registered with native code alongside the DataGeneratedCallback in
         * setDataGeneratedCallback; it receives a module id and an event id and returns an int.
         */
        int run(int moduleId, int eventId);
    }

    public static void setEventLockMechanismCallback(Dmi_AfiClient.Event_LockMechanismCallbacks callback) {
    }

    /************************************************************ outputsSetSetting() **************************************************************/

    int outputsSetSetting (
            final List<Dmi_AfiClient_UMV3.UniversalOutputSetting> outputsList,
            final BasicContinuation continuation
    ) {
        // Each setting adds the one TLV its getAsTlvs returns, in list order, and the whole list
        // is serialized into a single byte array for the native call.
        List<TLV> collectedBytes = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.UniversalOutputSetting setting: outputsList) {
            collectedBytes.add(setting.getAsTlvs());
        }

        byte[] settingsBytes = TLV.TlvToBytes(collectedBytes);
        DanaUtils.d("settingsBytes: ", DanaUtils.byteArrayToHexString(settingsBytes));

        // Overwrites any earlier continuation for this operation, so the field keeps only the
        // latest request's callback.
        outputsSetSettingContinuation = continuation;

        final int status = AfiClient_OutputsSetOutputSettings(settingsBytes, outputsSetSettingContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            // The continuation runs synchronously before the same status is returned, so a caller
            // that handles both the callback and the return value sees one failure twice.
            continuation.run(status);
        }

        return status;
    }


    /************************************************************ outputsGetSettings() **************************************************************/

    int outputsGetSettings (
            final List<Dmi_AfiClient_UMV3.OutputID> idList,
            final BasicArrayContinuation continuation
    ) {
        List<TLV> collectedBytes = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.OutputID id: idList) {
            // Each requested output becomes a TLV tagged with its enum ordinal that holds two
            // empty child TLVs tagged 1 and 2; for ids with ordinals 0 and 3 the list is two such
            // TLVs, tagged 0 and 3, in that order.
            collectedBytes.add(new TLV(id.ordinal(), new TLV(1, new TLV[] {}), new TLV(2, new TLV[] {})));
        }

        byte[] settingsBytes = TLV.TlvToBytes(collectedBytes);
        DanaUtils.d("settingsBytes: ", DanaUtils.byteArrayToHexString(settingsBytes));

        outputsGetSettingsContinuation = continuation;

        final int status = AfiClient_OutputsGetOutputSettings(settingsBytes, outputsGetSettingsContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            // Array continuations get an empty array rather than null on immediate failure, so a
            // length check works without a null test.
            continuation.run(status, new byte[]{});
        }

        return status;
    }


    /*****************************************************************  outputsOperate() ******************************************************************/

    int outputsOperate (
            final Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.OutPutOperationValue> operationsMap,
            final BasicContinuation continuation
    ) {
        List<TLV> collectedBytes = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.OutputID id: operationsMap.keySet()) {
            // Each entry becomes one TLV with the output's ordinal as tag and the operation's
            // ordinal as value; an output with ordinal 2 mapped to an operation with ordinal 1
            // gives TLV(2, 1). The TLV order is the map's key iteration order, and a null value
            // throws NullPointerException before any native call.
            collectedBytes.add( new TLV( id.ordinal(),operationsMap.get(id).ordinal() ));
        }

        byte[] operationsBytes = TLV.TlvToBytes(collectedBytes);

        DanaUtils.d("operationTlvBytes: ", DanaUtils.byteArrayToHexString(operationsBytes));

        outputsOperateContinuation = continuation;

        final int status = AfiClient_OutputsOperate(operationsBytes, outputsOperateContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }

        return status;
    }


    /****************************************************************** outputGetStates() *****************************************************************/

    int outputsGetStates (
            final List<Dmi_AfiClient_UMV3.OutputID> idList,
            final BasicArrayContinuation continuation
    ) {
        List<TLV> collectedBytes = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.OutputID id: idList) {
            // Unlike outputsGetSettings, each id's TLV holds a single empty child tagged 1, given
            // as an array; inputsGetStates builds the same shape for input ids.
            collectedBytes.add(new TLV(id.ordinal(), new TLV[] {new TLV(1, new TLV[] {})}));
        }

        byte[] idsBytes = TLV.TlvToBytes(collectedBytes);

        DanaUtils.d("tlv( ids ): ", DanaUtils.byteArrayToHexString(idsBytes));

        outputGetStatesContinuation = continuation;

        final int status = AfiClient_OutputsGetStates(idsBytes, outputGetStatesContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[]{});
        }

        return status;
    }


    /******************************************************************** inputsGetStates() *******************************************************************/

    int inputsGetStates (
            final List<Dmi_AfiClient_UMV3.InputID> idList,
            final BasicArrayContinuation continuation
    ) {
        List<TLV> collectedBytes = new ArrayList<>();
        for (Dmi_AfiClient_UMV3.InputID id: idList) {
            // Same encoding as outputsGetStates but over InputID ordinals; the bytes go to
            // AfiClient_InputsGetStates with their own continuation field.
            collectedBytes.add(new TLV(id.ordinal(), new TLV[] {new TLV(1, new TLV[] {})}));
        }

        byte[] idsBytes = TLV.TlvToBytes(collectedBytes);

        DanaUtils.d("tlv( ids ): ", DanaUtils.byteArrayToHexString(idsBytes));

        inputGetStatesContinuation = continuation;

        final int status = AfiClient_InputsGetStates(idsBytes, inputGetStatesContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[]{});
        }

        return status;
    }


    /******************************************************************** Singleton Stuff *****************************************************************/

    private static void getInstance(final Dmi_SerialNumber local) {
        // Creates the instance only when none exists, so the constructor and its native
        // initialization run at most once, and the serial number of any later call is dropped.
        if (Dmi.sharedInstance == null) {
            Dmi.sharedInstance = new Dmi(local);
        }
    }

    static Dmi getInstance() {
        // Reached through the static forwarding methods; before initialize they throw this
        // RuntimeException instead of calling native code.
        if (Dmi.sharedInstance == null) {
            throw new RuntimeException("Dmi is Not initialized, via 'Dmi.initialize(Dmi_SerialNumber)'");
        }
        return Dmi.sharedInstance;
    }


    /******************************************************************** non-Public interface ctor ********************************************************************/

    protected Dmi(final Dmi_SerialNumber bleMac) throws RuntimeException {

        DanaUtils.v("DMI ctor ");

        DanaUtils.v("Calling Dmi_Initialize");
        // Default log callback that sends every native log line to verbose logging; it is the one
        // handed to Dmi_Initialize.
        this.logCallback = new LogCallback() {
            @Override
            public void run(String logMessage) {
                DanaUtils.v(logMessage);
            }
        };
        // The steps run in order: native initialization with the log callback, the local address
        // from bleMac, then client initialization. Their int statuses are not checked, so
        // construction completes even if a native step reports an error.
        Dmi_Initialize(this.logCallback);

        DmiNetworkLayer_SetLocalAddress(bleMac.bytes);

        DanaUtils.v("Calling Dmi_AfiClient_Initialize");
        // Registers a handler that only logs each event id; nothing else in this class reacts to
        // these events.
        AfiClient_Initialize(new LockClientEventHandler() {
            @Override
            public void run(int eventId) {
                DanaUtils.v("LockClientEventHandler event: ", eventId);
            }
        });

        DanaUtils.v("DMI ctor done ");
    }


    /************************************************************ Generic Callback Interfaces ********************************************************************/

    public interface BasicArrayContinuation {
        /**
         * Receives a status and a byte payload; the request methods here pass an empty array when
         * the native call fails at once.
         */
        void run(int statusCode, byte[] bytes);
    }

    public interface BasicContinuation {
        /**
         * Receives only a status code; the request methods pass the nonzero native status here on
         * immediate failure.
         */
        void run(int statusCode);
    }

    public interface BasicSettingsEnumMapContinuation {
        /**
         * Maps each lock mechanism setting to an integer, the same key and value types that
         * setLockSettings encodes.
         */
        void run(int statusCode, Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> settingsMap);
    }

    public interface BasicLockGetStateContinuation {
        /**
         * Type that AfiClient_LockGetState takes, carrying lock state, calibration point count and
         * an initialized flag beside the status.
         */
        void run(int statusCode, int lockstate, int calibrationPoints, boolean initialized);
    }


    /**************************************************************************** Callback Reference Variables *********************************************************/

    BasicDeviceInformationContinuation informationContinuation;
    /**
     * One field per operation, each holding the continuation most recently passed to that
     * operation; each request method overwrites its field before the native call, so a second
     * request of the same kind replaces the first one's reference.
     */
    BasicContinuation connectContinuation;
    BasicContinuation disconnectContinuation;
    BasicContinuation identifyContinuation;
    BasicContinuation afiLoginContinuation;
    BasicContinuation enableDfuModeContinuation;
    BasicContinuation setUtcTimeContinuation;
    BasicContinuation setLockSettingsContinuation;
    BasicArrayContinuation getLockSettingsContinuation;
    BasicContinuation setCalibrationPointContinuation;
    BasicContinuation unLockContinuation;
    BasicContinuation initiateAutoCalibrationContinuation;
    BasicContinuation lockContinuation;

    BasicArrayContinuation enrollContinuation;
    BasicContinuation enrollConfirmContinuation;
    /**
     * The disenroll method stores its continuation in this field.
     */
    BasicArrayContinuation disenrollConfirmContinuation;
    BasicContinuation extensionModuleContinuation;

    BasicArrayContinuation pinCodesGetInformationContinuation;
    BasicContinuation pinCodesSetSettingsContinuation;
    BasicArrayContinuation pinCodesGetSettingsContinuation;
    BasicContinuation pinCodesSetPinCodeContinuation;
    BasicArrayContinuation pinCodesGetPinCodeContinuation;

    BasicArrayContinuation outputsGetSettingsContinuation;
    BasicContinuation outputsSetSettingContinuation;

    BasicContinuation outputsOperateContinuation;
    BasicArrayContinuation outputGetStatesContinuation;
    BasicArrayContinuation inputGetStatesContinuation;

    // Wifi Stuff
    BasicArrayContinuation wifiScanContinuation;
    BasicContinuation wifiConnectContinuation;
    BasicContinuation wifiDisconnectContinuation;


    /************************************************************ Native Callback Interfaces **************************************************************/

    interface LockClientEventHandler {
        /**
         * Receives event ids from the client layer that the constructor initializes.
         */
        void run(int event);
    }

    interface LogCallback {
        /**
         * Receives each log message produced by native code once Dmi_Initialize has registered it.
         */
        void run(String logMessage);
    }

    /**
     * Callback to receive the bytes that should be sent to the lock
     */
    public interface DataGeneratedCallback {
        int run(int interfaceId, byte[] data);
    }


    /**
     * callback used by 'deviceGetInformation'
     */
    public interface BasicDeviceInformationContinuation {
        void run(int statusCode, int iMajor1, int iMinor1, int iPatch1, int iBuild1, int iMajor2, int iMinor2, int iPatch2, String sProjectNumber);
    }


    /************************************************************ Native code Part **********************************************************************/

    private LogCallback logCallback;
    /**
     * Called once, from the constructor, before any other native call in this class.
     */
    private native int Dmi_Initialize(LogCallback logCallback);

    protected native int Dmi_CreateNetworkInterface(int interfaceId, DataGeneratedCallback dataGeneratedCallback, PowerManagementCallback powerManagementCallback);
    protected native int Dmi_HandleNetworkInterfaceData(int interfaceId, byte[] data);
    protected native int Dmi_NotifyNetworkInterface(int interfaceId, int state);


    protected native int DmiNetworkLayer_SetLocalAddress(byte[] serialNumber);


    int getLastAfiError() {
        // Returns the native client's last error code through a separate native query; the request
        // methods here neither read nor store it.
        return AfiClient_GetLastError();
    }


    int createNetworkInterface(int interfaceId, DataGeneratedCallback dataGeneratedCallback, PowerManagementCallback powerManagementCallback) {
        // The static setDataGeneratedCallback reaches the protected native method through this
        // instance wrapper.
        return Dmi_CreateNetworkInterface(interfaceId, dataGeneratedCallback, powerManagementCallback);
    }

    int handleNetworkInterfaceData(int interfaceId, byte[] data) {
        // The static dataReceived reaches the protected native method through this wrapper.
        return Dmi_HandleNetworkInterfaceData(interfaceId, data);
    }

    protected native int AfiClient_Initialize(LockClientEventHandler lockClientEventHandler);
    protected native int AfiClient_GetLastError();


    int connect(final Dmi_SerialNumber _bleMac, final BasicContinuation _fp) {
        connectContinuation = _fp;
        // Sends the serial number's raw bytes with the continuation; a nonzero status runs the
        // continuation at once and is also returned.
        final int status = AfiClient_Connect(_bleMac.bytes, connectContinuation);
        if (status != 0) {
            _fp.run(status);
        }
        return status;
    }
    protected native int AfiClient_Connect(byte[] serialNumber, BasicContinuation cont);


    int disconnect(final BasicContinuation _fp) {
        disconnectContinuation = _fp;
        // Same pattern as connect, with no arguments beyond the continuation.
        final int status = AfiClient_Disconnect(disconnectContinuation);
        if (status != 0) {
            _fp.run(status);
        }
        return status;
    }
    protected native int AfiClient_Disconnect(BasicContinuation _fp);


    int identify(final BasicContinuation _fp) {
        identifyContinuation = _fp;
        // Same store, call, report-on-failure pattern; only the native function differs.
        final int status = AfiClient_DeviceIdentify(identifyContinuation);

        if (status != 0) {
            _fp.run(status);
        }
        return status;
    }
    protected native int AfiClient_DeviceIdentify(BasicContinuation _fp);

    protected native int AfiClient_DeviceResetSettings(BasicContinuation _fp);


    int afiLogin(final byte[] _data, final BasicContinuation _fp) {
        afiLoginContinuation = _fp;
        // Login data is passed unchanged, so its encoding is up to the caller.
        final int status = AfiClient_AuthorityLogin(_data, afiLoginContinuation);
        if (status != 0) {
            _fp.run(status);
        }
        return status;
    }
    protected native int AfiClient_AuthorityLogin(byte[] _data, BasicContinuation _fp);


    /** Enable DFU mode */
    int enableDfuMode(final BasicContinuation _fp) {
        enableDfuModeContinuation = _fp;
        // Same store, call, report-on-failure pattern as the other single-status requests.
        final int status = AfiClient_DeviceActivateDfuMode(enableDfuModeContinuation);
        if (status != 0) {
            _fp.run(status);
        }
        return status;
    }
    protected native int AfiClient_DeviceActivateDfuMode(BasicContinuation _fp);


    /** Sets the time at the DMI device to the given utc time */
    int setUtcTime(final int utcTime, final BasicContinuation _fp) {
        setUtcTimeContinuation = _fp;
        // The time goes to native code as a Java int, so it is limited to the int range.
        final int status = AfiClient_TimeSetUtc(utcTime, setUtcTimeContinuation);
        if (status != 0) {
            _fp.run(status);
        }
        return status;
    }


    protected native int AfiClient_TimeSetUtc(int _time, BasicContinuation _fp);



    /******************************************************** client library calls specific to UMV3 ***************************************************************/

    /** outputsSetSetting()**/
    protected native int AfiClient_OutputsSetOutputSettings(byte[] settingsTlvs, BasicContinuation continuation);

    /** outputsGetSettings()**/
    protected native int AfiClient_OutputsGetOutputSettings(byte[] outputsTlvs, BasicArrayContinuation continuation);

    /** outputsOperate()**/
    protected native int AfiClient_OutputsOperate(byte[] outputsTlvs, BasicContinuation continuation);

    /** outputsGetStates()**/
    protected native int AfiClient_OutputsGetStates(byte[] outputsTlvs, BasicArrayContinuation continuation);

    /** inputsGetStates()**/
    protected native int AfiClient_InputsGetStates(byte[] inputsTlvs, BasicArrayContinuation continuation);

    /******************************************************* client library calls for the lock mechanism ***************************************************************/

    int setLockSettings(final Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> setting, final BasicContinuation continuation) {

        // Each entry becomes a TLV with the setting's ordinal as tag and its integer as value; a
        // setting with ordinal 3 mapped to 50 gives TLV(3, 50). A null value throws
        // NullPointerException on intValue() before any native call.
        List<TLV> collectedBytes = new ArrayList<>();
        for (Map.Entry<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> item : setting.entrySet()) {
            collectedBytes.add(new TLV(item.getKey().ordinal(), item.getValue().intValue()));
        }

        byte[] settingsBytes = TLV.TlvToBytes(collectedBytes);

        DanaUtils.d("setLockSettings, settings: ", setting, ",\nsettingsBytes: ", DanaUtils.byteArrayToHexString(settingsBytes));

        setLockSettingsContinuation = continuation;

        final int status = AfiClient_LockSetSettings(settingsBytes, setLockSettingsContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }

        return status;
    }
    protected native int AfiClient_LockSetSettings(byte[] settings, BasicContinuation continuation);


    int getLockSettings(final Set<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING> setting, final BasicArrayContinuation continuation) {

        int i = 0;
        // Two bytes per setting: the ordinal's low byte, then a zero byte. For settings with
        // ordinals 1 and 4 the buffer is {0x01, 0x00, 0x04, 0x00}, and an empty set gives an empty
        // array. Ordinals above 255 lose their high bits, and byte order follows the set's
        // iteration order.
        byte[] settingsBytes = new byte[setting.size() * 2];
        for (Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING item : setting) {
            settingsBytes[i++] = (byte) (item.ordinal() & 0xFF);
            settingsBytes[i++] = 0;
        }

        DanaUtils.d("settingsBytes: ", DanaUtils.byteArrayToHexString(settingsBytes));

        getLockSettingsContinuation = continuation;

        final int status = AfiClient_LockGetSettings(settingsBytes, getLockSettingsContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[]{});
        }

        return status;
    }
    protected native int AfiClient_LockGetSettings(byte[] param, BasicArrayContinuation continuation);


    int unLock(final BasicContinuation continuation) {

        // unLock and lock differ only in this operation code and in the field that stores the
        // continuation; both go through AfiClient_LockOperate.
        final int VALUE_UNLOCK = 2;

        unLockContinuation = continuation;

        final int status = AfiClient_LockOperate(VALUE_UNLOCK, unLockContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }

        return status;
    }
    protected native int AfiClient_LockOperate(int operate, BasicContinuation continuation);


    int lock(final BasicContinuation continuation) {

        // Operation code for lock, passed to the same native function as unLock's code.
        final int VALUE_LOCK = 3;

        lockContinuation = continuation;

        final int status = AfiClient_LockOperate(VALUE_LOCK, lockContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }

        return status;
    }


    int setCalibrationPoint(final int counter, final BasicContinuation continuation) {

        setCalibrationPointContinuation = continuation;

        // The counter value is passed to native code unchanged.
        final int status = AfiClient_LockSetCalibrationPoint(counter, setCalibrationPointContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }

        return status;
    }
    protected native int AfiClient_LockSetCalibrationPoint(int counter, BasicContinuation continuation);

    int initiateAutoCalibration(final BasicContinuation continuation) {

        initiateAutoCalibrationContinuation = continuation;

        // Takes no arguments beyond the continuation; a nonzero status is reported through it at
        // once.
        final int status = AfiClient_LockInitiateAutoCalibration(initiateAutoCalibrationContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }

        return status;
    }
    protected native int AfiClient_LockInitiateAutoCalibration(BasicContinuation continuation);


    protected native int AfiClient_LockGetState(BasicLockGetStateContinuation continuation);


    /******************************************** Authority Operation specific calls **************************************************/

    int enroll(byte[] settings, final BasicArrayContinuation continuation) {

        // The enrollment bytes go to native code as given; the array continuation gets an empty
        // array if the call fails at once.
        enrollContinuation = continuation;

        final int status = AfiClient_AuthorityEnroll(settings, enrollContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[] {});
        }
        return status;
    }
    protected native int AfiClient_AuthorityEnroll(byte[] settings, BasicArrayContinuation continuation);

    int enrollConfirm(byte[] settings, final BasicContinuation continuation) {
        enrollConfirmContinuation = continuation;
        // Same raw-bytes pattern as enroll, but the outcome is a status code only.
        final int status = AfiClient_AuthorityEnrollConfirm(settings, enrollConfirmContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }
        return status;
    }
    protected native int AfiClient_AuthorityEnrollConfirm(byte[] settings, BasicContinuation continuation);

    int disenroll(final BasicArrayContinuation continuation) {
        disenrollConfirmContinuation = continuation;
        // Takes no request bytes; its continuation goes into disenrollConfirmContinuation.
        final int status = AfiClient_AuthorityDisenroll(disenrollConfirmContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[] {});
        }
        return status;
    }
    protected native int AfiClient_AuthorityDisenroll(BasicArrayContinuation continuation);

    protected native int AfiClient_AuthorityGetPairedDevices(byte[] settings, BasicArrayContinuation continuation);

    protected native int AfiClient_AuthoritySetPairedDevices(byte[] settings, BasicContinuation continuation);


    /****************************************************** Wifi Bridge - Related operations *****************************************************/

    int bridgeWifiConnect(String sSsid, String sPassphrase, final BasicContinuation continuation) {

        wifiConnectContinuation = continuation;

        // SSID and passphrase strings go to native code unchanged; this method does no null or
        // length check on them.
        final int status = AfiClient_BridgeWifiConnect(sSsid, sPassphrase, wifiConnectContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }
        return status;
    }
    protected native int AfiClient_BridgeWifiConnect(String sSsid, String sPassphrase, BasicContinuation continuation);

    int bridgeWifiScan(final BasicArrayContinuation continuation) {

        wifiScanContinuation = continuation;

        // Scan results are expected as bytes through the array continuation; on immediate failure
        // that array is empty.
        final int status = AfiClient_BridgeWifiScan(wifiScanContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[] {});
        }

        return status;
    }
    protected native int AfiClient_BridgeWifiScan(BasicArrayContinuation continuation);


    int bridgeWifiDisconnect(final BasicContinuation continuation) {
        wifiDisconnectContinuation = continuation;
        // Same store, call, report-on-failure pattern as bridgeWifiConnect, without arguments.
        final int status = AfiClient_BridgeWifiDisconnect(wifiDisconnectContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }
        return status;
    }
    protected native int AfiClient_BridgeWifiDisconnect(BasicContinuation continuation);

    protected native int AfiClient_BridgeWifiGetAccessPoint(BasicArrayContinuation continuation);

    /******************************************************* Extension module *****************************************************/

    int extensionModuleInitiateSetNetworkState(final int modeState, final BasicContinuation continuation) {
        extensionModuleContinuation = continuation;

        // The mode state int is passed to native code unchanged.
        final int status = AfiClient_ExtensionModuleInitiateSetNetworkState(modeState, extensionModuleContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }
        return status;
    }
    protected native int AfiClient_ExtensionModuleInitiateSetNetworkState(int modeState, BasicContinuation continuation);

    protected native int AfiClient_ExtensionModuleGetSerialNumber(int extensionModulePort, BasicContinuation continuation);

    /******************************************************* Device information *****************************************************/

    int deviceGetInformation(BasicDeviceInformationContinuation continuation) {
        informationContinuation = continuation;
        final int status = AfiClient_DeviceGetInformation(informationContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            // On immediate failure the continuation receives the fixed numbers 0 through 6 and a
            // null project string, so read those fields only when statusCode is 0.
            continuation.run(status,0,1,2,3,4,5,6, null);
        }
        return status;

    }
    protected native int AfiClient_DeviceGetInformation(BasicDeviceInformationContinuation continuation);

    /****************************************************** Keypad related operations *****************************************************/

    int pinCodesGetInformation (BasicArrayContinuation continuation) {
        pinCodesGetInformationContinuation = continuation;
        // Takes no request bytes; the result bytes come through the array continuation, which gets
        // an empty array on immediate failure.
        final int status = AfiClient_PinCodesGetInformation(pinCodesGetInformationContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[] {});
        }

        return status;
    }
    protected native int AfiClient_PinCodesGetInformation(BasicArrayContinuation continuation);

    int pinCodesSetSettings(byte[] settings, final BasicContinuation continuation) {
        pinCodesSetSettingsContinuation = continuation;
        // The settings bytes are already encoded by the caller; this method only stores the
        // continuation and forwards them.
        final int status = AfiClient_PinCodesSetSettings(settings, pinCodesSetSettingsContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }
        return status;
    }
    protected native int AfiClient_PinCodesSetSettings(byte[] settings, BasicContinuation continuation);

    int pinCodesGetSettings(byte[] settings, final BasicArrayContinuation continuation) {
        pinCodesGetSettingsContinuation = continuation;
        // Caller-encoded request bytes go to native code, and the result bytes come through the
        // array continuation.
        final int status = AfiClient_PinCodesGetSettings(settings, pinCodesGetSettingsContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[] {});
        }

        return status;
    }
    protected native int AfiClient_PinCodesGetSettings(byte[] settings, BasicArrayContinuation continuation);

    int pinCodesSetPinCodes(byte[] settings, final BasicContinuation continuation) {
        pinCodesSetPinCodeContinuation = continuation;
        // Forwards caller-encoded pin code bytes unchanged, and a nonzero status runs the
        // continuation at once.
        final int status = AfiClient_PinCodesSetPinCode(settings, pinCodesSetPinCodeContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status);
        }
        return status;
    }
    protected native int AfiClient_PinCodesSetPinCode(byte[] settings, BasicContinuation continuation);

    int pinCodesGetPinCodes(byte[] settings, final BasicArrayContinuation continuation) {
        pinCodesGetPinCodeContinuation = continuation;
        // Same pattern as pinCodesGetSettings, with its own continuation field so the two requests
        // do not overwrite each other.
        final int status = AfiClient_PinCodesGetPinCode(settings, pinCodesGetPinCodeContinuation);

        // inform caller of immediate failure
        if (status != 0) {
            continuation.run(status, new byte[] {});
        }

        return status;
    }
    protected native int AfiClient_PinCodesGetPinCode(byte[] settings, BasicArrayContinuation continuation);
}
