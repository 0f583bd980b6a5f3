/*
 * Converts DMI status integers into unchecked exceptions, handing status 18 to AfiException so the
 * AFI layer's own code decides the type. Status 0 yields null, so the factory result must be
 * checked before it is thrown.
 */
package com.welviro.dmi.exceptions;

import android.util.Log;

import com.welviro.dmi.Dmi_AfiClient;

public class DmiException extends RuntimeException{
    private int dmi_status_int;
    protected String message;

    public int getDmiError() {
        return dmi_status_int;
    }

    protected DmiException( int dmi_status_int){
        this.dmi_status_int = dmi_status_int;
    }
    protected DmiException( int dmi_status_int, String message){
        super(message +  ", dmi status: " + dmi_status_int);
        this.dmi_status_int = dmi_status_int;
        // getMessage reads this field rather than the text given to super, so the one-argument
        // constructor leaves it null.
        this.message = message +  ", dmi status: " + dmi_status_int;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public static DmiException getExceptionFromDmiStatusInteger(int dmiStatus){

        switch (dmiStatus) {

            case 0:
                return null;

            case 4:
                return new DmiBusyException(dmiStatus);

            case 15:
                return new DmiNetworkException(dmiStatus, "Lost connection to host");

            case 11:
                return new DmiNetworkException(dmiStatus, "No reply from host -> Lost Connection");

            case 19:
                return new DmiException(dmiStatus, "Already Connected");

            // the actual error is reported by the AFI layer
            case 18:
                // Reads the AFI layer's last error at the moment of the call, so it must run right
                // after the failing call. The returned exception is null for AFI codes 7 and 10.
                int afi_error = Dmi_AfiClient.lastAfiError();
                Log.i("AFIAFI", "afi error: " + afi_error);
                return AfiException.getExceptionFromAfiStatusInteger(afi_error);

            default:
                return new DmiException(dmiStatus);
        }
    }


}
