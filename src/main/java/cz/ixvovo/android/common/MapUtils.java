package cz.ixvovo.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.model.AnimaceGpsData;
import cz.ixvovo.android.model.DrivingStyleType;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.StylJizdy;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.provider.PolohyMeta;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Stateless helpers for drawing the map, plus static state shared by the warning animation that
 * drawBigMarker starts and AnimationTask updates.
 */
public class MapUtils {

	/**
	 * Above this many cursor rows the trace methods show a warning toast, and drawTraceCursor
	 * thins the segments it draws by max/MAX_POINTS + 1.
	 */
	private static final int MAX_POINTS = 500;

	private static final String TAG = "MapUtils";

	// Hardcoded color table
	private static final int[] colors = {
			Color.argb(180, 216, 18, 18),
			Color.argb(180, 230, 66, 24),
			Color.argb(180, 243, 115, 31),
			Color.argb(180, 244, 149, 35),
			Color.argb(180, 245, 183, 40),
			Color.argb(180, 246, 201, 38),
			Color.argb(180, 246, 220, 39),
			Color.argb(180, 188, 214, 46),
			Color.argb(180, 149, 205, 66),
			Color.argb(180, 149, 205, 66)
	};

	private MapUtils() {
		// Suppress default constructor for noninstantiability
	}

	/**
	 * Cycles normal, satellite, hybrid, terrain and back to normal. Any other map type is left
	 * unchanged.
	 */
	public static void toggleMapLayers(GoogleMap map) {
		switch (map.getMapType()) {
			case GoogleMap.MAP_TYPE_NORMAL:
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
		}
	}

	/**
	 * A null location shows an error toast and closes the progress dialog instead of moving the
	 * camera. Otherwise it zooms to level 16.
	 */
	public static void showMyLocation(Context context, GoogleMap map, Location location) {
		if (location == null) {
			Toast.makeText(context, R.string.errorGPS, Toast.LENGTH_SHORT).show();
			DialogHelper.INSTANCE.dismissProgressDialog();
		} else {
			Log.e("MapZoom", "showMyLocation default zoom");
			map.animateCamera(
					CameraUpdateFactory.newLatLngZoom(
							new LatLng(
									location.getLatitude(),
									location.getLongitude()),
							16));
		}
	}

	/**
	 * Same as the overload above, but the caller chooses the zoom level.
	 */
	public static void showMyLocation(Context context, GoogleMap map, Location location, int zoom) {
		if (location == null) {
			Toast.makeText(context, R.string.errorGPS, Toast.LENGTH_SHORT).show();
			DialogHelper.INSTANCE.dismissProgressDialog();
		} else {
			Log.e("MapZoom", "showMyLocation with zoom");
			map.animateCamera(
					CameraUpdateFactory.newLatLngZoom(
							new LatLng(
									location.getLatitude(),
									location.getLongitude()),
							zoom));
		}
	}

	/**
	 * Helper for Map (Trace cursor)
	 *
	 * @param map               Map (will be cleared)
	 * @param context           Context for translation (noRoute message)
	 * @param trasa             current trace object
	 * @param startEndMarkers   map for tracking start and end markers
	 * @param drawStartMarker   show start marker
	 * @param drawEndMarker     show end marker
	 * @return LatLngBounds     all bounds to link them to the map
	 */
	public static LatLngBounds drawTraceCursor(GoogleMap map, Context context, Trasa trasa,
			HashMap<Double, Boolean> startEndMarkers, boolean drawStartMarker, boolean drawEndMarker) {
		// Clears every overlay on the map, including ones other code added, before the trace is
		// drawn.
		map.clear();
		// A missing trace or cursor shows the no-route dialog and returns null. Callers must
		// handle the null bounds.
		if (trasa == null || trasa.cPolohy == null) {
			Log.e("TEST", "TEST - noRoute message, MapUtils");
			Rtns.ShowAlertDialog(R.string.error, R.string.noRoute, context);
			return null;
		}

		// The bounds start at opposite infinities so that the first row sets all four. If the
		// cursor is empty they stay infinite, but the empty case returns null further down.
		double vychodniHranice = Double.NEGATIVE_INFINITY;
		double zapadniHranice = Double.POSITIVE_INFINITY;
		double polednikHranice = Double.POSITIVE_INFINITY;
		double severniHranice = Double.NEGATIVE_INFINITY;
		double maxSpeed = Double.NEGATIVE_INFINITY;

		// This first pass reads every row, so the bounds and maxSpeed cover all points, including
		// the ones the drawing pass skips.
		if (trasa.cPolohy.moveToFirst()) {
			do { //Find boundaries
				maxSpeed = Math.max(maxSpeed, trasa.cPolohy.getInt(trasa.cPolohy.getColumnIndex("rychlost")));
				polednikHranice = Math.min(trasa.cPolohy.getDouble(trasa.cPolohy.getColumnIndex("sirka")), polednikHranice);
				severniHranice = Math.max(trasa.cPolohy.getDouble(trasa.cPolohy.getColumnIndex("sirka")), severniHranice);
				zapadniHranice = Math.min(trasa.cPolohy.getDouble(trasa.cPolohy.getColumnIndex("delka")), zapadniHranice);
				vychodniHranice = Math.max(trasa.cPolohy.getDouble(trasa.cPolohy.getColumnIndex("delka")), vychodniHranice);
			} while (trasa.cPolohy.moveToNext());
		}

		// The cursor must rest on the last row, because the step == max - 1 branch below reads
		// endPoloha from the current position without moving.
		trasa.cPolohy.moveToLast();
		int max = trasa.cPolohy.getCount();
		if (max > MAX_POINTS) {
			Toast.makeText(context, R.string.tooMuchPoints, Toast.LENGTH_LONG).show();
		}
		// The drawing stride. For example, 1200 rows give diff = 3 and 400 rows give diff = 1, so
		// every segment is drawn.
		int diff = max/MAX_POINTS + 1;
		int step;

		GPSPoloha endPoloha = null, startPoloha = null;
		LatLng endPointTemp = null, startPointTemp = null;
		GPSPoloha temporary = null;

		// Walks backwards from the last row to row 1. Row 0 is only read as the start of the step
		// == 1 segment. With fewer than two rows the loop does not run, endPoloha stays null and
		// the no-points dialog follows.
		for(step = max-1; step > 0; step--) { //Find route, find special markers
			if (step == max - 1) {
				endPoloha = PolohyMeta.make(trasa.cPolohy); //For drawing end marker
			}
			if (step == 1) {
				if (temporary != null) {
					temporary = PolohyMeta.make(trasa.cPolohy); //row of the last drawn step
				}
				trasa.cPolohy.moveToPosition(step - 1);
				startPoloha = PolohyMeta.make(trasa.cPolohy); //For drawing start marker
			}
			// The first and last segments are always drawn, whatever diff is, so the route reaches
			// both markers.
			if (step == 1 || step == max - 1) { //Only start and end markers
				trasa.cPolohy.moveToPosition(step - 1);
				GPSPoloha previous = PolohyMeta.make(trasa.cPolohy);
				if (previous != null) {
					startPointTemp = new LatLng(previous.WGSSirka, previous.WGSDelka);
				}
				trasa.cPolohy.moveToPosition(step);
				GPSPoloha current = PolohyMeta.make(trasa.cPolohy);
				if (current != null) {
					endPointTemp = new LatLng(current.WGSSirka, current.WGSDelka);
					if (step == 1 && temporary != null) { //join the start to the last drawn row
						endPointTemp = new LatLng(temporary.WGSSirka, temporary.WGSDelka);
					}
					// Each segment is drawn twice: first a wider outline in the default stroke
					// colour, then the same segment coloured by speed on top of it.
					map.addPolygon(new PolygonOptions()
							.add(endPointTemp, startPointTemp)
							.strokeWidth(KJPda.convertToDp(6))); //prebind mezery mezi body (lepsi by bylo geodetickou vzdalenosti)

					map.addPolygon(new PolygonOptions()
							.add(endPointTemp, startPointTemp)
							.strokeColor(findPointColor(current.Rychlost, maxSpeed))
							.strokeWidth(6)); //vybarvi dle rychlosti
				}
			}
			else if (step % diff != 0) { //remember old value, don't draw
				// Skipped rows do not move the cursor. This reads the row of the most recently
				// drawn step (or the last row), so the next drawn segment bridges all the skipped
				// rows.
				temporary = PolohyMeta.make(trasa.cPolohy);
			}
			else { //draw
				// Row step is drawn here, joined either to row step - 1 or to the remembered row.
				// Once temporary has been set it is never cleared, so every later drawn step joins
				// to a remembered row.
				GPSPoloha current;
				if (temporary == null) {
					trasa.cPolohy.moveToPosition(step - 1);
					GPSPoloha previous = PolohyMeta.make(trasa.cPolohy); //For last point (start, step)
					if (previous != null) {
						startPointTemp = new LatLng(previous.WGSSirka, previous.WGSDelka);
					}
					trasa.cPolohy.moveToPosition(step);
					current = PolohyMeta.make(trasa.cPolohy); //For first point (end, step + diff +- 1)
					if (current != null) {
						endPointTemp = new LatLng(current.WGSSirka, current.WGSDelka);
					}
				}
				else {
					endPointTemp = new LatLng(temporary.WGSSirka, temporary.WGSDelka);
					trasa.cPolohy.moveToPosition(step); //first point
					current = PolohyMeta.make(trasa.cPolohy);
					if (current != null) {
						startPointTemp = new LatLng(current.WGSSirka, current.WGSDelka);
					}
				}
				map.addPolygon(new PolygonOptions()
						.add(endPointTemp, startPointTemp)
						.strokeWidth(KJPda.convertToDp(6))); //prebind mezery mezi body (lepsi by bylo geodetickou vzdalenosti)

				map.addPolygon(new PolygonOptions()
						.add(endPointTemp, startPointTemp)
						.strokeColor(findPointColor(current.Rychlost, maxSpeed))
						.strokeWidth(6)); //vybarvi dle rychlosti
			}
		}

		// With fewer than two rows no marker position is known, so the no-points dialog is shown
		// and null is returned.
		if (endPoloha == null) {
			Rtns.ShowAlertDialog(R.string.error, R.string.noPoints, context);
			return null;
		}
		else {
			LatLng temp = new LatLng(endPoloha.WGSSirka, endPoloha.WGSDelka);
			if (drawEndMarker && trasa.MistoPrijezdu != null) {
				drawTrackMarker(map, null, temp, endPoloha.Rychlost, endPoloha.Cas, trasa.MistoPrijezdu, context, R.drawable.map_marker_big_red);
			}
			else {
				drawTrackSmallMarker(map, null, temp, context, R.drawable.map_marker_small_red);
			}

			// The key comes from countUniqueId. Both markers are registered as inactive (false).
			startEndMarkers.put(countUniqueId(endPoloha.WGSSirka, endPoloha.WGSDelka), false); //a take uloz do markeru + nastav neaktivni
		}

		if (startPoloha == null) {
			Rtns.ShowAlertDialog(R.string.error, R.string.noPoints, context);
			return null;
		}
		else {
			LatLng temp = new LatLng(startPoloha.WGSSirka, startPoloha.WGSDelka);
			if (drawStartMarker && trasa.MistoVyjezdu != null) {
				drawTrackMarker(map, null, temp, startPoloha.Rychlost, startPoloha.Cas, trasa.MistoVyjezdu, context, R.drawable.map_marker_big_green);
			}
			else {
				drawTrackSmallMarker(map, null, temp, context, R.drawable.map_marker_small_green);
			}

			startEndMarkers.put(countUniqueId(startPoloha.WGSSirka, startPoloha.WGSDelka), false); //a take uloz do markeru + nastav neaktivni
		}

		// Southwest corner is (min latitude, min longitude) and northeast corner is (max latitude,
		// max longitude), taken over all rows.
		return new LatLngBounds(new LatLng(polednikHranice, zapadniHranice),
				new LatLng(severniHranice, vychodniHranice));
	}

	/**
	 * Helper for Map (Trace cursor)
	 *
	 * @param context           Context for translation (noRoute message)
	 * @param trasa             current trace object
	 * @param startEndMarkers   map for tracking start and end markers
	 * @return LatLngBounds     all bounds to link them to the map
	 */
	public static LatLngBounds getLatLongBounds(Context context, Trasa trasa,
			HashMap<Double, Boolean> startEndMarkers, boolean drawStartMarker, boolean drawEndMarker) {
		// Computes the same bounds as drawTraceCursor without touching the map, and uses the same
		// null handling and dialog.
		if (trasa == null || trasa.cPolohy == null) {
			Log.e("TEST", "TEST - noRoute message, MapUtils");
			Rtns.ShowAlertDialog(R.string.error, R.string.noRoute, context);
			return null;
		}

		double vychodniHranice = Double.NEGATIVE_INFINITY;
		double zapadniHranice = Double.POSITIVE_INFINITY;
		double polednikHranice = Double.POSITIVE_INFINITY;
		double severniHranice = Double.NEGATIVE_INFINITY;
		double maxSpeed = Double.NEGATIVE_INFINITY;

		if (trasa.cPolohy.moveToFirst()) {
			do { //Find boundaries
				maxSpeed = Math.max(maxSpeed, trasa.cPolohy.getInt(trasa.cPolohy.getColumnIndex("rychlost")));
				polednikHranice = Math.min(trasa.cPolohy.getDouble(trasa.cPolohy.getColumnIndex("sirka")), polednikHranice);
				severniHranice = Math.max(trasa.cPolohy.getDouble(trasa.cPolohy.getColumnIndex("sirka")), severniHranice);
				zapadniHranice = Math.min(trasa.cPolohy.getDouble(trasa.cPolohy.getColumnIndex("delka")), zapadniHranice);
				vychodniHranice = Math.max(trasa.cPolohy.getDouble(trasa.cPolohy.getColumnIndex("delka")), vychodniHranice);
			} while (trasa.cPolohy.moveToNext());
		}

		trasa.cPolohy.moveToLast();
		int max = trasa.cPolohy.getCount();
		if (max > MAX_POINTS) {
			Toast.makeText(context, R.string.tooMuchPoints, Toast.LENGTH_LONG).show();
		}

		int diff = max/MAX_POINTS;
		if (max == 0) {
			Rtns.ShowAlertDialog(R.string.error, R.string.noPoints, context);
			return null;
		}

		// An empty cursor has no bounds, so it shows the no-points dialog and returns null above.
		return new LatLngBounds(new LatLng(polednikHranice, zapadniHranice),
				new LatLng(severniHranice, vychodniHranice));
	}

	/**
	 * Helper for Map (Trace cursor)
	 *
	 * @param context           Context for translation (noRoute message)
	 * @param trasa             current trace object
	 */
	public static List<GPSPoloha> getTrackData(Context context, Trasa trasa) {
		// Returns every row unthinned, in cursor order. MAX_POINTS only decides whether the toast
		// is shown.
		List<GPSPoloha> retList = new ArrayList<GPSPoloha>();

		trasa.cPolohy.moveToFirst();
		int max = trasa.cPolohy.getCount();
		if (max > MAX_POINTS) {
			Toast.makeText(context, R.string.tooMuchPoints, Toast.LENGTH_LONG).show();
		}
		int diff = max/MAX_POINTS;

		// The first row is added before moveToNext, so the list starts at row 0.
		do { //Find route
			retList.add(PolohyMeta.make(trasa.cPolohy));
		} while (trasa.cPolohy.moveToNext());

		return retList;
	}

	/**
	 * Helper for Map (Tracker)
	 *
	 * @param map           map to add the marker to
	 * @param m             existing marker to update, or null to add a new one
	 * @param ll            position of the marker
	 * @param context       Context for resources
	 * @param id            resource id of the marker image
	 */
	public static void drawTrackSmallMarker(GoogleMap map, Marker m, LatLng ll, Context context, int id) {
		// Decodes the resource and uses it as the icon unchanged.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		Bitmap bm = Bitmap.createBitmap(bitmap.getScaledWidth(context.getResources().getDisplayMetrics()),
				bitmap.getScaledHeight(context.getResources().getDisplayMetrics()),Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bm);
		can.drawBitmap(bitmap, 0, 0, null);
		// With no marker given a new one is added. Otherwise the existing marker gets the new icon
		// in place. Anchor (0.5, 0.92) puts the position at the horizontal centre, near the bottom
		// of the image.
		if (m == null) {
			map.addMarker(new MarkerOptions()
					.position(ll)
					.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
					.anchor(0.5f, 0.92f));
		} else {
			m.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
			m.setAnchor(0.5f, 0.92f);
		}
	}

	/**
	 * Helper for Map (Tracker)
	 *
	 * @param map           map to add the marker to
	 * @param m             existing marker to update, or null to add a new one
	 * @param p             position of the vehicle
	 * @param context       Context for gauge drawable
	 * @param v             Vozidlo object, needed for color and tracker info
	 */
	public static void drawSmallMarker(GoogleMap map, Marker m, Pozice p, Context context, Vozidlo v) {
		// The icon is the gauge layer list for this vehicle and position, rendered to a bitmap.
		LatLng ll = new LatLng(p.WGS_Sirka, p.WGS_Delka);

		Bitmap bitmap = drawableToBitmap(Utils.createLayerListVariant5(context, v, p));
		Bitmap bm = Bitmap.createBitmap(bitmap.getScaledWidth(context.getResources().getDisplayMetrics()),
				bitmap.getScaledHeight(context.getResources().getDisplayMetrics()),Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bm);
		can.drawBitmap(bitmap, 0, 0, null);
		if (m == null) {
			map.addMarker(new MarkerOptions()
					.position(ll)
					.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
					.anchor(0.5f, 0.92f));
		} else {
			m.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
			m.setAnchor(0.5f, 0.92f);
		}
	}


	/**
	 * A BitmapDrawable hands back its own bitmap rather than a copy, so callers must not recycle
	 * or draw into it.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {

		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// Other drawables are rendered at their intrinsic size. Drawables without one report -1,
		// which Bitmap.createBitmap rejects.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Draws info marker of a track point
	 *
	 * @param map           map to add the marker to
	 * @param m             tracker object, or null to add a new one
	 * @param ll            current position
	 * @param speed         speed of current position
	 * @param time          time of current position
	 * @param address       address of current position
	 * @param context       Context for gauge drawable and translation
	 * @param id            resource id
	 */
	public static void drawTrackMarker(GoogleMap map, Marker m, LatLng ll, int speed, String time, String address, Context context, int id) {
		// Adds a new marker when m is null, otherwise replaces the icon and anchor of m.
		Bitmap bm = getTrackMarkerBitmap(speed, time, address, context, id);

		if (m == null) {
			map.addMarker(new MarkerOptions()
					.position(ll)
					.icon(BitmapDescriptorFactory.fromBitmap(bm))
					.anchor(0.5f, 0.92f));
			return;
		} else {
			m.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
			m.setAnchor(0.5f, 0.92f);
			return;
		}
	}

	/**
	 * The address and the speed/time line are drawn at dp-converted offsets, right of the pin
	 * graphic. The address is cut with an ellipsis at 170 dp.
	 */
	public static Bitmap getTrackMarkerBitmap(int speed, String time, String address, Context context, int id) {
		Log.d(TAG, "getTrackMarkerBitmap()");
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		Bitmap bm = Bitmap.createBitmap(bitmap.getScaledWidth(context.getResources().getDisplayMetrics()),
				bitmap.getScaledHeight(context.getResources().getDisplayMetrics()), Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bm);
		can.drawBitmap(bitmap, 0, 0, null);
		TextPaint color = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		// Nastavení velikosti textu se píSe v rastrovém (Pixels) mEritku!!
		color.setTextSize(KJPda.convertToDp(14));
		color.setColor(Color.WHITE);
		// Kreslí do Canvasu
		can.drawText(TextUtils.ellipsize(address, color, KJPda.convertToDp(170), TextUtils.TruncateAt.END).toString(), KJPda.convertToDp(50), KJPda.convertToDp(25), color);

		// The second line combines the speed with the time, reformatted as dd.MM.yyyy HH:mm.
		color.setTextSize(KJPda.convertToDp(11));
		color.setColor(Color.parseColor("#BBBBBB"));
		can.drawText(speed + " km/h ~ " + Utils.getCorrectTime("dd.MM.yyyy HH:mm", time), KJPda.convertToDp(50), KJPda.convertToDp(40), color);
		return bm;
	}

	/**
	 * Uses a fixed 220 x 60 px bitmap, so all sizes and offsets here are raw pixels. For example,
	 * the 160 px address starting at x = 40 ends at 200, inside the width.
	 */
	public static Bitmap getOLTrackBigMarkerBitmap(int speed, String time, String address, Context context, int id) {
		Log.d(TAG, "getTrackMarkerBitmap()");
		Bitmap bm = Utils.getBitmapFromDrawable(
				context.getResources().getDrawable(id),
				Utils.olTrackMarkersExpandedWidth,
				Utils.olTrackMarkersExpandedHeight);
		Canvas can = new Canvas(bm);
		TextPaint color = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		// Nastavení velikosti textu se píSe v rastrovém (Pixels) mEritku!!
		color.setTextSize(12);
		color.setColor(Color.WHITE);
		// Kreslí do Canvasu
		can.drawText(TextUtils.ellipsize(address, color, Utils.olTrackMarkersTitleWidth, TextUtils.TruncateAt.END).toString(), 40, 24, color);

		color.setTextSize(9);
		color.setColor(Color.parseColor("#BBBBBB"));
		can.drawText(speed + " km/h ~ " + Utils.getCorrectTime("dd.MM.yyyy HH:mm", time), 40, 36, color);
		return bm;
	}

	/**
	 * Draws info marker of a driving style event
	 *
	 * @param sj            driving style event
	 * @param context       Context for drawable and translation
	 * @param id            resource id
	 * @return marker bitmap
	 */
	public static Bitmap getDrivingStyleBigMarkerBitmap(StylJizdy sj, Context context, int id) {
		Log.d(TAG, "getDrivingStyleBigMarkerBitmap()");
		// Fixed 260 x 128 px bitmap with raw pixel text. Labels sit at x = 10 and values at x =
		// 130, with baselines 18 px apart (61, 79, 97, 115).
		Bitmap bm = Utils.getBitmapFromDrawable(
				context.getResources().getDrawable(id),
				Utils.drivingStyleMarkerExpandedWidth,
				Utils.drivingStyleMarkerExpandedHeight);
		Canvas can = new Canvas(bm);
		TextPaint color = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		// Nastavení velikosti textu se píSe v rastrovém (Pixels) mEritku!!
		color.setTextSize(12);

		// The title below falls back to "latitude, longitude" when NazevMista is null or empty.
		DrivingStyleType type = sj.getDrivingStyleType();
		// CONFIG LINES
		String title = sj.NazevMista != null && !sj.NazevMista.isEmpty() ? sj.NazevMista : sj.SirkaWGS + ", " + sj.DelkaWGS;
		String date = formatDate(sj.Cas, context);
		String duration = formatTime(sj.Trvani, context);
		// HodnotaMax is shown with an mg suffix. A null value shows the unknown string.
		String hodnotaMax = "";
		if (sj.HodnotaMax != null) {
			hodnotaMax = sj.HodnotaMax + " mg";
		} else {
			hodnotaMax = context.getString(R.string.drive_style_unknown);
		}
		String detected = "";
		switch (type) {
			case AgresivniBrzdeni:
				detected = context.getString(R.string.drive_style_aggressive_braking);
				break;
			case AgresivniRozjezd:
				detected = context.getString(R.string.drive_style_aggressive_acceleration);
				break;
			case AgresivniZatoceniVlevo:
			case AgresivniZatoceniVpravo:
				detected = context.getString(R.string.drive_style_aggressive_turn);
				break;
			default:
				detected = context.getString(R.string.drive_style_unknown);
		}


		// TITLE
		color.setFakeBoldText(true);
		String temp = TextUtils.ellipsize(title, color, 240, TextUtils.TruncateAt.END).toString();
		color.setColor(Color.WHITE);
		can.drawText(temp, 10, 33, color);

		// DATE
		color.setFakeBoldText(false);
		color.setColor(Color.BLACK);
		can.drawText(context.getString(R.string.drive_style_date_time), 10, 61, color);
		color.setFakeBoldText(true);
		can.drawText(date, 130, 61, color);

		// DURATION
		color.setFakeBoldText(false);
		can.drawText(context.getString(R.string.drive_style_duration), 10, 79, color);
		color.setFakeBoldText(true);
		can.drawText(duration, 130, 79, color);

		// GG
		color.setFakeBoldText(false);
		can.drawText(context.getString(R.string.drive_style_gforce), 10, 97, color);
		color.setFakeBoldText(true);
		can.drawText(hodnotaMax, 130, 97, color);

		// DETECTED
		color.setFakeBoldText(false);
		can.drawText(detected, 10, 115, color);

		// Only the two turn types get a second value (left or right) on the last row.
		if (type == DrivingStyleType.AgresivniZatoceniVlevo || type == DrivingStyleType.AgresivniZatoceniVpravo) {
			color.setFakeBoldText(true);
			detected = type == DrivingStyleType.AgresivniZatoceniVlevo ?
					context.getString(R.string.drive_style_turn_direction_left) : context.getString(R.string.drive_style_turn_direction_right);
			can.drawText(detected, 130, 115, color);
		}

		return bm;
	}

	/**
	 * Treats the duration in milliseconds as an instant and formats it as UTC time of day. For
	 * example, 90000 gives 0:01:30 in the locale's pattern, and 25 h wraps round to 1:00:00. Null
	 * gives the unknown string, and negative values are shown as zero.
	 */
	private static String formatTime(Long time, Context context) {
		if (time == null) {
			return context.getString(R.string.drive_style_unknown);
		} else {
			if (time < 0) {
				time = 0L;
			}
		}
		DateFormat dateFormat = DateFormat.getTimeInstance();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(time);
	}

	private static String formatDate(String date, Context context) {
		try {
			// Expects "yyyy-MM-dd HH:mm:ss.SSS" in the default time zone. The output uses the
			// locale's default date-time style.
			Date dateConverted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(date);

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(dateConverted.getTime());

			return DateFormat.getDateTimeInstance().format(c.getTime());
		} catch (Exception e) {
			// Any failure, including a null or unparseable date, yields the unknown string instead
			// of throwing.
			Log.e(TAG, "error formatting time");
			return context.getString(R.string.drive_style_unknown);
		}
	}

	/**
	 * Draws the large vehicle card as a marker icon. When the last valid GPS time differs from the
	 * data time, it also starts a scrolling warning line that repeats every 300 ms.
	 */
	public static synchronized void drawBigMarker(GoogleMap map, Marker m, Pozice p, final Vozidlo v, final Context context) {
		// Stops the warning loop a previous call may still be running before this call sets new
		// shared state, and drops its last frame so that it cannot replace the new card.
		UIHandler.removeCallbacks(runnable); //draw called again before button release, etc. - remove textUpdater
		animationTask.cancel(true);
		// The formatted value "01.01.0001 00:00" is excluded, so that GPS time does not trigger
		// the warning branch.
		if (p.DatumGPSPlatna != null && !p.Datum.equals(p.DatumGPSPlatna) && !Utils.getCorrectTime("dd.MM.yyyy HH:mm", p.DatumGPSPlatna).equals("01.01.0001 00:00")) { //last valid GPS time differs from data time
			running = true;
			mapContext = context;
			Bitmap bitmap = drawableToBitmap(Utils.createLayerListVariant5(context, v, p));
			// 150 dp taller than the gauge, versus 65 dp in the other branch, which leaves room
			// for the warning row under the four info rows.
			final Bitmap bm = Bitmap.createBitmap(bitmap.getScaledWidth(context.getResources().getDisplayMetrics()) + KJPda.convertToDp(210),
					bitmap.getScaledHeight(context.getResources().getDisplayMetrics()) + KJPda.convertToDp(150),Bitmap.Config.ARGB_8888);
			final Canvas can = new Canvas(bm);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.parseColor("#213F5E"));
			startX = KJPda.convertToDp(38);
			int startY = KJPda.convertToDp(11);
			int width = KJPda.convertToDp(350);
			int height = KJPda.convertToDp(30);
			can.drawRect(startX, startY, startX + width, startY + height, paint); //blue header
			paint.setColor(Color.parseColor("#FFFFFF"));
			startXDown = startX + KJPda.convertToDp(5);
			startYDown = startY + height;
			widthDown = width - (startXDown - startX);
			heightDown = startXDown + KJPda.convertToDp(100);
			can.drawRect(startXDown, startYDown, widthDown, heightDown, paint); //white content
			can.drawBitmap(bitmap, 0, 0, null); //draw gauge
			color = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			color.setTextSize(KJPda.convertToDp(13));
			color.setColor(Color.WHITE);
			stepByY = 20;
			marginTop = KJPda.convertToDp(20);
			marginLeft = KJPda.convertToDp(20);
			can.drawText(TextUtils.ellipsize(v.Nazev, color, can.getWidth() - (marginLeft + startXDown), TextUtils.TruncateAt.END).toString(), marginLeft + startXDown, startY + KJPda.convertToDp(20), color); //header, not changing
			color.setTextSize(KJPda.convertToSp(11));
			color.setColor(Color.parseColor("#AAAAAA"));
			can.drawText(mapContext.getString(R.string.place) + ":", marginLeft + startXDown, marginTop + startYDown, color); //labels, not changing
			can.drawText(mapContext.getString(R.string.date) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY), color);
			can.drawText(mapContext.getString(R.string.speed) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 2, color);
			can.drawText(mapContext.getString(R.string.driver) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 3, color);
			color.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			int s = marginLeft + startXDown + KJPda.convertToDp(60);
			if (v.posledniPozice != null) {
				can.drawText(TextUtils.ellipsize(v.posledniPozice.Misto, color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown, color); //last position
			} else if (p != null) {
				can.drawText(TextUtils.ellipsize(p.Misto, color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown, color); //current position
			}
			can.drawText(TextUtils.ellipsize(Utils.getCorrectTime("dd.MM.yyyy HH:mm", p.DatumGPSPlatna), color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown + KJPda.convertToDp(stepByY), color); //date of last position
			double currentSpeed = p.Rychlost;
			if (p.Ukoncena) {
				currentSpeed = 0;
			}

			can.drawText(TextUtils.ellipsize(String.format("%.2f", currentSpeed) + " km/h", color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(),
					s, marginTop + startYDown + KJPda.convertToDp(stepByY) * 2, color); //speed of last position or current

			if (v.Ridic != null) {
				can.drawText(TextUtils.ellipsize(v.Ridic, color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown + KJPda.convertToDp(stepByY) * 3, color); //driver
			}

			// Anchor (0.12, 0.28) matches the taller bitmap so the gauge stays on the vehicle
			// position. The other branch uses 0.46 for its shorter bitmap.
			if (m == null) {
				m = map.addMarker(new MarkerOptions()
						.position(new LatLng(p.WGS_Sirka, p.WGS_Delka))
						.icon(BitmapDescriptorFactory.fromBitmap(bm))
						.anchor(0.12f, 0.28f));
				m.showInfoWindow();
			} else {
				m.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
				m.setAnchor(0.12f, 0.28f);
				m.showInfoWindow();
			}
			// Restricts later drawing on this canvas to the warning row band. AnimationTask keeps
			// drawing on the same canvas, so its strokes cannot reach the card above.
			can.clipRect(marginLeft + startXDown - KJPda.convertToDp(20),
					marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 - KJPda.convertToDp(10),
					marginLeft + startXDown + KJPda.convertToDp(1000),
					marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 + KJPda.convertToDp(10));
			// The static marker is what AnimationTask updates. It holds the marker added above when
			// none was passed in.
			MapUtils.m = m;
			final GoogleMap tempMap = map;
			final Pozice poz = p;
			// Each tick cancels the previous task and starts a new one on the same canvas and
			// bitmap. It then reschedules itself while running is true.
			runnable = new Runnable() {

				public void run() {
					if (running) {
						animationTask.cancel(true); // cancel old task
						animationTask = new AnimationTask();
						animationTask.execute(new AnimaceGpsData(can, bm, tempMap, MapUtils.m, poz, v, context)); //start warning animation
						UIHandler.postDelayed(runnable, 300);
					}
				}
			};
			// UIHandler is bound to the main looper, so the ticks run on the UI thread.
			UIHandler.post(runnable); //start task that draws msg each 300ms, layout changes must be animated
		} else { //GPS time corresponds to data time
			mapContext = context;
			Bitmap bitmap = drawableToBitmap(Utils.createLayerListVariant5(context, v, p));
			// Same card without the warning row. No animation is started, and the date shown is
			// p.Datum.
			Bitmap bm = Bitmap.createBitmap(bitmap.getScaledWidth(context.getResources().getDisplayMetrics()) + KJPda.convertToDp(210),
					bitmap.getScaledHeight(context.getResources().getDisplayMetrics()) + KJPda.convertToDp(65),Bitmap.Config.ARGB_8888);
			Canvas can = new Canvas(bm);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.parseColor("#213F5E"));
			startX = KJPda.convertToDp(38);
			int startY = KJPda.convertToDp(11);
			int width = KJPda.convertToDp(350);
			int height = KJPda.convertToDp(30);
			can.drawRect(startX, startY, startX + width, startY + height, paint); //blue header
			paint.setColor(Color.parseColor("#FFFFFF"));
			startXDown = startX + KJPda.convertToDp(5);
			startYDown = startY + height;
			widthDown = width - (startXDown - startX);
			heightDown = startXDown + KJPda.convertToDp(100);
			can.drawRect(startXDown, startYDown, widthDown, heightDown, paint); //white content
			can.drawBitmap(bitmap, 0, 0, null); //draw gauge
			color = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			color.setTextSize(KJPda.convertToDp(13));
			color.setColor(Color.WHITE);
			stepByY = 20;
			marginTop = KJPda.convertToDp(20);
			marginLeft = KJPda.convertToDp(20);
			can.drawText(TextUtils.ellipsize(v.Nazev, color, can.getWidth() - (marginLeft + startXDown), TextUtils.TruncateAt.END).toString(), marginLeft + startXDown, startY + KJPda.convertToDp(20), color); //header, not changing
			color.setTextSize(KJPda.convertToSp(11));
			color.setColor(Color.parseColor("#AAAAAA"));
			can.drawText(mapContext.getString(R.string.place) + ":", marginLeft + startXDown, marginTop + startYDown, color); //labels, not changing
			can.drawText(mapContext.getString(R.string.date) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY), color);
			can.drawText(mapContext.getString(R.string.speed) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 2, color);
			can.drawText(mapContext.getString(R.string.driver) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 3, color);
			color.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			int s = marginLeft + startXDown + KJPda.convertToDp(60);
			if (v.posledniPozice != null) {
				can.drawText(TextUtils.ellipsize(v.posledniPozice.Misto, color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown, color); //last position
			} else if (p != null) {
				can.drawText(TextUtils.ellipsize(p.Misto, color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown, color); //current position
			}
			can.drawText(TextUtils.ellipsize(Utils.getCorrectTime("dd.MM.yyyy HH:mm", p.Datum), color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown + KJPda.convertToDp(stepByY), color); //date of last position
			double currentSpeed = p.Rychlost;
			if (p.Ukoncena) {
				currentSpeed = 0;
			}

			can.drawText(TextUtils.ellipsize(String.format("%.2f", currentSpeed) + " km/h", color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown + KJPda.convertToDp(stepByY) * 2, color); //speed of last position or current
			if (v.Ridic != null) {
				can.drawText(TextUtils.ellipsize(v.Ridic, color, can.getWidth() - s, TextUtils.TruncateAt.END).toString(), s, marginTop + startYDown + KJPda.convertToDp(stepByY) * 3, color); //driver
			}

			if (m == null) {
				map.addMarker(new MarkerOptions()
						.position(new LatLng(p.WGS_Sirka, p.WGS_Delka))
						.icon(BitmapDescriptorFactory.fromBitmap(bm))
						.anchor(0.12f, 0.46f)).showInfoWindow();
			} else {
				m.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
				m.setAnchor(0.12f, 0.46f);
				m.showInfoWindow();
			}
			can.clipRect(marginLeft + startXDown - KJPda.convertToDp(20),
					marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 - KJPda.convertToDp(10),
					marginLeft + startXDown + KJPda.convertToDp(1000),
					marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 + KJPda.convertToDp(10));
		}
	}

	/**
	 * Draws one frame of the scrolling warning on the shared canvas off the UI thread. The marker
	 * icon is updated afterwards on the UI thread.
	 */
	public static class AnimationTask extends AsyncTask<AnimaceGpsData, Void, AnimaceGpsData> { //class for warning msg animation, to avoid UI lockdown

		@Override
		protected AnimaceGpsData doInBackground(AnimaceGpsData... gpsData) { //gpsData - animated layout data
			// Holds the class lock, which drawBigMarker also holds, so a redraw never meets a half
			// drawn frame in the shared offsets and paint.
			synchronized (MapUtils.class) {
				// Only the first argument is used.
				AnimaceGpsData param = gpsData[0];
				String text = mapContext.getString(R.string.errorGPSTimeNotCorresponding) + ": " + Utils.getCorrectTime("dd.MM.yyyy HH:mm", param.getP().Datum); //warning msg + current time of position
				float textWidth = color.measureText(text);
				// Scrolls the text 10 dp to the left per tick. Once it has moved fully past the left
				// edge (marginLeft <= -textWidth), it restarts at 20 dp.
				if (marginLeft <= (int) -textWidth) { //text has left the area, start animation at the beginning
					marginLeft = KJPda.convertToDp(20);
				} else { //next step of animation
					marginLeft -= KJPda.convertToDp(10);
				}
				color.setColor(Color.WHITE);
				// Paints over the previous frame's text band in white before the new frame is drawn.
				param.getCan().drawRect(marginLeft + startXDown - KJPda.convertToDp(20),
						marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 - KJPda.convertToDp(10),
						marginLeft + startXDown + KJPda.convertToDp(1000),
						marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 + KJPda.convertToDp(10),
						color); //clean last step text
				color.setColor(Color.parseColor("#AAAAAA"));
				param.getCan().drawText(text, marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 4, color); //output animation text
				color.setColor(Color.WHITE);
				// These white strips cover 20 dp on the left and 80 dp before width on the right,
				// hiding text that has scrolled outside the window.
				param.getCan().drawRect(startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 - KJPda.convertToDp(10), startXDown + KJPda.convertToDp(20), marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 + KJPda.convertToDp(10), color);
				param.getCan().drawRect(width - KJPda.convertToDp(80), marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 - KJPda.convertToDp(10), width, marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 + KJPda.convertToDp(10), color); //these rectangles around the animation rectangle clear text drawn outside of it
				return param;
			}
		}

		@Override
		protected void onPostExecute(AnimaceGpsData param) { //runs on UI thread
			// A frame that ends after the animation was stopped is not shown.
			if (!running) {
				return;
			}
			// Updates the saved marker in place when there is one. Otherwise it clears every
			// overlay on the map and adds a fresh marker with the warning-branch anchor.
			if (m != null) {
				m.setIcon(BitmapDescriptorFactory.fromBitmap(param.getBitmap())); //call setIcon on proper, saved marker
			} else {
				param.getMap().clear();
				m = param.getMap().addMarker(new MarkerOptions() //no saved marker, clear the map and add a new one
						.position(new LatLng(param.getP().WGS_Sirka, param.getP().WGS_Delka))
						.icon(BitmapDescriptorFactory.fromBitmap(param.getBitmap()))
						.anchor(0.12f, 0.28f));
				if (m != null) {
					m.showInfoWindow();
				}
			}
		}
	}

	/**
	 * Great-circle distance on a sphere (haversine).
	 */
	public static class DistanceCalculator {

		/**
		 * Mean Earth radius in metres. With it, one degree of latitude along a meridian comes to
		 * about 111,195 m.
		 */
		private static final double Radius = 6371000;// radius in meters

		public static double CalculationByDistance(LatLng StartP, LatLng EndP) {
			// Řešení formulí pro výpočet vzdálenosti pro 2 body na kulovém teleso
			double lat1 = StartP.latitude;
			double lat2 = EndP.latitude;
			double lon1 = StartP.longitude;
			double lon2 = EndP.longitude;
			double dLat = Math.toRadians(lat2 - lat1);
			double dLon = Math.toRadians(lon2 - lon1);
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
					Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
							Math.sin(dLon / 2) * Math.sin(dLon / 2);
			// Central angle in radians, from the haversine term a (0 for identical points, 1 for
			// antipodal points).
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			return Radius * c; // Result in meters
		}
	}

	/*
	 * Counts specific id for map marker according to its coordinates
	 * @param lat   latitude of marker
	 * @param lng   longitude of marker
	 * @return id rounded to five decimal places
	 */
	public static Double countUniqueId(double lat, double lng) {
		// Builds the key used in startEndMarkers from the marker coordinates.
		double id = lat + lng; // temporarily add them
		// For example, lat 50 and lng 14 give id = 64, then 64 * 65 * 0.5 + 1,400,000 = 1,402,080,
		// divided by 100000 = 14.0208.
		id = Math.round(id * (1 + id) * 0.5 + lng * 100000) / 100000.0; //same idea as Cantor pairing function
		return id;
	}

	/*
	 * Returns color for a point in trace, the higher the speed is the closer to red it will be
	 * @rychlost  speed value for position in database
	 * @maxSpeed  maximum value of speed in that trace
	 * @return a color number for this point
	 */
	public static int findPointColor(int rychlost, double maxSpeed) {
		//find out where rychlost is in that range (0-1)
		double rychlostPtr = (double) rychlost / maxSpeed; //double division
		// Speed as a fraction of maxSpeed. Negative fractions, and NaN when maxSpeed is 0, are
		// raised to 0. After the inversion below, 0 means top speed and 1 means standing still.
		if (rychlostPtr < 0 || Double.isNaN(rychlostPtr)) {
			rychlostPtr = 0;
		}

		//subtract from 1
		rychlostPtr = 1 - rychlostPtr; //if rychlost = maxSpeed, colour is red. If rychlost = 0, colour is green.

		//Count three color values
		double R, G, B = 0;
		//blue stays 0, only R and G affect the colour
		R = 1.5 - rychlostPtr;
		// Red is full up to half speed and then falls linearly: fraction 0 gives R = 1, 0.5 gives
		// R = 1, and 1 gives R = 0.
		if (R > 1) {
			R = 1;
		} else {
			R = 2 * (R - 0.5);
		}
		// Green rises linearly up to half speed: fraction 0 gives G = 0, 0.5 gives G = 1, and 1
		// gives G = 1. So top speed is red, half speed is yellow and standing still is green.
		if (rychlostPtr + 0.5 > 1) {
			G = 1;
		} else {
			G = 2 * rychlostPtr;
		}
		return Color.argb(255, (int) (255 * R), (int) (255 * G), (int) (255 * B));
	}


	/**
	 * Draws a traffic route from 2D array of two traffic lines, colored by traffic condition
	 * (red, yellow, green, gray, clear)
	 *
	 * @param map               source map where it will be drawn
	 * @param coords            two lines of the route
	 * @param trafficStatus1    condition of the line coords[1]
	 * @param trafficStatus2    condition of the line coords[0]
	 */
	public static void drawTrafficRoute(GoogleMap map, LatLng[][] coords, double trafficStatus1, double trafficStatus2) {
		// A null from makeDoubleLinesFromLine means no route could be built, and nothing is drawn.
		if (coords == null) {
			return; //route couldn't be calculated
		}
		// trafficStatus2 colours coords[0] and trafficStatus1 colours coords[1], as the parameter
		// docs state.
		PolylineOptions p1 = new PolylineOptions().color(getColorFromStatus(trafficStatus2)).width(KJPda.convertToDp(3)).add(coords[0]);
		PolylineOptions p2 = new PolylineOptions().color(getColorFromStatus(trafficStatus1)).width(KJPda.convertToDp(3)).add(coords[1]);
		map.addPolyline(p2);
		map.addPolyline(p1);
	}

	/**
	 * Helper method, will return a color based on traffic condition
	 *
	 * @param trafficStatus condition multiplied by nine into index of the color table,
	 * or color gray or clear if trafficStatus equals -1 or -2
	 * @return generated color
	 */
	public static int getColorFromStatus(double trafficStatus) {
		// Status 0 to 1 maps onto the ten colours table entries, from red to green. For example,
		// 0.5 gives index 4. The index is capped at 9, and because the last two table entries are
		// equal, statuses from 8/9 upward draw the same green.
		double calculatedColor = (int) (trafficStatus * 9); //index into the color table
		if (calculatedColor > 9) {
			calculatedColor = 9; //maximum index
		}
		if (calculatedColor < -2) {
			calculatedColor = -2; //minimum
		}
		// The exact values -1 and -2 are checked against the raw status, not against the index.
		if (trafficStatus == -1) { //traffic status not found
			return Color.argb(65, 0, 0, 0); //-> draw gray color (single line)
		}
		if (trafficStatus == -2) {
			return Color.argb(0, 255, 255, 255); //-> draw clear color (single line)
		}

		return colors[(int) calculatedColor];
	}


	/**
	 * List convenience overload that delegates to the array version.
	 */
	public static LatLng[][] makeDoubleLinesFromLine(List<LatLng> coords, double lineWidth) {
		LatLng[] temp = new LatLng[coords.size()];
		return makeDoubleLinesFromLine(coords.toArray(temp), lineWidth);
	}

	/**
	 * Converts current array of route, into array, that contains two separated lines of that route
	 *
	 * @param coords     received list of LatLng points (route that will be converted)
	 * @param lineWidth  converted line's width
	 * @return 2D array with new two lines
	 */
	public static LatLng[][] makeDoubleLinesFromLine(LatLng[] coords, double lineWidth) {
		//direction vector = ( kv=p2x-p1x, ks=p2y-p1y )
		//normal vector = (-ks, kv)
		//new point = old_point +- r*normal_vector
		if (coords.length < 2) {
			// A route with fewer than two points has no direction, and callers get null.
			return null;
		}
		LatLng[][] retCoords = new LatLng[2][];
		List<LatLng> left = new ArrayList<LatLng>();
		List<LatLng> right = new ArrayList<LatLng>();

		LatLng prev = coords[0];
		LatLng now = coords[1];
		// Offset scales relative to segment length, with separate factors for latitude (0.65) and
		// longitude (1.6), so the offset stays proportional to lineWidth whatever the segment
		// length.
		double k1 = lineWidth/ DistanceCalculator.CalculationByDistance(prev, now) * 0.65;
		double k2 = lineWidth/ DistanceCalculator.CalculationByDistance(prev, now) * 1.6;
		double kv = now.longitude - prev.longitude; //direction vector
		double ks = now.latitude - prev.latitude;
		// The offset is along the normal (-dLat, dLon) of the segment. Left adds it and right
		// subtracts it, which puts the two lines on opposite sides.
		double offsetY = k1 * kv;
		double offsetX = k2 * ks;
		left.add(new LatLng(prev.latitude - offsetY, prev.longitude + offsetX));
		right.add(new LatLng(prev.latitude + offsetY, prev.longitude - offsetX));
		LatLng leftEnd = new LatLng(now.latitude - offsetY, now.longitude + offsetX);
		LatLng rightEnd = new LatLng(now.latitude + offsetY, now.longitude - offsetX);

		// Each interior point joins the offset segment before it to the offset segment after it.
		for (int i = 1; i < coords.length - 1; ++i) {
			LatLng next = coords[i+1];

			k1 = lineWidth / DistanceCalculator.CalculationByDistance(now, next) * 0.65;
			k2 = lineWidth/ DistanceCalculator.CalculationByDistance(now, next) * 1.6;
			kv = next.longitude - now.longitude; //direction vector
			ks = next.latitude - now.latitude;
			offsetY = k1 * kv;
			offsetX = k2 * ks;
			LatLng leftStart = new LatLng(now.latitude - offsetY, now.longitude + offsetX);
			LatLng rightStart = new LatLng(now.latitude + offsetY, now.longitude - offsetX);

			// Bisector formation
			LatLng mid = new LatLng((leftEnd.latitude + leftStart.latitude)/2.0,
					(leftEnd.longitude + leftStart.longitude)/2.0); //middle point
			// Distance in metres from the corner point to the midpoint of the two left offset
			// points.
			double dist = DistanceCalculator.CalculationByDistance(mid, now);
			// Bisector line length (distance between middle point and congruent point)
			// Point, where we handle close angle problems, at least 1 meter
			if (dist > 1) {
				// Converts that distance into a scale factor. For example, lineWidth 5 and dist
				// 2.5 give 4. Gaps of 1 m or less are forced to 100, which takes the two-point
				// path below.
				dist = lineWidth * lineWidth/(dist * dist);
			} else {
				dist = 100;
			}

			// For a small factor, one mitred point is placed along the bisector, mirrored for the
			// right line. Otherwise both offset endpoints are kept, so sharp angles do not throw
			// the point far away.
			if (dist < 6) {
				left.add(new LatLng(now.latitude - (now.latitude - mid.latitude) * dist,
						now.longitude - (now.longitude - mid.longitude) * dist)); //congruent point
				right.add(new LatLng(now.latitude + (now.latitude - mid.latitude) * dist,
						now.longitude + dist * (now.longitude - mid.longitude)));
			} else {
				left.add(leftEnd);
				left.add(leftStart);
				right.add(rightEnd);
				right.add(rightStart);
			}

			// The end offsets of the current segment become the previous-segment ends for the next
			// corner.
			leftEnd = new LatLng(next.latitude - offsetY, next.longitude + offsetX);
			rightEnd = new LatLng(next.latitude + offsetY, next.longitude - offsetX);
			now = next;
		}
		// Each output line holds the start offset, one or two points per interior point, and the
		// final end offset.
		left.add(leftEnd);
		right.add(rightEnd);

		retCoords[0] = new LatLng[left.size()];
		retCoords[1] = new LatLng[right.size()];
		left.toArray(retCoords[0]);
		right.toArray(retCoords[1]);

		return retCoords;
	}

	/**
	 * Creates base64 representation of images, for embedding in HTML
	 *
	 * @param context   Context for translation
	 * @param vozidlo   Object for data (top line)
	 * @param place     Data - place in popup
	 * @param date      Data - date in popup
	 * @param speed     Data - speed in popup
	 * @param driver    Data - driver in popup
	 * @return base64 representation of image
	 */
	public static String getVehiclePopupBase64(Context context, String vozidlo, String place, String date, String speed, String driver) {
		// Fixed 260 x 90 px card with a 20 px blue header, so all text sizes and offsets are raw
		// pixels. Labels sit at x = 30 (up to 100 px) and values at x = 105 (up to 120 px).
		Bitmap bm = Bitmap.createBitmap(260, 90, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bm);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor("#213F5E"));

		can.drawRect(0, 0, 260, 20, paint);

		TextPaint color = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		color.setColor(Color.WHITE);
		color.setTextSize(14);
		can.drawText(TextUtils.ellipsize(vozidlo, color, 225, TextUtils.TruncateAt.END).toString(), 30, 15, color); //header

		paint.setColor(Color.parseColor("#FFFFFF"));
		can.drawRect(0, 20, 260, 90, paint);

		color.setTextSize(12);
		color.setColor(Color.parseColor("#444444"));

		int wwidth = 100;

		can.drawText(TextUtils.ellipsize(context.getString(R.string.place) + ":", color, wwidth, TextUtils.TruncateAt.END).toString(), 30, 35, color); //labels
		can.drawText(TextUtils.ellipsize(context.getString(R.string.date) + ":", color, wwidth, TextUtils.TruncateAt.END).toString(), 30, 50, color);
		can.drawText(TextUtils.ellipsize(context.getString(R.string.speed) + ":", color, wwidth, TextUtils.TruncateAt.END).toString(), 30, 65, color);
		can.drawText(TextUtils.ellipsize(context.getString(R.string.driver) + ":", color, wwidth, TextUtils.TruncateAt.END).toString(), 30, 80, color);

		color.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		wwidth = 120;

		can.drawText(TextUtils.ellipsize(place, color, wwidth, TextUtils.TruncateAt.END).toString(), 105, 35, color); //last position
		can.drawText(TextUtils.ellipsize(date, color, wwidth, TextUtils.TruncateAt.END).toString(), 105, 50, color); //date of last position
		can.drawText(TextUtils.ellipsize(speed, color, wwidth, TextUtils.TruncateAt.END).toString(), 105, 65, color); //speed of last position
		can.drawText(TextUtils.ellipsize(driver, color, wwidth, TextUtils.TruncateAt.END).toString(), 105, 80, color); //driver

		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 is ignored.
		bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);  //compress

		byte[] b = byteArrayBitmapStream.toByteArray();  //store into byte array , save it into base64 string

		// Base64.DEFAULT inserts line breaks into the output.
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	//animation, init
	static int startX = KJPda.convertToDp(38);
	/**
	 * Shared layout state for the warning animation. It is set at class load in declaration order
	 * (startXDown and startYDown depend on the fields above them) and overwritten by every
	 * drawBigMarker call.
	 */
	static int startY = KJPda.convertToDp(11);
	static int width = KJPda.convertToDp(350);
	static int height = KJPda.convertToDp(30);
	static int startXDown = startX + KJPda.convertToDp(5);
	static int startYDown = startY + height;
	static int widthDown = width - (startXDown - startX);
	static int heightDown = startXDown + KJPda.convertToDp(100);
	static int stepByY = 20;
	static int marginTop = KJPda.convertToDp(20);
	static int marginLeft = KJPda.convertToDp(20);

	/**
	 * Context last passed to drawBigMarker. AnimationTask reads its strings from it.
	 */
	static Context mapContext;

	/**
	 * One paint shared by drawBigMarker and every AnimationTask frame. Its colour is changed
	 * before each draw.
	 */
	static TextPaint color = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

	/**
	 * Marker the animation updates. It is set by drawBigMarker and by onPostExecute when a marker
	 * is added there.
	 */
	public static Marker m;

	/**
	 * Keeps the runnable rescheduling itself every 300 ms while true.
	 */
	public static boolean running;

	/**
	 * Starts as an unexecuted instance so that the first tick has a task to cancel.
	 */
	public static AnimationTask animationTask = new AnimationTask();

	/**
	 * Bound to the main looper, so posted runnables run on the UI thread.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());

	/**
	 * The current self-rescheduling tick. drawBigMarker removes it before replacing it.
	 */
	public static Runnable runnable;
}
