/*
 * Builds permission and validity exceptions whose message names the AFI code. The parent then
 * appends the numeric code to that message.
 */
package com.welviro.dmi.exceptions;

public class AfiNotEnoughPermissionsException extends AfiException{

    protected AfiNotEnoughPermissionsException( int afiStatus){
        super(afiStatus, getAfiErrorDescription(afiStatus));
    }
    /**
     * For example, 65 gives "afi client NOT_LOGGED_IN", and an unlisted code such as 3 gives "afi
     * error code 3".
     */
    static String getAfiErrorDescription(int afiInt){

        switch (afiInt) {
            case 64:
                return "afi NOT_PERMITTED";
            case 65:
                return "afi client NOT_LOGGED_IN";
            case 105:
                return "afi SIGNATURE_INVALID_ERROR";
            case 94:
                return "afi TIME_VALID_FROM_FAILED";
            case 95:
                return "afi TIME_VALID_TO_FAILED";
            default:
                return "afi error code " + afiInt;
        }
    }

}
