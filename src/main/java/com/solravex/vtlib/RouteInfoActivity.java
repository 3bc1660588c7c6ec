/*
 * Shows a driver's and vehicle's details, the pickup and drop stop lists and time windows, and
 * lets the user call the driver. onCreate parses the stop arrays from the intent before the person
 * detail, because populateDetails lists those arrays and falls back to a description when they are
 * absent. Pickup and drop times come from the server client's alert schedule for the driver id
 * extra. The call button and the permission result both place the call through mobileNumber, and
 * the image loader sets imageLoaded so a tap on the small picture can reveal the large one, which
 * Back then hides.
 */
package com.solravex.vtlib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.solravex.connector2.SolraVexConnector;
import com.solravex.utils.time.TimeFormatter;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteInfoActivity extends Activity {
    private TextView vehicleNumberView;
    private TextView routeNameView;
    private TextView pickupTimeView;
    private TextView dropTimeView;
    private TextView pickupStopsView;
    private TextView dropStopsView;
    private TextView driverNameView;
    private TextView mobileView;
    private ImageView profileImage;
    private ImageView largeProfileImage;
    private Button callButton;

    private ImageLoader imageLoader;

    private JSONArray pickupStops;
    private JSONArray dropStops;

    private String mobileNumber;
    private String driverId;

    /**
     * Becomes true only after the small picture finishes loading, so the large view is never
     * opened empty.
     */
    private boolean imageLoaded = false;
    Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_route_info);
        preferences = new Preferences(getApplicationContext());

        vehicleNumberView = (TextView) findViewById(AppResources.IdRes.txtVehicleNumber);
        driverNameView = (TextView) findViewById(AppResources.IdRes.txtDriverName);
        mobileView = (TextView) findViewById(AppResources.IdRes.txtMobileNumber);
        routeNameView  = (TextView) findViewById(AppResources.IdRes.txtRouteName);
        pickupTimeView = (TextView) findViewById(AppResources.IdRes.txtPickupTime);
        dropTimeView  = (TextView) findViewById(AppResources.IdRes.txtDropTime);
        pickupStopsView = (TextView) findViewById(AppResources.IdRes.txtPickupRouteStops);
        dropStopsView  = (TextView) findViewById(AppResources.IdRes.txtDropRouteStops);
        profileImage  = (ImageView) findViewById(AppResources.IdRes.imgProfilePicture);
        largeProfileImage  = (ImageView) findViewById(AppResources.IdRes.imgProfilePictureLarge);
        callButton  = (Button) findViewById(AppResources.IdRes.btnCall);

        imageLoader = ImageLoader.getInstance();

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before the picture has loaded does nothing.
                if(imageLoaded) {
                    largeProfileImage.setVisibility(View.VISIBLE);
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper permissionHelper = new PermissionHelper(RouteInfoActivity.this);

                // Without the permission the call is deferred: the request below uses code 200,
                // and onRequestPermissionsResult places the call if it is granted.
                if(permissionHelper.hasPermission(Manifest.permission.CALL_PHONE))
                {
                    // The number is the mobile field saved by populateDetails.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mobileNumber));

                    // ACTION_CALL needs CALL_PHONE, so the platform is asked directly once more
                    // before the call starts.
                    if (ActivityCompat.checkSelfPermission(RouteInfoActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }
                }
                else {
                    permissionHelper.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 200);
                }
            }
        });

        Intent intent = getIntent();

        // The stop arrays must be parsed before populateDetails runs, since it lists them; a parse
        // failure leaves the field null and the description is shown instead.
        if(intent.hasExtra("ExtraPickupStops")) {
            String pickupStopsString = intent.getStringExtra("ExtraPickupStops");
            try {
                pickupStops = new JSONArray(pickupStopsString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(intent.hasExtra("ExtraDropStops")) {
            String dropStopsString = intent.getStringExtra("ExtraDropStops");
            try {
                dropStops = new JSONArray(dropStopsString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Holds the person and vehicle JSON; a parse failure leaves every detail view unfilled.
        if(intent.hasExtra("ExtraPersonDetail")) {
            String vehicleString = intent.getStringExtra("ExtraPersonDetail");
            try {
                JSONObject vehicle = new JSONObject(vehicleString);
                populateDetails(vehicle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(intent.hasExtra("ExtraDriverId")) {
            String driverId = intent.getStringExtra("ExtraDriverId");

            String response = VtlibHelper.getServerClient().getAlertSchedule(driverId);
            // An empty response leaves both time views unset.
            if(response.length() > 0) {
                JSONObject jo;
                try {
                    jo = new JSONObject(response);

                    // proute and droute are JSON strings nested in the response, so each is parsed
                    // a second time; a bad or missing proute stops the block, leaving the drop
                    // time unset too.
                    String pRoute = jo.getString("proute");
                    JSONObject pRouteJo;
                    pRouteJo = new JSONObject(pRoute);
                    setTimeText(pickupTimeView, pRouteJo);

                    String dRoute = jo.getString("droute");
                    JSONObject dRouteJo;
                    dRouteJo = new JSONObject(dRoute);
                    setTimeText(dropTimeView, dRouteJo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the enlarged picture and leaves the activity only when it is already
        // hidden.
        if(largeProfileImage.getVisibility() == View.VISIBLE) {
            largeProfileImage.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a start to end window from the route's hour h, minute m and duration d in minutes,
     * starting from the current date and time so any field the route lacks keeps today's value.
     */
    private void setTimeText(TextView timeView, JSONObject route) {
        Calendar now = Calendar.getInstance();

        if(route.has("m")) {
            try {
                now.set(Calendar.MINUTE, route.getInt("m"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(route.has("h")) {
            try {
                now.set(Calendar.HOUR_OF_DAY, route.getInt("h"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // A missing or unreadable duration makes the end time equal the start.
        int duration = 0;
        if(route.has("d")) {
            try {
                duration = route.getInt("d");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Example: h 7, m 30 and d 45 give 7:30 AM - 8:15 AM; adding minutes rolls the hour and
        // day over as needed.
        String startTime  = TimeFormatter.formatTime(now, "h:mm a");

        now.add(Calendar.MINUTE, duration);

        String finishTime = TimeFormatter.formatTime(now, "h:mm a");

        timeView.setText(startTime + " - " + finishTime);
    }

    /**
     * Fills the views from the vehicle JSON; each field is read in its own try, so a missing key
     * only leaves that view unchanged.
     */
    private void populateDetails(JSONObject joVehicle) {

        Log.v("ConfigureVehicle","joVehicle " + joVehicle.toString());

        try {
            String driver = joVehicle.getString("name");
            driverNameView.setText(driver);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String route = joVehicle.getString("route");
            routeNameView.setText(route);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(pickupStops != null && pickupStops.length() > 0) {
            String pStops = "";

            // Stops are numbered from 1, one per line, such as "1. Gate\n2. Market\n"; a stop
            // without a tag is left out but its number is still used up.
            for(int i=0; i < pickupStops.length(); i++) {
                try {
                    pStops = pStops + (i + 1) + ". " + pickupStops.getJSONObject(i).getString("tag") + "\n";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            pickupStopsView.setText(pStops);
        }
        else {
            // With no stop list, the route description is shown in its place.
            try {
                String route = joVehicle.getString("desc");
                pickupStopsView.setText(route);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(dropStops != null && dropStops.length() > 0) {
            String dStops = "";

            for(int i=0; i < dropStops.length(); i++) {
                try {
                    dStops = dStops + (i + 1) + ". " + dropStops.getJSONObject(i).getString("tag") + "\n";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            dropStopsView.setText(dStops);
        }
        else {
            try {
                String route = joVehicle.getString("desc");
                dropStopsView.setText(route);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            String busNo = joVehicle.getString("busno");
            vehicleNumberView.setText(busNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Hidden first, so a missing or empty mobile number leaves both the number and the call
        // button hidden.
        mobileView.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);
        try {
            String mobileNo = joVehicle.getString("mobile");
            // Stored even when empty, since both call paths read it.
            mobileNumber = mobileNo;

            if(mobileNo.length() > 0) {
                mobileView.setVisibility(View.VISIBLE);
                callButton.setVisibility(View.VISIBLE);
                mobileView.setText(mobileNo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            driverId = joVehicle.getString("id");

            // The picture URL is SolraVexConnector.getPpsUrl() followed by the driver id.
            final String url = SolraVexConnector.getPpsUrl() + driverId;
            // Reset before each load so a tap cannot open the large view from an earlier picture.
            imageLoaded = false;
            imageLoader.displayImage(url, profileImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String uri, View view) {

                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                    imageLoaded = true;
                    // The large view is filled only after the small load succeeds, by loading the
                    // same URL into it.
                    imageLoader.displayImage(url, largeProfileImage);
                }

                @Override
                public void onLoadingCancelled(String uri, View view) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code the call button uses when asking for CALL_PHONE.
            case 200: {
                // results are empty when the permission request was cancelled
                boolean callPhoneGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (callPhoneGranted) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mobileNumber));

                    // Checked again against the platform before starting ACTION_CALL, as on the
                    // button path.
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }
                }
            }
            break;
        }
    }
}
