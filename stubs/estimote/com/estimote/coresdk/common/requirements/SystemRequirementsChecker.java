/*
 * Stand-in for the Estimote SDK (com.estimote:sdk), which is not served. Only the members the app
 * calls are here.
 */
package com.estimote.coresdk.common.requirements;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks what ranging needs: Bluetooth on and the location permission granted. Where one is
 * missing it asks the user as the SDK's default dialogs do (the system dialogs for Bluetooth and
 * for the permission).
 */
public class SystemRequirementsChecker {

    private static final int REQUEST_CODE = 0x3e5;

    public static boolean checkWithDefaultDialogs(Activity activity) {
        boolean ok = true;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            ok = false;
            if (adapter != null) {
                activity.startActivity(new android.content.Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        }
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ok = false;
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        }
        return ok;
    }
}
