package com.solravex.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solravex.adminconsole.R;
import com.solravex.app.TheApp;
import com.solravex.dialog.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes one student for a route of ExtraRoutes (the routes as a JSON array) and posts it to the
 * parents' data under its mobile, wrapped in an object keyed by its id, as the students import does.
 */
public class AddStudentActivity extends AppCompatActivity {
	private JSONArray routes = new JSONArray();
	private Spinner routeSpinner;
	private EditText nameView;
	private EditText idView;
	private EditText mobileView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_student);
		routeSpinner = (Spinner) findViewById(R.id.spnRoute);
		nameView = (EditText) findViewById(R.id.edtName);
		idView = (EditText) findViewById(R.id.edtStudentId);
		mobileView = (EditText) findViewById(R.id.edtMobile);

		List<String> names = new ArrayList<>();
		try {
			routes = new JSONArray(getIntent().getStringExtra("ExtraRoutes"));
			for (int i = 0; i < routes.length(); i++) {
				names.add(routes.getJSONObject(i).getString("route"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		routeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveStudent();
			}
		});
	}

	private void saveStudent() {
		String name = nameView.getText().toString().trim();
		String id = idView.getText().toString().trim();
		String mobile = mobileView.getText().toString().trim();
		int pos = routeSpinner.getSelectedItemPosition();
		// As in the import, a student needs both its mobile and its id
		if (name.isEmpty() || id.isEmpty() || mobile.isEmpty() || pos < 0 || pos >= routes.length()) {
			Toast.makeText(this, R.string.InvalidInput, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject route = routes.getJSONObject(pos);
			JSONObject student = new JSONObject();
			student.put("n", name);
			student.put("i", route.getString("id"));
			student.put("r", route.getString("route"));
			student.put("p", "");
			student.put("c", "");
			JSONObject studentJson = new JSONObject();
			studentJson.put(id, student);
			TheApp.getServerApi().postParent(mobile, studentJson,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Toast.makeText(AddStudentActivity.this, R.string.PublishingDone, Toast.LENGTH_SHORT).show();
							finish();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							DialogUtils.showAlertDialog(AddStudentActivity.this, getString(R.string.NetworkError), getString(R.string.FailedToSubmit), 0, null);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
