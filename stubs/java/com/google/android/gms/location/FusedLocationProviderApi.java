// Stand-in for Google Play services location: the fused location provider. It reports the location set through setMockLocation (after setMockMode) to every listener of a connected client, on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<>();
    private boolean mockMode;
    private Location last;
    private Context app;

    FusedLocationProviderApi() {
    }

    /** The last location, if any, goes to the listener at once (as a first fix would). */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // The LocationRequest is ignored here: locations arrive only when setMockLocation is
        // called, plus the last one at once. The real provider schedules updates from the
        // request's interval, priority and displacement instead.
        connected(client);
        listeners.put(listener, client);
        if (last != null) {
            deliver(listener, last);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public Location getLastLocation(GoogleApiClient client) {
        connected(client);
        return last == null ? null : new Location(last);
    }

    public PendingResult<Status> setMockMode(GoogleApiClient client, boolean isMockMode) {
        connected(client);
        mockMode = isMockMode;
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** Fails (status 10, developer error) unless mock mode is on. */
    public PendingResult<Status> setMockLocation(GoogleApiClient client, Location location) {
        connected(client);
        if (!mockMode) {
            return new PendingResult<>(new Status(10));
        }
        last = new Location(location);
        for (Map.Entry<LocationListener, GoogleApiClient> e : listeners.entrySet()) {
            deliver(e.getKey(), last);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** A new application (a new process) starts with a fresh provider. */
    private void connected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Context c = client.getContext().getApplicationContext();
        if (c != app) {
            app = c;
            listeners.clear();
            mockMode = false;
            last = null;
        }
    }

    /** Listeners of clients disconnected meanwhile are dropped. */
    private void deliver(final LocationListener listener, Location location) {
        final Location copy = new Location(location);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GoogleApiClient client = listeners.get(listener);
                if (client != null && !client.isConnected()) {
                    listeners.remove(listener);
                } else if (client != null) {
                    listener.onLocationChanged(copy);
                }
            }
        });
    }
}
