/*
 * Shows one external device as a borderless, centered dialog with its name, state and last update
 * time, plus buttons to close, refresh or switch it on or off. Refresh and switching go through
 * the vehicle of the host ActivityExternalOutputs, which must also be a KJPDAListener and so
 * receives the reply. The dialog dismisses itself right after sending.
 */
package cz.ixvovo.android;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.network.KJPDARequest;

public class FragExternalOutput extends DialogFragment implements View.OnClickListener {

	private ExterniZarizeni zarizeni;

	/**
	 * The device travels in the arguments bundle, so it survives re-creation of the fragment.
	 */
	public static FragExternalOutput newInstance(ExterniZarizeni zarizeni) {
		FragExternalOutput f = new FragExternalOutput();
		Bundle args = new Bundle();
		args.putSerializable("device", zarizeni);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		zarizeni = (ExterniZarizeni) getArguments().getSerializable("device");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_external_output, container, false);
		v.findViewById(R.id.externalDialogClose).setOnClickListener(this);
		v.findViewById(R.id.externalBtnOff).setOnClickListener(this);
		v.findViewById(R.id.externalBtnOn).setOnClickListener(this);
		// All four buttons share onClick, which tells them apart by id; the texts below show the
		// name with its state resource and the last update time, or the not-done text when
		// lastInfoDate is null.
		v.findViewById(R.id.externalDialogRefresh).setOnClickListener(this);
		
		((TextView)v.findViewById(R.id.externalUnitName)).setText(zarizeni.Nazev + " - " + getString(zarizeni.getStateText()));
		((TextView)v.findViewById(R.id.externalUnitLastActualization)).setText(
				new StringBuilder()
				.append(getString(R.string.extarnalUnitDialogLastActualization))
				.append(" - ")
				.append(zarizeni.lastInfoDate == null ? getString(R.string.extarnalUnitDialogNotDone) : Utils.getCorrectTime("HH:mm dd.MM.yyyy", zarizeni.lastInfoDate)).toString());
		return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dialog dialog = new Dialog(getActivity());
		// The title feature must be requested before the dialog's content is set, which
		// DialogFragment does later with the view from onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Dims what lies behind to 40 % and makes the window background transparent so only the
		// inflated layout is drawn.
		dialog.getWindow().setDimAmount(0.4f);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(wmlp);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.externalDialogClose:
			dismiss();
			break;
		case R.id.externalDialogRefresh:
			((ActivityExternalOutputs)getActivity()).getVehicle().getStavExternichJednotek(getParentFragmentManager(), (KJPDARequest.KJPDAListener) getActivity(), true);
			dismiss();
			break;
		case R.id.externalBtnOn:
		case R.id.externalBtnOff:
			((ActivityExternalOutputs)getActivity()).getVehicle().setExterniStav(getParentFragmentManager(), (KJPDARequest.KJPDAListener) getActivity(), zarizeni.Typ, v.getId() != R.id.externalBtnOn ? false : true, true);
			dismiss();
			break;
		}
	}
}
