/*
 * onKeyDown consumes the search key before the default handling, and onSearchRequested refuses the
 * request. Every other key goes to ProgressDialog as usual.
 */
package cz.ixvovo.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

/**
 * Progress dialog, ktery nezavre ani neprekryje tlacitko hledani.
 */
public class SearchProofProgressDialog extends ProgressDialog {

	public SearchProofProgressDialog(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
