/*
 * Holds the app's settings as a single enum instance over the application's default
 * SharedPreferences. Getters return fixed defaults for missing keys: false, "", 0, or 500 for
 * traffic distance. Every setter goes through one shared editor and commits at once. Favourite
 * vehicles and traffic distance are stored per user by appending the value under "userNameSave" to
 * the key, and favourites are kept as a Gson JSON list.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.model.Pozice;

import java.lang.reflect.Type;
import java.util.ArrayList;

public enum SharedSettingsHelper {
    /**
     * Built on first access, which needs KJPda.getApplication() to return a usable context by
     * then.
     */
    INSTANCE;
    /**
     * The TypeToken keeps the generic element type, so Gson rebuilds Integer elements rather than
     * its default number type.
     */
    private final static Type MAP_TYPE = new TypeToken<ArrayList<Integer>>() {
    }.getType();

    private SharedPreferences settings;
    /**
     * Reused for every write. commit() writes synchronously, and its boolean result is ignored.
     */
    private SharedPreferences.Editor editor;

    private SharedSettingsHelper() {
        settings = PreferenceManager.getDefaultSharedPreferences(KJPda.getApplication());
        editor = settings.edit();
    }

    /**
     * Reads the default preferences of the given context rather than the cached instance.
     */
    public Boolean getValueBoolean(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public Boolean getValueBoolean(String key) {
        return settings.getBoolean(key, false);
    }

    /**
     * Unlike getValueBoolean, a missing key reads as true.
     */
    public Boolean getValueBooleanTrue(String key) {
        return settings.getBoolean(key, true);
    }

    public void saveValueBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveValueString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getValueString(String key) {
        return settings.getString(key, "");
    }

    public Integer getValueInt(String key) {
        return settings.getInt(key, 0);
    }

    public void saveValueInt(String key, Integer value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public long getValueLong(String key) {
        return settings.getLong(key, 0);
    }

    public void saveValueLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    public void saveSpeedMidRange(int value) {
        editor.putInt("speedMidRange", value);
        editor.commit();
    }

    public void saveSpeedMaxRange(int value) {
        editor.putInt("speedMaxRange", value);
        editor.commit();
    }

    public void saveTimeInactiveMid(int value) {
        // Logged at error level on every save.
        Log.e("PosledniDatum", "time inactive mid: " + value);
        editor.putInt("timeInactiveMid", value);
        editor.commit();
    }

    public void saveTimeInactiveMax(int value) {
        Log.e("PosledniDatum", "time inactive max: " + value);
        editor.putInt("timeInactiveMax", value);
        editor.commit();
    }

    public int getSpeedMidRange() {
        return settings.getInt("speedMidRange", 0);
    }

    public int getSpeedMaxRange() {
        return settings.getInt("speedMaxRange", 0);
    }

    public int getTimeInactiveMid() {
        return settings.getInt("timeInactiveMid", 0);
    }

    public int getTimeInactiveMax() {
        return settings.getInt("timeInactiveMax", 0);
    }

    public void saveLastPositionForVehicle(int idVehicle, Pozice poloha) {
    }

    public boolean isLaunched() {
        return settings.getBoolean("launched", false);
    }

    public void setLaunched(boolean lauched) {
        editor.putBoolean("launched", lauched);
        editor.commit();
    }

    /**
     * Adding does not check for an existing entry, so marking a vehicle twice stores its id twice.
     * The cast makes remove() delete by value, not by list index; un-marking removes every copy.
     */
    public void setFavouriteVehicle(int idVehicle, boolean isFavourite) {
        // Works on the current user's list, and the whole list is written back afterwards.
        ArrayList<Integer> favourites = getFavouriteVehiclesForUser();
        if (isFavourite)
            favourites.add(idVehicle);
        else
            while (favourites.remove((Integer) idVehicle)) ;
        saveFavouriteVehiclesForUser(favourites);
    }

    private void saveFavouriteVehiclesForUser(ArrayList<Integer> favourites) {
        Gson gson = new Gson();

        String json = gson.toJson(favourites);
        // With no saved user name the key suffix is empty, so all such cases share a single list.
        editor.putString("favouritesVehiclesFor" + settings.getString("userNameSave", ""), json);
        editor.commit();
    }

    public ArrayList<Integer> getFavouriteVehiclesForUser() {
        // A missing key gives null JSON. Gson returns null for that, and the method turns it into
        // an empty list, so callers never get null.
        String favouritesJson = settings.getString("favouritesVehiclesFor" + settings.getString("userNameSave", ""), null);
        Gson gson = new Gson();
        ArrayList<Integer> favourites = gson.fromJson(favouritesJson, MAP_TYPE);
        return favourites == null ? new ArrayList<Integer>() : favourites;
    }

    public int getTrafficDistanceForUser() {
        // A missing key gives 500, and the key is per user in the same way as favourites.
        return settings.getInt("trafficDistanceFor" + settings.getString("userNameSave", ""), 500);
    }

    public void setTrafficDistanceForUser(int distance) {
        editor.putInt("trafficDistanceFor" + settings.getString("userNameSave", ""), distance);
        editor.commit();
    }
}
