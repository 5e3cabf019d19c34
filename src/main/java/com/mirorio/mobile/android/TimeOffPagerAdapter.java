package com.mirorio.mobile.android;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.mirorio.mobile.android.api.APIManager;
import com.mirorio.mobile.android.fragments.EmployeesOffTodayFragment;
import com.mirorio.mobile.android.fragments.TimeOffRequestsFragment;

/**
 * Pages of the manager time-off screen: pending requests first, then employees off today. Each
 * page gets the activity's APIManager when it is created.
 */
public class TimeOffPagerAdapter extends FragmentStatePagerAdapter {

    private final int numOfTabs;
    private final APIManager apiManager;

    public TimeOffPagerAdapter(FragmentManager fm, int numOfTabs, APIManager apiManager) {
        super(fm);
        this.numOfTabs = numOfTabs;
        this.apiManager = apiManager;
    }

    /**
     * Positions past the two known pages have no fragment.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                TimeOffRequestsFragment requestsFragment = new TimeOffRequestsFragment();
                requestsFragment.setApiManager(apiManager);
                return requestsFragment;
            case 1:
                EmployeesOffTodayFragment offTodayFragment = new EmployeesOffTodayFragment();
                offTodayFragment.setApiManager(apiManager);
                return offTodayFragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
