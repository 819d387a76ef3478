package cz.ixvovo.android;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: the phone has Google Play services, which Robolectric lacks. */
@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServices {

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
