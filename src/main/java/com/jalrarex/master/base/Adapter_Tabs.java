/*
 * Pages for a ViewPager, each built as a framework Fragment from a class and an argument Bundle
 * given to addTab; the adapter is also the pager's page-change listener. The pager's instantiate
 * and destroy calls during one update are gathered into the single transaction mCurTransaction,
 * which finishUpdate commits. Pages that leave are detached rather than removed, so their
 * instances survive and are reattached by tag, and mCurrentPrimaryItem tracks the one page whose
 * menu and visibility hint are on.
 */
package com.jalrarex.master.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of framework Fragments for a plain Activity's ViewPager. The page on screen gets
 * setUserVisibleHint(true), the others false; PageListener hears every page change.
 */
public class Adapter_Tabs extends PagerAdapter implements ViewPager.OnPageChangeListener {

    public interface PageListener {
        void onPageSelect(int position);
    }

    private static final class TabInfo {
        final Class<?> clss;
        final Bundle args;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    private final Activity mActivity;
    private final FragmentManager mFragmentManager;
    private final PageListener mListener;
    private final List<TabInfo> mTabs = new ArrayList<TabInfo>();
    /**
     * Open only from the first instantiateItem or destroyItem of an update until finishUpdate;
     * null at all other times.
     */
    private FragmentTransaction mCurTransaction = null;
    /**
     * The page whose menu and visibility hint are on; null until the pager first calls
     * setPrimaryItem.
     */
    private Fragment mCurrentPrimaryItem = null;

    public Adapter_Tabs(Activity activity, ViewPager pager, PageListener listener) {
        mActivity = activity;
        mFragmentManager = activity.getFragmentManager();
        mListener = listener;
        // The adapter registers itself with the pager, so tabs added afterwards appear through the
        // notifyDataSetChanged in addTab.
        pager.setAdapter(this);
        pager.addOnPageChangeListener(this);
    }

    public void addTab(Class<?> clss, Bundle args) {
        mTabs.add(new TabInfo(clss, args));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Same tag as the support FragmentPagerAdapter, so a recreated activity finds its pages.
        String name = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            // A fragment with this tag already exists, detached earlier or restored by the
            // FragmentManager, so it is reattached and the tab's args are not applied again.
            mCurTransaction.attach(fragment);
        } else {
            TabInfo info = mTabs.get(position);
            fragment = Fragment.instantiate(mActivity, info.clss.getName(), info.args);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // New and reattached pages start hidden; only setPrimaryItem turns a page's menu and hint
        // on.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach keeps the fragment in the FragmentManager and drops only its view, so
        // instantiateItem can find it by tag later.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss does not throw if the activity's state has already been
            // saved.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Runs the commit at once so the page views exist before the pager matches them in
            // isViewFromObject.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // mListener is used without a null check, so the constructor needs a non-null listener;
        // scroll callbacks are ignored.
        mListener.onPageSelect(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
