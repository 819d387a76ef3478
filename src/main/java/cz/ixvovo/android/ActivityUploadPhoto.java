/*
 * Uploads a photo file for a vehicle, together with a name and a description typed by the user.
 * onCreate checks the intent extras and, if one is missing, shows an error dialog whose button
 * ends the activity through onClick. Sending shows a progress dialog, Base64-encodes the file on a
 * background task, and then sends a nahrajfoto request with the vehicle id, name, description and
 * encoded data. A Status 0 answer closes the activity; any failure dismisses the progress dialog
 * and shows an alert.
 */
package cz.ixvovo.android;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUploadPhoto extends FragmentActivity implements KJPDARequest.KJPDAListener, DialogInterface.OnClickListener {

    private String filePath;
    private int vehicleId;

    private EditText inputName;
    private EditText inputDescription;
    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_photo);

        filePath = getIntent().getStringExtra("photo_path");
        // A missing or empty path returns before the views are wired, leaving only the error
        // dialog.
        if (filePath == null || filePath.isEmpty()) {
            showErrorWithFinish(R.string.camera_file_not_found);
            return;
        }
        // -1 is the sentinel for a missing extra, so a real id of -1 is also rejected.
        vehicleId = getIntent().getIntExtra("vehicle_id", -1);
        if (vehicleId == -1) {
            showErrorWithFinish(R.string.error_other);
            return;
        }

        inputName = findViewById(R.id.input_name);
        inputDescription = findViewById(R.id.input_description);
        btnSend = findViewById(R.id.btn_send);
        inputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button enabled only while the name is non-empty; for example,
                // clearing the name disables it.
                btnSend.setEnabled(!s.toString().isEmpty());
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics firebaseAnalytics = KJPda.getApplication().getFirebaseAnalytics();
        firebaseAnalytics.setCurrentScreen(this, FAScreen.PorizeniFotografie.toString(), null);
        Log.d("FAScreen", "PorizeniFotografie");

    }

    private void upload() {
        DialogHelper.INSTANCE.showProgressDialog(R.string.photo_capture_loader_sending, getSupportFragmentManager());

        // Name and description are read when upload starts, so edits made during encoding are not
        // sent.
        final String name = inputName.getText().toString();
        final String description = inputDescription.getText().toString();

        Base64Converter converter = new Base64Converter(filePath, new OnDoneListener() {
            @Override
            public void onDone(String result) {
                // An empty or null result means the file could not be read or encoded.
                if (result == null || result.isEmpty()) {
                    showError(null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("vozidlo_id", vehicleId);
                    json.put("nazev", name);
                    json.put("popis", description);
                    json.put("soubor_data", result);

                    // The progress dialog stays up until onResponse or one of the error callbacks
                    // dismisses it.
                    NetworkUtils.INSTANCE.makeRequest(json, ActivityUploadPhoto.this, KJPDARequest.KJPDARequestType.nahrajfoto);
                } catch (JSONException e) {
                    showError(null);
                }
            }
        });
        converter.execute();
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        if (type == KJPDARequest.KJPDARequestType.nahrajfoto) {
            if (response == null) {
                showError(null);
            } else if (response.optInt("Status", -1) == 0) {
                DialogHelper.INSTANCE.dismissProgressDialog();
                finish();
            } else {
                showError(getErrorString(response.optJSONArray("Chyby")));
            }
        }
    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
        // Network and reauthentication failures both show the generic message and leave the
        // activity open for another try.
        showError(null);
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {
        showError(null);
    }

    /**
     * Returns null for a missing or empty list, so showError falls back to the generic text. A
     * single entry is returned as optString gives it. Several entries become bulleted lines with
     * non-strings skipped; for example, ["A","B"] gives "• A\n• B\n". If no entry is a string, it
     * returns null.
     */
    private String getErrorString(JSONArray errors) {
        if (errors == null || errors.length() == 0) {
            return null;
        } else if (errors.length() == 1) {
            return errors.optString(0);
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < errors.length(); i++) {
            try {
                Object obj = errors.get(i);
                if (obj instanceof String) {
                    builder.append("• ");
                    builder.append((String) obj);
                    builder.append("\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    private void showError(String error) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        // A null message is replaced by the try-again text.
        Rtns.ShowAlertDialog(R.string.error, error == null ? getString(R.string.error_try_again) : error, this);
    }

    private void showError(int errorTextResId) {
        showError(getString(errorTextResId));
    }

    private void showErrorWithFinish(int errorTextResId) {
        // onClick finishes the activity for any button, which is how this error ends the activity.
        DialogHelper.INSTANCE.showAlertDialog(errorTextResId, R.string.error, 0, DialogInterface.BUTTON_POSITIVE, null, getSupportFragmentManager());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    interface OnDoneListener {
        void onDone(String result);
    }

    /**
     * Static, so it holds no implicit reference to the activity; it reports back only through the
     * listener.
     */
    static class Base64Converter extends AsyncTask<Void, Void, String> {

        private final String filePath;
        private final OnDoneListener listener;

        public Base64Converter(String filePath, OnDoneListener listener) {
            this.filePath = filePath;
            this.listener = listener;
        }

        public String getBase64String(String filePath) {
            if (filePath == null) {
                return null;
            }
            // Streams the file in 2048-byte chunks, so the raw file is never read in one piece,
            // but the whole encoded text is held in memory. DEFAULT flags break the output into
            // lines.
            byte[] buffer = new byte[2048];
            try (InputStream is = new FileInputStream(filePath)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Base64OutputStream b64os = new Base64OutputStream(baos, Base64.DEFAULT);

                int n = 0;
                while ((n = is.read(buffer)) != -1) {
                    b64os.write(buffer, 0, n);
                }
                // Closing the Base64 stream flushes the final bytes and padding, so it must come
                // before reading the buffer. Any exception yields null.
                b64os.close();
                return baos.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return getBase64String(filePath);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the listener may touch views and dialogs.
            super.onPostExecute(result);
            if (listener != null) {
                listener.onDone(result);
            }
        }

        @Override
        protected void onCancelled(String s) {
            // A cancelled task still notifies the listener with whatever doInBackground returned;
            // a null there ends in the generic error.
            super.onCancelled(s);
            if (listener != null) {
                listener.onDone(s);
            }
        }
    }
}
