/*
 * Lists one category's posts in a two-column grid. onCreate gives the adapter two handlers: a tap
 * opens PostDetailActivity, and a heart flips the post id in the saved "favs" set. It then runs
 * one filtered query on "Data". onResume rereads the set, so favourites changed on the detail
 * screen show when the user comes back.
 */
package com.welnevo.affirmation;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pixplicity.easyprefs.library.Prefs;
import com.welnevo.affirmation.adapters.ListAdapter;
import com.welnevo.affirmation.utils.AppUtils;
import com.welnevo.affirmation.utils.ItemOffsetDecoration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The posts whose "category" child equals the "Category" extra, under the "title" extra.
 */
public class PostsListsActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    DatabaseReference mRef;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    private ListAdapter listAdapter;
    private Set<String> favSet;
    /**
     * The query callback fills this list; it is the same instance the adapter was built with.
     */
    private List<Model> dataList = new ArrayList<>(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_post_list);
        setTitle(getIntent().getStringExtra("title"));
        progressBar = findViewById(R.id.progress);
        emptyTextView = findViewById(R.id.empty_view);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_offset));
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The heart handler changes this set in place and then redraws, so the icons follow
        // without rebuilding the adapter.
        favSet = Prefs.getOrderedStringSet("favs", new LinkedHashSet<>());
        mRecyclerView.setAdapter(listAdapter = new ListAdapter(favSet, dataList, model -> {
            Intent intent = new Intent(this, PostDetailActivity.class);
            // These keys and types must match what PostDetailActivity reads: id as an int, then
            // image, title, des and aud as strings.
            intent.putExtra("id", model.getId());
            intent.putExtra("image", model.getImage());
            intent.putExtra("title", model.getTitle());
            intent.putExtra("des", model.getDescription());
            intent.putExtra("aud", model.getAudio());
            startActivity(intent);
        }, model -> {
            String id = String.valueOf(model.getId());
            // Same remove-or-add toggle as the detail screen: an absent id is added and a present
            // one is removed.
            if (!favSet.remove(id)) {
                favSet.add(id);
            }
            Prefs.putOrderedStringSet("favs", favSet);
            // Redraws every cell, because only the set changed and any visible heart may need a
            // new icon.
            listAdapter.notifyDataSetChanged();
        }));
        mRef = FirebaseDatabase.getInstance().getReference("Data");
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favourites may have changed on the detail screen.
        favSet = Prefs.getOrderedStringSet("favs", new LinkedHashSet<>());
        // onResume also runs right after onCreate, so the set is read twice on first start; each
        // time a fresh set object is handed to the adapter.
        listAdapter.setFavSet(favSet);
        listAdapter.notifyDataSetChanged();
    }

    private void loadData() {
        // Offline, the spinner is hidden and the empty view shows no_internet; no query runs and
        // nothing retries later.
        if (!AppUtils.isNetworkConnected(this)) {
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.no_internet);
            return;
        }
        String category = getIntent().getStringExtra("Category");
        // orderByChild together with equalTo keeps only the posts whose category child equals the
        // extra.
        mRef.orderByChild("category").equalTo(category).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                dataList.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    dataList.add(child.getValue(Model.class));
                }
                // The text is set on every load, but the view shows only when the query returned
                // no posts.
                emptyTextView.setText(R.string.no_record_found);
                emptyTextView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                listAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("", "loadPost:onCancelled", error.toException());
                // Only the spinner is hidden; the list and the empty view stay as they were.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
