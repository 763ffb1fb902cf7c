package com.jalrarex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * ListView that asks its LoadMoreListener for the next page when its footer
 * (R.layout.loadmorefooter) scrolls into view. The screen loads the first page itself and reports
 * every page with loadMoreState(count of items received) or loadMoreFail(); a page shorter than
 * pageSize ends the list. After a failure, tapping the footer tries again.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface LoadMoreListener {
		void loadMore();
	}

	private static final int STATE_LOADING = 0;
	private static final int STATE_IDLE = 1;
	private static final int STATE_FAIL = 2;
	private static final int STATE_END = 3;

	/** The first page is already being loaded by the screen. */
	private int state = STATE_LOADING;
	private int pageSize;
	private LoadMoreListener loadMoreListener;
	private View footer;
	private View loadingView;
	private View failView;
	private View endView;

	public LoadMoreListView(Context context) {
		super(context);
		super.setOnScrollListener(this);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		super.setOnScrollListener(this);
	}

	/** Sets the adapter with the footer below its rows (the footer is not an item). */
	public void setLoadMoreAdapter(BaseAdapter adapter) {
		if (footer == null) {
			footer = LayoutInflater.from(getContext()).inflate(R.layout.loadmorefooter, this, false);
			loadingView = footer.findViewById(R.id.loading);
			failView = footer.findViewById(R.id.loadingfailure);
			endView = footer.findViewById(R.id.loadend);
			failView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoad();
				}
			});
			addFooterView(footer, null, false);
			showState(state);
		}
		setAdapter(adapter);
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	/** A page of count items arrived: fewer than pageSize means there is nothing more. */
	public void loadMoreState(int count) {
		showState(count < pageSize ? STATE_END : STATE_IDLE);
	}

	public void loadMoreFail() {
		showState(STATE_FAIL);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (state == STATE_IDLE && footer != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoad();
		}
	}

	private void startLoad() {
		if (loadMoreListener != null) {
			showState(STATE_LOADING);
			loadMoreListener.loadMore();
		}
	}

	private void showState(int newState) {
		state = newState;
		if (footer != null) {
			loadingView.setVisibility(state == STATE_LOADING || state == STATE_IDLE ? VISIBLE : GONE);
			failView.setVisibility(state == STATE_FAIL ? VISIBLE : GONE);
			endView.setVisibility(state == STATE_END ? VISIBLE : GONE);
		}
	}
}
