/*
 * Wraps two ekey v3 calls on the shared ApiClient: reading the phone's network address and
 * deleting a device by serial number.
 */
package com.pelratro.webservices.danaserver.api;

import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.ClientAddress;

import org.jdeferred.Promise;

public class EkeyV3Api {
    private final ApiClient apiClient;

    public EkeyV3Api() {
        this.apiClient = ApiClient.getDefaultApiClient();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * GET /ekey/v3/nodes: the phone's own network (DMI) address.
     */
    public Promise<ClientAddress, ApiException, Void> getNetworkAddressAsync() {
        // Resolves with null if the reply body is empty.
        return apiClient.callAsync("GET", "ekey/v3/nodes", null, ClientAddress.class);
    }

    /**
     * DELETE /ekey/v3/devices/{serialNumber}
     */
    public Promise<Void, ApiException, Void> deleteDeviceBySerialNumberAsync(String serialNumber) {
        // The serial number is added as one encoded path segment, and the null return type makes a
        // successful reply resolve with null.
        return apiClient.callAsync("DELETE", "ekey/v3/devices", null, null, serialNumber);
    }
}
