/*
 * Shows the posts the user has marked as favourites in a two-column grid, opens PostDetailActivity
 * for a tapped post and drops a post from the list when its favourite button is tapped. Favourite
 * ids are stored as strings in the ordered "favs" set in Prefs. Each loadData reads the whole
 * "Data" node and keeps only the posts whose id is in that set, newest id first. setupConditions
 * reloads when the pager makes the page visible, when the view is created while already visible,
 * and on resume after a detail screen opened from here.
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
import com.google.firebase.database.ValueEventListener;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FavouriteFragment extends Fragment {

    RecyclerView mRecyclerView;
    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference mRef;
    GridLayoutManager mLayoutManager;
    private Context context;
    private TextView emptyTextView;
    /**
     * Reread from Prefs in setupConditions; the same reference is handed to the adapter, so
     * changes made here are seen there too.
     */
    private Set<String> favSet;
    /**
     * Filled only once, from the first loaded item, while it is still zero.
     */
    private int totalRecords = 0;
    private ProgressBar progressBar;
    private ListAdapter listAdapter;
    /**
     * Set when a row opens the detail screen, so onResume reloads once on return and shows any
     * favourite changes made there.
     */
    private boolean isFragVisibleToUser = false;
    private List<Model> dataList = new ArrayList<>(0);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_post_list, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress);
        emptyTextView = view.findViewById(R.id.empty_view);
        mLayoutManager = new GridLayoutManager(context, 2);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.item_offset));
        // Read before the adapter is built so the first bind already sees the stored set.
        favSet = Prefs.getOrderedStringSet("favs", new LinkedHashSet<>());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(listAdapter = new ListAdapter(favSet, dataList, item -> {
            isFragVisibleToUser = true;
            Intent intent = new Intent(getContext(), PostDetailActivity.class);
            intent.putExtra("id", item.getId());
            intent.putExtra("image", item.getImage()); //put image url
            intent.putExtra("title", item.getTitle()); //put title
            intent.putExtra("des", item.getDescription()); //put description
            intent.putExtra("aud", item.getAudio()); //put audio
            startActivity(intent);
        }, item -> {
            // indexOf relies on Model's equals to find the tapped item in the list.
            int position = dataList.indexOf(item);
            // Every loaded item is flagged as a favourite, so this branch normally runs; for an
            // item not flagged, the unchanged set is just saved again.
            if (item.isFav()) {
                item.setFav(false);
                favSet.remove(String.valueOf(item.getId()));
                // position is an int, so this removes by index and not by object.
                dataList.remove(position);
            }
            // Writes the set back at once so other screens and later reloads see the removal.
            Prefs.putOrderedStringSet("favs", favSet);
            listAdapter.setFavSet(favSet);
            listAdapter.notifyDataSetChanged();
            // Shows the no-favourites text once the last favourite is removed; the list refresh
            // above does not do this on its own.
            if (dataList.isEmpty()) {
                emptyTextView.setText(R.string.no_fav_lbl);
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }));
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mRef = mFirebaseDatabase.getReference("Data");
        // The pager may have marked this page visible before its view existed.
        if (getUserVisibleHint()) {
            setupConditions();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only becoming visible reloads; hiding the page keeps its rows.
        if (isVisibleToUser) {
            setupConditions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first, so a later resume without a detail visit does not reload
        // again.
        if (isFragVisibleToUser) {
            isFragVisibleToUser = false;
            setupConditions();
        }
    }

    private void setupConditions() {
        // Until the view exists there is nothing to fill; onViewCreated calls this again.
        if (getView() == null) return;
        // Reread so the list matches whatever set is stored in Prefs now, and passed to the
        // adapter before the query.
        favSet = Prefs.getOrderedStringSet("favs", new LinkedHashSet<>());
        listAdapter.setFavSet(favSet);
        listAdapter.notifyDataSetChanged();
        loadData();
    }

    private void loadData() {
        // When offline, shows the no-internet text and leaves the list as it is.
        if (!AppUtils.isNetworkConnected(context)) {
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.no_internet);
            return;
        }

        emptyTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Reads all of "Data" with no limit, once; each loadData reads it again.
        mRef.orderByChild("id").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The full list is rebuilt on every load, so old rows are cleared and the view is
                // told before the refill.
                dataList.clear();
                listAdapter.notifyDataSetChanged();
                for (DataSnapshot child:snapshot.getChildren()){
                    Model model = child.getValue(Model.class);
                    // Skips null children; an empty set makes the result empty without a lookup
                    // per child.
                    if (model != null && !favSet.isEmpty() && favSet.contains(String.valueOf(model.getId()))) {
                        model.setFav(true);
                        dataList.add(model);
                    }
                }
                //Remove duplicates
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // distinct() keeps the first copy of each item, judged by Model's equals.
                    List<Model> withoutDuplicates = dataList.stream().distinct().collect(Collectors.toList());
                    dataList.clear();
                    dataList.addAll(withoutDuplicates);

                } else {

                    // HashSet loses the order, but the sort that follows puts the list back in
                    // descending id order, so ids 3, 12 and 7 end up as 12, 7, 3.
                    List<Model> withoutDuplicates = new ArrayList<>(new HashSet<>(dataList));
                    dataList.clear();
                    dataList.addAll(withoutDuplicates);

                }

                // Sorting list based on Id
                Collections.sort(dataList, (lhs, rhs) -> rhs.getId() - lhs.getId());

                // Set before the visibility check so an empty result shows the no-favourites text,
                // not an earlier no-internet one.
                emptyTextView.setText(R.string.no_fav_lbl);

                if (dataList.isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                    if (totalRecords == 0) {
                        // After the sort, index 0 is the item with the highest id.
                        totalRecords = dataList.get(0).getTotalRecords();
                    }
                }

                listAdapter.notifyDataSetChanged();

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("", "loadPost:onCancelled", error.toException());
                // On failure the list and the empty text stay as they were; only the progress bar
                // is hidden.
                progressBar.setVisibility(View.GONE);
            }
        });

    }
}
