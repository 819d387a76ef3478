/*
 * Shows an alert dialog whose title, message and button labels are string resource ids kept in the
 * fragment arguments, which carry over when the fragment is recreated. Button clicks go to the
 * hosting activity when it implements DialogInterface.OnClickListener.
 */
package cz.ixvovo.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.ixvovo.android.R;

public class FragAlertDialog extends DialogFragment {

	/**
	 * Fragments are recreated through a public no-argument constructor, so values travel only
	 * through newInstance's arguments.
	 */
	public FragAlertDialog() {}
	
	/**
	 * A button label of 0 selects the default text, and -1 hides that button.
	 */
	public static FragAlertDialog newInstance(int msg, int title, int p_text, int n_text) {
		FragAlertDialog dialog = new FragAlertDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("msg", msg);
		bundle.putInt("title", title);
		bundle.putInt("posText", p_text);
		bundle.putInt("negText", n_text);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	public static FragAlertDialog newInstance(int msg, int title) {
		FragAlertDialog dialog = new FragAlertDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("msg", msg);
		bundle.putInt("title", title);
		// Zeros make onCreateDialog use the default OK and cancel labels.
		bundle.putInt("posText", 0);
		bundle.putInt("negText", 0);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		int posButton = getArguments().getInt("posText");
        if(posButton == 0) posButton = android.R.string.ok;
		int negButton = getArguments().getInt("negText");
        if(negButton == 0) negButton = R.string.cancel;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.getString(getArguments().getInt("title")));
        builder.setMessage(this.getString(getArguments().getInt("msg")));
        // Both buttons share the activity as listener, which tells them apart by the which
        // argument; without one, a button only dismisses the dialog.
        DialogInterface.OnClickListener listener = getActivity() instanceof DialogInterface.OnClickListener ? (DialogInterface.OnClickListener)getActivity() : null;
        if(posButton != -1) builder.setPositiveButton(posButton, listener);
        if(negButton != -1) builder.setNegativeButton(negButton, listener);
        return builder.create();
	}

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Committing with state loss allowed avoids the exception a plain commit throws once the
        // activity has saved its state; the dialog may then be missing after recreation.
        ft.commitAllowingStateLoss();
    }


}
