/*
 * Wraps the device's Wi-Fi calls (read the connected network, connect with an SSID and passphrase,
 * disconnect, scan) as jdeferred promises that delegate straight to Dmi_jdeferred. It also decodes
 * scan replies into AccessPoint objects. A reply is a TLV buffer, and each top-level entry in it
 * becomes one AccessPoint. An entry is either a bare SSID or a container of SSID, RSSI and
 * encryption children.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.WifiScan;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Bridge extends Dmi_AfiClient {

    public static Promise<WifiScan, DmiException, Void> getConnectedWifi(){
        return Dmi_jdeferred.bridgeGetConnectWifiJd();
    }

    public static Promise<DmiStatus, DmiException, Void> wifiConnect(String ssid, String passphrase){
        return Dmi_jdeferred.bridgeWifiConnectJd(ssid, passphrase);
    }
    public static Promise<DmiStatus, DmiException, Void> wifiDisconnect(){
        return Dmi_jdeferred.bridgeWifiDisconnectJd();
    }

    public static Promise<WifiScan, DmiException, Void> wifiScan(){
        return Dmi_jdeferred.bridgeWifiScanJd();
    }


    private static final String ACCESS_POINTS_JSON_KEY = "access_points";
    private static final int TLV_TAG_ACCESS_POINT = 0x01;
    private static final int TLV_TAG_SSID = 0x02;
    private static final int TLV_TAG_RSSI = 0x03;
    private static final int TLV_TAG_ENCRYPTION = 0x04;

    /**
     * One access point from a scan reply. Fields not present in its TLV keep Java defaults, so
     * ssid and encryption stay null and rssi and capabilities stay 0.
     */
    public static class AccessPoint {
        public String ssid;
        public int rssi;
        public String encryption;
        public int capabilities;

        public String getSsid() {
            return ssid;
        }

        public int getRssi() {
            return rssi;
        }

        public String getEncryption() {
            return encryption;
        }

        AccessPoint(TLV tlv) {
            // A top-level entry tagged 0x02 carries only the SSID string, so the other fields are
            // set explicitly. Any other tag is read as a nested TLV list.
            if (tlv.tag == TLV_TAG_SSID) {
                this.ssid = tlv.valueAsString();
                this.rssi = 0;
                this.encryption = null;
                this.capabilities = 0;
            }
            else{
                // Children with unknown tags are skipped, and a repeated tag overwrites the
                // earlier value. RSSI is narrowed to a signed byte, so a raw value of 0xC4 becomes
                // -60. The encryption child keeps its raw number in capabilities and a text name
                // in encryption.
                for (TLV wifiInfoTlv : tlv.valueAsTLV()){
                    if (wifiInfoTlv.tag == TLV_TAG_SSID)
                        ssid = wifiInfoTlv.valueAsString();
                    else if (wifiInfoTlv.tag == TLV_TAG_RSSI)
                        rssi = (byte) wifiInfoTlv.valueAsNumber();
                    else if (wifiInfoTlv.tag == TLV_TAG_ENCRYPTION) {
                        capabilities = wifiInfoTlv.valueAsNumber();
                        encryption = lookupCapabilities(capabilities);
                    }
                }
            }
        }

        /**
         * Yields one AccessPoint per top-level TLV entry, in the order the entries appear in
         * bytes.
         */
        static List<AccessPoint> parseAccessPointsFromTLV(byte[] bytes) {
            List<AccessPoint> accessPoints = new ArrayList<>();
            DanaUtils.i(" ap1: ", DanaUtils.byteArrayToHexString(bytes));
            TLV tlv = new TLV(bytes);
            for (TLV arg : tlv) {
                AccessPoint accessPoint = new AccessPoint(arg);
                DanaUtils.i("AccessPoint ssid: ", accessPoint.ssid, ", encr: ", accessPoint.encryption, ", rssi: ", (byte) accessPoint.rssi, ", bytes: ", DanaUtils.byteArrayToHexString(tlv.bytes));
                accessPoints.add(accessPoint);
            }
            return accessPoints;
        }


        /**
         * Maps encryption codes 1 to 6 to a name, for example 0x04 to wpa2 psk. Any other code,
         * including 0, gives unknown.
         */
        private String lookupCapabilities(int cap) {
            switch (cap) {
                case 0x01:
                    return "open";
                case 0x02:
                    return "wep";
                case 0x03:
                    return "wpa psk";
                case 0x04:
                    return "wpa2 psk";
                case 0x05:
                    return "wpa wpa2 psk";
                case 0x06:
                    return "wpa2 enterprise";
                default:
                    return "unknown";
            }
        }
    }
}
