/*
 * Keeps the running Application in a static field so static helpers can reach resources, the
 * content resolver and analytics without a Context. onCreate sets that field, makes sure a default
 * FirebaseApp exists, then marks the app as launched in SharedSettingsHelper. Every static helper
 * reads the field, so they work only after onCreate has run.
 */
package cz.ixvovo.android;

import android.app.Application;
import android.content.ContentResolver;
import android.util.TypedValue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.ixvovo.android.common.SharedSettingsHelper;

/**
 * Application class: the app singleton and its helpers.
 */
public class KJPda extends Application {

	public static KJPda application;

	private FirebaseAnalytics firebaseAnalytics;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so the steps below can already reach getApplication.
		application = this;
		// FirebaseInstanceId needs the default FirebaseApp
		if (FirebaseApp.getApps(this).isEmpty()) {
			FirebaseApp.initializeApp(this);
		}
		SharedSettingsHelper.INSTANCE.setLaunched(true);
	}

	public static KJPda getApplication() {
		return application;
	}

	public FirebaseAnalytics getFirebaseAnalytics() {
		if (firebaseAnalytics == null) {
			// Created on the first call and reused after that.
			firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		}
		return firebaseAnalytics;
	}

	public static ContentResolver getResolver() {
		return application.getContentResolver();
	}

	/**
	 * Despite its name it converts dp to pixels.
	 */
	public static int convertToDp(float dp) {
		return convertDpToPx(dp);
	}

	public static float convertToSp(float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, application.getResources().getDisplayMetrics());
	}

	/**
	 * Rounds to whole pixels. For example, 16 dp at density 3.0 gives 48 px.
	 */
	public static int convertDpToPx(float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, application.getResources().getDisplayMetrics()));
	}

	/**
	 * The inverse of convertDpToPx, also rounded. For example, 300 px at density 2.0 gives 150 dp.
	 */
	public static int convertPxToDp(int px) {
		return Math.round(px / application.getResources().getDisplayMetrics().density);
	}

	public static boolean isTablet() {
		// A smallest width of 600 dp or more counts as a tablet, whatever the orientation.
		return application.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static String getServerAddress() {
		return application.getString(R.string.serverAddress);
	}

	/**
	 * A constant: the provider is created before onCreate.
	 */
	public static String getProvideAuthority() {
		return BuildConfig.APPLICATION_ID + ".provider";
	}
}
