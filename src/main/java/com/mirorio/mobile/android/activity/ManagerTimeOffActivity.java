/*
 * Builds the manager time-off screen by inflating its layout into the base activity's content
 * stub, then adding two tabs. The tabs and a ViewPager backed by TimeOffPagerAdapter are linked
 * both ways, so a swipe selects the tab and a tab selection moves the pager. Each selection also
 * logs an analytics event with the tab's position.
 */
package com.mirorio.mobile.android.activity;

import android.os.Bundle;
import android.view.ViewStub;

import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.tabs.TabLayout;
import com.mirorio.mobile.android.MainActivity;
import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.TimeOffPagerAdapter;

public class ManagerTimeOffActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStub stub = findViewById(R.id.content_frame);
        // If the stub is not found, no layout is inflated, and the tab lookup below finds nothing
        // and returns early.
        if (stub != null) {
            stub.setLayoutResource(R.layout.activity_manager_timeoff);
            stub.inflate();
        }

        setTitle("Time Off");

        TabLayout tabLayout = findViewById(R.id.tabs);
        if (tabLayout == null) {
            return;
        }

        tabLayout.addTab(tabLayout.newTab().setText("Time Off Requests"));
        tabLayout.addTab(tabLayout.newTab().setText("Employees Off Today"));

        // Built after both tabs are added, so the adapter receives a count of 2.
        final TimeOffPagerAdapter adapter = new TimeOffPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), apiManager);
        final ViewPager viewPager = findViewById(R.id.pager);
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            // Existing tab listeners are removed first, so the listener added here is the only one
            // that moves the pager.
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());

                    // The attribute records the tab position, 0 for requests and 1 for employees
                    // off today.
                    Answers.getInstance().logCustom(new CustomEvent("TimeOffRequestsShowClockedInEmployeesToggle")
                            .putCustomAttribute("ShowClockedIn", tab.getPosition()));
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // ***** FABRIC
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Manager Time Off Requests")
                .putContentType("Screen"));
    }

}
