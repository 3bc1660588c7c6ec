/*
 * Streams fused location updates from Google Play services to a listener. The expected order is:
 * construct, buildClient (which checks Play services and may show their resolution dialog),
 * connect, then requestUpdates once the client is connected. requestUpdates picks high accuracy
 * when the GPS provider is enabled and balanced power when only the network provider is. With
 * neither provider enabled, it asks the user to open the location settings instead.
 */
package com.solravex.vtlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationTracker {

    private Activity activity;

    private Context context;

    /**
     * Stays null unless buildClient found Play services available. requestUpdates calls it
     * directly, so it needs a built client.
     */
    GoogleApiClient apiClient;

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    LocationListener listener;

    LocationRequest locationRequest;

    public LocationTracker(Activity activity, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.activity = activity;
        // The application context is used for the client and system services, and the activity for
        // dialogs and starting the settings screen.
        this.context = activity.getApplicationContext();
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /**
     * Asks for updates every 10 s, no faster than every 5 s, and only after a move of at least 10
     * m. gpsMode is a LocationRequest priority constant.
     */
    private void createLocationRequest(int gpsMode) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(gpsMode);
        locationRequest.setSmallestDisplacement(10f);//10 m
    }

    /**
     * Returns true only on SUCCESS. For a user-resolvable error it shows the Play services dialog
     * on the activity with request code 0 and returns false.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        boolean ok = false;
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 0).show();
            }
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Connects the client; its connection callbacks then request the updates. Nothing happens when
     * Play services were unavailable and no client was built.
     */
    public void connect() {
        if (apiClient != null)
            apiClient.connect();
    }

    public void buildClient(LocationListener listener) {
        //Build the API client and set up a callback for when successfully connected
        //to Location Services.
        this.listener = listener;
        if (isPlayServicesAvailable()) {
            apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }
    }

    /**
     *
     * Request updates using the built location client.
     */
    public void requestUpdates() {
        // When the client is not connected nothing happens, not even the settings dialog.
        if (apiClient.isConnected()) {
            try {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Log.d("FusedGPSTracker", "isNetworkEnabled " + isNetworkEnabled + " isGPSEnabled " + isGPSEnabled);
                // GPS wins when both providers are enabled.
                if (isGPSEnabled) {
                    createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, listener);
                    Log.d("FusedGPSTracker", "Location PRIORITY_HIGH_ACCURACY ");
                } else if (isNetworkEnabled) {
                    createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, listener);
                    Log.d("FusedGPSTracker", "Location PRIORITY_BALANCED_POWER_ACCURACY: ");
                } else {
                    // No request is made here, so updates start only if requestUpdates is called
                    // again after the user enables a provider.
                    showGpsSettingsDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Function used to show gps settings dialog
     */
    public void showGpsSettingsDialog() {
        // Settings opens the system location-source screen from the activity, and Cancel only
        // dismisses the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");
        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        });
        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
}
