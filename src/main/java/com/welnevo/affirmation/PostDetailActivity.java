/*
 * Shows the post described by the intent extras and lets the user add it to or drop it from the
 * saved "favs" set. Its audio plays and pauses through one MediaPlayer, made on the first tap and
 * released in onDestroy. Its comments come from a single database read. The favourite set is held
 * in memory and written back whole after each toggle.
 */
package com.welnevo.affirmation;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pixplicity.easyprefs.library.Prefs;
import com.welnevo.affirmation.adapters.CommentAdapter;
import com.welnevo.affirmation.utils.AppUtils;
import com.welnevo.affirmation.utils.PicassoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One post from the extras "id", "image", "title", "des" and "aud": its favourite toggle, its
 * audio played and paused, and its comments from "Comments/&lt;id&gt;".
 */
public class PostDetailActivity extends AppCompatActivity {

    /**
     * Null until the first play tap, and set back to null when preparing fails, so the next tap
     * tries again from scratch.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Post ids as strings, kept in the order they were added; showFav reads it to pick the heart
     * icon.
     */
    private Set<String> favSet;
    /**
     * The listener clears and refills this same instance rather than assigning a new list, because
     * the adapter was built with it.
     */
    private List<CommentModel> dataList = new ArrayList<>(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        Intent intent = getIntent();
        // A missing id extra becomes "0", so comments and the favourite would then be looked up
        // under "0".
        String id = String.valueOf(intent.getIntExtra("id", 0));
        String audio = intent.getStringExtra("aud");
        ImageView imageView = findViewById(R.id.imageView);
        PicassoUtil.getInstance().get().load(intent.getStringExtra("image"))
                .placeholder(R.drawable.loadingimage)
                .error(R.drawable.loadingimage)
                .into(imageView);
        ((TextView) findViewById(R.id.titleTv)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.desTv)).setText(intent.getStringExtra("des"));

        ImageButton favBtn = findViewById(R.id.favBtn);
        favSet = Prefs.getOrderedStringSet("favs", new LinkedHashSet<>());
        showFav(favBtn, id);
        favBtn.setOnClickListener(view -> {
            // remove returns false when the id was absent, so one call both drops a favourite and
            // signals an add: {"23"} becomes empty, and an empty set becomes {"23"}.
            if (!favSet.remove(id)) {
                favSet.add(id);
            }
            // Saves the whole set so PostsListsActivity, which rereads "favs" in onResume, shows
            // the change.
            Prefs.putOrderedStringSet("favs", favSet);
            showFav(favBtn, id);
        });
        Button playBtn = findViewById(R.id.playBtn);
        playBtn.setOnClickListener(view -> togglePlay(playBtn, audio));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        CommentAdapter commentAdapter = new CommentAdapter(dataList);
        recyclerView.setAdapter(commentAdapter);
        // Offline, no query runs and the comment list stays empty; nothing reloads it when the
        // network comes back.
        if (!AppUtils.isNetworkConnected(this)) {
            TextView emptyTextView = findViewById(R.id.empty_view);
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(R.string.no_internet);
            return;
        }
        FirebaseDatabase.getInstance().getReference("Comments/" + id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                dataList.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    dataList.add(child.getValue(CommentModel.class));
                }
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("", "loadComments:onCancelled", error.toException());
            }
        });
    }

    private void showFav(ImageButton favBtn, String id) {
        favBtn.setImageResource(favSet.contains(id) ? R.drawable.ic_favorite_selected_24dp : R.drawable.ic_favorite_24dp);
    }

    /**
     * The first tap builds the player from the audio URL and prepares it synchronously. After
     * that, each tap flips between start and pause and sets the button to the next action. When
     * playback completes, the label goes back to play.
     */
    private void togglePlay(Button playBtn, String audio) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(player -> playBtn.setText(R.string.play));
            try {
                mediaPlayer.setDataSource(audio);
                mediaPlayer.prepare();
            } catch (IOException e) {
                Log.w("", "audio:prepare", e);
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playBtn.setText(R.string.play);
        } else {
            mediaPlayer.start();
            playBtn.setText(R.string.pause);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null if audio was never played or preparing failed.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
