/*
 * Stand-in for the Google Play services app's location service (part of stubs/devices, not of the
 * app), which the play-services-location client library talks to and which is absent here: two
 * Robolectric shadows of the library's clients. The geofencing client keeps the geofences the app
 * adds and removes (by request id), as Play services would hold them; the fused provider answers
 * the last location with the newest fix the phone's location providers have given. Both tasks
 * succeed at once; their listeners run on the main looper. A test takes them in with
 * @Config(instrumentedPackages = "com.google.android.gms.location", shadows = {...}).
 */
package com.gallanor.stubs.devices;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServicesLocation {

    /** The geofences Play services holds for the app, by request id. */
    public static final Map<String, Geofence> geofences = new LinkedHashMap<>();

    private PlayServicesLocation() {
    }

    @Implements(GeofencingClient.class)
    public static class ShadowGeofencingClient {

        @Implementation
        protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            for (Geofence g : request.getGeofences()) {
                geofences.put(g.getRequestId(), g);
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(List<String> requestIds) {
            for (String id : requestIds) {
                geofences.remove(id);
            }
            return Tasks.forResult(null);
        }
    }

    @Implements(FusedLocationProviderClient.class)
    public static class ShadowFusedLocationProviderClient {

        @Implementation
        protected Task<Location> getLastLocation() {
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            Location last = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            }
            return Tasks.forResult(last);
        }
    }
}
