/*
 * Builds the home screen by giving a ViewPager a CustomTabAdapter and binding a TabLayout to it,
 * so tabs and pages stay in step. It then gives each tab the adapter's custom view and a title
 * from the tab_titles array.
 */
package com.welnevo.affirmation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welnevo.affirmation.adapters.CustomTabAdapter;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        CustomTabAdapter adapter = new CustomTabAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        String[] titles = getResources().getStringArray(R.array.tab_titles);
        // Titles are read by adapter position, so tab_titles needs at least getCount() entries; a
        // shorter array throws here.
        for (int i = 0; i < adapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(adapter.getTabView(i));
            tab.setText(titles[i]);
        }
    }
}
