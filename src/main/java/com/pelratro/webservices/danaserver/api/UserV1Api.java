/*
 * Updates the server's record of one client device through the shared ApiClient.
 */
package com.pelratro.webservices.danaserver.api;

import com.pelratro.webservices.danaserver.ApiClient;
import com.pelratro.webservices.danaserver.ApiException;
import com.pelratro.webservices.danaserver.model.UserV1ClientDevice;

import org.jdeferred.Promise;

public class UserV1Api {
    private final ApiClient apiClient;

    public UserV1Api() {
        this.apiClient = ApiClient.getDefaultApiClient();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * PUT /user/v1/devices/{identification} with the device as JSON.
     */
    public Promise<Void, ApiException, Void> updateDeviceByIdentificationAsync(String identification, UserV1ClientDevice device) {
        // serialize writes the device with Gson, which skips null fields by default, so only the
        // values that were set are sent; the identification becomes a single encoded path segment.
        return apiClient.callAsync("PUT", "user/v1/devices", apiClient.serialize(device), null, identification);
    }
}
