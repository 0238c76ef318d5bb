/*
 * Supplies the three pages of a view pager: posts at position 0, categories at 1 and favourites at
 * 2. FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so each
 * call builds a new fragment. getTabView inflates the same tab layout for every position.
 */
package com.welnevo.affirmation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welnevo.affirmation.R;
import com.welnevo.affirmation.home.CategoryFragment;
import com.welnevo.affirmation.home.FavouriteFragment;
import com.welnevo.affirmation.home.PostListFragment;

public class CustomTabAdapter extends FragmentPagerAdapter {

    private Context context;

    public CustomTabAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    public View getTabView(int position) {
        // The position is ignored, and with a null parent the root layout params of tab_view are
        // not applied.
        return LayoutInflater.from(context).inflate(R.layout.tab_view, null);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new CategoryFragment();
            case 2:
                return new FavouriteFragment();
            // Position 0 and any position outside 1 and 2 get the post list.
            default:
                return new PostListFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem; a larger count would fill the extra pages with post
        // lists.
        return 3;
    }
}
