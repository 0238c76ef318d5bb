/*
 * Lists categories from the "Categories" node of Firebase Realtime Database in a vertical list,
 * and opens PostsListsActivity for a tapped category with its title passed both as "title" and as
 * "Category". onViewCreated fetches the first page, and OnListScroll fetches each later one when a
 * downward scroll reaches the last row. The fragment, its query callbacks and the scroll listener
 * share dataList (also the adapter's list), the startAt cursor and the isLoading flag, which keeps
 * a second query from starting while one is pending. Every page is appended to the list and the
 * whole list is then stripped of duplicates.
 */
package com.welnevo.affirmation.home;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnevo.affirmation.CategoryModel;
import com.welnevo.affirmation.PostsListsActivity;
import com.welnevo.affirmation.R;
import com.welnevo.affirmation.adapters.CategoryAdapter;
import com.welnevo.affirmation.utils.AppUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Loads categories in pages of pageSize items, ordered by id, as the user scrolls down.
 */
public class CategoryFragment extends Fragment {

    /**
     * Used both as the query limit and as the step that startAt grows by, so ids are expected to
     * run with no gaps.
     */
    private final int pageSize = 10;
    RecyclerView mRecyclerView;
    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference mRef;
    LinearLayoutManager mLayoutManager;
    private Context context;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    /**
     * An id value, not a list position; it starts at 0, so the first query asks for id >= 0.
     */
    private int startAt = 0;
    private CategoryAdapter listAdapter;
    /**
     * Set just before a query and cleared in both callbacks; the offline path never sets it, so
     * later scrolls can try again.
     */
    private boolean isLoading = false;
    /**
     * The same instance is handed to the adapter, so it must be changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    private List<CategoryModel> dataList = new ArrayList<>(0);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_post_list, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the network checks in loadData and in the scroll listener.
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress);
        emptyTextView = view.findViewById(R.id.empty_view);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Keeps the adapter in a field so the query callback can notify it after each page.
        mRecyclerView.setAdapter(listAdapter = new CategoryAdapter(dataList, item -> {
            String title = item.getTitle();
            Intent intent = new Intent(getContext(), PostsListsActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("Category", title);
            startActivity(intent);
        }));
        mRecyclerView.addOnScrollListener(new OnListScroll());
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mRef = mFirebaseDatabase.getReference("Categories");
        // Fetches the first page as soon as the views and the reference exist; the scroll listener
        // cannot fetch before this.
        loadData();
    }

    private void loadData() {
        // When offline, shows the no-internet text and returns without starting a query.
        if (!AppUtils.isNetworkConnected(context)) {
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.no_internet);
            return;
        }

        // Hides any earlier message before a query starts, so only the callback decides what is
        // shown.
        emptyTextView.setVisibility(View.GONE);
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        // startAt compares against the child id value, not a position. Page 2 asks for id >= 10,
        // first 10 results, read once.
        mRef.orderByChild("id").startAt(startAt).limitToFirst(pageSize).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot child:snapshot.getChildren()){
                    // Each child is mapped onto CategoryModel by its field names.
                    CategoryModel category = child.getValue(CategoryModel.class);
                    // Appends without clearing, so the list grows page by page.
                    dataList.add(category);
                }
                //Remove duplicates
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // distinct() keeps the first copy of each item in order, but it decides
                    // duplicates by CategoryModel's equals; startAt is inclusive, so if the first
                    // page held ids 1 to 10, the query for id >= 10 returns id 10 again.
                    List<CategoryModel> withoutDuplicates = dataList.stream().distinct().collect(Collectors.toList());
                    dataList.clear();
                    dataList.addAll(withoutDuplicates);

                } else {

                    // The LinkedHashSet path drops duplicates too and keeps the order.
                    List<CategoryModel> withoutDuplicates = new ArrayList<>(new LinkedHashSet<>(dataList));
                    dataList.clear();
                    dataList.addAll(withoutDuplicates);

                }

                // Set on every result so that an empty list shows "no record" rather than an
                // earlier no-internet text.
                emptyTextView.setText(R.string.no_record_found);

                if (dataList.isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                }

                // Refreshes the whole list because appending and de-duplicating may both have
                // moved items.
                listAdapter.notifyDataSetChanged();

                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On failure the list keeps its rows; only the loading flag and progress bar are
                // reset.
                Log.w("", "loadPost:onCancelled", error.toException());
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    class OnListScroll extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only downward scrolls while no query is pending can start a fetch.
            if (!isLoading && dy > 0) {
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                // Example: 10 items loaded, first visible position 4 and 6 rows on screen gives 4
                // + 6 = 10 >= 10, so the last row is showing and the next page loads.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                    // Advanced before the query so the next page starts after the current one;
                    // offline nothing loads, so the cursor stays.
                    if (AppUtils.isNetworkConnected(context)) startAt += pageSize;
                    loadData();
                }
            }
        }
    }
}
