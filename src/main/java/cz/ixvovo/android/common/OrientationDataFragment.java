/*
 * Holds screen state that must survive configuration changes such as rotation. Because the
 * fragment is retained, its flags for the chosen map tab, the shown windows and per-vehicle window
 * visibility stay in memory while the activity is recreated.
 */
package cz.ixvovo.android.common;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class OrientationDataFragment extends Fragment {

    private boolean isTabMapChosen;
    private boolean isShowedWindow;

    private boolean showWindowDeparture;
    private boolean showWindowArrival;

    private int vozidloID;

    private Map<Integer, Boolean> map;

    @Override

    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // The map exists only after onCreate, so setVozidloID and getVozidloID need the fragment
        // to have been created first.
        this.map = new HashMap<>();
    }

    public void setMapChosen(boolean mapChosen) {
        this.isTabMapChosen = mapChosen;
    }

    public boolean isTabMapChosen(){
        return this.isTabMapChosen;
    }

    public void setShowedWindow(boolean showed) {
        this.isShowedWindow = showed;
    }

    public boolean isShowedWindow(){
        return this.isShowedWindow;
    }

    public void setVozidloID(int id, boolean showed){
        this.map.put(id, showed);
    }

    /**
     * A vehicle id that was never stored reads as false.
     */
    public boolean getVozidloID(int id){
        if (this.map.get(id) == null){
            return false;
        }

        return this.map.get(id);
    }

    public boolean isShowWindowDeparture() {
        return showWindowDeparture;
    }

    public boolean isShowWindowArrival() {
        return showWindowArrival;
    }

    public void setShowWindowDeparture(boolean showWindowDeparture) {
        this.showWindowDeparture = showWindowDeparture;
    }

    public void setShowWindowArrival(boolean showWindowArrival) {
        this.showWindowArrival = showWindowArrival;
    }
}
