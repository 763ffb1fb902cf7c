/*
 * Same base as BaseFragment, but for support-library Fragments. onCreateView keeps the activity,
 * the inflater and the container so that initView can inflate through setContentView and find
 * views with getViewById, and then initEvent and initData run. Hints that arrive before isPrepared
 * is set, such as those from a pager adapter, do not call onUserVisible.
 */
package com.jalrarex.master.base;

import android.support.v4.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Support Fragment base: onCreateView runs initView (which calls setContentView), initEvent
 * and initData in that order; onUserVisible runs each time the page becomes visible again later.
 */
public abstract class BaseFragmentV4 extends Fragment {

    protected Context context;
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private View mContentView;
    private boolean isPrepared = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        mInflater = inflater;
        mContainer = container;
        initView(savedInstanceState);
        initEvent();
        initData(savedInstanceState);
        // Raised only after initData, so the first showing is initData's job and onUserVisible
        // covers later returns.
        isPrepared = true;
        return mContentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isPrepared) {
            onUserVisible();
        }
    }

    protected void setContentView(int layoutId) {
        // Depends on mInflater, which exists only from onCreateView on; without this call the
        // fragment returns a null view.
        mContentView = mInflater.inflate(layoutId, mContainer, false);
    }

    protected <VT extends View> VT getViewById(int id) {
        // Unchecked cast chosen by the caller's target type; a mismatch shows up as
        // ClassCastException at the use site.
        return (VT) mContentView.findViewById(id);
    }

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void initEvent();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void onUserVisible();
}
