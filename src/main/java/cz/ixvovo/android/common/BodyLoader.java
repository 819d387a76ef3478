/*
 * Loads, on the loader's background thread, the JSON array that UsekyMeta.getUsekyBezGPS returns
 * from the content resolver.
 */
package cz.ixvovo.android.common;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import cz.ixvovo.android.provider.UsekyMeta;

import org.json.JSONArray;

public class BodyLoader extends AsyncTaskLoader<JSONArray> {

	public BodyLoader(Context context) {
		super(context);
	}

	@Override
	public JSONArray loadInBackground() {
		return UsekyMeta.getUsekyBezGPS(getContext().getContentResolver());
	}

}
