/*
 * Process-wide enum singleton that owns at most one progress dialog and one alert dialog, both
 * shown as dialog fragments. Showing a dialog first dismisses the earlier one of the same kind.
 * The progress dialog is found again by its tag when the held reference is lost or detached. A
 * dismissal or message change that arrives before the dialog is ready is retried every 20 ms, up
 * to repeat times (7). Showing a new progress dialog cancels pending dismiss retries. Both kinds
 * of dialog recolor the platform title and title divider with DialogColorForeground.
 */
package cz.ixvovo.android.common;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import cz.ixvovo.android.R;
import cz.ixvovo.android.view.FragAlertDialog;
import cz.ixvovo.android.view.FragProgressDialog;

public enum DialogHelper {
	INSTANCE;

	private final String TAG = "Progress Dialog";

	private FragAlertDialog ad;
	private FragProgressDialog pd;
	/**
	 * Last fragment manager passed to changeMessage; dismiss retries use it to find the progress
	 * dialog by tag.
	 */
	private FragmentManager fm;
	boolean isCreated = false;
	/**
	 * Retry budget shared by changeMessage and dismissProgressDialog. It is reset to 7 after a
	 * success or a cancel, and seven 20 ms retries cover about 140 ms.
	 */
	int repeat = 7;

	/**
	 * Runs dismiss retries on the main thread; cancelDismissRetries clears its queue.
	 */
	private final Handler dismissRetryHandler = new Handler(Looper.getMainLooper());

	private void cancelDismissRetries() {
		dismissRetryHandler.removeCallbacksAndMessages(null);
		repeat = 7;
	}


	/**
	 * Zjistuje zda progres dialog je zobrazen
	 * @return false v pripade, ze progres dialog nelze zobrazit nebo neni zobrazen<br>
	 * 			true v pripade, ze dialog je zobrazen
	 */
	public boolean isProgressDialogShowing () {
		if (pd != null && pd.isResumed()) {
			return true;
		} else {
			return false;
		}
	}

	public void showProgressDialog (int msg, FragmentManager fm) {
		Log.d("DialogProgress", "showProgressDialog");
		// Queued dismiss retries are cleared first; otherwise a retry left from an earlier dismiss
		// would close this new dialog.
		cancelDismissRetries();
		if (pd != null) {
			pd.dismissAllowingStateLoss();
			pd = null;
		}
		pd = FragProgressDialog.newInstance(msg);
		pd.setCancelable(false);
		pd.show(fm, TAG);
	}

	public void showCancellableProgressDialog (int msg, FragmentManager fm, DialogInterface.OnCancelListener listener) {
		Log.d("DialogProgress", "showCancellableProgressDialog");
		cancelDismissRetries();
		if (pd != null) {
			pd.dismissAllowingStateLoss();
			pd = null;
		}
		pd = FragProgressDialog.newInstance(msg, true);
		pd.setOnCancelListener(listener);
		pd.show(fm, TAG);
	}

	public void showNoConnectionDialog (FragmentManager fm) {
		Log.d("DialogProgress", "showNoConnectionDialog");
		dismissProgressDialog();
		showAlertDialog(R.string.error_connection, R.string.error, 0, -1, "noConnectionDialog", fm);
	}

	public void changeMessage (final int msg, final FragmentManager fm) {
		Log.d("DialogProgress", "changeMessage");
		this.fm = fm;
		if (this.fm != null) {
			// A missing, detached or activity-less reference is replaced by the fragment
			// registered under TAG, or by a new non-cancellable dialog if none is registered.
			if (pd == null || pd.isDetached() || pd.getActivity() == null)  {
				// pd is detached -> DialogFragment cant be display
				pd = (FragProgressDialog)fm.findFragmentByTag(TAG);
				if (pd == null) {
					pd = FragProgressDialog.newInstance(msg);
					pd.setCancelable(false);
				}
				if (pd.isAdded()) {
					pd.setMessage(msg);
				} else {
					pd.show(fm, TAG);
				}
			} else {
				// progress dialog is already displayed, so only change of message is needed
				pd.setMessage(msg);
			}

			try {
				// Styling needs the dialog window, which exists only once the fragment is added
				// and its dialog is created.
				if (pd.isAdded() && pd.getDialog() != null) {
					Resources res = pd.getResources();
					int color = res.getColor(R.color.DialogColorForeground);

					int alertTitleId = res.getIdentifier("alertTitle", "id", "android");
					TextView alertTitle = (TextView) pd.getDialog().getWindow().getDecorView().findViewById(alertTitleId);
					if (alertTitle != null) {
						alertTitle.setTextColor(color);
					}

					int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
					View titleDivider = pd.getDialog().getWindow().getDecorView().findViewById(titleDividerId);
					if (titleDivider != null) {
						titleDivider.setBackgroundColor(color);
					}

					repeat = 7;
				} else {
					// dialog jeste neni pripraven, zkusi se to znovu za chvili (ne po jeho zavreni)
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if(repeat != 0 && pd != null) {
								repeat--;
								changeMessage(msg, fm);
							}

						}
					}, 20);
				}
			} catch (Exception e) {
				Log.e("DialogProgress", "changeMessage - error " + e.getMessage() + ", pd.getDialog() - " + pd.getDialog());
			}
		}
	}

	public void dismissProgressDialog() {
		if (pd == null) {
			Log.e("DialogProgress", "dismissProgressDialog: pd je null");
		}

		if (pd != null) {
			pd.dismissAllowingStateLoss();
			pd = null;
			repeat = 7;
		} else {
			// With no held dialog, the dismiss is retried after 20 ms, up to repeat times, looking
			// the dialog up by tag in fm. This way a dismiss that arrives before the dialog is
			// registered can still close it on a later retry.
			dismissRetryHandler.postDelayed(() -> {
				if (repeat != 0) {
					if (pd == null && fm != null) pd = (FragProgressDialog)fm.findFragmentByTag(TAG);
					repeat--;
					dismissProgressDialog();
				}
			}, 20);
		}
	}

	public void showAlertDialog(int title, int message, String TAG, FragmentManager fm) {
		// Passes 0 for both button arguments.
		showAlertDialog(title, message, 0, 0, TAG, fm);
	}

	public void showAlertDialog(int title, int message, int positive, int negative, String TAG, FragmentManager fm) {

		Log.e("DialogProgress", "showAlertDialog");
		if (ad != null) {
			ad.dismissAllowingStateLoss();
			ad = null;
		}

		// The earlier alert is dismissed even when no fragment manager is given, so in that case
		// the call leaves no alert shown.
		if (fm == null) {
			Log.w("DialogProgress", "FragmentManager is null");
			return;
		}
		ad = FragAlertDialog.newInstance(title, message, positive, negative);

		ad.show(fm, TAG);

		// Styling runs only if the fragment already reports being added right after show.
		if (ad.isAdded()) {
			Resources res = ad.getResources();
			int color = res.getColor(R.color.DialogColorForeground);

			int alertTitleId = res.getIdentifier("alertTitle", "id", "android");
			TextView alertTitle = (TextView) ad.getDialog().getWindow().getDecorView().findViewById(alertTitleId);
			alertTitle.setTextColor(color);

			int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
			View titleDivider = ad.getDialog().getWindow().getDecorView().findViewById(titleDividerId);
			titleDivider.setBackgroundColor(color);
		}
	}

	public void dismissAlertDialog() {
		Log.e("DialogProgress", "dismissAlertDialog");
		if (ad != null) {
			ad.dismissAllowingStateLoss();
			ad = null;
		}
	}
}
