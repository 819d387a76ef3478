/*
 * On each start, reads the saved IS_TRAFFIC_MAP flag. When it is false, stores the map traffic
 * mode and puts a new FragOthers into R.id.fragment_other, registering itself for that fragment's
 * show-traffic callback. When it is true, it only logs.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cz.ixvovo.android.common.SharedSettingsHelper;

public class FragOther extends Fragment implements FragOthers.OnShowTraffic {

	FragOthers fragOthers;
	public static final String IS_TRAFFIC_MAP = "isTrafficMap";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_other, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (SharedSettingsHelper.INSTANCE.getValueBoolean(IS_TRAFFIC_MAP)) {
			Log.e("FragOthers.IS_TRAFFIC_MAP", "FragOther true -> showTraffic");

		} else {
			// Stored as an ordinal, so reordering TrafficMode would change what saved values mean.
			SharedSettingsHelper.INSTANCE.saveValueInt("FragTraffic.mode", FragTraffic.TrafficMode.mapa.ordinal());
			showOthers();
		}
	}

	private void showOthers() {
		Log.e("FragOtherOrMap", "showOthers");

		fragOthers = new FragOthers();
		// Uses the activity's fragment manager, so the host must be ActivityTabHost, and a new
		// FragOthers replaces the old one on every start.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		((ActivityTabHost) getActivity()).hideTrafficMap(false);
		fragmentTransaction.replace(R.id.fragment_other, fragOthers);
		fragmentTransaction.commit();
		fragOthers.registerListenerToShowTraffic(this);
	}

	@Override
	public void onShowTrafic() {
	}
}
