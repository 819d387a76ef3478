/*
 * A fragment that shows a one-row list whose only row, when tapped, calls odhlasit(false) on the
 * host activity. Each time the fragment starts, it finds the header fragment that the activity
 * shares, sets it up for this screen and becomes its listener. The header's small button then
 * opens settings through the host activity, and its chat button starts ActivityChat. The host must
 * be an ActivityTabHost, because both the row click and the small-button click cast to it.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.android.view.FragHeader;

public class FragOthers extends FragmentRoot implements
        AdapterView.OnItemClickListener, FragHeader.HeaderInterface {

    public static final String IS_TRAFFIC_MAP = "isTrafficMap";

    private OthersAdapter adapter;
    private FragHeader header;
    private OnShowTraffic listener;


    /**
     * Read from the R.bool.hasTraffic resource each time the view is created.
     */
    private boolean hasTraffic;

    public interface OnShowTraffic {
        public void onShowTrafic();
    }

    private ListView list;

    /**
     * Use this factory method to create new instance.
     */
    public FragOthers newInstance() {
        // Attaching an empty Bundle means getArguments() is non-null on the new fragment.
        FragOthers fragment = new FragOthers();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public FragOthers() { }

    public void registerListenerToShowTraffic(OnShowTraffic listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragOtherOrMap", "FragOthers onCreateView");

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_others, container, false);

        list = (ListView) rootView.findViewById(R.id.othersList);

        // A new adapter is built on each view creation, and row clicks are routed to this
        // fragment's onItemClick.
        adapter = new OthersAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        hasTraffic = getResources().getBoolean(R.bool.hasTraffic);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The header is reconfigured on every start because FragReports configures the same
        // R.id.header fragment for its own screen.
        setupHeader();
    }

    /**
     * The position is ignored: the adapter has one row, so any click logs out through the host
     * activity.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ((ActivityTabHost) getActivity()).odhlasit(false);
    }

    @Override
    public void setupHeader() {
        // The header is looked up once and cached; the activity layout must host a FragHeader
        // under R.id.header.
        if (header == null) {
            header = (FragHeader) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.header);
        }
        header.setupForOthers();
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

    /**
     * A unit change does not affect this list, so nothing is done.
     */
    @Override
    public void onUnitChanged() {

    }

    /**
     * Others list adapter.
     *
     */
    class OthersAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        public OthersAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count is fixed at 1, so the list asks only for position 0.
            return 1;
        }

        @Override
        public String getItem(int position) {
            // Only position 0 has text; any other position yields null.
            switch(position) {
                case 0:
                    return getString(R.string.menuMainLogout);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
        	// Every row reports id 0; onItemClick does not use the id.
        	return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e("FragOtherOrMap", "FragOthers getView");
            
            // A recycled row view is reused and only inflated when the ListView has none to offer.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_other, parent, false);
            }

            TextView txt = (TextView) convertView.findViewById(R.id.othersItemtext);
            txt.setText(getItem(position));

            ImageView imageView = (ImageView) convertView.findViewById(R.id.othersImage);

            // The icon is chosen by position in the same way getItem chooses the text.
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.icon_logout);
                    break;
            }

            return convertView;
        }
    }

}
