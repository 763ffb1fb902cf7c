// Stand-in for Maxwin's XListView (com.maxwin.view.XListView), the pull-to-refresh / load-more
// ListView the app uses, holding the calls the app makes, including hideFooter() and isMeasure()
// that the app's own copy had.
package com.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.common.R;

/**
 * A ListView with a header at position 0 and a footer after the last row. Pulling the list down
 * past the header's full height and letting go refreshes (IXListViewListener.onRefresh) until
 * stopRefresh(). With load-more enabled, pulling up past the footer or tapping it loads more
 * (onLoadMore) until stopLoadMore().
 */
public class XListView extends ListView {

    // Finger travel per pixel of header or footer stretch.
    private static final float OFFSET_RADIO = 1.8f;
    // Footer stretch in pixels that loads more when let go.
    private static final int PULL_LOAD_MORE_DELTA = 50;

    private IXListViewListener mListViewListener;
    private float mLastY = -1;
    private boolean mIsMeasure = false;

    private RelativeLayout mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private ImageView mHeaderArrow;
    private ProgressBar mHeaderProgressBar;
    // Full height of the header content; the visible part grows from 0 to it and beyond.
    private int mHeaderViewHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    private View mFooterView;
    private View mFooterContent;
    private TextView mFooterHint;
    private ProgressBar mFooterProgressBar;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;
    private boolean mIsFooterReady = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View headerView = View.inflate(context, R.layout.xlistview_header, null);
        mHeaderContent = (RelativeLayout) headerView.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        mHeaderArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgressBar = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
        // Reads the height fixed in the header layout; Maxwin's XListView instead measures the
        // header content after layout.
        mHeaderViewHeight = mHeaderContent.getLayoutParams().height;
        setVisibleHeaderHeight(0);
        addHeaderView(headerView);

        mFooterView = View.inflate(context, R.layout.xlistview_footer, null);
        mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
        mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterContent.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Added once, here, so that it stays after the rows.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the footer ("查看更多", tap to load more) or hides it.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            mPullLoading = false;
            mFooterContent.setVisibility(View.VISIBLE);
            setFooterLoading(false);
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            mFooterContent.setVisibility(View.GONE);
            mFooterView.setOnClickListener(null);
        }
    }

    /**
     * Hides the footer without changing whether load-more is enabled.
     */
    public void hideFooter() {
        mFooterContent.setVisibility(View.GONE);
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
            mHeaderArrow.setVisibility(View.VISIBLE);
            mHeaderHint.setText(R.string.xlistview_header_hint_normal);
            // The header vanishes at once here, while Maxwin's XListView scrolls it away with a
            // Scroller animation.
            setVisibleHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterLoading(false);
        }
    }

    /**
     * Text shown after the header's "last updated" label.
     */
    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    /**
     * True while the list is measuring itself, so an adapter can skip work that only matters
     * for rows really shown.
     */
    public boolean isMeasure() {
        return mIsMeasure;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mIsMeasure = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mIsMeasure = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getVisibleHeaderHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && mFooterContent.getVisibility() == View.VISIBLE
                        && getLastVisiblePosition() == getCount() - 1
                        && (getFooterStretch() > 0 || deltaY < 0)) {
                    updateFooterStretch(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                mLastY = -1;
                if (getVisibleHeaderHeight() > 0) {
                    if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeaderHeight() > mHeaderViewHeight) {
                        mPullRefreshing = true;
                        mHeaderArrow.setVisibility(View.INVISIBLE);
                        mHeaderProgressBar.setVisibility(View.VISIBLE);
                        mHeaderHint.setText(R.string.xlistview_header_hint_loading);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    // While refreshing the whole header stays in view, otherwise it goes away.
                    setVisibleHeaderHeight(mPullRefreshing ? mHeaderViewHeight : 0);
                }
                if (getFooterStretch() > 0) {
                    if (getFooterStretch() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    // The footer stretch also drops to 0 at once, where Maxwin's XListView
                    // animates it back.
                    setFooterStretch(0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterLoading(true);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    private void setFooterLoading(boolean loading) {
        mFooterProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        mFooterHint.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mFooterHint.setText(R.string.xlistview_footer_hint_normal);
    }

    private int getVisibleHeaderHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setVisibleHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        lp.height = Math.max(height, 0);
        mHeaderContent.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        setVisibleHeaderHeight(getVisibleHeaderHeight() + (int) delta);
        if (!mPullRefreshing) {
            boolean ready = getVisibleHeaderHeight() > mHeaderViewHeight;
            // The arrow turns at once by rotation; Maxwin's XListView turns it with a rotate
            // animation.
            mHeaderArrow.setRotation(ready ? 180 : 0);
            mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        }
        // Keeps the growing header in view.
        setSelection(0);
    }

    private int getFooterStretch() {
        return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterStretch(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
        lp.bottomMargin = Math.max(margin, 0);
        mFooterContent.setLayoutParams(lp);
    }

    private void updateFooterStretch(float delta) {
        setFooterStretch(getFooterStretch() + (int) delta);
        if (!mPullLoading) {
            mFooterHint.setText(getFooterStretch() > PULL_LOAD_MORE_DELTA
                    ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
        }
    }

    /**
     * Receives the pull-down refresh and the load-more requests.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
