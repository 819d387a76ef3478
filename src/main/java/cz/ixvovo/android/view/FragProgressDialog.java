package cz.ixvovo.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.ixvovo.android.R;

/**
 * Indeterminate "wait" dialog. It is retained across configuration changes and locks the screen
 * orientation while shown.
 */
public class FragProgressDialog extends DialogFragment {
	
	private DialogInterface.OnCancelListener onCancelListener;
	private FragmentManager fm;
	private String tag;

	public static FragProgressDialog newInstance(int messageId) {
		return newInstance(messageId,false);
	}

	public static FragProgressDialog newInstance(int messageId,boolean cancelable) {
		FragProgressDialog f = new FragProgressDialog();
		
		Bundle args = new Bundle();
		args.putInt("msg", messageId);
		args.putBoolean("cancellable",cancelable);
		f.setArguments(args);
				
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		
		Log.e("DialogProgress", "FragProgressDialog.onCreate");

		ProgressDialog dialog = new ProgressDialog(getActivity());
		
		setCancelable(getArguments().getBoolean("cancellable"));
		dialog.setIndeterminate(true);
		dialog.setTitle(R.string.wait);
		// A message id of -1 means the dialog shows only the title.
		if (getArguments().getInt("msg") != -1) {
			dialog.setMessage(getString(getArguments().getInt("msg")));
		}
		setRetainInstance(true);
		// The orientation is locked to the current one (sensor variant, so it may still flip
		// 180°), keeping rotation from recreating the activity. onStop releases it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		dialog.setOnCancelListener(this);
		return dialog;
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener ){
		onCancelListener = cancelListener;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(onCancelListener != null){
			onCancelListener.onCancel(dialog);
		}
	}
	
	@Override
	public void onStop() {
		// The dialog never outlives its activity's stop. Dismissing with state loss allowed works
		// even after the state has been saved.
		dismissAllowingStateLoss();
		Log.e("DialogProgress", "FragProgressDialog.onStop");
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onStop();
	}
	
	public void setMessage(int messageId) {
		Log.d("FragProgressDialog", getString(messageId));
		if (getDialog() != null) {
			((ProgressDialog) getDialog()).setMessage(getString(messageId));
		} else {
			Log.e("FragProgressDialog", "getDialog() == null");
		}
	}
	
	@Override
	public void show(FragmentManager fm,String tag){
		Log.e("DialogProgress", "FragProgressDialog.show");
		this.fm = fm;
		this.tag = tag;
		// Removing first lets show be called again on the same instance without an "already added"
		// error. The commit tolerates being made after onSaveInstanceState.
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(this);
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}
	
}
