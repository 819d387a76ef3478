/*
 * Lets the user pick chat users from a list with a leading "all" toggle and a text search that
 * narrows the list. setData copies each user's selected flag into a parallel boolean array, the
 * toggles edit only that array, and getUsers writes the array back into the same ChatUser objects.
 * The adapter's constructor reads the array to set the "all" toggle, so setData has to run before
 * onCreateView for that toggle to start in the right state. While a search is active the list
 * shows only matching users, each row mapped to its index in data, and the "all" row is hidden.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.ixvovo.android.model.ChatUser;

import java.util.ArrayList;
import java.util.Arrays;

public class ChatUserSelectFragment extends FragmentRoot {
    private ArrayList<ChatUser> data;
    /**
     * Parallel to data by index; it stays null while data is null, and every method here checks
     * for that before use.
     */
    private boolean[] selectedUsers;
    private ChatUserAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_dialog_chat, container, false);
        RecyclerView recyclerView = layout.findViewById(R.id.recycler_chat);
        EditText inputSearch = layout.findViewById(R.id.input_search);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new ChatUserAdapter());

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        });

        // A tap on the background area is handled like the back button.
        layout.findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return layout;
    }

    /**
     * Copies the toggle states into the ChatUser objects and returns the same list that setData
     * received, or null if none was set.
     */
    public ArrayList<ChatUser> getUsers() {
        if (data != null && selectedUsers != null)
            for (int i = 0; i < data.size(); i++) {
                data.get(i).selected = selectedUsers[ i ];
            }
        return data;
    }

    /**
     * Passing null clears the selection array as well; otherwise the array takes the size of the
     * list and starts from each user's selected flag.
     */
    public void setData(ArrayList<ChatUser> data) {
        this.data = data;
        if (data == null) {
            this.selectedUsers = null;
            return;
        }
        this.selectedUsers = new boolean[data.size()];
        for (int i = 0; i < data.size(); i++) {
            selectedUsers[ i ] = data.get(i).selected;
        }
    }

    @Override
    public void onUnitChanged() {

    }

    class ChatUserAdapter extends RecyclerView.Adapter implements Filterable {
        /**
         * View types: ALL is the leading "select all" row, NORMAL is a user row.
         */
        private static final int ALL = 0, NORMAL = 1;
        /**
         * True only when every user is selected; an empty or missing selection array leaves it
         * true.
         */
        private boolean allSelected = true;
        private Filter filter;
        /**
         * Indices into data for the rows of the current search result; null means no search is
         * active and the full list with the "all" row is shown.
         */
        private ArrayList<Integer> filteredUserIndices;

        public ChatUserAdapter() {
            if (selectedUsers != null) {
                for (boolean b : selectedUsers) {
                    if (!b) {
                        allSelected = false;
                        break;
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_chat_user_select, parent, false);
            return new ChatUserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ToggleButton button = ((ChatUserViewHolder) holder).button;
            // The old listener is removed first so that setChecked on a reused row does not fire
            // the listener of the user it showed before.
            button.setOnCheckedChangeListener(null);
            if (getItemViewType(position) == ALL) {
                button.setTextOn(getString(R.string.chat_users_all));
                button.setTextOff(getString(R.string.chat_users_all));
                button.setChecked(allSelected);
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectAll();
                        } else {
                            deselectAll();
                        }
                        // Rebinds every row so that all the user toggles show the new state.
                        notifyDataSetChanged();
                    }
                });
            } else {
                // Without a search, row 0 is the "all" toggle, so row n shows data[n - 1]; for
                // example, row 2 shows the user at index 1. During a search, the row indexes the
                // result list instead.
                final int originalDataUserIndex = filteredUserIndices != null ? filteredUserIndices.get(position) : position - 1;

                final ChatUser user = data.get(originalDataUserIndex);
                button.setTextOn(user.name);
                button.setTextOff(user.name);
                button.setChecked(selectedUsers[ originalDataUserIndex ]);
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        selectedUsers[ originalDataUserIndex ] = isChecked;
                        // Checking a user re-derives allSelected by scanning the whole array;
                        // unchecking one always clears it. The refresh then updates the "all"
                        // toggle.
                        if (isChecked) {
                            allSelected = true;
                            for (boolean b : selectedUsers) {
                                if (!b) {
                                    allSelected = false;
                                    break;
                                }
                            }
                        } else
                            allSelected = false;
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Example: 3 users and no search give 4 rows ("all" plus three users); with no data
            // there is just the "all" row.
            return filteredUserIndices != null ? filteredUserIndices.size() : (data == null ? 1 : data.size() + 1);
        }

        /**
         * The "all" row exists only at position 0 and only while no search is active.
         */
        @Override
        public int getItemViewType(int position) {
            if (filteredUserIndices == null && position == 0)
                return ALL;
            return NORMAL;
        }

        private void selectAll() {
            allSelected = true;
            if (selectedUsers != null)
                Arrays.fill(selectedUsers, true);
        }

        private void deselectAll() {
            allSelected = false;
            if (selectedUsers != null)
                Arrays.fill(selectedUsers, false);
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        // An empty search, or a list with fewer than two users, returns results
                        // with null values, which publishResults turns back into the unfiltered
                        // list.
                        if (constraint.length() == 0 || data == null || data.size() < 2) {
                            return new FilterResults();
                        }
                        // The search is case-insensitive and split on spaces; a user is listed
                        // when their name contains a term, and users are listed term by term in
                        // data order.
                        String[] terms = constraint.toString().toLowerCase().split(" ");
                        ArrayList<Integer> indices = new ArrayList<>();
                        for (String term : terms) {
                            for (int i = 0; i < data.size(); i++) {
                                ChatUser user = data.get(i);
                                if (user.name != null && user.name.toLowerCase().contains(term))
                                    indices.add(i);
                            }
                        }
                        // The indices travel in FilterResults; publishResults stores them in
                        // filteredUserIndices and refreshes the list.
                        FilterResults results = new FilterResults();
                        results.values = indices;
                        results.count = indices.size();
                        return results;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // A null list here restores the full list together with its "all" row.
                        filteredUserIndices = results != null ? (ArrayList<Integer>) results.values : null;
                        notifyDataSetChanged();
                    }
                };
            }
            return filter;
        }

        class ChatUserViewHolder extends RecyclerView.ViewHolder {
            public ToggleButton button;

            public ChatUserViewHolder(View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.button);
            }
        }
    }
}
