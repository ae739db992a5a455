/*
 * Stand-in for Google Maps' SupportMapFragment (Play services, old API), which is not served at the
 * version the app calls. Written for this project from its callers: a support Fragment that shows a
 * plain view (no tiles are drawn or fetched); getMap() gives the GoogleMap that keeps what the
 * screens put on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xffe5e3df);
		return view;
	}

	/**
	 * Non-null once attached, even before onCreateView; the real fragment gives null until its
	 * view exists.
	 */
	public GoogleMap getMap() {
		if (map == null && getActivity() != null) {
			map = new GoogleMap(getActivity().getApplicationContext());
		}
		return map;
	}

	@Override
	public void onDestroy() {
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onDestroy();
	}
}
