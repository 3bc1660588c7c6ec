/*
 * Edits one person or vehicle entry and returns it to the caller as a JSON string in the
 * "ExtraPersonDetail" result extra. An entry passed in under that same extra fills the form
 * through fillForm, and an "ExtraPersonIndex" extra is passed back with the result. The
 * "ExtraShowOnlyPersonDetail" extra hides the vehicle fields, and buildPersonJson then leaves them
 * out. The profile picture goes through the crop screen and comes back in onActivityResult.
 * uploadProfileImage then sends it with Volley, clears the image loader's caches for the picture
 * URL and reloads it. Vehicle type is stored 1-based, one more than the spinner position.
 */
package com.solravex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.solravex.adminconsole.R;
import com.solravex.adminconsole.VehicleIcons;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.connector.SolraVexConnector;
import com.solravex.dialog.DialogUtils;
import com.solravex.util.file.FileUtils;
import com.solravex.util.image.ImageEncoder;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureVehicleActivity extends Activity {

    /**
     * Id whose profile picture is shown and uploaded. fillForm sets it from the incoming entry;
     * for a new entry it is taken from the form when a crop result arrives.
     */
    private String personId;

    private Button doneButton, uploadButton;
    private EditText busNoInput, nameInput, mobileInput, routeInput, descInput, idInput, smsGatewayInput;
    private ImageView profileImage, vehicleIcon;
    private LinearLayout uploadProgressLayout;
    /**
     * Spinner labels. An item's position plus one is the type code saved in JSON and passed to
     * VehicleIcons, so "Car" is 1 and "Walk" is 9.
     */
    private String[] vehicleTypes = {"Car", "Auto", "School Bus", "Public Bus", "Company Bus", "Truck", "Van", "Bike", "Walk"};
    private Spinner vehicleTypeSpinner;
    private Context appContext;
    private TextView vehicleTypeLabel;

    private ImageLoader imageLoader;

    private String pendingValue = null;
    /**
     * True when the screen was opened with "ExtraShowOnlyPersonDetail"; the done button then skips
     * its route check, and buildPersonJson skips the vehicle fields.
     */
    private boolean showOnlyPersonDetail;

    /**
     * Position of the edited entry as given by the caller. It stays -1 when none was passed, and
     * the result then carries no index.
     */
    private int personIndex = -1;

    AppPrefs prefs;

    /**
     * Sends an object with "id" and "img" to SolraVexConnector.getPpsUrl(), the image being the
     * file encoded by ImageEncoder.encodeToBase64. The progress layout is shown once the request
     * is queued and hidden by whichever callback runs; a failure shows a dialog with the Volley
     * error message.
     */
    private void uploadProfileImage(File imageFile, String id) throws IOException {
        JSONObject joPPS = new JSONObject();

        try {
            joPPS.put("id", id);
            joPPS.put("img", ImageEncoder.encodeToBase64(imageFile));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jor = new JsonObjectRequest(SolraVexConnector.getPpsUrl(), joPPS, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {

                // The picture URL is the query URL plus personId. Its memory and disk cache
                // entries are removed first, otherwise displayImage would show the old cached
                // picture.
                String profilePictureUrl = SolraVexConnector.getPpsQueryUrl() + personId;
                MemoryCacheUtils.removeFromCache(profilePictureUrl, imageLoader.getMemoryCache());
                DiskCacheUtils.removeFromCache(profilePictureUrl, imageLoader.getDiskCache());
                imageLoader.displayImage(profilePictureUrl, profileImage);


                uploadProgressLayout.setVisibility(View.GONE);

                Log.v("ConfigureVehicle", "uploaded Profile Image .. " + profilePictureUrl);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError requestError) {

                uploadProgressLayout.setVisibility(View.GONE);

                DialogUtils.showAlertDialog(ConfigureVehicleActivity.this, "Network Error", requestError.getMessage(), 0, null);

            }
        });

        Log.v("ConfigureVehicle", "uploading Profile Image .. " + imageFile.getAbsolutePath());

        TheApp.getRequests().add(jor);
        uploadProgressLayout.setVisibility(View.VISIBLE);
    }

    private String buildPersonJson() {

        JSONObject joPerson = new JSONObject();

        try {
            String trimmed = idInput.getText().toString().replace("@gmail.com", "").replace(".", "").trim();
            joPerson.put("id", trimmed.toLowerCase());
            joPerson.put("name", nameInput.getText().toString());
            joPerson.put("mobile", mobileInput.getText().toString());

            if (!showOnlyPersonDetail) {
                joPerson.put("route", routeInput.getText().toString());
                joPerson.put("desc", descInput.getText().toString());
                joPerson.put("busno", busNoInput.getText().toString());
                joPerson.put("sgn", smsGatewayInput.getText().toString());

                int selectedVehicleTypeID = vehicleTypeSpinner.getSelectedItemPosition();
                // Spinner position 2, "School Bus", is saved as type 3.
                joPerson.put("type", selectedVehicleTypeID + 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return joPerson.toString();
    }

    /**
     * Fills each field in its own try block, so a missing key leaves only that field blank instead
     * of stopping the rest. It uses imageLoader, so onCreate must set that before calling this.
     */
    private void fillForm(JSONObject joVehicle) {
        Log.v("ConfigureVehicle", "joVehicle " + joVehicle.toString());

        try {
            String name = joVehicle.getString("name");
            nameInput.setText(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String route = joVehicle.getString("route");
            routeInput.setText(route);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String desc = joVehicle.getString("desc");
            descInput.setText(desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String busno = joVehicle.getString("busno");
            busNoInput.setText(busno);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String sgn = joVehicle.getString("sgn");
            smsGatewayInput.setText(sgn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String mobile = joVehicle.getString("mobile");
            mobileInput.setText(mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            int type = joVehicle.getInt("type");
            // Reverses the +1 from buildPersonJson: type 3 selects position 2.
            vehicleTypeSpinner.setSelection(type - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing "id" leaves personId unchanged and no picture is requested.
        try {
            personId = joVehicle.getString("id");

            idInput.setText(personId);

            final String profilePictureUrl = SolraVexConnector.getPpsQueryUrl() + personId;

            imageLoader.displayImage(profilePictureUrl, profileImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                    // When no picture loads, the button is relabelled with the Upload string.
                    uploadButton.setText(R.string.Upload);

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only the crop screen's result. A missing intent or a cancel returns early; on
     * success the cropped file is uploaded, and a crop error shows a toast with its message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v("ConfigureVehicle", " onActivityResult: " + resultCode + ", " + requestCode);

        if (data == null || resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {

            // Result of the image crop activity
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = result.getUri();

                    try {
                        // A new entry has no id yet: its picture is kept under the id typed in the form.
                        if (personId == null) personId = new JSONObject(buildPersonJson()).getString("id");
                        // Any exception from building the JSON, encoding the file or queuing the
                        // upload ends in the same toast.
                        uploadProfileImage(new File(resultUri.getPath()), personId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT).show();
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(this, "Whoops - your device doesn't support the crop action! " + result.getError().toString(), Toast.LENGTH_SHORT).show();
                }

        }
    }

    /**
     * Views are looked up first because the person-only check, fillForm and the listeners all use
     * them. The spinner adapter is set before fillForm so its setSelection has items to select.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_vehicle);

        prefs = new AppPrefs(getApplicationContext());

        uploadProgressLayout = (LinearLayout) findViewById(R.id.layoutUploadProgress);
        idInput = (EditText) findViewById(R.id.edtEmailId);
        vehicleTypeSpinner = (Spinner) findViewById(R.id.spnVehicleType);
        vehicleTypeLabel = (TextView) findViewById(R.id.txtVehicleType);

        busNoInput = (EditText) findViewById(R.id.edtVehicleNumber);
        nameInput = (EditText) findViewById(R.id.edtDriverName);
        mobileInput = (EditText) findViewById(R.id.edtMobileNumber);
        routeInput = (EditText) findViewById(R.id.edtRouteName);
        smsGatewayInput = (EditText) findViewById(R.id.edtSMSGatewayNo);
        descInput = (EditText) findViewById(R.id.edtRouteDesc);
        vehicleIcon = (ImageView) findViewById(R.id.imgVehicleIcon);

        profileImage = (ImageView) findViewById(R.id.imgProfilePicture);

        uploadButton = (Button) findViewById(R.id.btnChangeProfilePicture);

        // The hidden fields stay in the layout, but buildPersonJson no longer reads them.
        if (getIntent().hasExtra("ExtraShowOnlyPersonDetail")) {
            showOnlyPersonDetail = true;

            routeInput.setVisibility(View.GONE);
            descInput.setVisibility(View.GONE);
            vehicleTypeSpinner.setVisibility(View.GONE);
            vehicleIcon.setVisibility(View.GONE);
            vehicleTypeLabel.setVisibility(View.GONE);
            busNoInput.setVisibility(View.GONE);
            smsGatewayInput.setVisibility(View.GONE);
        }

        doneButton = (Button) findViewById(R.id.btnDone);

        appContext = getApplicationContext();
        imageLoader = ImageLoader.getInstance();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vehicleTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(adapter);

        // Requires an id, and also a route unless only person details are shown; otherwise a
        // warning dialog appears and the screen stays open.
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (idInput.getText().toString().length() > 0) {
                    if (showOnlyPersonDetail || routeInput.getText().toString().length() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("ExtraPersonDetail", buildPersonJson());

                        if (personIndex >=0 ){
                            intent.putExtra("ExtraPersonIndex", personIndex);
                        }


                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        DialogUtils.showAlertDialog(ConfigureVehicleActivity.this, getString(R.string.Warning), getString(R.string.RouteNameIsMandatory), 0, null);
                    }
                } else {
                    DialogUtils.showAlertDialog(ConfigureVehicleActivity.this, getString(R.string.Warning), getString(R.string.IdIsMandatory), 0, null);
                }
            }
        });

        // Keeps the icon in step with the spinner, using the same 1-based code as the saved type.
        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                vehicleIcon.setImageResource(VehicleIcons.getIconResource(position + 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opens the crop screen with a fixed 1:1 aspect ratio and guidelines shown on touch.
        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cropped image comes back in onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAspectRatio(1, 1)
                        .start(ConfigureVehicleActivity.this);
            }
        });

        Intent intent = getIntent();
        // An incoming entry fills the form; if its text does not parse, the form stays empty.
        if (intent.hasExtra("ExtraPersonDetail")) {
            String vehicleInfoJson = intent.getStringExtra("ExtraPersonDetail");

            try {
                fillForm(new JSONObject(vehicleInfoJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (intent.hasExtra("ExtraPersonIndex")) {
            personIndex = intent.getIntExtra("ExtraPersonIndex", -1);
        }
    }

    /**
     * Clears the .temp directory under the app identifier folder on every destroy, whether or not
     * an upload happened.
     */
    @Override
    protected void onDestroy() {

        Log.v("ConfigureVehicle", "onDestroy mstrTempProfilePictureFile " );
            FileUtils.clearDirectory("/" + getString(R.string.AppIdentifier) + "/.temp/");

        super.onDestroy();
    }
}
