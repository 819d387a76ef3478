/*
 * Base fragment whose getVehicle prefers the vehicle held by the host activity and otherwise falls
 * back to VozidloMeta's selected vehicle.
 */
package cz.ixvovo.android;

import androidx.fragment.app.Fragment;

import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.provider.VozidloMeta;

public abstract class FragmentRoot extends Fragment implements ActivityTabHost.TabHostListener {

	/**
	 * Only ActivityTabHost and ActivityTrackDetail hosts are checked; any other host, or a null
	 * vozidlo, returns getVybraneVozidlo().
	 */
	public Vozidlo getVehicle() {
		if (getActivity() instanceof ActivityTabHost) {
			if (((ActivityTabHost) getActivity()).vozidlo != null) {
				return ((ActivityTabHost) getActivity()).vozidlo;
			} else {
				return VozidloMeta.getVybraneVozidlo();
			}
		} else if (getActivity() instanceof ActivityTrackDetail) {
			if (((ActivityTrackDetail) getActivity()).vozidlo != null) {
				return ((ActivityTrackDetail) getActivity()).vozidlo;
			} else {
				return VozidloMeta.getVybraneVozidlo();
			}
		} else {
			return VozidloMeta.getVybraneVozidlo();
		}
	}
}
