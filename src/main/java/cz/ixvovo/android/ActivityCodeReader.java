/*
 * Scans a barcode with the back camera and returns its displayValue to the caller as the "code"
 * extra with RESULT_OK; any other exit leaves RESULT_CANCELED. onCreate checks for a camera and
 * calls prepareToScan, which builds the processor and detector and registers a surface callback.
 * When the surface is created, startScan starts the camera; when it is destroyed, stopScan
 * releases everything. startScan requests the camera permission when it is missing, and a granted
 * permission result calls startScan again. The first non-null detection sets skipDetections,
 * stores the result and finishes the activity.
 */
package cz.ixvovo.android;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;

import java.io.IOException;

public class ActivityCodeReader extends FragmentActivity implements DialogInterface.OnClickListener {

    public static final String         TAG                 = "ActivityCodeReader";
    /**
     * Set on the first accepted code so that the rest of the current detection batch is ignored.
     * It is reset each time the camera starts successfully.
     */
    private boolean skipDetections = false;
    private CameraSource cameraSource;
    private Detector.Processor<Barcode> processor;
    private BarcodeDetector barcodeDetector;
    private SurfaceHolder.Callback surfaceCallback;

    /**
     * Initialization of the Activity after it is first created.  Must at least
     * call {@link android.app.Activity#setContentView(int)} to describe what is
     * to be displayed in the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Be sure to call the super class.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_code_reader);
        // Set as the default, so leaving by back or through an error dialog reports cancellation.
        this.setResult(RESULT_CANCELED);

        if (isCameraAvailable()) {
            prepareToScan();
        } else {
            DialogHelper.INSTANCE.showAlertDialog(R.string.camera_not_available, R.string.error, -1, 0, null, getSupportFragmentManager());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.NacteniQRKodu.toString(), null);
        Log.d("FAScreen", "NacteniQRKodu");
    }

    private boolean isCameraAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * startScan checks this on every start, so a missing permission always leads to a new request
     * instead of a camera start.
     */
    private boolean permissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The request code 1515 must match the value checked in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1515);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 1515) {
            // An empty result array is handled like a refusal. On grant, the scan is started on
            // the UI thread with the view finder's holder.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final SurfaceHolder holder = ((SurfaceView)findViewById(R.id.camera_view_finder)).getHolder();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startScan(holder);
                    }
                });
            } else {
                DialogHelper.INSTANCE.showAlertDialog(R.string.camera_permission_rejected, R.string.error, -1, 0, null, getSupportFragmentManager());
            }
        }
    }

    private void initProcessor() {
        processor = new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Items are read by key because the sparse array's keys need not be consecutive.
                // The loop stops as soon as onCodeDetected has accepted a code.
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                int count = barcodes.size();

                Barcode code;
                for (int i = 0; (i < count) && !skipDetections; i++) {
                    code = detections.getDetectedItems().get(barcodes.keyAt(i));
                    onCodeDetected(code);
                }
            }
        };
    }

    private void initDetector() {
        barcodeDetector = new BarcodeDetector.Builder(this).build();
        barcodeDetector.setProcessor(processor);
    }

    private void prepareToScan() {
        // Parts are created only when absent. stopScan nulls them, so later calls build fresh
        // ones.
        if (processor == null) {
            initProcessor();
        }

        if(barcodeDetector == null) {
            initDetector();
        }

        SurfaceHolder holder = ((SurfaceView)findViewById(R.id.camera_view_finder)).getHolder();
        if(surfaceCallback == null) {
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    startScan(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    stopScan();
                }
            };
        }

        holder.addCallback(surfaceCallback);
    }

    private void startScan(SurfaceHolder holder) {
        if(permissionGranted()) {
            if (holder != null) {
                if (processor == null) {
                    initProcessor();
                }

                // A detector that reports itself not operational is replaced with a new one.
                if (barcodeDetector == null || !barcodeDetector.isOperational()) {
                    initDetector();
                }

                int width = 0;
                int height = 0;

                // preview size is requested in landscape orientation
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Example: a portrait 1080x1920 display gives width 1920 and height 1080. Without
                // metrics the requested size stays 0x0.
                if (dm != null) {
                    if (dm.widthPixels > dm.heightPixels) {
                        width = dm.widthPixels;
                        height = dm.heightPixels;
                    } else {
                        width = dm.heightPixels;
                        height = dm.widthPixels;
                    }
                }

                // Built only when absent. stopScan releases and nulls it, so the next start builds
                // a new one around the current detector.
                if (cameraSource == null) {
                    cameraSource = new CameraSource.Builder(this, barcodeDetector)
                            .setFacing(CameraSource.CAMERA_FACING_BACK)
                            .setAutoFocusEnabled(true)
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                            .setRequestedPreviewSize(width, height)
                            .build();
                }

                try {
                    cameraSource.start(holder);
                    // Cleared only after the camera has started, so detections are accepted again
                    // after a restart.
                    skipDetections = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, -1, 0, null, getSupportFragmentManager());
                }
            } else {
                // Without a holder there is no preview, and this is reported as a generic error.
                DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, -1, 0, null, getSupportFragmentManager());
            }
        } else {
            requestPermission();
        }
    }

    private void onCodeDetected(Barcode code) {
        if (code == null) {
            Log.d(ActivityCodeReader.TAG, "code is null");
        } else {
            // Set before finishing so that detections arriving before the activity closes are
            // skipped.
            skipDetections = true;
            Log.d(ActivityCodeReader.TAG, "detected code: " + code.displayValue);

            Intent scanIntent = new Intent();
            scanIntent.putExtra("code", code.displayValue);
            setResult(RESULT_OK, scanIntent);
            finish();
        }
    }

    /**
     * Releases the processor, detector and camera source and nulls each one. A call with nothing
     * started does nothing, and a later startScan rebuilds them.
     */
    private void stopScan() {
        if(processor != null) {
            processor.release();
            processor = null;
        }

        if(barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }

        if(cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * Any dialog button click routed to this activity closes it, keeping whatever result was last
     * set.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopScan();
    }
}
