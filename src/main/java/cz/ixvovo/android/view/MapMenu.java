/*
 * Implements a map toolbar on top of RelativeLayout. After inflation it finds its child buttons,
 * wires them to itself, and forwards clicks and toggle changes to one MapMenuListener.
 * setUpForMode records a MapMenuMode, and that mode later decides which controls appear when the
 * menu toggle is checked; unchecking the toggle hides them all. A Handler created in
 * onFinishInflate drives a map refresh that repeats every 30 seconds from the moment a refresh
 * toggle is pressed on until it goes off. Any child may be missing from the layout, so visibility
 * changes go through setVisibilitySafe.
 */
package cz.ixvovo.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cz.ixvovo.android.R;

public class MapMenu extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Screen contexts the toolbar adapts to; each one selects a different set of visible controls
	 * in setUpForMode and in the menu-toggle branch of onCheckedChanged.
	 */
	public enum MapMenuMode {position, track, traffic, simpleTrack, morePositions, nearestUnitPosition, trafficCustomMap};
	
	private static final String TAG = MapMenu.class.getSimpleName();
	private ImageButton mapMyLocation;
	private ImageButton mapNavigate;	
	private ImageButton toggleLayers;
	/**
	 * These three toggles are public, so code outside this class can read or set their checked
	 * state directly.
	 */
	public ToggleButton mapSearch;
	public ToggleButton drivingStyle;
	public ToggleButton mapRefresh;
	private ToggleButton mapTrafficRefresh;
	private ToggleButton mapTrafficSettings;	
	private ToggleButton toggleFullscreen;
	private ToggleButton toggleMenu;
	private ToggleButton toggleDistance;
	private Button showTrack;
	private Button showPosition;
	private SpeedLegend legend;
	private DistanceSettingsView distanceView;
	private MapMenuListener mListener;
	/**
	 * Null until setUpForMode runs. The menu-toggle branch of onCheckedChanged switches on this
	 * value, so a mode must be set before that toggle is checked.
	 */
	private MapMenuMode mMode;
	/**
	 * Created in onFinishInflate, so the autorefresh methods and delayedAutorefreshingMap need
	 * inflation to have finished first.
	 */
	private Handler mHandler;
	
	/**
	 * Inflation constructor; child views are not yet available here, so all lookups and listener
	 * wiring wait for onFinishInflate.
	 */
	public MapMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Receiver of every user action on the toolbar; each call site checks for null, so the menu
	 * works with no listener set.
	 */
	public interface MapMenuListener{
		public void refreshMap();
		public void navigateToPosition();
		public void search();
		public void stopSearch();
		public void showFullscreen(boolean show);
		public void showTrack();
		public void showPosition();
		public void showMyLocation();
		public void showTraffic(boolean showTraffic);		
		public void toggleMapLayers();
		public void showDrivingStyle(boolean showDrivingStyle);
	}
	/**
	 * Self-rescheduling task that asks the listener to refresh the map and then posts itself again
	 * 30000 ms (30 s) later. It keeps repeating until removeCallbacks removes the pending post.
	 */
	Runnable mHandlerTask = new Runnable()
	{
	     @Override 
	     public void run() { 
	    	 
	    	 if(mListener != null){
	    		 mListener.refreshMap();
	    	 }
	    	 // The repost happens even when no listener is set, so the loop keeps ticking and
	    	 // picks up a listener attached later.
	    	 mHandler.postDelayed(mHandlerTask, 30000);
	     }
	};
	
	/**
	 * Runs the task directly, so the first refresh happens at once on the calling thread and the
	 * 30 s cycle is scheduled from there.
	 */
	void startAutorefreshMap(){		
		if(mHandlerTask!=null){
			mHandlerTask.run();
		}
	}
	
	/**
	 * Removes every pending post of the task, which ends the loop; a refresh that is already
	 * running still finishes and its repost is the one that gets removed only if it has already
	 * been queued.
	 */
	void stopAutorefreshMap(){
		if(mHandler != null && mHandlerTask != null)
			mHandler.removeCallbacks(mHandlerTask);
	}
	
    public void stopAutorefreshingMap(){
    	stopAutorefreshMap();
    }
    
    /**
     * Queues one refresh 30 s from now, which then keeps repeating. Each call adds another pending
     * post, so calling this while a loop is already running gives two refreshes per period until
     * stopAutorefreshMap clears them.
     */
    public void delayedAutorefreshingMap(){
    	mHandler.postDelayed(mHandlerTask, 30000);
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();		
		    mHandler = new Handler();			
			// Every lookup is null-checked because a given layout may leave out any of these
			// controls.
			mapMyLocation = (ImageButton) findViewById(R.id.showMyLocation);
			if(mapMyLocation!=null){
				mapMyLocation.setOnClickListener(this);	
			}			
			toggleLayers = (ImageButton) findViewById(R.id.toggleLayers);
			if(toggleLayers!=null){
				toggleLayers.setOnClickListener(this);
			}			
			mapSearch = (ToggleButton) findViewById(R.id.mapSearch);
			if(mapSearch!=null){
				mapSearch.setOnCheckedChangeListener(this);
			}				
			drivingStyle = (ToggleButton) findViewById(R.id.drivingStyle);
			if(drivingStyle!=null){
				drivingStyle.setOnCheckedChangeListener(this);
			}
			mapNavigate = (ImageButton) findViewById(R.id.mapNavigate);
			if(mapNavigate!=null){
				mapNavigate.setOnClickListener(this);							
			}				
			toggleMenu = (ToggleButton) findViewById(R.id.menuToggle);
			if(toggleMenu!=null){
				toggleMenu.setOnCheckedChangeListener(this);
			}
			showTrack = (Button) findViewById(R.id.showTrack);
			if(showTrack!=null){
				showTrack.setOnClickListener(this);
			}
			showPosition = (Button) findViewById(R.id.showPosition);
			if(showPosition!=null){
				showPosition.setOnClickListener(this);
			}
			toggleFullscreen = (ToggleButton) findViewById(R.id.fullscreenMap);
			if(toggleFullscreen!=null){
				toggleFullscreen.setOnCheckedChangeListener(this);
			}
			mapRefresh = (ToggleButton) findViewById(R.id.refreshMap);
			if(mapRefresh!=null){
				mapRefresh.setOnCheckedChangeListener(this);
			}
			mapTrafficRefresh = (ToggleButton) findViewById(R.id.refreshTrafficMap);
			if(mapTrafficRefresh!=null){
				mapTrafficRefresh.setOnCheckedChangeListener(this);
			}
			mapTrafficSettings = (ToggleButton) findViewById(R.id.mapTrafficSettings);
			if(mapTrafficSettings!=null){
				mapTrafficSettings.setOnCheckedChangeListener(this);
			}
			// The legend is not null-checked here, but setupSpeedLegend dereferences it, so
			// layouts that call that method must contain it.
			legend = (SpeedLegend) findViewById(R.id.speedLegend);			
			distanceView = (DistanceSettingsView)findViewById(R.id.distanceView);
			toggleDistance = (ToggleButton)findViewById(R.id.mapDistanceSettings);
			if(toggleDistance != null){
				// The distance toggle has its own listener, so it only shows or hides distanceView
				// and never reaches onCheckedChanged or the MapMenuListener.
				toggleDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						setVisibilitySafe(distanceView, isChecked?View.VISIBLE:View.GONE);						
					}
				});
			}
	}
	
	public void setMapMenuListener(MapMenuListener listener){
		mListener = listener;
	}
	
	/**
	 * Gives callers the distance panel so they can read or configure it; returns null if the
	 * layout has none.
	 */
	public DistanceSettingsView getDistanceView(){
		return distanceView;
	}

	@Override
	public void onClick(View v) {
		int orientation = getResources().getConfiguration().orientation;		
		switch (v.getId()){
		case R.id.refreshMap:
		case R.id.refreshTrafficMap:
			if(mListener!=null)
				mListener.refreshMap();
		break;	
		case R.id.mapNavigate:
			if(mListener!=null)
				mListener.navigateToPosition();
		break;
		case R.id.showMyLocation:
			if(mListener!=null)
				mListener.showMyLocation();			
		break;
		case R.id.showPosition:
			if(mListener!=null)
				mListener.showPosition();			
		break;
		// Unchecking drivingStyle first fires onCheckedChanged, so if it was checked the listener
		// gets showDrivingStyle(false) before showTrack. If it was already unchecked, no event
		// fires.
		case R.id.showTrack:
			if(drivingStyle!=null){			
				drivingStyle.setChecked(false);
			}
			if(mListener!=null)
				mListener.showTrack();
		break;
		case R.id.toggleLayers:
			if(mListener!= null){
				mListener.toggleMapLayers();
			}
		break;			
		}
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
		// The map and traffic refresh toggles share one autorefresh loop, and both also keep the
		// screen on while it runs.
		if((buttonView.getId() == R.id.refreshMap) || (buttonView.getId() == R.id.refreshTrafficMap)){
			// isPressed separates a user tap from a setChecked call in code. A programmatic
			// setChecked(true) therefore takes the else path: it clears the keep-screen-on flag
			// and stops the loop instead of starting it.
			if(isChecked && buttonView.isPressed()){				
				((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				startAutorefreshMap();
			}
			else{
				((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stopAutorefreshMap();
			}
		}	
		else if (buttonView.getId() == R.id.fullscreenMap){			
			// Swaps the button image to match its state and passes the new state on, so checked
			// means fullscreen is requested.
			int res = R.drawable.fullscreen_btn;			
			if (isChecked)
				res = R.drawable.fullscreen_inverse_btn;							
			buttonView.setBackgroundResource(res);			
			if(mListener != null){
				mListener.showFullscreen(isChecked);
			}
		} 
		else if (buttonView.getId() == R.id.mapTrafficSettings)
		{
			buttonView.setBackgroundResource(isChecked?R.drawable.doprava_icon_active:R.drawable.doprava_icon);
			if(mListener!=null){
				mListener.showTraffic(isChecked);
			}
		}
		else if(buttonView.getId() == R.id.mapSearch){
			
			// The search toggle maps checked to search() and unchecked to stopSearch(), switching
			// its icon at the same time.
			buttonView.setBackgroundResource(isChecked?R.drawable.maptools_search_icon_active2x:R.drawable.maptools_search_icon2x);
			if(mListener!=null){
				if(isChecked)
					mListener.search();
				else
					mListener.stopSearch();
			}
		} 
		else if(buttonView.getId() == R.id.drivingStyle){
			if(mListener!=null){
				mListener.showDrivingStyle(isChecked);
			}				
		}
		else{
			// Of the controls registered with this listener, only the menu toggle reaches this
			// branch. Unchecking it hides every control, including the distance panel, and returns
			// before the mode switch.
			if(!isChecked){
				setVisibilitySafe(mapSearch, View.GONE);
				setVisibilitySafe(mapNavigate, View.GONE);
				setVisibilitySafe(mapMyLocation, View.GONE);
				setVisibilitySafe(toggleLayers, View.GONE);		
				setVisibilitySafe(showTrack, View.GONE);
				setVisibilitySafe(showPosition, View.GONE);
				setVisibilitySafe(legend, View.GONE);
				setVisibilitySafe(toggleDistance, View.GONE);
				setVisibilitySafe(distanceView, View.GONE);
				setVisibilitySafe(toggleFullscreen, View.GONE);
				setVisibilitySafe(mapRefresh, View.GONE);
				setVisibilitySafe(mapTrafficRefresh, View.GONE);
				setVisibilitySafe(mapTrafficSettings, View.GONE);
				setVisibilitySafe(drivingStyle, View.GONE);
				return;
			}
			// Each case sets only the controls it names, and all others keep their current
			// visibility. For example, in position mode the legend is untouched here, but
			// setUpForMode has already hidden it.
			switch (mMode) {
				case simpleTrack:
				{
					setVisibilitySafe(mapNavigate, View.GONE);
					setVisibilitySafe(showTrack, View.GONE);
					setVisibilitySafe(showPosition, View.GONE);
					setVisibilitySafe(mapSearch, View.GONE);
					setVisibilitySafe(mapMyLocation, View.VISIBLE);
					setVisibilitySafe(toggleLayers, View.VISIBLE);					
					setVisibilitySafe(legend, View.VISIBLE);					
					setVisibilitySafe(toggleFullscreen, View.VISIBLE);
					setVisibilitySafe(mapTrafficSettings, View.GONE);
					setVisibilitySafe(drivingStyle, View.VISIBLE);
				}
				break;
				case position:
				{
					setVisibilitySafe(mapSearch, View.VISIBLE);	
					setVisibilitySafe(mapNavigate, View.VISIBLE);
					setVisibilitySafe(mapMyLocation, View.VISIBLE);					
					setVisibilitySafe(showTrack, View.VISIBLE);
					setVisibilitySafe(showPosition, View.VISIBLE);
					setVisibilitySafe(toggleFullscreen, View.VISIBLE);
					setVisibilitySafe(mapRefresh, View.VISIBLE);
					setVisibilitySafe(mapTrafficSettings, View.VISIBLE);
					setVisibilitySafe(toggleLayers, View.VISIBLE);
					setVisibilitySafe(drivingStyle, View.GONE);
				}
				break;
				case track:
				{
					setVisibilitySafe(mapSearch, View.VISIBLE);	
					setVisibilitySafe(legend, View.VISIBLE);
					setVisibilitySafe(mapMyLocation, View.VISIBLE);
					setVisibilitySafe(toggleLayers, View.VISIBLE);
					setVisibilitySafe(showTrack, View.VISIBLE);
					setVisibilitySafe(showPosition, View.VISIBLE);				
					setVisibilitySafe(toggleFullscreen, View.VISIBLE);
					setVisibilitySafe(mapRefresh, View.VISIBLE);
					setVisibilitySafe(mapTrafficSettings, View.VISIBLE);
					setVisibilitySafe(drivingStyle, View.VISIBLE);
				}
				break;
				case traffic:
				{
					setVisibilitySafe(mapMyLocation, View.VISIBLE);
					setVisibilitySafe(toggleLayers, View.VISIBLE);
					setVisibilitySafe(toggleDistance, View.VISIBLE);
					// In traffic mode toggleDistance is dereferenced without a check, so traffic
					// layouts must contain it. The panel reappears only if the distance toggle was
					// left checked.
					if(toggleDistance.isChecked()){
						setVisibilitySafe(distanceView, View.VISIBLE);
					}
					setVisibilitySafe(showTrack, View.GONE);
					setVisibilitySafe(showPosition, View.GONE);
					setVisibilitySafe(mapSearch, View.GONE);					
					setVisibilitySafe(toggleFullscreen, View.VISIBLE);
					setVisibilitySafe(mapTrafficRefresh, View.VISIBLE);
					setVisibilitySafe(mapTrafficSettings, View.VISIBLE);
					setVisibilitySafe(drivingStyle, View.GONE);
				}
				break;
				case trafficCustomMap:
				{
					setVisibilitySafe(mapMyLocation, View.VISIBLE);
					setVisibilitySafe(toggleLayers, View.VISIBLE);				
					setVisibilitySafe(showTrack, View.GONE);
					setVisibilitySafe(showPosition, View.GONE);
					setVisibilitySafe(mapSearch, View.GONE);	
					setVisibilitySafe(toggleFullscreen, View.VISIBLE);
					setVisibilitySafe(mapTrafficSettings, View.VISIBLE);
					setVisibilitySafe(drivingStyle, View.GONE);
				}
				break;
				case morePositions:
				{
					setVisibilitySafe(mapSearch, View.VISIBLE);	
					setVisibilitySafe(mapMyLocation, View.VISIBLE);
					setVisibilitySafe(toggleLayers, View.VISIBLE);
					setVisibilitySafe(showTrack, View.GONE);
					setVisibilitySafe(showPosition, View.GONE);
					setVisibilitySafe(toggleFullscreen, View.VISIBLE);
					setVisibilitySafe(mapTrafficSettings, View.VISIBLE);
					setVisibilitySafe(drivingStyle, View.GONE);
				}
				break;
				case nearestUnitPosition:
				{
					setVisibilitySafe(mapSearch, View.VISIBLE);
					setVisibilitySafe(mapMyLocation, View.VISIBLE);
					setVisibilitySafe(mapNavigate, View.VISIBLE);
					setVisibilitySafe(toggleLayers, View.VISIBLE);
					setVisibilitySafe(showTrack, View.GONE);
					setVisibilitySafe(showPosition, View.GONE);
					setVisibilitySafe(toggleFullscreen, View.VISIBLE);
					setVisibilitySafe(mapTrafficSettings, View.VISIBLE);
					setVisibilitySafe(drivingStyle, View.GONE);
				}
				break;
			}
		}
	}
	
	/**
	 * Applies the visibility only when the view exists, which lets one code path serve layouts
	 * that omit some controls.
	 */
	public void setVisibilitySafe(View view, int visibility){
		if(view!=null){
			view.setVisibility(visibility);
		}
	}
	
	public void setupSpeedLegend(double max){
		legend.setupSpeedLegend(max);
	}
	
	/**
	 * Applies the visibility changes that are specific to the mode. Controls that belong to the
	 * expanded menu are shown only while toggleMenu is checked, and controls that never apply to
	 * the mode are hidden either way. toggleMenu must exist in the layout, because every case that
	 * reads it does so unguarded.
	 */
	public void setUpForMode(String driverName, MapMenuMode mode){
		int orientation = getResources().getConfiguration().orientation;
		switch (mode) {
			case simpleTrack:
			{
				setVisibilitySafe(mapNavigate, View.GONE);
				setVisibilitySafe(showTrack, View.GONE);
				setVisibilitySafe(showPosition, View.GONE);
				setVisibilitySafe(mapSearch, View.GONE);	
				setVisibilitySafe(mapTrafficSettings, View.GONE);	
				setVisibilitySafe(drivingStyle, View.GONE);
				// For simpleTrack, the legend is shown only when the menu is expanded and is
				// otherwise left as it was.
				if(toggleMenu.isChecked()){
					setVisibilitySafe(legend, View.VISIBLE);
					
				}
				// In portrait, the fullscreen button is anchored above drivingStyle. The rule is
				// added to its existing params, so repeated calls set the same anchor again
				// without changing the result.
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) 
				{
					// umisteni tlacitka fullscreen nad tlacitko drivingStyle
					RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.drivingStyle);
					toggleFullscreen.setLayoutParams(params);
				}
			}
			break;
			case position:
			{
				if(toggleMenu.isChecked()){
					setVisibilitySafe(mapNavigate, View.VISIBLE);				
					setVisibilitySafe(showTrack, View.VISIBLE);
					setVisibilitySafe(showPosition, View.VISIBLE);					
					setVisibilitySafe(mapRefresh, View.VISIBLE);					
					setVisibilitySafe(drivingStyle, View.GONE);
				}
				// Position mode has no speed data to explain, so the legend is hidden whether or
				// not the menu is open.
				setVisibilitySafe(legend, View.GONE);
			}
			break;
			case track:
			{
				if(toggleMenu.isChecked()){
					setVisibilitySafe(legend, View.VISIBLE);					
					setVisibilitySafe(showTrack, View.VISIBLE);
					setVisibilitySafe(showPosition, View.VISIBLE);					
					setVisibilitySafe(mapRefresh, View.VISIBLE);					
					setVisibilitySafe(drivingStyle, View.VISIBLE);									
				}
				// Track mode never offers navigation, so mapNavigate is hidden regardless of the
				// menu state.
				setVisibilitySafe(mapNavigate, View.GONE);
			}
			break;
			case traffic:
			{
				setVisibilitySafe(drivingStyle, View.GONE);
				if(toggleMenu.isChecked()){
					setVisibilitySafe(toggleDistance, View.VISIBLE);
					if(toggleDistance.isChecked()){
						setVisibilitySafe(distanceView, View.VISIBLE);			
					}
				}				
				// The traffic refresh toggle simply follows the menu state: visible when the menu
				// is checked, gone when it is not.
				setVisibilitySafe(mapTrafficRefresh, toggleMenu.isChecked()?View.VISIBLE:View.GONE);
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) 
				{
					// umisteni tlacitka fullscreen nad tlacitko drivingStyle
					RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.drivingStyle);
					toggleFullscreen.setLayoutParams(params);
				}
			}
			break;
			case morePositions:
			{
				if(toggleMenu.isChecked()){
					setVisibilitySafe(mapSearch, View.VISIBLE);			
				}
				// These modes show no legend, track or position buttons, whatever the menu state.
				setVisibilitySafe(legend, View.GONE);				
				setVisibilitySafe(showTrack, View.GONE);
				setVisibilitySafe(showPosition, View.GONE);
				setVisibilitySafe(drivingStyle, View.GONE);
			}
			break;
			case nearestUnitPosition:
			{
				if(toggleMenu.isChecked()){
					setVisibilitySafe(mapSearch, View.VISIBLE);
					setVisibilitySafe(mapNavigate, View.VISIBLE);
				}
				setVisibilitySafe(legend, View.GONE);				
				setVisibilitySafe(showTrack, View.GONE);
				setVisibilitySafe(showPosition, View.GONE);
				setVisibilitySafe(drivingStyle, View.GONE);
			}
			break;
			case trafficCustomMap:
			{
				setVisibilitySafe(drivingStyle, View.GONE);
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) 
				{
					// umisteni tlacitka fullscreen nad tlacitko drivingStyle
					RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.drivingStyle);
					toggleFullscreen.setLayoutParams(params);
				}
			}
			break;
		}		
		// The mode is stored last so that later menu-toggle changes in onCheckedChanged lay out
		// the controls for this new mode.
		mMode = mode;
	}
}
