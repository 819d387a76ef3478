/*
 * A fragment that lists reports from a local provider and filters them by category toggle buttons
 * and a search field, both of which sit in the host activity's layout. When the activity is
 * created, it asks the server for the report list through HlaseniMetody.nacistHlaseni. The JSON
 * reply goes, together with the content resolver, to a SaveTask, and onSaveTaskEnd then restarts
 * loader 0 to read the stored list. onCreateLoader builds both loaders from the checked toggles:
 * loader 0 covers the full list and loader 1 a full-text search. Their cursors are swapped into
 * NotificationAdapter, which draws each row's HTML description in a WebView. The fields filter,
 * fulltext and mRefresh are shared by the toggle handler, the text watcher and the loader
 * callbacks: filter picks the loader, and mRefresh decides whether a loader 0 result is shown.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.HlaseniMetody;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.Hlaseni;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.view.FragHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class FragReports extends Fragment
        implements
        FragHeader.HeaderInterface,
        LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener,
        KJPDARequest.KJPDAListener,
        SaveTask.OnSaveTaskEndListener {

    private static final String TAG = "FragReports";

    private FragHeader header;
    private ListView list;

    /**
     * Indexed by report type minus one in bindView, so type 1 shows the first icon and the 11
     * entries cover types 1 to 11.
     */
    int imgageResources[] = {
            R.drawable.alerty_on,
            R.drawable.ukony_carterminal_on,
            R.drawable.chat_on,
            R.drawable.schvalovani_on,
            R.drawable.servisni_interval_on,
            R.drawable.autopujcovna_on,
            R.drawable.alerty_on,
            R.drawable.novinky_on,
            R.drawable.nevygenerovane_reporty_on,
            R.drawable.upozorneni_kchv_on,
            R.drawable.zvuk_on
    };

    /**
     * Toggle button ids in the activity layout. Index i matches both preference arrays below, and
     * i + 1 is the category code that onCreateLoader puts into the filter. The sound toggle is
     * handled separately.
     */
    int [] RESOURCE_IDS = {
            R.id.alerty_toggle_button,
            R.id.ukony_carterminal_toggle_button,
            R.id.chat_toggle_button,
            R.id.schvalovani_toggle_button,
            R.id.servisni_interval_toggle_button,
            R.id.autopujcovna_toggle_button,
            R.id.odstavky_toggle_button,
            R.id.novinky_toggle_button,
            R.id.nevygenerovane_reporty_toggle_button,
            R.id.upozorneni_kchv_toggle_button
    };

   /**
    * Preference keys saying whether a category's toggle may be shown at all; false hides that
    * toggle.
    */
   String [] PREFERENCES_VALUES_PRISTUP = {
            "PristupAlerty",
            "PristupCT",
            "PristupChat",
            "PristupSchvalovani",
            "PristupServisniIntervaly",
            "PristupAutopujcovna",
            "PristupUpozorneniAplikace",
            "PristupNovinky",
            "PristupNevygenerovaneReporty",
            "PristupUpozorneni"
    };

   /**
    * Preference keys holding each category's shown state. onCheckedChanged writes the same keys by
    * button id, so their order must match RESOURCE_IDS.
    */
   String [] PREFERENCES_VALUES_ZOBRAZOVAT = {
            "ZobrazovatAlerty",
            "ZobrazovatCT",
            "ZobrazovatChat",
            "ZobrazovatSchvalovani",
            "ZobrazovatServisniIntervaly",
            "ZobrazovatAutopujcovna",
            "ZobrazovatUpozorneniAplikace",
            "ZobrazovatNovinky",
            "ZobrazovatNevygenerovaneReporty",
            "ZobrazovatUpozorneni"
    };

    private NotificationAdapter adapter;
    private boolean check;
    TextView textView;
    /**
     * True while the search field holds text; it makes toggle changes rerun loader 1 instead of
     * loader 0.
     */
    private boolean filter = false;
    EditText editText;
    /**
     * The last search text, stored under "fulltext", reused as loader 1's arguments.
     */
    private Bundle fulltext;
    /**
     * A loader 0 result is swapped into the adapter only while this is set; each loader 0 finish
     * or reset clears it.
     */
    private boolean mRefresh;
    /**
     * Reset in onStart and set when onSaveTaskEnd restarts loader 0.
     */
    private boolean mFirstLoader;

    public FragReports() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
    	
    	Log.d(TAG, "onCreateView");
    	
        View rootView = inflater.inflate(R.layout.hlaseni_simple_list, container, false);

        //tabcontent - kontejner vsech fragmentu
        ((FrameLayout) getActivity().findViewById(android.R.id.tabcontent)).setBackgroundResource(0);

        // The filter and car-selection containers belong to the activity, so this fragment
        // switches their visibility; the null checks skip layouts without them.
        if (getActivity().findViewById(R.id.hlaseni_filter_container) != null) {

            //ukazuje kontejner filtru
            View kontejner = getActivity().findViewById(R.id.hlaseni_filter_container);
            kontejner.setVisibility(View.VISIBLE);

        }

        if (getActivity().findViewById(R.id.carSelectContainer) != null) {

            //skryje kontejner vyberu vozu
            View kontejner = getActivity().findViewById(R.id.carSelectContainer);
            // INVISIBLE keeps the container's space in the layout, unlike GONE.
            kontejner.setVisibility(View.INVISIBLE);
        }
        
        //nastavuje filtry ze souboru sharedPreferences
        for (int i = 0; i < RESOURCE_IDS.length; i++) { //projde vsechna ToggleButton a nastavi jim stav a vykresleni

            // There is no null check, so every id in RESOURCE_IDS must exist in the activity
            // layout.
            ToggleButton toggleButton = (ToggleButton) getActivity().findViewById(RESOURCE_IDS[i]);

            if (SharedSettingsHelper.INSTANCE.getValueBoolean(PREFERENCES_VALUES_PRISTUP[i])) { //zobrazi toggle button, pokud ma opravneni
                toggleButton.setVisibility(View.VISIBLE);
                // The saved state is applied before the listener is attached, so restoring it does
                // not run onCheckedChanged and restart a loader.
                toggleButton.setChecked(
                		SharedSettingsHelper.INSTANCE.getValueBooleanTrue(PREFERENCES_VALUES_ZOBRAZOVAT[i]));
                toggleButton.setOnCheckedChangeListener(this);
            } else {
                toggleButton.setVisibility(View.GONE);
            }
        }

        ToggleButton toggleButton = (ToggleButton) getActivity().findViewById(R.id.zvuk_toggle_button); //nacte zvuk
        // The sound toggle is offered only below Android O (API 26) and is hidden from O on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.setChecked(SharedSettingsHelper.INSTANCE.getValueBooleanTrue("Zvuk"));
            toggleButton.setOnCheckedChangeListener(this);
        }else{
            toggleButton.setVisibility(View.GONE);
        }


        // The search text is cleared below, so the screen starts in unfiltered mode.
        filter = false;
        mRefresh = false;

        textView = (TextView) rootView.findViewById(R.id.empty);
        textView.setText(R.string.zadna_hlaseni);
        // The adapter starts without a cursor; rows appear only when a loader delivers one.
        adapter = new NotificationAdapter(getActivity());
        list = (ListView) rootView.findViewById(R.id.hlaseniSimpleList);
        // While the adapter is empty, the list shows the zadna_hlaseni text instead.
        list.setEmptyView(textView);
        list.setAdapter(adapter);

        editText = getActivity().findViewById(R.id.searchInput);
        // The text is cleared before onResume adds the watcher, so it does not start a search.
        editText.setText("");

        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	
    	Log.d(TAG, "onCheckedChanged");

        // Saves the toggled category under its Zobrazovat key. The sound case returns early
        // because sound does not change the query.
        switch (buttonView.getId()) {
            case R.id.odstavky_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatUpozorneniAplikace", isChecked);
                break;
            case R.id.alerty_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatAlerty", isChecked);
                break;
            case R.id.novinky_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatNovinky", isChecked);
                break;
            case R.id.ukony_carterminal_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatCT", isChecked);
                break;
            case R.id.schvalovani_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatSchvalovani", isChecked);
                break;
            case R.id.servisni_interval_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatServisniIntervaly", isChecked);
                break;
            case R.id.autopujcovna_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatAutopujcovna", isChecked);
                break;
            case R.id.chat_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatChat", isChecked);
                break;
            case R.id.zvuk_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("Zvuk", isChecked);
                return;
            case R.id.nevygenerovane_reporty_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatNevygenerovaneReporty", isChecked);
                break;
            case R.id.upozorneni_kchv_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatUpozorneni", isChecked);
                break;
        }
        // The query is rerun with the new toggles. If a search is active, loader 1 reruns with the
        // last text. Otherwise loader 1 is dropped, loader 0 restarts, and mRefresh is set so its
        // result gets swapped in.
        if (filter) {
            // initLoader would reuse an existing loader and ignore new arguments, so restartLoader
            // is used once loader 1 exists.
            if (getLoaderManager().getLoader(1) == null) {
                getLoaderManager().initLoader(1, fulltext, this);
            } else {
                getLoaderManager().restartLoader(1, fulltext, this);
            }
        } else {
            if (getLoaderManager().getLoader(1) != null) {
                getLoaderManager().destroyLoader(1);
            }
            getLoaderManager().restartLoader(0, null, this);
            mRefresh = true;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onStart() {
    	
    	Log.e(TAG, "onStart");
    	
        super.onStart();
        mFirstLoader = false;

        setupHeader();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	Log.e(TAG, "onActivityCreated");
    	
    	super.onActivityCreated(savedInstanceState);

    	// Any progress dialog left open is closed, then the server fetch reports back through
    	// onResponse or onVolleyError.
    	DialogHelper.INSTANCE.dismissProgressDialog();
        //načte data ze serveru
        HlaseniMetody.nacistHlaseni(getFragmentManager(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    //zpracuje odpovedi na hlaseniNacist
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
        // Only hlaseniNacist replies are handled; the SaveTask calls onSaveTaskEnd on this
        // fragment when it finishes.
        switch (requestType) {
            case hlaseniNacist:
                Log.i(TAG, "FCM - hlaseniNacist onResponse: " + response.toString());
                new SaveTask(getActivity().getContentResolver(),
                        this, SaveTask.SaveTaskType.seznamHlaseni).execute(response);
                break;
        }
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {

    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType requestType) {
    	
    	Log.e(TAG, "onVolleyError");
    	
        // On a network error the dialog closes and an alert appears; the list keeps whatever the
        // loader already gave it.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }
    
    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType saveTaskType) {
    	
    	// Because mRefresh is set here, the restart below runs for every seznamHlaseni save.
    	mRefresh = true;
    	
    	Log.e(TAG, "FCM - onSaveTaskEnd");
    	
        switch (saveTaskType) {
            case seznamHlaseni:
            	
                ((ActivityTabHost) getActivity()).aktulizovatPrectene();
                DialogHelper.INSTANCE.dismissProgressDialog();
                
                if (mRefresh) {
                	mFirstLoader = true;
            		getLoaderManager().restartLoader(0, null, this);
                }
                
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	
    	Log.d(TAG, "onCreateLoader");
    	
        // Builds the category filter: each checked toggle adds its 1-based position, whatever its
        // visibility. For example, if the first and third buttons are checked, pole becomes {1,
        // 3}.
        byte [] pole;
        ArrayList<Byte> list = new ArrayList<Byte>(); //seznam hodnot zapnutych filtru
        byte filterPosition = 1;

        while (filterPosition <= RESOURCE_IDS.length) { //zkontroluje, ktere buttony jsou zapnute

            ToggleButton tb = (ToggleButton) getActivity().findViewById(RESOURCE_IDS[filterPosition - 1]);
            if (tb.isChecked()) {
                list.add(filterPosition);
            }
            filterPosition++;
        }

        // The boxed list is copied into the byte[] form that HlaseniMeta takes.
        pole = new byte[list.size()]; //prevod na byte[]
        for (int i = 0; i < list.size(); i++) {
            pole[i] = list.get(i);
        }
        
        // Loader 0 reads the whole filtered list. Loader 1 searches with args "fulltext", so it
        // needs the Bundle that the text watcher fills; any other id yields null.
        switch (id) {
            case 0:
            	return HlaseniMeta.getListLoader(getActivity(), pole);
            case 1:
                return HlaseniMeta.fullTextSearch(getActivity(), args.getString("fulltext"), pole);
            default:
                return null;
        }
    }

    @Override
    //pracuje s adapterem
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	
    	// The log line calls getCount, so it needs a non-null cursor.
    	Log.d(TAG, "onLoadFinished cursor count:" + cursor.getCount());
    	
        switch (loader.getId()) {
            case 0:
            	Log.d(TAG, "refresh adapter 0");
            	Log.d(TAG, "mRefresh: " + mRefresh);
                // A loader 0 cursor is shown only when mRefresh is set, and an
                // IllegalStateException from the swap is swallowed. Clearing mRefresh means later
                // redeliveries are ignored until something sets it again. Loader 1 results are
                // always shown.
                if (mRefresh) {
                    try {
                        adapter.swapCursor(cursor);
                    } catch (IllegalStateException e) {}
                }
                mRefresh = false;
                break;
            case 1:
            	Log.d(TAG, "refresh adapter 1");
                adapter.swapCursor(cursor);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	
    	Log.e(TAG, "onLoaderReset");
    	
        switch (loader.getId()) {
            case 0:
                // On reset the adapter drops the cursor; swapCursor does not close the old one,
                // which the loader owns.
                adapter.swapCursor(null);
                mRefresh = false;
                break;
            case 1:
                adapter.swapCursor(null);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void setupHeader() {
        // Caches the shared header as FragOthers does, but sets it up for the notifications
        // screen.
        if (header == null) {
            header = (FragHeader) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.header);
        }
        header.setupForNotifications();
        header.setHeaderListener(this);
    }

    @Override
    public void onHeaderSmallBtnClick() {
        ((ActivityTabHost) getActivity()).showSettings();
    }

    @Override
    public void onChatClick() {
        startActivity(new Intent(getContext(), ActivityChat.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to Firebase Analytics on each resume.
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.VypisHlaseni.toString(), null);
        Log.d("FAScreen", "VypisHlaseni");

        // The watcher is added here and removed in onPause, so it is never registered twice and
        // ignores text changes while paused.
        editText.addTextChangedListener(textWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();

        editText.removeTextChangedListener(textWatcher);
    }

    private class NotificationAdapter extends CursorAdapter {

        public NotificationAdapter(Context context) { //konstruktor
            // Starts with a null cursor and autoRequery false; loaders supply cursors through
            // swapCursor.
            super(context, null, false);
        }

        @Override
        //v newView se stara o vytvoreni ItemView, v bindView o naplneni daty
        public void bindView(final View view, final Context context, Cursor cursor) {
        	// h.typ is 1-based; a type outside 1 to 11 would fall outside imgageResources.
        	final Hlaseni h = HlaseniMeta.makeHlaseni(cursor);
            ((ImageView) view.findViewById(R.id.icon))
                    .setImageResource(imgageResources[(int) h.typ - 1]); //zobrazi prislusnou ikonu podle typu hlaseni
            ((TextView) view.findViewById(R.id.heading)).setText(h.nadpis);

            // If parsing fails, today stays the current time, so the row shows the moment of
            // binding.
            Date today = new Date(); //inicializace pro tryCatch
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                today = format.parse(h.datum);
            } catch (ParseException e) {
                Log.e(TAG, "NotificationAdapter - prevod datumu", e);
            }
            // Re-formats the stored timestamp down to minutes, dropping seconds and milliseconds.
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String result = format.format(today);

            ((TextView) view.findViewById(R.id.date)).setText(result);

            final ProgressBar progressBar = view.findViewById(R.id.progressBar_hlaseni_item);
            final WebView webView = view.findViewById(R.id.webView);
            webView.setVerticalScrollBarEnabled(false);
            // A new client is set on every bind so its callbacks refer to this row's WebView and
            // progress bar.
            webView.setWebViewClient(new WebViewClient(){

                // While a page loads, the WebView is hidden and the progress bar shows; the
                // background is made transparent.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    webView.setVisibility(View.GONE); //load just started so hide webView
                    progressBar.setVisibility(View.VISIBLE); //show progressBar on webView background
                    webView.setBackgroundColor(ContextCompat.getColor
                            (context, android.R.color.transparent));
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Once loading finishes, the WebView is switched to a hardware layer, the
                    // progress bar hides and the content shows.
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    progressBar.setVisibility(View.GONE); //loading finished so hide progressBar
                    webView.setVisibility(View.VISIBLE); //show loaded webView
                }

                // http and https links open in an external ACTION_VIEW activity and return true so
                // the WebView does not navigate; other URLs return false and load inside the
                // WebView.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // check if url begins with http: or https://
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        // open the browser to handle the url, return true as handled
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }

                    return false;
                }

            });

            final String mimeType = "text/html";
            final String encoding = "UTF-8";

            // Wraps the description in a small HTML page with grey text, a transparent background
            // and no margin; popis is inserted unchanged.
            String head = "<html><head><style type=\"text/css\">";
            String body = "body{color: #BBBBBB; background-color: transparent; margin:0;}";
            String headBody = "</style></head><body>";
            String bottom = "</body></html>";
            String content = h.popis;

            webView.loadDataWithBaseURL(null,
                    head + body + headBody + content + bottom, mimeType, encoding, null);

            Log.d("NotificationAdapter", h.nadpis);
            Log.d("NotificationAdapter", String.valueOf(h.typ));
            Log.d("NotificationAdapter", h.popis);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // newView only inflates the row; bindView fills both new and recycled rows.
            return LayoutInflater.from(context).inflate(R.layout.item_hlaseni_list, parent, false);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	
            Log.d(TAG, "onTextChanged: " + s.toString());
            
            // A new Bundle is built for every change and kept in fulltext, so onCheckedChanged can
            // rerun the same search.
            fulltext = new Bundle();
            fulltext.putString("fulltext", s.toString());

            // Empty text returns to loader 0 with mRefresh set. Other text starts or restarts
            // loader 1: typing "ab" inits it for "a", then restarts it for "ab".
            if (s.length() == 0) {          	
            	filter = false;
            	
            	if (getLoaderManager().getLoader(1) != null) {
                    getLoaderManager().destroyLoader(1);
                }
            	
            	mRefresh = true;
            	getLoaderManager().restartLoader(0, null, FragReports.this);
            } else if (s.length() > 0) {
                filter = true;

                if (getLoaderManager().getLoader(1) == null) {
                    getLoaderManager().initLoader(1, fulltext, FragReports.this);
                } else {
                    getLoaderManager().restartLoader(1, fulltext, FragReports.this);
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
