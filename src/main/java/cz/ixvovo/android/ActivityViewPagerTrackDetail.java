/*
 * Shows a swipeable pager with one FragTrack page per Trasa row from the list loader, and routes
 * header buttons, back presses, dialog buttons and activity results to the detail fragment of the
 * visible page. The pager adapter is built only from the first cursor delivery. It is installed
 * after a delay, together with the restored page index, edit state and tab choice that
 * onRestoreInstanceState stores in fields. The current page's fragments are found through the
 * adapter's position map, so each getter here returns null until the adapter is set and that page
 * has been created.
 */
package cz.ixvovo.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.model.EditTrasa;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.SwipeDisableViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityViewPagerTrackDetail extends ActivityRoot implements FragHeader.EditListener, LoaderManager.LoaderCallbacks<Cursor>, FragTrack.OnGetHeader, DialogInterface.OnClickListener,
        FragTrackDetail.OnSaveChangeListener, FragTrackDetail.OnTabChangeListener {

    private TrackDetailAdapter mAdapter;
    /**
     * Index of the page to show once the adapter is installed: the intent's "position" extra,
     * replaced by the saved "pagerIndex" after a restore.
     */
    private int mPosition;
    private SwipeDisableViewPager mViewPager;
    private int mVozidloID;
    private FragHeader mHeader;
    private EditTrasa mEditedTrasa;
    /**
     * Null when no "isTabTrack" value was restored; null is handled like true, so replaceFragments
     * is not called.
     */
    private Boolean mIsTabTrack;
    /**
     * Set by the first back press on an edited detail; from then on the next back press leaves
     * without the warning.
     */
    private boolean mIsPossibleExit;

    /**
     * Cleared on the first onLoadFinished, so later cursor deliveries do not rebuild the adapter
     * or reset the pager.
     */
    boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_detail);

        mVozidloID = getIntent().getIntExtra("vozidloId", 0);
        mPosition = getIntent().getIntExtra("position", 0);

        mViewPager = (SwipeDisableViewPager) findViewById(R.id.view_pager);
        // The pager keeps no state of its own; the current index is saved as "pagerIndex" in
        // onSaveInstanceState and re-applied from mPosition.
        mViewPager.setSaveEnabled(false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            final int position = -1;
            @Override
            public void onPageScrolled(int location, float positionOffset, int positionOffsetPixels) {
                Log.e("onPageScrolled", "position: " + location + ", positionOffset: " + positionOffset + ", positionOffsetPixels: " + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int location) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

        });

        // The header fragment is optional; every later use checks mHeader for null.
        mHeader = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
        if (mHeader != null) {
            mHeader.setupForEditTrack();
            mHeader.setEditListener(this);
        }

        // Loader id 0 is the only loader; onCreateLoader ignores the id and always returns the
        // Trasa list loader.
        getSupportLoaderManager().initLoader(0, null, this);


    }

    /**
     * Reports unsaved changes only when the visible page shows a FragTrackDetail; any other
     * fragment, or none yet, counts as not edited.
     */
    private boolean isEditedDetail() {
        Fragment f = getCurrentFragTrackDetail();
        if (f instanceof FragTrackDetail) {
            return ((FragTrackDetail) f).isItemEdited();
        }
        return false;
    }

    /**
     * Saves the pager index, the current EditTrasa when a detail is shown, and which tab the
     * current FragTrack is on; onRestoreInstanceState reads the same three keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("pagerIndex", mViewPager.getCurrentItem());

        Fragment f = getCurrentFragTrackDetail();
        if (f instanceof FragTrackDetail) {
            savedInstanceState.putSerializable("edit", ((FragTrackDetail) f).getEditTrasa());
        }

        FragTrack fragTrack = getCurrentFragTrack();
        if (fragTrack != null) {
            Log.e("ViewPagerProblemEditTrasa", "fragTrack.isTabTrack(): " + fragTrack.isTabTrack());
            savedInstanceState.putBoolean("isTabTrack", fragTrack.isTabTrack());
        }

    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getInt returns 0 when the key is missing, which leaves the pager on its first page.
        mPosition = savedInstanceState.getInt("pagerIndex");

        if (savedInstanceState.containsKey("edit")) {
            mEditedTrasa = (EditTrasa) savedInstanceState.getSerializable("edit");
        }
        if (savedInstanceState.containsKey("isTabTrack")) {
            Log.e("ViewPagerProblemEditTrasa", "fragTrack.isTabTrack(): " + savedInstanceState.getBoolean("isTabTrack"));
            mIsTabTrack = savedInstanceState.getBoolean("isTabTrack");
        }
    }

    /**
     * Back leaves at once from an unedited detail or a graph; with unsaved edits the first press
     * shows a warning and the second one exits. When the page holds neither fragment type, for
     * example before the adapter is set, the press does nothing.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getCurrentFragTrackDetail();
        if (f instanceof FragTrackDetail) {
            boolean isEdited = ((FragTrackDetail) f).isItemEdited();

            if (!isEdited) {
                super.onBackPressed();
            } else {
                // ak je uzivatel potvrdil obrazovku s varovanim o neulozenych zmenach ci akoukol zmenu, tak pri dalsim navrate z aktivity uz dialog nezobrazuj
                if (isPossibleExitActivity()) {
                    super.onBackPressed();
                    return;
                }
                // The flag is set before the dialog is shown, so pressing back again while the
                // warning is up also leaves.
                setPossibleExitActivity(true);
                DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg, R.string.warning, "trackEdited", getSupportFragmentManager());
            }

        } else if (f instanceof FragTrackGraph) {
            super.onBackPressed();
        }
    }

    /**
     * Resets the header to edit mode and asks the shown detail to reload its data; other fragment
     * types are left as they are.
     */
    @Override
    public void onHeaderLeftBtnClick() {
        if (mHeader != null) {
            mHeader.setupForEditTrack();
        }

        Fragment f = getCurrentFragTrackDetail();

        if (f instanceof FragTrackDetail) {
            FragTrackDetail fragTrackDetail = (FragTrackDetail) f;
            fragTrackDetail.reload();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return TrasyMeta.getListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (firstLoad) {
            firstLoad = false;

            // An empty or null cursor leaves mAdapter null, so the pager stays empty and every
            // getCurrent method returns null.
            if (data != null && data.moveToFirst()) {

                List<Trasa> trasyList = new ArrayList<>();

                do {
                    // Each row becomes a lite Trasa; the adapter only reads its ID when it creates
                    // the page.
                    trasyList.add(TrasyMeta.makeLiteTrasa(data));

                } while (data.moveToNext());

                mAdapter = new TrackDetailAdapter(getSupportFragmentManager(), trasyList, mVozidloID);

                // the adapter, position and restored edit state are applied with a delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setAdapter(mAdapter);
                        // Page 0 is the pager's default, so only a non-zero index needs to be set.
                        if (mPosition > 0) {

                            mViewPager.setCurrentItem(mPosition);
                        }
                            Log.e("ViewPagerProblemEditTrasa", "position: " + mPosition);
                            // The edit state is applied a further 500 ms later, so it can reach
                            // the current page's detail fragment only after that fragment exists;
                            // if it does not exist by then, the restored edits are dropped.
                            if (mEditedTrasa != null) {

                                Log.e("ViewPagerProblemEditTrasa", "trasa editovana");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Fragment f = getCurrentFragTrackDetail();
                                        if (f instanceof FragTrackDetail) {
                                            Log.e("ViewPagerProblemEditTrasa", "setEditTrasa");
                                            ((FragTrackDetail) f).setEditTrasa(mEditedTrasa);
                                        } else {
                                            Log.e("ViewPagerProblemEditTrasa", "f == null");
                                        }

                                    }
                                }, 500);
                            }

                            // Example: a saved isTabTrack of false calls replaceFragments on the
                            // current FragTrack 20 ms later; a true or missing value leaves the
                            // page as created.
                            if (mIsTabTrack == null || mIsTabTrack) {
                                Log.e("ViewPagerProblemEditTrasa", "not replaceFragments");

                            } else {

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("ViewPagerProblemEditTrasa", "replaceFragments");
                                        getCurrentFragTrack().replaceFragments();
                                    }
                                }, 20);
                            }

                            Log.e("ViewPagerProblem", "position: " + mPosition);
                    }
                }, 500);


            }
        }
    }

    /**
     * Hands the right header button to the detail fragment; on the graph page the same button
     * closes the activity. The dialog's positive button also comes here.
     */
    @Override
    public void onHeaderRightBtnClick() {
        if (mHeader != null) {
            mHeader.setupForEditTrack();
        }

       Fragment f = getCurrentFragTrackDetail();
       if (f instanceof FragTrackDetail) {
            FragTrackDetail fragTrackDetail = (FragTrackDetail) f;
            fragTrackDetail.onHeaderRightBtnClick();

        } else if (f instanceof FragTrackGraph) {
            finish();
        }
    }





    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    /**
     * Returns null before the adapter is installed or when the current page has no live fragment
     * in the adapter's map.
     */
    public FragTrack getCurrentFragTrack() {
        if (mAdapter == null) {
            return null;
        }
        return mAdapter.getFragmentByPosition(mViewPager.getCurrentItem());
    }

    /**
     * Returns whatever fragment the current FragTrack shows, which callers test against
     * FragTrackDetail or FragTrackGraph.
     */
    public Fragment getCurrentFragTrackDetail() {
        if (mAdapter == null) {
            return null;
        }
        FragTrack fragTrack = mAdapter.getFragmentByPosition(mViewPager.getCurrentItem());
        if (fragTrack != null) {
            return fragTrack.getCurrentFragDetail();
        } else {
            return null;
        }
    }


    /**
     * Results are passed to the detail fragment on the current page and are dropped when that page
     * shows something else. Apart from the first check, only results whose intent carries a "data"
     * extra are handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6 && resultCode == 2) {
            Rtns.ShowAlertDialog(R.string.error, R.string.routeHasNotValidPoints, this);
        }

        if (data != null && data.hasExtra("data")) {
            switch (requestCode) {
                case 4:
                    // A result code of -2 reopens the ucelTrasy list, preselected with the purpose
                    // currently in the edited Trasa.
                    if (resultCode == -2) {

                        Fragment f = getCurrentFragTrackDetail();
                        if (f instanceof FragTrackDetail) {
                            FragTrackDetail fragTrackDetail = (FragTrackDetail) f;
                            fragTrackDetail.showEditList(SeznamMeta.TypSeznamu.ucelTrasy, fragTrackDetail.getEditTrasa().ucel);
                        }

                    } else {
                        Fragment f = getCurrentFragTrackDetail();
                        if (f instanceof FragTrackDetail) {
                            FragTrackDetail fragTrackDetail = (FragTrackDetail) f;
                            // Any other result code is used as an index into FragEditType; for
                            // example, 0 selects the first constant, and its string is applied to
                            // the edit.
                            fragTrackDetail.handleEdit(ActivityEdit.FragEditType.values()[resultCode], data.getStringExtra("data"));
                        }
                    }

                    break;

                case 2:
                    // RESULT_OK opens the ucelTrasy text editor with an empty value; any other
                    // code carries the Seznam picked from the list.
                    if (resultCode == RESULT_OK) {
                        Fragment f = getCurrentFragTrackDetail();
                        if (f instanceof FragTrackDetail) {
                            FragTrackDetail fragTrackDetail = (FragTrackDetail) f;
                            fragTrackDetail.showEdit(ActivityEdit.FragEditType.ucelTrasy, "");
                        }

                    } else {
                        Fragment f = getCurrentFragTrackDetail();
                        if (f instanceof FragTrackDetail) {
                            FragTrackDetail fragTrackDetail = (FragTrackDetail) f;
                            Seznam seznam = (Seznam) data.getSerializableExtra("data");
                            fragTrackDetail.handleEditList(seznam);
                        }

                    }
                    break;
            }
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onHeaderRightBtnClick();
                break;

            // The negative button moves the pager to another page and back without animation.
            // Example: on page 0 it goes to 1 and returns to 0; on page 3 it goes to 0 and returns
            // to 3.
            case DialogInterface.BUTTON_NEGATIVE:
                int position = mViewPager.getCurrentItem();
                if (position == 0) {
                    mViewPager.setCurrentItem(1, false);
                } else {
                    mViewPager.setCurrentItem(0, false);
                }
                mViewPager.setCurrentItem(position, false);
                break;
        }
    }

    @Override
    public FragHeader getHeader() {
        return mHeader;
    }

    /**
     * Together with setPossibleExitActivity, exposes mIsPossibleExit to the fragments so they can
     * change whether the next back press skips the warning.
     */
    @Override
    public boolean isPossibleExitActivity() {
        return mIsPossibleExit;
    }

    @Override
    public void setPossibleExitActivity(boolean b) {
        mIsPossibleExit = b;
    }

    /**
     * The detail fragment turns swiping between Trasa pages on or off as its tabs change.
     */
    @Override
    public void onTabChange(boolean b) {
        mViewPager.setPagingEnabled(b);

    }

    /**
     * Pager adapter that creates one FragTrack per Trasa, using its ID and the activity's vehicle
     * id, and remembers the live page fragments by position.
     */
    private static class TrackDetailAdapter extends FragmentStatePagerAdapter {

        private final List<Trasa> mTrasy;
        private final int mVozidloID;

        /**
         * Holds only the pages created through getItem and not yet destroyed, so a lookup for a
         * page outside that set returns null.
         */
        HashMap<Integer, FragTrack> mPageReferenceMap = new HashMap<>();


        public TrackDetailAdapter(FragmentManager fm, List<Trasa> cursor, int idVozidla) {
            super(fm);
            mTrasy = cursor;
            mVozidloID = idVozidla;

        }

        /**
         * The created page is recorded before it is returned, so getFragmentByPosition can find it
         * once the pager adds it.
         */
        @Override
        public Fragment getItem(int position) {
            Log.e("getItemCursor", "position: " + position);
            FragTrack fragTrack = FragTrack.newInstance(mTrasy.get(position).ID, mVozidloID);
            Log.e("mPageReferenceMap", "put position: " + position);
            mPageReferenceMap.put(position, fragTrack);

            return fragTrack;
        }

        @Override
        public int getCount() {
            if (mTrasy == null) {
                return 0;
            }
            return mTrasy.size();
        }

        public FragTrack getFragmentByPosition(int position) {
            Log.e("mPageReferenceMap", "getFragmentByPosition size: " + mPageReferenceMap.size());
            return mPageReferenceMap.get(position);
        }

        /**
         * Removing the entry keeps the map from handing out fragments that the pager has already
         * destroyed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            Log.e("mPageReferenceMap", "remove position: " + position);
            mPageReferenceMap.remove(position);
        }
    }
}
