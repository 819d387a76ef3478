/*
 * Lets the user pick one entry from a server-backed list whose kind comes from the intent's "type"
 * extra, and returns the choice to the caller. Each time the screen opens or the list is pulled
 * down, a request for that list is sent; its JSON reply is passed to a SaveTask, and when the save
 * ends, loader 0 reads the stored rows into a sectioned adapter. Typing in the search box replaces
 * those rows with loader 1, a full-text query over the same list type. A tap puts the chosen
 * Seznam into the result, with the list type's ordinal as the result code, and closes the
 * activity.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class ActivityEditList extends FragmentActivity implements AdapterView.OnItemClickListener, FragHeader.HeaderInterface, LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshListView.OnRefreshListener, KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener, View.OnClickListener {
	private PullToRefreshListView list;
	/**
	 * Which list is shown; every request, loader query, header variant and result code below is
	 * chosen from it.
	 */
	private SeznamMeta.TypSeznamu typ;
	private FragHeader header;
	private EditListAdapter adapter;
	private EditText edit;
    /**
     * Value already picked by the caller; a row matches it by either its ID or its Hodnota, and
     * the list scrolls to that row.
     */
    private String actualId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Get extra bundle data
        final Intent t = getIntent();
        // Read before setupHeader and the switch below, since both branch on typ.
        typ = (SeznamMeta.TypSeznamu)t.getSerializableExtra("type");
        actualId = t.getStringExtra("value");

		setContentView(R.layout.car_dialog);
		
		setupHeader();

        list = (PullToRefreshListView) findViewById(R.id.dialogCarList);
        list.setOnItemClickListener(this);
        list.setFastScrollEnabled(true);
        list.setOnRefreshListener(this);
        list.setTextPullToRefresh(getString(R.string.pullToRefresh));
        list.setTextRefreshing(getString(R.string.refreshing));
        list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));
        ImageView imageView = list.findViewById(R.id.ptr_id_image);
        if (imageView != null) {
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.SubtleTextColor));
        }

		// Start checking and getting data from JSON server
        switch (typ) {
            // Only starts the network request; rows appear after onResponse and onSaveTaskEnd have
            // stored them and loader 0 has run.
            case mena:
                Vydaj.getSeznamMen(getSupportFragmentManager(), this);
                break;
            case palivo:
                VozidloMeta.getVybraneVozidlo().getSeznamPaliv(getSupportFragmentManager(), this);
                break;
            case servisniUkon:
                VozidloMeta.getVybraneVozidlo().getSeznamServisnichUkonu(getSupportFragmentManager(), this);
                break;
            case ridic:
                Vozidlo.getSeznamRidicu(getSupportFragmentManager(), this);
                break;
            case ucelTrasy:
                Trasa.getSeznamUceluTrasy(getSupportFragmentManager(), this);
                break;
        }
		
		adapter = new EditListAdapter(this);
		
		edit = (EditText) findViewById(R.id.searchInput);
		edit.setFocusableInTouchMode(true);
		edit.setFocusable(true);
		
		edit.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void afterTextChanged(Editable s) {
		    	/* When changes in the Text:
		         * Creating the Bundle object and storing the 'fulltext' string
		         * Destroy the existing loader via it's id (1)
		         * Re-initialize a new loader with new bundle queryBundle
		         */
		        Bundle queryBundle = new Bundle();
		        queryBundle.putString("fulltext", s.toString());
		        // The loader is destroyed first because initLoader with an existing id keeps the
		        // old loader and its old arguments, so the new search text would be ignored.
		        ActivityEditList.this.getSupportLoaderManager().destroyLoader(1);
		        ActivityEditList.this.getSupportLoaderManager().initLoader(1, queryBundle, ActivityEditList.this);
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

        // Only the service-action list gets an extra top row meaning no service action; its click
        // goes to onClick, not onItemClick.
        if (typ == SeznamMeta.TypSeznamu.servisniUkon) {
            View item = LayoutInflater.from(this).inflate(R.layout.item_edit_list, list, false);
            TextView editListTitle = item.findViewById(R.id.editListTitle);
            editListTitle.setText(R.string.noServisId);
            item.setOnClickListener(this);
            list.addHeaderView(item);
        }
	}

    @Override
    public void onStart() {
        super.onStart();
        // Runs again on each start so the header found in the fragment manager gets this activity
        // as its listener.
        setupHeader();
    }

    @Override
	public void onResume() {
		super.onResume();
		KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.UpravaUdaju.toString(), null);
		Log.d("FAScreen", "UpravaUdaju");
	}
	
	@Override
    public void onPause() {
        super.onPause();
        
        getSupportLoaderManager().destroyLoader(0);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Seznam item = (Seznam) view.getTag();
		// The item comes from the tag set in bindView; the ordinal result code tells the caller
		// which kind of list answered.
		setResult(typ.ordinal(), new Intent().putExtra("data", item));
		finish();
	}

	@Override
	public void onHeaderSmallBtnClick() {
		// Unlike a picked row, this result is RESULT_OK with a plain 0 as its "data" extra.
		setResult(RESULT_OK, new Intent().putExtra("data", 0));
		finish();
	}

	@Override
	public void onChatClick() {
		throw new RuntimeException();
	}

	@Override
	public void setupHeader() {
		FragmentManager fm = getSupportFragmentManager();
 	   
	   	// Get header fragment
		header = (FragHeader) fm.findFragmentById(R.id.header);
	   	// If we are returning from orientation change than there is still a fragment
		if (header == null) {
			// create fragment
			header = FragHeader.newInstance();
		   	// add header fragment to content_view
		   	fm.beginTransaction().replace(R.id.header, header).commit();
		}

        // Setup
		if(typ == SeznamMeta.TypSeznamu.ucelTrasy)
            header.setupForCosts();

		header.setHeaderListener(this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
        switch(id) {
        case 0: 
            loader = SeznamMeta.getListLoader(this, typ);
            break;
        case 1:
        	// Set by the search box's TextWatcher; loader 1 is never started without this bundle.
        	String searchQuery = args.getString("fulltext");
        	loader = SeznamMeta.fullTextSearch(this, searchQuery, typ);
            break;
        }   
        return loader;     	
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Search for the position of the current value
        int position = 0;
        // Scans from the cursor's current position; position stays 0 when nothing matches, and
        // also when the first row matches, so no scroll happens then.
        while (data.moveToNext()) {
            Seznam seznam = SeznamMeta.make(data);
            if (seznam.ID.equals(actualId) || seznam.Hodnota.equals(actualId)) {
                position = data.getPosition();
                break;
            }
        }

		// The adapter's section pass moves the cursor back to before the first row whenever it is
		// not there already, so the rows are indexed from the start.
		data.move(-1);
        adapter.swapCursor(data);
        list.setAdapter(adapter);
        // The row index is converted because separator rows shift the adapter positions.
        if (position != 0)
            list.setSelection(adapter.getScrollItemPosition(position));

		// The progress dialog is closed 1.5 s after the rows arrive, not at once.
		list.postDelayed(new Runnable() {
			@Override
			public void run() {
				DialogHelper.INSTANCE.dismissProgressDialog();
			}
		}, 1500);
	}

	@Override
	public void onRefresh() {
        switch (typ) {
            case mena:
                Vydaj.getSeznamMen(getSupportFragmentManager(), this);
                break;
            case palivo:
                VozidloMeta.getVybraneVozidlo().getSeznamPaliv(getSupportFragmentManager(), this);
                break;
            case servisniUkon:
                VozidloMeta.getVybraneVozidlo().getSeznamServisnichUkonu(getSupportFragmentManager(), this);
                break;
            case ridic:
                Vozidlo.getSeznamRidicu(getSupportFragmentManager(), this);
                break;
            case ucelTrasy:
                Trasa.getSeznamUceluTrasy(getSupportFragmentManager(), this);
                break;
        }
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
		// Each reply is saved under the matching SaveTask type; any other request type is ignored.
		switch (type) {
		case seznamServisnichUkonu:
			new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamServisnichUkonu).execute(response);
			break;
		case seznamMen:
			new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamMen).execute(response);
			break;

        case seznamRidicu:
            new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamRidicu).execute(response);
            break;

        case seznamUceluTrasy:
            new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamUceluTrasy).execute(response);
            break;

		case seznamPaliv:
			new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamPaliv).execute(response);
			break;
		}
		
	}

	@Override
	public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
		// Put dialog into correct state
		DialogHelper.INSTANCE.dismissProgressDialog();
		// When the request fails, rows already stored for this list are still loaded and shown.
		getSupportLoaderManager().initLoader(0, null, this);
		list.onRefreshComplete();

        final RelativeLayout contentLayout = findViewById(R.id.carSelect);
        // The list layout stays hidden for 1.1 s and then shows again; after a successful save the
        // same happens for 0.9 s.
        contentLayout.setVisibility(View.INVISIBLE);
        contentLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.VISIBLE);
            }
        }, 1100);
	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {
		
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		getSupportLoaderManager().initLoader(0, null, this);
		list.onRefreshComplete();

        final RelativeLayout contentLayout = findViewById(R.id.carSelect);
        contentLayout.setVisibility(View.INVISIBLE);
        contentLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.VISIBLE);
            }
        }, 900);
	}

	@Override
	public void onClick(View v) {
        // A Seznam with only its typ set is the result of the no-service-action row.
        Seznam item = new Seznam();
		item.typ = typ;
		setResult(typ.ordinal(), new Intent().putExtra("data", item));
		finish();
	}

    /**
     * Adds a separator row for each new first letter of the "nazev" column in front of the list
     * rows.
     */
    class EditListAdapter extends CursorSectionAdapter {
        private final LayoutInflater mInflater;

        public EditListAdapter(Context context) {
            super(context);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        protected SortedMap<Integer, Object> initializeSections(Cursor data) {
            // Keys are adapter positions that hold a separator; values are the letters shown
            // there.
            TreeMap<Integer, Object> sections = new TreeMap<>();

            if (!data.isBeforeFirst())
                data.moveToPosition(-1);

            int sectionPosition = 0;
            int listPosition = 0;
            while (data.moveToNext()) {
                // An empty name gets the empty string as its initial, so all such rows fall under
                // one blank separator.
                String initial = "";
                String name = data.getString(data.getColumnIndex("nazev"));
                if (name.length() >= 1)
                    initial = name.substring(0, 1).toUpperCase(Locale.getDefault());

                // Each letter gets a separator only before its first row, and every earlier
                // separator moves the key by one. For names Auto, Bus, Brzda: A at 0+0 = 0, B at
                // 1+1 = 2, and Brzda adds none, giving rows A, Auto, B, Bus, Brzda at positions 0
                // to 4.
                if (!sections.containsValue(initial)) {
                    sections.put(sectionPosition + listPosition, initial);
                    sectionPosition++;
                }
                listPosition++;
            }
            return sections;
        }

        @Override
        protected boolean isSection(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public int getItemViewType(final int position) {
            // View type 0 is a separator and 1 is a list row; isSection depends on this numbering.
            if (getListSections().containsKey(position)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        protected void bindSeparatorView(View v, Context context, Object section) {
            TextView text = v.findViewById(R.id.category);
            text.setText((String)section);
        }

        @Override
        protected View newSeparatorView(Context context, Object section, ViewGroup parent) {
            return getInflater().inflate(R.layout.item_category, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Seznam item = SeznamMeta.make(cursor);
            // The tag is what onItemClick returns, so the caller gets the row's data, not its list
            // position.
            view.setTag(item);

            final TextView title = view.findViewById(R.id.editListTitle);
            title.setText(item.Hodnota);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.item_edit_list, parent, false);
        }
    }
}
