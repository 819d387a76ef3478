/*
 * Shows one progress dialog and one alert dialog at a time, held in static fields that all callers
 * share. Showing either dialog first dismisses whatever these fields still hold, and
 * ShowAlertDialog also closes DialogHelper's progress dialog, so an alert replaces any pending
 * progress. After an alert is shown, its platform title text and title divider are recolored with
 * DialogColorForeground.
 */
package cz.ixvovo.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cz.ixvovo.android.R;
import cz.ixvovo.android.SearchProofProgressDialog;

public class Rtns {

    private static SearchProofProgressDialog progressDialog;
    private static AlertDialog alertDialog;

    /**
     * The title and message are string resource ids. The dialog is indeterminate and cannot be
     * cancelled, so it stays until DismissProgressDialog or ShowAlertDialog closes it.
     */
    public static void ShowProgressDialog(int title, int message, Context ctx){

        DismissProgressDialog();

        progressDialog = new SearchProofProgressDialog(ctx);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(title);
        progressDialog.setCancelable(false);

        progressDialog.setMessage(ctx.getString(message));
        progressDialog.show();
    }

    public static void DismissProgressDialog(){

        if(progressDialog != null && progressDialog.isShowing()){
            // Errors from dismiss are swallowed, so this cleanup never throws to the caller.
            try {
                progressDialog.dismiss();
            }catch (Exception ignored){

            }
        }

        if(alertDialog != null && alertDialog.isShowing()){
            try {
                alertDialog.dismiss();
            }catch (Exception ignored){

            }
        }
    }

    public static void ShowAlertDialog(int title, int message, Context ctx){
        String smessage = ctx.getString(message);
        ShowAlertDialog(title, smessage, ctx);
    }

    public static void ShowAlertDialog(int title, String message, final Context ctx){

        DialogHelper.INSTANCE.dismissProgressDialog();

        DismissProgressDialog();

        try {
            alertDialog = new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i){
                            dialoginterface.dismiss();
                        }
                    }).create();
        }catch(Exception e){
            // If building the dialog fails, alertDialog is set to null and nothing is shown.
            alertDialog = null;
        }

        if(alertDialog != null) {
            try {
                alertDialog.show();

                Resources resources = alertDialog.getContext().getResources();

                // The platform view ids are looked up by name at runtime. If a view is not found,
                // the resulting exception is caught below and only logged, and the dialog stays
                // shown with its default colors.
                int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");

                int dialogColor = resources.getColor(R.color.DialogColorForeground);

                TextView titleTextView = alertDialog.getWindow().getDecorView().findViewById(alertTitleId);

                titleTextView.setTextColor(dialogColor);

                int dividerTitleId = resources.getIdentifier("titleDivider", "id", "android");

                View titleDivider = alertDialog.getWindow().getDecorView().findViewById(dividerTitleId);

                titleDivider.setBackgroundColor(dialogColor);

            } catch(Exception e){
                Log.e("test", e.getMessage());
            }
        }

    }


}
