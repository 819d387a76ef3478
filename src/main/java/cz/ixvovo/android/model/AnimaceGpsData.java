/*
 * Holder for one animation step. The constructor stores the canvas, bitmap, map and position in
 * final fields, and the getters only return them.
 */
package cz.ixvovo.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Data jednoho kroku animace varování u markeru vozidla (MapUtils.AnimationTask). Marker, vozidlo
 * a kontext drží MapUtils sám.
 */
public class AnimaceGpsData {

	/**
	 * The canvas and bitmap come in as a pair; this class neither creates nor releases them.
	 */
	private final Canvas can;
	private final Bitmap bitmap;
	private final GoogleMap map;
	private final Pozice p;

	public AnimaceGpsData(Canvas can, Bitmap bitmap, GoogleMap map, Marker marker, Pozice p, Vozidlo vozidlo, Context context) {
		this.can = can;
		this.bitmap = bitmap;
		this.map = map;
		this.p = p;
	}

	public Canvas getCan() {
		return can;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public GoogleMap getMap() {
		return map;
	}

	public Pozice getP() {
		return p;
	}
}
