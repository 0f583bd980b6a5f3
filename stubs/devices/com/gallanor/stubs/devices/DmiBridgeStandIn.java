/*
 * Stand-in for a real bridge (part of stubs/devices, not of the app), on DmiStandInDevice: the
 * Wi-Fi networks it sees (SSID, RSSI, encryption code as Dmi_AfiClient_Bridge reads it, the
 * passphrase each one takes) and the one it is connected to.
 */
package com.gallanor.stubs.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class DmiBridgeStandIn extends DmiStandInDevice {

    private static final int PRODUCT_BRIDGE = 4;

    /** A network the bridge sees. */
    public static class Network {
        public final String ssid;
        public final int rssi;
        public final int encryption;
        public final String passphrase;

        public Network(String ssid, int rssi, int encryption, String passphrase) {
            this.ssid = ssid;
            this.rssi = rssi;
            this.encryption = encryption;
            this.passphrase = passphrase;
        }
    }

    public final Map<String, Network> networks = new LinkedHashMap<>();
    /** The SSID it is connected to, or null. */
    public String connectedSsid;

    /** A bridge from the factory: not enrolled, not on Wi-Fi. */
    public DmiBridgeStandIn(String serial, String mac) {
        super(serial, mac, PRODUCT_BRIDGE, null);
    }

    /** A bridge the stand-in server knows, enrolled with the server's secret. */
    public static DmiBridgeStandIn fromServer(String serial, String mac) {
        DmiBridgeStandIn bridge = new DmiBridgeStandIn(serial, mac);
        bridge.secret = secretFromServer(serial);
        return bridge;
    }

    public void addNetwork(String ssid, int rssi, int encryption, String passphrase) {
        networks.put(ssid, new Network(ssid, rssi, encryption, passphrase));
    }

    @Override
    protected void factoryReset() {
        connectedSsid = null;
    }

    private static byte[] accessPoint(Network n) {
        return tlv(1, concat(tlv(2, n.ssid.getBytes(StandardCharsets.UTF_8)), tlv(3, new byte[]{(byte) n.rssi}),
                tlv(4, new byte[]{(byte) n.encryption})));
    }

    @Override
    protected int product(int opcode, byte[] p, ByteArrayOutputStream out) {
        byte[] b;
        switch (opcode) {
            case DmiFrame.OP_WIFI_SCAN:
                for (Network n : networks.values()) {
                    b = accessPoint(n);
                    out.write(b, 0, b.length);
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_WIFI_GET_AP:
                if (connectedSsid != null && networks.containsKey(connectedSsid)) {
                    b = accessPoint(networks.get(connectedSsid));
                    out.write(b, 0, b.length);
                }
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_WIFI_CONNECT:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                byte[] ssid = tlvValue(p, 1), passphrase = tlvValue(p, 2);
                if (ssid == null) return DmiFrame.AFI_INVALID_PARAMETER;
                Network n = networks.get(new String(ssid, StandardCharsets.UTF_8));
                String given = passphrase != null ? new String(passphrase, StandardCharsets.UTF_8) : "";
                if (n == null || (n.passphrase != null && !n.passphrase.equals(given))) return DmiFrame.AFI_INVALID_PARAMETER;
                connectedSsid = n.ssid;
                return DmiFrame.AFI_OK;
            case DmiFrame.OP_WIFI_DISCONNECT:
                if (!can(PERM_LOCK_CONFIGURE)) return DmiFrame.AFI_NOT_PERMITTED;
                connectedSsid = null;
                return DmiFrame.AFI_OK;
            default:
                return DmiFrame.AFI_NOT_SUPPORTED;
        }
    }
}
