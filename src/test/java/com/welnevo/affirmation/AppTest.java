/*
 * Drives the app through Robolectric against a JSON database file. Each test starts MainActivity,
 * selects tabs, scrolls, taps rows or menu items, and then checks titles, saved preferences and
 * started intents. Every helper acts first and then idles the main looper, so posted work and
 * layout passes finish before the asserts. tearDown restores only the database file property.
 */
package com.welnevo.affirmation;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job from MainActivity, over the database file in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The first ten titles of the first tab at start, in order; tests use it to check the first
     * page and the reset after a search.
     */
    private static final List<String> NEWEST = Arrays.asList("Fear does not lead me", "I smile easily",
            "I love who I am", "Wealth flows to me", "I believe in my path", "Thank you for this moment",
            "I am healthy", "Calm is my nature", "I deserve good things", "I speak with kindness");

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Clears the override that one test sets, so later tests read the default database file.
        System.clearProperty("firebase.database.file");
    }

    /** Runs the main looper on, frames included. */
    private static void idle() {
        // idleFor also moves the clock forward a second, so delayed posts and frame callbacks run
        // along with due tasks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private MainActivity start() {
        // setup takes the activity through create, start and resume and attaches its window, so
        // its views exist before idling.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Selects the tab, then finds the page's fragment by the tag FragmentPagerAdapter gives it:
     * the pager id plus the position. It throws if that fragment was never created.
     */
    private static View page(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    /** The text that the list's adapter shows in each row, in order. */
    @SuppressWarnings("unchecked")
    private static List<String> texts(View root, int textId) {
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds and binds a fresh holder for each position instead of reading rows on screen,
            // so rows scrolled out of view are counted too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void scrollToEnd(View root) {
        ((RecyclerView) root.findViewById(R.id.recyclerView)).scrollBy(0, 100000);
        idle();
    }

    private static View row(View root, int position) {
        // Only rows the RecyclerView has laid out have a holder; an off-screen position gives
        // null, and this line then throws.
        return ((RecyclerView) root.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.favBtn)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Expects three tabs, the third titled Favourites. The first page holds the ten newest posts,
     * one scroll adds ten more, and a second brings the rest: 23 distinct titles ending with the
     * oldest.
     */
    @Test
    public void startShowsThreeTabsAndNewestPostsPagedOnScroll() {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Favourites", text(tabs.getTabAt(2).getCustomView(), android.R.id.text1));
        View posts = page(activity, 0);
        assertEquals(NEWEST, texts(posts, R.id.rTitleTv));

        scrollToEnd(posts);
        assertEquals(20, texts(posts, R.id.rTitleTv).size());
        scrollToEnd(posts);
        List<String> titles = texts(posts, R.id.rTitleTv);
        assertEquals(NEWEST, titles.subList(0, 10));
        // A set of 23 and a list of 23 together show that paging added no duplicates.
        assertEquals(23, new HashSet<>(titles).size());
        assertEquals(23, titles.size());
        assertEquals("I am enough", titles.get(22));
    }

    private static void pick(MainActivity activity, int option) {
        // Opens the filter menu and clicks the option-th entry of the dialog list that it shows.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        idle();
    }

    /**
     * Option 2 gives 20 distinct titles. Option 1 saves "oldest" under Sort in SortSettings and
     * puts the oldest post first. After a full destroy, a fresh start shows the oldest-first page
     * of ten.
     */
    @Test
    public void randomLoadsOlderPostsAndOldestIsSavedAndUsedAtNextStart() {
        MainActivity activity = start();
        pick(activity, 2);
        assertEquals(20, new HashSet<>(texts(page(activity, 0), R.id.rTitleTv)).size());
        pick(activity, 1);
        assertEquals("oldest", activity.getSharedPreferences("SortSettings", Context.MODE_PRIVATE).getString("Sort", null));
        assertEquals("I am enough", texts(page(activity, 0), R.id.rTitleTv).get(0));

        controller.pause().stop().destroy();
        List<String> titles = texts(page(start(), 0), R.id.rTitleTv);
        assertEquals(10, titles.size());
        assertEquals(Arrays.asList("I am enough", "I choose peace"), titles.subList(0, 2));
    }

    @Test
    public void searchListsOnlyMatchingPostsAndClosingGoesBackToPages() {
        MainActivity activity = start();
        View posts = page(activity, 0);
        SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        searchView.setIconified(false);
        searchView.setQuery("I AM", true);
        idle();
        List<String> titles = texts(posts, R.id.rTitleTv);
        assertEquals(5, titles.size());
        for (String title : titles) {
            assertTrue(title, title.startsWith("I am"));
        }

        // Empties the query before pressing close; the list must then go back to the newest ten.
        searchView.setQuery("", false);
        searchView.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        idle();
        assertEquals(NEWEST, texts(posts, R.id.rTitleTv));
    }

    /**
     * Depth-first search of the view tree that returns the first view of the given type, or null
     * if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Categories show ten at first and 13 after a scroll. Tapping the first opens
     * PostsListsActivity, titled Self Love, with its four posts. Tapping a post starts
     * PostDetailActivity.
     */
    @Test
    public void categoriesTabPagesOnScrollAndOpensACategorysPosts() {
        MainActivity activity = start();
        View categories = page(activity, 1);
        List<String> names = texts(categories, R.id.catName);
        assertEquals(10, names.size());
        assertEquals("Self Love", names.get(0));
        scrollToEnd(categories);
        assertEquals(13, texts(categories, R.id.catName).size());

        ((RecyclerView) categories.findViewById(R.id.recyclerView)).scrollToPosition(0);
        idle();
        row(categories, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records started activities instead of launching them, so the posts screen is
        // built here from the recorded intent.
        PostsListsActivity postsLists = Robolectric.buildActivity(PostsListsActivity.class, intent).setup().get();
        idle();
        assertEquals("Self Love", postsLists.getTitle().toString());
        View content = postsLists.findViewById(android.R.id.content);
        assertEquals(Arrays.asList("I am enough", "I am loved", "I grow every day", "I believe in my path"),
                texts(content, R.id.rTitleTv));
        row(content, 0).performClick();
        assertEquals(PostDetailActivity.class.getName(),
                shadowOf(postsLists).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Hearting row 1 and then row 0 stores "22" and then "23", in tap order. After recreation, the
     * first tab and Favourites both show them. Tapping the top Favourites heart twice empties the
     * list and shows no_fav_lbl.
     */
    @Test
    public void heartTogglesFavouriteThatTheFavouritesTabListsAndRemoves() {
        MainActivity activity = start();
        View posts = page(activity, 0);
        row(posts, 1).findViewById(R.id.favBtn).performClick();
        idle();
        row(posts, 0).findViewById(R.id.favBtn).performClick();
        idle();
        assertEquals(R.drawable.ic_favorite_selected_24dp, icon(row(posts, 0)));
        assertEquals(R.drawable.ic_favorite_24dp, icon(row(posts, 2)));

        controller.recreate();
        idle();
        activity = controller.get();
        assertEquals(Arrays.asList("22", "23"), new ArrayList<>(Prefs.getOrderedStringSet("favs", new LinkedHashSet<>())));
        assertEquals(R.drawable.ic_favorite_selected_24dp, icon(row(page(activity, 0), 0)));

        View favourites = page(activity, 2);
        assertEquals(Arrays.asList("Fear does not lead me", "I smile easily"), texts(favourites, R.id.rTitleTv));
        // Each removal drops the row, so the second tap hits the post that moved up to row 0.
        row(favourites, 0).findViewById(R.id.favBtn).performClick();
        idle();
        row(favourites, 0).findViewById(R.id.favBtn).performClick();
        idle();
        assertEquals(0, texts(favourites, R.id.rTitleTv).size());
        assertEquals(activity.getString(R.string.no_fav_lbl), text(favourites, R.id.empty_view));
        assertTrue(Prefs.getOrderedStringSet("favs", new LinkedHashSet<>()).isEmpty());
    }

    @Test
    public void withNoNetworkEachTabShowsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes every connectivity check in this test report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        for (int i = 0; i < 3; i++) {
            View tab = page(activity, i);
            assertEquals(activity.getString(R.string.no_internet), text(tab, R.id.empty_view));
            assertEquals(0, texts(tab, i == 1 ? R.id.catName : R.id.rTitleTv).size());
        }
    }

    /**
     * Scrolling to the end while offline shows no_internet. After going back online and scrolling
     * again, each list has exactly its next page, 20 posts and 13 categories, so the failed
     * attempt lost no page.
     */
    @Test
    public void scrollingOfflineSkipsNoPageOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        MainActivity activity = start();
        View posts = page(activity, 0);
        View categories = page(activity, 1);
        for (View tab : Arrays.asList(posts, categories)) {
            shadowOf(cm).setActiveNetworkInfo(null);
            scrollToEnd(tab);
            assertEquals(activity.getString(R.string.no_internet), text(tab, R.id.empty_view));
            ((RecyclerView) tab.findViewById(R.id.recyclerView)).scrollBy(0, -100000);
            shadowOf(cm).setActiveNetworkInfo(network);
            scrollToEnd(tab);
        }
        assertEquals(20, texts(posts, R.id.rTitleTv).size());
        assertEquals(13, texts(categories, R.id.catName).size());
    }

    @Test
    public void unreadableDatabaseHidesProgressAndListsNothing() {
        // Names a database file that loading cannot use, so the read fails; the test then expects
        // the spinner hidden and no rows.
        System.setProperty("firebase.database.file", "stubs/missing.json");
        View posts = page(start(), 0);
        assertEquals(View.GONE, posts.findViewById(R.id.progress).getVisibility());
        assertEquals(0, texts(posts, R.id.rTitleTv).size());
    }

    /**
     * Opens the first post's detail from the intent that the row click recorded. It checks the
     * title, the description, two comments and a date shaped yyyy-MM-dd HH:mm:ss. It then checks
     * that the heart saves "23" and that play switches the label to pause and back.
     */
    @Test
    public void postDetailShowsPostAndCommentsTogglesFavouriteAndPlays() {
        MainActivity activity = start();
        row(page(activity, 0), 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives ShadowMediaPlayer a 60 second duration for this audio source, so setDataSource and
        // prepare have media to work with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("aud")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        idle();
        View content = detail.findViewById(android.R.id.content);
        assertEquals("Fear does not lead me", text(content, R.id.titleTv));
        assertEquals("Say it slowly: fear does not lead me.", text(content, R.id.desTv));
        assertEquals(Arrays.asList("This one helps me every morning.", "Read it before an exam."),
                texts(content, R.id.commentTV));
        assertTrue(texts(content, R.id.dateTV).get(0).matches("2026-01-01 \\d\\d:\\d\\d:00"));

        content.findViewById(R.id.favBtn).performClick();
        assertTrue(Prefs.getOrderedStringSet("favs", new LinkedHashSet<>()).contains("23"));
        assertEquals(R.drawable.ic_favorite_selected_24dp,
                shadowOf(((ImageButton) content.findViewById(R.id.favBtn)).getDrawable()).getCreatedFromResId());

        View play = content.findViewById(R.id.playBtn);
        play.performClick();
        assertEquals(detail.getString(R.string.pause), text(content, R.id.playBtn));
        play.performClick();
        assertEquals(detail.getString(R.string.play), text(content, R.id.playBtn));
    }
}
