package cz.ixvovo.android;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

// Uchovava stav toho, jestli doslo k rotaci zarizeni.
public class SaveOrientationStateFrag extends Fragment{

	/**
	 * Starts false. Because the fragment is retained, the flag survives rotation of the host
	 * activity.
	 */
	private boolean isOrientationChanged;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// nastavi fragment tak, aby se nemazl pri rotaci
		setRetainInstance(true);
	}

	public void setOrientationChanged(boolean isOrientationChanged) {
		this.isOrientationChanged = isOrientationChanged;
	}

	public boolean isOrientationChanged() {
		return isOrientationChanged;
	}
}
