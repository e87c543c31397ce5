/*
 * Hosts the five registration pages in one ViewPager: phone verification at 0, then State, City,
 * School and Scholar at 1 to 4. State and School each load the next page's list on a pick and move
 * the pager themselves, so these positions are what their setCurrentItem calls refer to.
 */
package com.zalbetia.register.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalbetia.register.R;

public class RegisterActivity extends FragmentActivity {

    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mViewPager = findViewById(R.id.container);
        // The pages fill each other's static views, so all five stay alive.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0, and any other position not listed, falls to the phone page, which the
            // launch test expects first.
            switch (position) {
                case 1:
                    return State.newInstance(position);
                case 2:
                    return City.newInstance(position);
                case 3:
                    return School.newInstance(position);
                case 4:
                    return Scholar.newInstance(position);
                default:
                    return PhoneVerfication.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            // Must stay at 5 to match the pages built above and the offscreen limit of 4.
            return 5;
        }
    }
}
