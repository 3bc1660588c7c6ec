/*
 * Shows students as a three-column RecyclerView grid, with a text counter of how many are visible.
 * onCreateView inflates the layout and creates the StudentAdapter, so setStudents, setFilter,
 * addTags and assignTag must only be called after the view exists. Each of them forwards to the
 * adapter, and the first two also refresh the counter and notify the adapter.
 */
package com.solravex.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solravex.adminconsole.R;
import com.solravex.adapters.StudentAdapter;

import java.util.List;

import org.json.JSONObject;

public class StudentThumbnailsFragment extends Fragment {

	private static final String TAG = StudentThumbnailsFragment.class.getSimpleName();
	
	private StudentAdapter adapter; 
	private int count;
	
	RecyclerView recyclerView;
	TextView counterView;

	private void setupRecycler() {
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		adapter = new StudentAdapter(getActivity());
		recyclerView.setAdapter(adapter);
	}

	public void setFilter(String name) {
		adapter.setFilter(name);
		// The count is read after filtering, so the counter shows only the matching students, not
		// the whole list.
		count = adapter.getItemCount();
		counterView.setText(String.format("%d", count));
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	public void setStudents(List<JSONObject> items) {
		adapter.setStudents(items);
		count = adapter.getItemCount();
		// String.format uses the default locale here, which the lint suppression above accepts.
		counterView.setText(String.format("%d", count));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unlike setFilter and setStudents, this leaves counterView unchanged.
	 */
	public void addTags(JSONObject nfcJson) {
		adapter.addTags(nfcJson);
	}

	public void assignTag(String nfcTag) {
		adapter.assignTag(nfcTag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.fragment_student_thumnails, container, false);
		counterView = (TextView) fragmentView.findViewById(R.id.txtCounter);
		recyclerView = (RecyclerView) fragmentView.findViewById(R.id.pickUpRecyclerView);
		// Runs after both views are found, since it attaches the adapter to recyclerView.
		setupRecycler();
		return fragmentView;
	}
}
