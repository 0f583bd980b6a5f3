package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

/**
 * Opens and closes the AFI session with one device, and gives the AFI error of the last failed
 * call. The device specific clients extend this class.
 */
public class Dmi_AfiClient {

    public static int connect(Dmi_SerialNumber serialNumber, Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().connect(serialNumber, continuation);
    }

    public static Promise<DmiStatus, DmiException, Void> connect(Dmi_SerialNumber serialNumber) {
        return Dmi_jdeferred.connectJd(serialNumber);
    }

    public static int disconnect(Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().disconnect(continuation);
    }

    public static Promise<DmiStatus, DmiException, Void> disconnect() {
        return Dmi_jdeferred.disconnectJd();
    }

    /** Meaningful after a call completed with DMI status 18. */
    public static int lastAfiError() {
        return Dmi.getInstance().getLastAfiError();
    }

    /** Receiver of lock mechanism events; Dmi.setEventLockMechanismCallback does not keep it. */
    public interface Event_LockMechanismCallbacks {
    }
}
