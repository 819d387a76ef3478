/*
 * Confirms a request for the external units and, on OK, sends it through the vehicle of the host
 * ActivityTabHost, which must also be a KJPDAListener. The query type picks which vehicle call is
 * made; cancel only closes the dialog.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import cz.ixvovo.android.model.QueryType;
import cz.ixvovo.android.network.KJPDARequest;

public class FragExternalDialog extends DialogFragment {
	
	private QueryType  type;
	private int zarizeni;
	private boolean zapnuto;

	/**
	 * Values go in the arguments bundle so they survive when the framework re-creates the fragment
	 * through its empty constructor.
	 */
	public static FragExternalDialog newInstance(QueryType type, int zarizeni, boolean zapnuto) {
		FragExternalDialog f = new FragExternalDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("queryType", type);
        bundle.putInt("zarizeni", zarizeni);
        bundle.putBoolean("zapnuto", zapnuto);
        f.setArguments(bundle);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, before onCreateDialog builds the OK handler that uses them.
		type = (QueryType) getArguments().getSerializable("queryType");
		zarizeni = getArguments().getInt("zarizeni");
		zapnuto = getArguments().getBoolean("zapnuto");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.externalDialogTitleGPRS)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   // A type other than these two only closes the dialog.
                	   switch (type) {
                	   case Aktualizace:
                		   ((ActivityTabHost)getActivity()).vozidlo.getStavExternichJednotek(getFragmentManager(), (KJPDARequest.KJPDAListener) getActivity(), false);
                		   break;
                	   case Zapis:
                		   ((ActivityTabHost)getActivity()).vozidlo.setExterniStav(getFragmentManager(), (KJPDARequest.KJPDAListener) getActivity(), zarizeni, zapnuto, false);
                		   break;
                	   }
                   }
               })
               .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
	}
}
