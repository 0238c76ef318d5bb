/*
 * Shows records from the Firebase Realtime Database node "Data" in a two-column grid, reading them
 * ten at a time ordered by their "id" child and adding more as the user scrolls to the bottom. A
 * saved sort choice (newest, oldest or random) decides which end the paging starts from and how
 * the merged rows are ordered. A search box replaces the paged rows with a prefix match on the
 * "search" child. The adapter holds the same dataList and favourite-id set that the fragment
 * changes in place, so each change is followed by notifyDataSetChanged. onViewCreated must run
 * before any load, because it creates the views, the database reference and the sort order that
 * loadData reads.
 */
package com.welnevo.affirmation.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnevo.affirmation.Model;
import com.welnevo.affirmation.PostDetailActivity;
import com.welnevo.affirmation.R;
import com.welnevo.affirmation.adapters.ListAdapter;
import com.welnevo.affirmation.utils.AppUtils;
import com.welnevo.affirmation.utils.ItemOffsetDecoration;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PostListFragment extends Fragment {

    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference mRef;
    RecyclerView mRecyclerView;
    GridLayoutManager mLayoutManager;
    private Context context;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    private ListAdapter listAdapter;

    private String currentSortOrder;
    /**
     * Id cursor for the next page. With newest it starts at the total record count and steps down
     * by pageSize; with oldest and random it starts at 1 and steps up. 0 means the first page has
     * not yet set it.
     */
    private int startAt = 0;
    private final int pageSize = 10;
    /**
     * isLoading stops the scroll listener from starting a second query while one is pending;
     * isSearch stops paging entirely while search results are shown.
     */
    private boolean isLoading = false, isSearch = false;

    /**
     * Handed to ListAdapter in onViewCreated, so it is only cleared and refilled, never replaced,
     * which keeps the adapter on the same list.
     */
    private List<Model> dataList = new ArrayList<>(0);
    /**
     * Taken from the first row of the first non-empty page; 0 marks that startAt still needs
     * seeding, which is why the search close listener resets both.
     */
    private int totalRecords = 0;
    /**
     * Ids of favourite records, kept as strings to match the Prefs string set.
     */
    private Set<String> favSet;

    /**
     * Set when a row opens the detail screen, so that onResume re-reads favourites on return.
     */
    private boolean isFragVisibleToUser = false;
    SharedPreferences mSharedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called, so neither the search nor the filter
        // item would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing first keeps search results from mixing with paged rows, since
                // firebaseSearch only appends.
                dataList.clear();
                listAdapter.notifyDataSetChanged();
                firebaseSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Closing the search drops its results and pages again from the first page.
        searchView.setOnCloseListener(() -> {
            isSearch = false;
            dataList.clear();
            listAdapter.notifyDataSetChanged();
            // Zeroing totalRecords makes the next successful load seed startAt again from the
            // first row.
            startAt = totalRecords = 0;
            loadData();
            return false;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_filter) {
            showSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSharedPref = getActivity().getSharedPreferences("SortSettings", Context.MODE_PRIVATE);
        progressBar = view.findViewById(R.id.progress);
        emptyTextView = view.findViewById(R.id.empty_view);
        mLayoutManager = new GridLayoutManager(context, 2);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.item_offset));
        favSet = Prefs.getOrderedStringSet("favs", new LinkedHashSet<>());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets the favourite set and the live dataList; the first callback opens a
        // row, the second toggles its favourite.
        mRecyclerView.setAdapter(listAdapter = new ListAdapter(favSet, dataList,
                model -> {
                    isFragVisibleToUser = true;
                    Intent intent = new Intent(getContext(), PostDetailActivity.class);
                    intent.putExtra("id", model.getId());
                    intent.putExtra("image", model.getImage());
                    intent.putExtra("title", model.getTitle());
                    intent.putExtra("des", model.getDescription());
                    intent.putExtra("aud", model.getAudio());
                    startActivity(intent);
                },
                model -> {
                    // indexOf relies on Model's equality; the model is written back at the same
                    // index after its flag flips.
                    int index = dataList.indexOf(model);
                    if (model.isFav()) {
                        model.setFav(false);
                        favSet.remove(String.valueOf(model.getId()));
                    } else {
                        model.setFav(true);
                        favSet.add(String.valueOf(model.getId()));
                    }

                    dataList.set(index, model);
                    // Saving on every toggle keeps Prefs in step with favSet, which
                    // setupConditions reloads from Prefs.
                    Prefs.putOrderedStringSet("favs", favSet);
                    listAdapter.setFavSet(favSet);
                    listAdapter.notifyDataSetChanged();
                }
        ));
        mRecyclerView.addOnScrollListener(new OnListScroll());
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mRef = mFirebaseDatabase.getReference("Data");
        // Must come before setupConditions, because loadData reads currentSortOrder.
        setSortingOrder();
        setupConditions();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // In a pager this can arrive before onViewCreated; setupConditions then returns because
        // listAdapter is still null.
        if (isVisibleToUser) {
            setupConditions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when returning from the detail screen opened by a row tap.
        if (isFragVisibleToUser) {
            isFragVisibleToUser = false;
            setupConditions();
        }
    }

    private void setupConditions() {
        if (listAdapter == null) return;

        favSet = Prefs.getOrderedStringSet("favs", new LinkedHashSet<>());

        listAdapter.setFavSet(favSet);
        listAdapter.notifyDataSetChanged();

        // Only an empty list triggers a load; a filled list is kept and only its favourite marks
        // are refreshed.
        if (dataList.isEmpty()) {
            loadData();
        }
    }


    /**
     * Fetches one page for the current startAt and sort, merges it into dataList, removes
     * duplicates, sorts and redraws; isLoading stays true until a callback returns.
     */
    private void loadData() {
        // Offline, the load stops without setting isLoading, so a later scroll or visibility
        // change can try again.
        if (!AppUtils.isNetworkConnected(context)) {
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.no_internet);
            return;
        }
        emptyTextView.setVisibility(View.GONE);
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        // startAt is compared with the numeric "id" child, not with list positions.
        Query query = mRef.orderByChild("id");

        // If ids run 1 to 50 under newest, the first page's limitToLast gives 41..50 and startAt
        // becomes 50; a scroll lowers it to 40, the range 30..40 holds eleven ids and limitToLast
        // keeps 31..40. Under oldest the first page gives 1..10, startAt becomes 1, a scroll
        // raises it to 11 and startAt(11).limitToFirst gives 11..20.
        if (startAt > 0) {
            if (currentSortOrder.equals("newest"))
                query = query.startAt(startAt - pageSize).endAt(startAt).limitToLast(pageSize);
            else
                query = query.startAt(startAt).limitToFirst(pageSize);
        } else if (currentSortOrder.equals("newest"))
            query = query.limitToLast(pageSize);
        else
            query = query.limitToFirst(pageSize);

        // Each page is read once; the distinct step below absorbs rows that pages share.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Model model = postSnapshot.getValue(Model.class);

                    // Rows that do not map to a Model are skipped.
                    if (model == null) continue;

                    // With no favourites saved, the flag is left as the model arrived.
                    if (!favSet.isEmpty()) {
                        model.setFav(favSet.contains(String.valueOf(model.getId())));
                    }
                    dataList.add(model);
                }

                // Duplicates are found with Model's equals and hashCode. Streams need API 24, so
                // older devices use a HashSet, which loses order; the sort below restores it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    List<Model> distinctList = dataList.stream().distinct().collect(Collectors.toList());
                    dataList.clear();
                    dataList.addAll(distinctList);
                } else {
                    List<Model> list = new ArrayList<>(new HashSet<>(dataList));
                    dataList.clear();
                    dataList.addAll(list);
                }

                // Newest sorts ids descending, the others ascending; for ids 3 and 7 under newest
                // the comparator gives 7-3=4, so 7 comes first.
                if (currentSortOrder.equals("newest"))
                    Collections.sort(dataList, (lhs, rhs) -> rhs.getId() - lhs.getId());
                else
                    Collections.sort(dataList, (lhs, rhs) -> lhs.getId() - rhs.getId());

                // The text is set even while hidden, so the next time the view shows it reads "no
                // record" rather than an old offline message.
                emptyTextView.setText(R.string.no_record_found);
                if (dataList.isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                    if (totalRecords == 0) {
                        // After sorting, the first row has the highest id under newest or the
                        // lowest otherwise. Its total seeds the cursor: newest pages down from
                        // that count, the others from 1, which the next scroll raises by pageSize.
                        totalRecords = dataList.get(0).getTotalRecords();
                        if (currentSortOrder.equals("newest"))
                            startAt = totalRecords;
                        else
                            startAt = 1;
                    }
                }

                // The shuffle covers the whole merged list, so in random mode rows already shown
                // also move on each page.
                if (currentSortOrder.equals("random"))
                    Collections.shuffle(dataList);

                listAdapter.notifyDataSetChanged();
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("", "loadPost:onCancelled", databaseError.toException());
                // Clearing isLoading turns the scroll listener back on.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the next page when a downward scroll reaches the end of the list, first moving startAt
     * one page in the sort's direction.
     */
    class OnListScroll extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (isSearch) return;
            if (!isLoading) {
                if (dy > 0) {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                    // True when the last adapter item is in view; for example, 20 items with the
                    // first visible at 16 and 4 visible gives 20 >= 20.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                        // The cursor moves only after the first page has set startAt, and not while
                        // offline; while it is 0 loadData just repeats the first-page query.
                        if (startAt > 0 && AppUtils.isNetworkConnected(context)) {
                            if (currentSortOrder.equals("newest"))
                                startAt -= pageSize;
                            else
                                startAt += pageSize;
                        }
                        // Runs even when the cursor did not move, so offline it just shows the
                        // no-internet message again.
                        loadData();
                    }
                }
            }
        }
    }

    private void saveSortingOrder(String order) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("Sort", order);
        // apply writes in the background; callers set currentSortOrder themselves, so the value in
        // memory does not wait for the disk write.
        editor.apply();
    }

    private void setSortingOrder() {
        currentSortOrder = mSharedPref.getString("Sort", "newest");
    }

    private void showSortDialog() {
        String[] sortingOptions = {" Newest", " Oldest", "Random"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Filter by :");
        // -1 preselects no option; i maps 0, 1 and 2 to newest, oldest and random.
        builder.setSingleChoiceItems(sortingOptions, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (i == 0) {
                    saveSortingOrder("newest");
                    currentSortOrder = "newest";
                    // dataList is not cleared here, so the new page merges with the rows already
                    // loaded and loadData's distinct and sort steps reorder them. If totalRecords
                    // is still 0, startAt becomes 0 and the first-page query runs.
                    startAt = totalRecords;
                    isSearch = false;
                    loadData();

                } else if (i == 1) {
                    saveSortingOrder("oldest");
                    currentSortOrder = "oldest";
                    startAt = 1;
                    isSearch = false;
                    loadData();

                } else if (i == 2) {
                    saveSortingOrder("random");
                    // Random counts up like oldest, so it starts again from the lowest id.
                    currentSortOrder = "random";
                    startAt = 1;
                    isSearch = false;
                    loadData();
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * isSearch is set before querying, so scroll paging stays off until the search closes or a
     * sort is chosen.
     */
    private void firebaseSearch(String searchText) {
        isSearch = true;
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        // The query is lowercased before comparison, and the database's string ordering is
        // case-sensitive.
        String qText = searchText.toLowerCase();

        Query firebaseSearchQuery = mRef.orderByChild("search")
                .startAt(qText).endAt(qText + "\uf8ff");

        firebaseSearchQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Results are appended as mapped. Favourite flags are not set from favSet here and
                // the rows are not sorted, so on the HashSet path they end in hash order.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Model model = snapshot.getValue(Model.class);
                    dataList.add(model);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    List<Model> distinctList = dataList.stream().distinct().collect(Collectors.toList());
                    dataList.clear();
                    dataList.addAll(distinctList);
                } else {
                    List<Model> list = new ArrayList<>(new HashSet<>(dataList));
                    dataList.clear();
                    dataList.addAll(list);
                }

                listAdapter.notifyDataSetChanged();

                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("", "search:onCancelled", databaseError.toException());
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
