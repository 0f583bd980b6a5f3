/*
 * Controls a bridge device's Wi-Fi over DMI with promise chains: joining and leaving a network,
 * reading the connected one and scanning. Each public method opens a fresh connection and login
 * through connectAndLogin, then pipes into one bridge command. It also registers a disconnect that
 * runs once that command resolves. The returned promise carries the command's own result, so
 * callers get the DmiStatus or WifiScan, not the disconnect's outcome.
 */
package com.prirevel.devices.models;

import com.prirevel.utils.MLog;
import com.welviro.dmi.Dmi_AfiClient;
import com.welviro.dmi.Dmi_AfiClient_Authority;
import com.welviro.dmi.Dmi_AfiClient_Bridge;
import com.welviro.dmi.Dmi_SerialNumber;
import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.WifiScan;
import com.prirevel.keys.DLV3Key;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

public class DanaHWBridge extends DMIDevice {

    protected DanaHWBridge(DLV3Key key) {
        super(key);
    }

    /**
     * Connects by a serial number built from the key's device id, then pipes into login; a
     * rejected connect skips the login.
     */
    @Override
    protected Promise<DmiStatus, DmiException, Void> connectAndLogin() {
        MLog.d( "_DMIDEVICE_ Dmi connecting...");
        return Dmi_AfiClient.connect(
                new Dmi_SerialNumber(key.getDeviceId())
        ).then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
            @Override
            public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                // The key is cast to DLV3Key for its login token bytes, matching the DLV3Key the
                // constructor takes.
                return Dmi_AfiClient_Authority.login(((DLV3Key) key).getLoginTokenBytes());
            }
        });
    }

    public Promise<DmiStatus, DmiException, Void> connectToWifiAccessPoint(final String ssid, final String password) {
        return connectAndLogin()
                .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                        return Dmi_AfiClient_Bridge.wifiConnect(ssid, password);
                    }
                }).done(new DoneCallback<DmiStatus>() {
                    @Override
                    public void onDone(DmiStatus result) {
                        disConnect();
                    }
                });
    }

    public Promise<DmiStatus, DmiException, Void> wifiDisconnect() {
        return connectAndLogin()
                .then(new DonePipe<DmiStatus, DmiStatus, DmiException, Void>() {
                    @Override
                    public Promise<DmiStatus, DmiException, Void> pipeDone(DmiStatus result) {
                        return Dmi_AfiClient_Bridge.wifiDisconnect();
                    }
                }).done(new DoneCallback<DmiStatus>() {
                    @Override
                    public void onDone(DmiStatus result) {
                        disConnect();
                    }
                });
    }

    /**
     * Yields the network the bridge reports as connected, as a WifiScan, read after login.
     */
    public Promise<WifiScan, DmiException, Void> getConnectedWifi() {
        return connectAndLogin()
                .then(new DonePipe<DmiStatus, WifiScan, DmiException, Void>() {
                    @Override
                    public Promise<WifiScan, DmiException, Void> pipeDone(DmiStatus result) {
                        return Dmi_AfiClient_Bridge.getConnectedWifi();
                    }
                }).done(new DoneCallback<WifiScan>() {
                    @Override
                    public void onDone(WifiScan result) {
                        disConnect();
                    }
                });
    }

    /**
     * Same shape as getConnectedWifi but runs a scan; the disconnect fires when the scan result
     * arrives.
     */
    public Promise<WifiScan, DmiException, Void> wifiScan() {
        return connectAndLogin()
                .then(new DonePipe<DmiStatus, WifiScan, DmiException, Void>() {
                    @Override
                    public Promise<WifiScan, DmiException, Void> pipeDone(DmiStatus result) {
                        return Dmi_AfiClient_Bridge.wifiScan();
                    }
                }).done(new DoneCallback<WifiScan>() {
                    @Override
                    public void onDone(WifiScan result) {
                        disConnect();
                    }
                });
    }
}
