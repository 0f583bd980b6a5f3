/*
 * Sets the device clock from epoch seconds, either as a jdeferred promise or through the Dmi
 * singleton with a continuation, which returns an int.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Time {

    public static Promise<DmiStatus, DmiException, Void> setUtcTime(int epochSeconds){
        return Dmi_jdeferred.setUtcTimeJd(epochSeconds);
    }

    public static int setUtcTime(int epochSeconds, Dmi.BasicContinuation continuation){
        return Dmi.getInstance().setUtcTime(epochSeconds, continuation);
    }

}
