/*
 * Holds one PIN code entry, made of an id, a status and digit bytes, and gives a text form of the
 * digits.
 */
package com.welviro.dmi.models;

public class PinCode {

    private final int id;
    private final int status;
    private byte[] pinCodeBytes;
    public PinCode( int id,int status,  byte[] values){
        this.id = id;
        this.status = status;
        pinCodeBytes = values;
    }

    @Override
    public String toString(){
        return  "PinCode, {id:"+id+",status:"+status+",digits:"+getPinCodeString()+"}";
    }

    public int getId() {
        return id;
    }

    public  int getStatus() {
        return status;
    }

    public byte[] getPinCodeBytes() {
        // Null bytes read as an empty array; otherwise the stored array itself is returned.
        if( pinCodeBytes == null) return new byte[0];
        return pinCodeBytes;
    }

    public String getPinCodeString(){
        if( pinCodeBytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : pinCodeBytes)
            sb.append(Integer.toString(b & 0xff));
        return sb.toString();
    }

}
