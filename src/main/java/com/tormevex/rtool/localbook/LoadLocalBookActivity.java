/*
 * Shows two pages in a ViewPager, an auto-scan page at index 0 and a manual-add page at index 1,
 * and switches between them from the tab strip or from two custom tab views. When a page is
 * selected, `currentTab` is updated and `selectTab` recolors the custom tabs and swaps their
 * underline views. On the manual-add page, Back walks up the fragment's parent-path list one
 * directory per press. Only a second Back with the list empty reaches the default handling that
 * closes the activity. The two fragments sit in static fields that each `initView` call replaces.
 */
package com.tormevex.rtool.localbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.ui.component.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class LoadLocalBookActivity extends SwipeBackActivity {

    ViewPager contentPager;
    mFragmentPagerAdapter adapter;
    private List<Fragment> fragments;

    /**
     * `onKeyDown` reads this static field directly, so it always refers to the instance made by
     * the latest `initView`.
     */
    private static AutoScanLocalBookFragment autoScanLocalBookFragment;
    private static ManualAddLocalBookFragment manualAddLocalBookFragment;
    /**
     * Holds the fragment of the page on screen. `onKeyDown` compares it by identity with
     * `manualAddLocalBookFragment` to decide whether Back walks directories.
     */
    Fragment currentTab;
    /**
     * Set to true when Back finds no parent path left. The next Back at the root goes to the
     * default handling and closes the activity.
     */
    private boolean isRootDirectory = false;

    private View manualAddLocalBookTab;
    private TextView manualAddLocalBookTabText;
    private View autoScanLocalBookTab;
    private TextView autoScanLocalBookText;

    private PagerSlidingTabStrip tabs;
    private View selectedLine;
    private View selectedLine2;

    private View titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshTheme();

        setContentView(R.layout.activity_load_local_book);

        initView();

        // Must run after `initView`, which assigns the `tabs` field this method styles.
        initTabsValue();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initView() {

        titleBar = findViewById(R.id.titleBar);

        contentPager = (ViewPager) findViewById(R.id.pager);

        // The list order fixes the page indices (0 auto-scan, 1 manual add) that `selectTab` and
        // both tab click listeners rely on.
        fragments = new ArrayList<>(2);

        autoScanLocalBookFragment = new AutoScanLocalBookFragment();
        manualAddLocalBookFragment = new ManualAddLocalBookFragment();

        fragments.add(autoScanLocalBookFragment);
        fragments.add(manualAddLocalBookFragment);

        adapter = new mFragmentPagerAdapter(getSupportFragmentManager(), fragments);

        contentPager.setAdapter(adapter);

        // A limit of 4 is more than the two pages, so both fragments stay attached and keep their
        // state while the user swipes between them.
        contentPager.setOffscreenPageLimit(4);

        selectedLine = this.findViewById(R.id.selectedLine);
        selectedLine2 = this.findViewById(R.id.selectedLine2);


        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setTextColorResource(R.color.black);
        tabs.setDividerColorResource(R.color.common_list_divider);
        tabs.setIndicatorColorResource(R.color.red);
        tabs.setSelectedTextColorResource(R.color.red);

        tabs.setViewPager(contentPager);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // `getItem` returns the same instance stored in `fragments`, so the identity test
                // in `onKeyDown` can match it.
                currentTab = adapter.getItem(position);

                selectTab(position);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TextView btn = (TextView) findViewById(R.id.btn_completed);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // `currentTab` starts at the auto-scan fragment, matching the page shown first, because
        // the `setCurrentItem(0)` below targets the page already current.
        currentTab = adapter.getItem(0);

        autoScanLocalBookText = (TextView) findViewById(R.id.autoScanLocalBookText);
        manualAddLocalBookTabText = (TextView) findViewById(R.id.manualAddLocalBookTabText);

        autoScanLocalBookTab = findViewById(R.id.autoScanLocalBookTab);
        manualAddLocalBookTab = findViewById(R.id.manualAddLocalBookTab);

        autoScanLocalBookTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentPager.setCurrentItem(0);
            }
        });

        manualAddLocalBookTab.setOnClickListener(new View.OnClickListener()

                                                 {
                                                     @Override
                                                     public void onClick(View v) {
                                                         contentPager.setCurrentItem(1);
                                                     }
                                                 }

        );

        contentPager.setCurrentItem(0);

    }

    public void refreshTheme() {

    }


    /**
     * Position 0 highlights the auto-scan text and shows `selectedLine`. Any other position
     * highlights the manual-add text and shows `selectedLine2`.
     */
    public void selectTab(int position) {

        if (position == 0) {
            autoScanLocalBookText.setTextColor(0xFF14BD8D);
            manualAddLocalBookTabText.setTextColor(0xFF808080);

            selectedLine.setVisibility(View.VISIBLE);
            selectedLine2.setVisibility(View.GONE);
        }
        else {
            autoScanLocalBookText.setTextColor(0xFF808080);
            manualAddLocalBookTabText.setTextColor(0xFF14BD8D);

            selectedLine.setVisibility(View.GONE);
            selectedLine2.setVisibility(View.VISIBLE);
        }
    }

    public void onEventMainThread(String str) {

    }


    /**
     * Overrides the colors set in `initView`: a white indicator of 0dp height on a white
     * background with a transparent divider. The strip's own indicator therefore stays invisible,
     * and selection shows through the `selectedLine` views.
     */
    private void initTabsValue() {

        tabs.setIndicatorColor(0xFFFFFFFF);
        tabs.setDividerColor(0x00000000);
        tabs.setBackgroundColor(0xFFFFFFFF);
        // `applyDimension` turns dp into pixels, and the cast truncates; for example, 1dp at
        // density 2.0 gives 2px.
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));

        tabs.setSelectedTextColor(0xFF333333);
        tabs.setTextColor(0xFFA0A0A0);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键：未到根目录时先返回上一级目录
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back skips the directory walk once the root has been reached and no folder was opened
            // since, or while the auto-scan page is showing.
            if (isRootDirectory && manualAddLocalBookFragment.getParentPath().isEmpty()) {
                return super.onKeyDown(keyCode, event);
            }
            else {
                // Only the manual-add page handles Back itself; on the other page, control falls
                // to the `super` call at the end.
                if (manualAddLocalBookFragment != null && currentTab == manualAddLocalBookFragment) {
                    // Runs on every Back handled on this page, including the press at root that
                    // only sets the flag.
                    manualAddLocalBookFragment.clearSelectedBook();
                    List<String> parentpath = manualAddLocalBookFragment.getParentPath();

                    if (parentpath.size() > 0) {
                        isRootDirectory = false;

                        // The last entry is the directory to return to. It is listed and shown,
                        // then removed, so the next Back goes one level higher; for example, [A,
                        // B] shows B and leaves [A].
                        File parent = new File(parentpath.get(parentpath.size() - 1));
                        // `listFiles` returns null when the path is not a readable directory, and
                        // that null is passed to `fill` unchanged.
                        File[] currentFiles = parent.listFiles();
                        manualAddLocalBookFragment.fill(currentFiles);
                        parentpath.remove(parentpath.size() - 1);
                        // Skipping `super.onKeyDown` keeps the default Back handling from closing
                        // the activity while a level was popped.
                        return false;
                    }
                    else if (parentpath.size() == 0) {
                        // The first Back with an empty list only sets the flag. The next one, if
                        // no folder was opened meanwhile, passes the test at the top and closes
                        // the activity.
                        isRootDirectory = true;
                        return false;
                    }
                }
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves the fixed fragment list passed in, and every page reports the same title.
     */
    class mFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments;
        Map<Integer, Fragment> cacheFragment = new HashMap<Integer, Fragment>();

        public mFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past the end give null, which `onPageSelected` would store as
            // `currentTab`.
            if (position >= mFragments.size())
                return null;

            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "test";
        }
    }

}
