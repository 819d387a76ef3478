/*
 * Holds the currently selected ExterniZarizeni in a fragment kept across configuration changes by
 * setRetainInstance, so the selection outlives activity recreation.
 */
package cz.ixvovo.android;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cz.ixvovo.android.model.ExterniZarizeni;

public class RetainedAktualniZarizeniFragment extends Fragment {

	private ExterniZarizeni zarizeni;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	public void setAktualniZarizeni(ExterniZarizeni zarizeni) {
		this.zarizeni = zarizeni;
	}
	public ExterniZarizeni getAktualniZarizeni() {
		return this.zarizeni;
	}
}
