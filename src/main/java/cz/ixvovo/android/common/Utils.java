/*
 * Static helpers for an Android app that keep the session id in the default shared preferences,
 * clear the local content-provider tables, parse and format server time strings in UTC, lock
 * screen rotation on phones, and build vehicle marker and action-bar icons. The icon builders
 * stack drawables in a fixed order: a base, a status ring tinted by vehicle state and position
 * age, the vehicle icon (downloaded bytes or a built-in pictogram), a frame, and, for running
 * trips, a speed badge whose tint and glyph come from thresholds in SharedSettingsHelper. Every
 * formatting method shares one static SimpleDateFormat, so each call sets its pattern before
 * formatting. Two traffic helpers map a ratio onto the same ten-step grade scale, one as text and
 * one as a drawable id.
 */
package cz.ixvovo.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.model.AkceTyp;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.AlertMeta;
import cz.ixvovo.android.provider.ChatMeta;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.provider.UsekyBodyMeta;
import cz.ixvovo.android.provider.UsekyMeta;
import cz.ixvovo.android.provider.VozidloMeta;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    public static final String TAG = "Utils";

    /**
     * Key under which the session id is stored in the default SharedPreferences, read by
     * getSessionId and written by saveSessionId.
     */
    public static final String PREFS_SESSION_ID = "sessionId";
    /**
     * Shared formatter with an empty pattern; every caller applies its own pattern first, and
     * since every method that touches it sets UTC, output is always in UTC.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("", Locale.US);

    static{
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Follows the default locale, so a device set to a locale that uses a comma returns ','
     * instead of '.'.
     */
    public static char getDecimalSeparator() {
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        return dfs.getDecimalSeparator();
    }

    public static void hideKeyboard(Activity activealt) {
        // Hiding needs the window token of the focused view, so without an activity or a focused
        // view nothing is done.
        if (activealt != null && activealt.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activealt.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activealt.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void logMapShow(int[] positionIDs, AkceTyp typ) {
        // An empty id array returns before any background task is created.
        if (positionIDs.length == 0) {
            return;
        }

        AsyncTask<Void, Void, Void> a = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };
        a.execute();
    }


    /**
     * Reads versionCode of this app's own package; a NameNotFoundException is rethrown unchecked,
     * so callers never handle a checked exception.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String saveSessionId(String newSessionID, Context context) {
        // The stored value defaults to "" when no id has been saved, so the first non-empty id
        // always reaches the write branch.
        String oldSessionID = getSessionId(context);
        if (oldSessionID.equals(newSessionID)) {
            return oldSessionID;
        } else {
            // commit() writes synchronously on the calling thread; when the id is unchanged the
            // write is skipped entirely.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFS_SESSION_ID, newSessionID).commit();
            return newSessionID;
        }
    }

    public static String getSessionId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_SESSION_ID, "");
    }

    /**
     * Clears each local table through its meta helper's deleteAll, one after another; nothing
     * groups them, so a failure part way leaves the tables after it untouched.
     */
    public static void wipeDB(Context context){
        SeznamMeta.deleteAll(context.getContentResolver());
        AlertMeta.deleteAll(context.getContentResolver());
        VozidloMeta.deleteAll(context.getContentResolver());
        TrasyMeta.deleteAll(context.getContentResolver());
        KomunikaceMeta.deleteAll(context.getContentResolver());
        UsekyMeta.deleteAll(context.getContentResolver());
        UsekyBodyMeta.deleteAll(context.getContentResolver());
        HlaseniMeta.deleteAll(context.getContentResolver());
        ChatMeta.deleteAll(context.getContentResolver());
    }

    public static int getYear(String datumOd) {
        // Null or empty input yields 0; otherwise the first token after turning '-', ':' and '.'
        // into spaces is parsed, so a string starting with the year returns that year, and a
        // non-numeric first token throws NumberFormatException.
        if (datumOd != null && !datumOd.isEmpty()) {
            String[] time = datumOd.replace("-", " ").replace(":", " ").replace(".", " ").split(" ");
            return Integer.valueOf(time[0]);
        }
        return 0;
    }

    /**
     * Parses a string shaped like "yyyy-MM-dd HH:mm:ss.SSS" by turning every separator into a
     * space and reading tokens by position: 0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second; a
     * seventh token (milliseconds) hits the default branch and is ignored.
     */
    public static Date getDate(String serverDate) {
        if (serverDate == null) {
            // A null input returns the current moment instead of failing.
            return new Date();
        }
        String[] time = serverDate.replace("-", " ").replace(":", " ").replace(".", " ").split(" ");
        // The calendar starts at the current time, so fields whose tokens are missing keep their
        // current values; a string with only three tokens gets today's clock time, and the
        // milliseconds always stay those of the moment of the call.
        GregorianCalendar calendar = new GregorianCalendar();
        //nastaveni casu podle serveru
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < time.length; i++) {
            switch (i) {
                case 0:
                    calendar.set(Calendar.YEAR, Integer.valueOf(time[i]));
                    break;
                case 1:
                    // Calendar months are zero-based, so a month token of 1 becomes 0.
                    calendar.set(Calendar.MONTH, Integer.valueOf(time[i]) - 1);
                    break;
                case 2:
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(time[i]));
                    break;
                case 3:
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[i]));
                    break;
                case 4:
                    calendar.set(Calendar.MINUTE, Integer.valueOf(time[i]));
                    break;
                case 5:
                    calendar.set(Calendar.SECOND, Integer.valueOf(time[i]));
                    break;
                default:
                    break;
            }
        }
        return calendar.getTime();
    }

    public static String getCorrectTime(String wantedFormat, String stringDate) {
        // The parsed value is interpreted as UTC by getDate, and the formatter is already UTC, so
        // the output shows the server's clock time in the requested pattern.
        sdf.applyPattern(wantedFormat);
        return sdf.format(getDate(stringDate));
    }

    /**
     * Formats the instant as UTC wall-clock time, without any local offset.
     */
    public static String getTimeForGraph(String wantedFormat, Date date) {
        sdf.applyPattern(wantedFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Shifts the instant by the local offset before formatting in UTC, so the resulting text shows
     * the device's local wall-clock time.
     */
    public static String getTimeForServer(String wantedFormat, Date date) {
        sdf.applyPattern(wantedFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(getTimeWithTimezoneAndSavings(date));
    }

    /**
     * Adds the default zone's raw offset, plus the DST saving when the date falls in daylight
     * time; for a zone one hour ahead of UTC with a one-hour saving, a summer date gains 7,200,000
     * ms and a winter date 3,600,000 ms.
     */
    public static long getTimeWithTimezoneAndSavings(Date date) {
        if (TimeZone.getDefault().inDaylightTime(date)) {
            return date.getTime() + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
        } else {
            return date.getTime() + TimeZone.getDefault().getRawOffset();
        }
    }

    /**
     * Only phones are forced to portrait; on tablets the orientation request is left as it is,
     * which unlockScreenRotation mirrors.
     */
    public static void lockScreenRotation(Activity activity) {
        /* nechceme zamykat rotaci obrazovky, pro vybrebe na tabletu */
        if(!KJPda.isTablet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void unlockScreenRotation(Activity activity) {
        /* nechceme zamykat rotaci obrazovky, pro vybrebe na tabletu */
        if(!KJPda.isTablet()) {
            // Clears the fixed request first, then hands orientation back to the sensor; tablets
            // skip both calls, matching lockScreenRotation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public static String getTrafficStatusText(double statusRatio) {
        // The ratio is scaled to 0..9 and truncated, so 0.5 gives 4.5, then 4, then "3"; values
        // above 1 are capped at 9, a ratio of 0.1 or less (and NaN) gives 0, and ratios low enough
        // to reach -1 or less fall to "?".
        Double result = statusRatio * 9;
        if (result > 9) {
            result = Double.valueOf(9);
        }
        switch (result.intValue()) {
            case 0:
                return("5");
            case 1:
                return("4-5");
            case 2:
                return("4");
            case 3:
                return("3-4");
            case 4:
                return("3");
            case 5:
                return("2-3");
            case 6:
                return("2");
            case 7:
                return("1-2");
            case 8:
                return("1");
            case 9:
                return("1");
            default:
                return("?");
        }
    }

    // Draws the icon into the middle third of a transparent bitmap of the given size
    public static Drawable getIcon(Context context, byte[] iconData, int width, int height)
    {
        // The destination rectangle runs from a third to 0.66 of each side; for a 90 by 90 target
        // that is 30 to 59.4, so the icon fills the middle region and the rest stays transparent.
        Bitmap bitmapSource = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmapSource, new Rect(0, 0, bitmapSource.getWidth(), bitmapSource.getHeight()), new RectF(resultBitmap.getWidth() / 3, resultBitmap.getHeight() / 3, (float) (resultBitmap.getWidth() * 0.66), (float) (resultBitmap.getHeight() * 0.66)), null);
        return new BitmapDrawable(context.getResources(), resultBitmap);
    }

    /**
     * Builds a map marker from stacked layers, bottom first: base, status ring, a second fixed
     * layer, vehicle icon, a frame, then either a single closing layer for an ended trip or a
     * speed badge pair for a running one.
     */
    public static LayerDrawable createLayerListVariant5(Context context, Vozidlo vozidlo, Pozice pozice) {
        Drawable[] layers;
        // An ended trip gets six layers and no speed badge, because the speed of a finished trip
        // is not shown.
        if (pozice.Ukoncena) {
            layers = new Drawable[6];

            layers[0] = context.getResources().getDrawable(R.drawable.layer3);

            layers[1] = setDrawableColorRing(context, vozidlo, pozice, true);

            layers[2] = context.getResources().getDrawable(R.drawable.layer5);

            if (vozidlo.IkonaData != null && vozidlo.IkonaData.length > 0) {
                // The downloaded icon is drawn at the base layer's intrinsic size, so it lines up
                // with the other layers and sits in their middle region via getIcon.
                layers[3] = getIcon(context, vozidlo.IkonaData, layers[0].getIntrinsicWidth(), layers[0].getIntrinsicHeight());
                Log.d("IkonaData", "jsou, stahnutej obrazek");
            } else {
                layers[3] = setPiktogram(context, vozidlo.IkonaTyp, "#000000");
                Log.d("IkonaData", "defaultni obrazek");
            }
            layers[4] = context.getResources().getDrawable(R.drawable.layer24);

            layers[5] = context.getResources().getDrawable(R.drawable.layer25);
        } else {

            // A running trip adds two layers: a tinted badge background at index 5 and a tinted
            // speed glyph at index 6.
            layers = new Drawable[7];

            layers[0]= context.getResources().getDrawable(R.drawable.layer3);

            layers[1] = setDrawableColorRing(context, vozidlo, pozice, true);

            layers[2] = context.getResources().getDrawable(R.drawable.layer5);

            if (vozidlo.IkonaData != null && vozidlo.IkonaData.length > 0) {
                layers[3] = getIcon(context, vozidlo.IkonaData, layers[0].getIntrinsicWidth(), layers[0].getIntrinsicHeight());
                Log.d("IkonaData", "IkonaData - jsou, stahnutej obrazek");
            } else {
                layers[3] = setPiktogram(context, vozidlo.IkonaTyp, "#000000");
                Log.d("IkonaData", "ikonaData - defaultni obrazek");
            }
            layers[4] = context.getResources().getDrawable(R.drawable.layer24);
            int _rychlostStredniHodnota = SharedSettingsHelper.INSTANCE.getSpeedMidRange();
            int _rychlostMaximalniHodnota = SharedSettingsHelper.INSTANCE.getSpeedMaxRange();
            // Speed bands: up to the mid threshold, above it up to the max threshold, and above
            // max; with mid 50 and max 90 a speed of 70 takes the second pair.
            if (pozice.Rychlost <= _rychlostStredniHodnota) {
                layers[5] = setDrawableColor(context,"#0B824B", R.drawable.layer28);
                layers[6] = setDrawableColor(context, "#ffffff", R.drawable.layer29);
            } else if (pozice.Rychlost > _rychlostStredniHodnota && pozice.Rychlost <= _rychlostMaximalniHodnota) {
                layers[5] = setDrawableColor(context,"#DCBD0A", R.drawable.layer28);
                layers[6] = setDrawableColor(context, "#000000", R.drawable.layer30);
            } else if (pozice.Rychlost > _rychlostMaximalniHodnota) {
                // Above max, the vehicle's own limit is consulted only when it is higher than max;
                // with max 90 and limit 130, 100 takes the layer31 pair and 140 the layer32 pair,
                // while with limit 80 every speed above 90 takes the layer31 pair.
                if (_rychlostMaximalniHodnota < vozidlo.RychlostLimit) {
                    if (pozice.Rychlost > vozidlo.RychlostLimit) {
                        layers[5] = setDrawableColor(context, "#FC0806", R.drawable.layer28);
                        layers[6] = setDrawableColor(context, "#ffffff", R.drawable.layer32);
                    } else {
                        layers[5] = setDrawableColor(context, "#FDA70A", R.drawable.layer28);
                        layers[6] = setDrawableColor(context, "#000000", R.drawable.layer31);
                    }
                } else {
                    layers[5] = setDrawableColor(context, "#FDA70A", R.drawable.layer28);
                    layers[6] = setDrawableColor(context, "#000000", R.drawable.layer31);
                }
            }
        }

        LayerDrawable layerList = new LayerDrawable(layers);

        return layerList;
    }

    /**
     * Fixed marker dimensions for the driving-style markers in their collapsed and expanded forms.
     */
    public static final int drivingStyleMarkerWidth = 36;
    public static final int drivingStyleMarkerHeight = 36;
    public static final int drivingStyleMarkerExpandedWidth = 260;
    public static final int drivingStyleMarkerExpandedHeight = 128;

    /**
     * Fixed sizes and side margins for track markers, their title area and their expanded form.
     */
    public static final int olTrackMarkersWidth = 50;
    public static final int olTrackMarkersHeight = 60;
    public static final int olTrackMarkersMarginLeft = 30;
    public static final int olTrackMarkersMarginRight = 30;

    public static final int olTrackMarkersTitleWidth = 160;

    public static final int olTrackMarkersExpandedWidth = 220;
    public static final int olTrackMarkersExpandedHeight = 60;

    //OPENLAYERS
    public static final int olVehicleMarkerWidth = 75;
    public static final int olVehicleMarkerHeight = 72;

    /**
     * Returns only the speed glyph, falling back to layer25 when no band matches, for example for
     * a negative speed.
     */
    public static Drawable setDrawableColorSpeed(Context context, String color, Vozidlo vozidlo, Pozice pozice) {
        Drawable _drawable;

        _drawable = context.getResources().getDrawable(R.drawable.layer25);

        int _rychlostStredniHodnota = SharedSettingsHelper.INSTANCE.getSpeedMidRange();
        int _rychlostMaximalniHodnota = SharedSettingsHelper.INSTANCE.getSpeedMaxRange();
        if (pozice.Rychlost >= 0 && pozice.Rychlost <= _rychlostStredniHodnota)
            _drawable = context.getResources().getDrawable(R.drawable.layer29);
        else if (pozice.Rychlost > _rychlostStredniHodnota && pozice.Rychlost <= _rychlostMaximalniHodnota)
            _drawable = context.getResources().getDrawable(R.drawable.layer30);
        else if(pozice.Rychlost > _rychlostMaximalniHodnota && pozice.Rychlost <= vozidlo.RychlostLimit)
            _drawable = context.getResources().getDrawable(R.drawable.layer31);
        else if(pozice.Rychlost > vozidlo.RychlostLimit)
            _drawable = context.getResources().getDrawable(R.drawable.layer32);
        return _drawable;
    }


    private static Drawable setDrawableColor(Context context, String color, int g) {
        // mutate() gives this drawable its own state, so the colour filter does not tint every
        // other use of the same resource.
        Drawable drawable = context.getResources().getDrawable(g).mutate();
        // SRC_ATOP paints the colour only where the drawable already has pixels, keeping its shape
        // and transparency.
        drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * The driving flag picks layer4 for map markers and layer2 for the action bar; the ring tint
     * then encodes vehicle state and how old the position is.
     */
    private static Drawable setDrawableColorRing(Context context, Vozidlo vozidlo, Pozice pozice, boolean driving) {
        Drawable drawable;

        if (driving) {
            drawable = context.getResources().getDrawable(R.drawable.layer4).mutate();
        } else {
            drawable = context.getResources().getDrawable(R.drawable.layer2).mutate();
        }

        // vozidlo není v provozu, šedý kruh
        if (vozidlo.Stav != Vozidlo.StavVozidla.Aktivni.ordinal()) {
            drawable.setColorFilter(Color.parseColor("#70716F"), PorterDuff.Mode.SRC_ATOP);
        } else if (pozice != null) {
            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                // The position time is parsed with the exact pattern below; a string that does not
                // match ends in the catch, and the ring stays untinted.
                Date serverCasUTC = spf.parse(pozice.Datum);
                long difference = System.currentTimeMillis() - serverCasUTC.getTime();
                if (pozice != null) {
                    // An ended trip gets its own tint before any age check, so age does not matter
                    // for it.
                    if (pozice.Ukoncena) {
                        drawable.setColorFilter(Color.parseColor("#0A94FB"), PorterDuff.Mode.SRC_ATOP);
                        Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " modry kruh");
                    } else if (difference <= SharedSettingsHelper.INSTANCE.getTimeInactiveMid()  * 60 * 1000) {
                        Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " zeleny kruh");
                        drawable.setColorFilter(Color.parseColor("#00652D"), PorterDuff.Mode.SRC_ATOP);
                    } else if (difference > SharedSettingsHelper.INSTANCE.getTimeInactiveMid() * 60 * 1000 && difference <= SharedSettingsHelper.INSTANCE.getTimeInactiveMax() * 60 * 1000) {
                        Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " oranzovy kruh");
                        drawable.setColorFilter(Color.parseColor("#FDDD28"), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " cerveny kruh");
                        drawable.setColorFilter(Color.parseColor("#E10000"), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            } catch (ParseException ex) {
                Log.e("BindPositionToCar", "datum error", ex);
            }
        } else {
            drawable.setColorFilter(Color.parseColor("#70716F"), PorterDuff.Mode.SRC_ATOP);
        }

        return drawable;
    }

    /**
     * Builds the action-bar icon from the vehicle's last position and sets it on the view; a null
     * vehicle leaves the view unchanged.
     */
    public static void setActionBarVehicleIcon(Context context, ImageView imageView, Vozidlo vozidlo, final KJPDARequest.KJPDAListener notifyDataSetChanged) {
        if (vozidlo != null) {
            Log.d("ActivityTabHost", "setVehicleIcon true");

            Drawable[] layers;

            // With no position, or with an ended trip, the top layer is the untinted layer25 and
            // the array has six slots; indexes 5 and 6 are filled before 0 to 4 because the array
            // size depends on this branch.
            if (vozidlo.posledniPozice == null) {
                layers = new Drawable[6];
                layers[5] = context.getResources().getDrawable(R.drawable.layer25).mutate();
            } else if (vozidlo.posledniPozice.Ukoncena) { // trasa ukončena
                layers = new Drawable[6];
                layers[5] = context.getResources().getDrawable(R.drawable.layer25).mutate();
            } else {

                layers = new Drawable[7];

                int _rychlostStredniHodnota = SharedSettingsHelper.INSTANCE.getSpeedMidRange();
                int _rychlostMaximalniHodnota = SharedSettingsHelper.INSTANCE.getSpeedMaxRange();
                // Same speed bands and limit rule as createLayerListVariant5, read from the last
                // position.
                if (vozidlo.posledniPozice.Rychlost <= _rychlostStredniHodnota) {
                    Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " zelena rychlost");
                    layers[5] = setDrawableColor(context, "#0B824B", R.drawable.layer28);
                    layers[6] = setDrawableColor(context, "#ffffff", R.drawable.layer29);
                } else if (vozidlo.posledniPozice.Rychlost > _rychlostStredniHodnota && vozidlo.posledniPozice.Rychlost <= _rychlostMaximalniHodnota) {
                    Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " zluta rychlost");
                    layers[5] = setDrawableColor(context, "#DCBD0A", R.drawable.layer28);
                    layers[6] = setDrawableColor(context, "#000000", R.drawable.layer30);
                } else if (vozidlo.posledniPozice.Rychlost > _rychlostMaximalniHodnota) {
                    if (_rychlostMaximalniHodnota < vozidlo.RychlostLimit) {
                        if (vozidlo.posledniPozice.Rychlost > vozidlo.RychlostLimit) {
                            Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " cervena rychlost");
                            layers[5] = setDrawableColor(context, "#FC0806", R.drawable.layer28);
                            layers[6] = setDrawableColor(context, "#ffffff", R.drawable.layer32);
                        } else {
                            Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " oranzova rychlost");
                            layers[5] = setDrawableColor(context, "#FDA70A", R.drawable.layer28);
                            layers[6] = setDrawableColor(context, "#000000", R.drawable.layer31);
                        }
                    } else {
                        Log.d("BindPositionToCar", "Vozidlo: " + vozidlo.Spz + " - " + vozidlo.Nazev + " oranzova rychlost");
                        layers[5] = setDrawableColor(context, "#FDA70A", R.drawable.layer28);
                        layers[6] = setDrawableColor(context, "#000000", R.drawable.layer31);
                    }
                } else {
                    Log.d("BindPositionToCar", "sem to nesmi skocit");
                }
            }

            // Uses layer1 as the base and the non-driving ring variant, which distinguishes this
            // icon from the map marker built with layer3.
            layers[0] = context.getResources().getDrawable(R.drawable.layer1).mutate();

            layers[1] = setDrawableColorRing(context, vozidlo, vozidlo.posledniPozice, false);

            layers[2] = context.getResources().getDrawable(R.drawable.layer5).mutate();

            Log.d("IkonaTyp", "typ: " + vozidlo.IkonaTyp);
            Log.d("IkonaTyp", "id: " + vozidlo.IkonaID);
            if (vozidlo.IkonaData != null && vozidlo.IkonaData.length > 0) {
                layers[3] = getIcon(context, vozidlo.IkonaData, layers[0].getIntrinsicWidth(), layers[0].getIntrinsicHeight());
            } else {
                layers[3] = setPiktogram(context, vozidlo.IkonaTyp, "#000000");
            }

            layers[4] = context.getResources().getDrawable(R.drawable.layer24).mutate();
            LayerDrawable layerList = new LayerDrawable(layers);

            if(imageView != null) {
                // The old drawable is cleared before the new layer list is set.
                imageView.setImageDrawable(null);
                imageView.setImageDrawable(layerList);
            }

            // When the vehicle has an icon id but no downloaded bytes, the download is started
            // with the listener; this call already drew the built-in pictogram, so the listener is
            // what lets the caller redraw once the data arrives.
            if (vozidlo.IkonaID > 0 && vozidlo.IkonaData == null && notifyDataSetChanged != null) {
                vozidlo.getIkona(notifyDataSetChanged);
            }
        }
    }

    public static Bitmap getBitmapFromDrawable(Drawable draw, int width, int height) {
        // Renders the drawable into a new ARGB bitmap of the given size; setting bounds first is
        // required because a drawable with empty bounds draws nothing, and it also leaves those
        // bounds on the passed drawable.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw.setBounds(0, 0, width, height);
        draw.draw(canvas);

        return bitmap;
    }

    private static Drawable setPiktogram(Context context, int ikonaTyp, String color) {
        // Types 1 to 20 each pick their own resource; any other value keeps the layer6 fallback,
        // which is the same image as type 1.
        Drawable drawable = context.getResources().getDrawable(R.drawable.layer6);
        switch (ikonaTyp) {
            case 1:
                drawable = context.getResources().getDrawable(R.drawable.layer6).mutate();
                break;
            case 2:
                drawable = context.getResources().getDrawable(R.drawable.layer7).mutate();
                break;
            case 3:
                drawable = context.getResources().getDrawable(R.drawable.layer8).mutate();
                break;
            case 4:
                drawable = context.getResources().getDrawable(R.drawable.layer9).mutate();
                break;
            case 5:
                drawable = context.getResources().getDrawable(R.drawable.layer10).mutate();
                break;
            case 6:
                drawable = context.getResources().getDrawable(R.drawable.layer11).mutate();
                break;
            case 7:
                drawable = context.getResources().getDrawable(R.drawable.layer12).mutate();
                break;
            case 8:
                drawable = context.getResources().getDrawable(R.drawable.layer13).mutate();
                break;
            case 9:
                drawable = context.getResources().getDrawable(R.drawable.layer14).mutate();
                break;
            case 10:
                drawable = context.getResources().getDrawable(R.drawable.layer15).mutate();
                break;
            case 11:
                drawable = context.getResources().getDrawable(R.drawable.layer16).mutate();
                break;
            case 12:
                drawable = context.getResources().getDrawable(R.drawable.layer17).mutate();
                break;
            case 13:
                drawable = context.getResources().getDrawable(R.drawable.layer18).mutate();
                break;
            case 14:
                drawable = context.getResources().getDrawable(R.drawable.layer19).mutate();
                break;
            case 15:
                drawable = context.getResources().getDrawable(R.drawable.layer20).mutate();
                break;
            case 16:
                drawable = context.getResources().getDrawable(R.drawable.layer21).mutate();
                break;
            case 17:
                drawable =context.getResources().getDrawable(R.drawable.layer22).mutate();
                break;
            case 18:
                drawable = context.getResources().getDrawable(R.drawable.layer23).mutate();
                break;
            case 19:
                drawable = context.getResources().getDrawable(R.drawable.layer33).mutate();
                break;
            case 20:
                drawable = context.getResources().getDrawable(R.drawable.layer34).mutate();
                break;
        }
        // Every pictogram gets the requested colour; callers in this class always pass black.
        drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);

        return drawable;
    }

    /**
     * Thin wrapper over WebView.evaluateJavascript; as with the WebView call itself, it belongs on
     * the UI thread.
     */
    public static void evaluateJavascript(WebView wv, String expression, ValueCallback<String> resultCallback) {
        wv.evaluateJavascript(expression, resultCallback);
    }

    /**
     * Passing null discards the script's result.
     */
    public static void evaluateJavascript(WebView wv, String expression) {
        wv.evaluateJavascript(expression, null);
    }

    public static void logCallerInfo() {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Takes the frame four places below the top of the current thread's stack; which method
        // that is depends on how many runtime frames come before this method, and stacks with five
        // frames or fewer log a fallback line.
        if (stack.length > 4) {
            final StackTraceElement caller = stack[4];
            Log.d(TAG, "########## CallerInfo - Called from " + caller.getClassName() + "." + caller.getMethodName() +
                    " at line " + caller.getLineNumber());
        } else {
            Log.d(TAG, "########## CallerInfo - No caller information available.");
        }
    }

    public static int getTrafficStatusIcon(double statusRatio) {
        // Uses the same scaling as getTrafficStatusText, so the two must stay in step: 0.5 gives
        // index 4 and the grade-3 drawable, 8 and 9 share the grade-1 drawable, and any index
        // outside 0 to 9 returns policko_stupen_n.
        Double result = statusRatio * 9;
        if (result > 9) {
            result = Double.valueOf(9);
        }
        switch (result.intValue()) {
            case 0:
                return R.drawable.policko_stupen_5;
            case 1:
                return R.drawable.policko_stupen_45;
            case 2:
                return R.drawable.policko_stupen_4;
            case 3:
                return R.drawable.policko_stupen_34;
            case 4:
                return R.drawable.policko_stupen_3;
            case 5:
                return R.drawable.policko_stupen_23;
            case 6:
                return R.drawable.policko_stupen_2;
            case 7:
                return R.drawable.policko_stupen_12;
            case 8:
            case 9:
                return R.drawable.policko_stupen_1;
        }
        return R.drawable.policko_stupen_n;
    }
}
