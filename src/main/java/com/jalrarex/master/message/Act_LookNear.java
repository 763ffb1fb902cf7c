/*
 * Shows a pull-to-refresh list of nearby service outlets and opens a detail screen for the tapped
 * one. onCreate builds the views, then fills a linked list with fixed entries and hands it to an
 * adapter on the XListView. A tap resolves the row's LookNearInfo and passes it, serialized inside
 * a nested Bundle, to Act_LookNear_Detail. Refresh and load-more fetch nothing; they only end the
 * list's loading state.
 */
package com.jalrarex.master.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.jalrarex.common.DateUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.base.TitleRelativeLayout;
import com.maxwin.view.XListView;

import java.util.LinkedList;

/**
 * 周边的工业帮手
 */
public class Act_LookNear extends Activity implements XListView.IXListViewListener,View.OnClickListener,AdapterView.OnItemClickListener {

    private String TAG = Act_LookNear.class.getSimpleName();

    private Context context;
    private XListView mXListView;
    private ImageView imageview_back;
    private LinkedList<LookNearInfo> lookNearInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects a window feature request once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_looknear);

        // initView has to run first, because initData calls setAdapter on mXListView, which
        // initView assigns.
        initView();
        initData();
    }

    private void initView() {
        TitleRelativeLayout layout = (TitleRelativeLayout) findViewById(R.id.trl_layout);
        // The title's left view is the back control, and onClick finishes the activity when it
        // sees that view's id.
        layout.getTitleLeft().setOnClickListener(this);

        mXListView = (XListView) findViewById(R.id.list_near);
        mXListView.setOnItemClickListener(this);
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(true);
        mXListView.setXListViewListener(this);
        // Pull-load is enabled above, but the footer starts out hidden.
        mXListView.hideFooter();
    }

    private void initData() {
        lookNearInfos = new LinkedList<LookNearInfo>();
        // The list is filled before the adapter is built, so the adapter has every row from its
        // first layout.
        setData();
        LookNearAdapter adapter = new LookNearAdapter(this,lookNearInfos);
        mXListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_iv_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position); // null on the list's header and footer
        // Asking the adapter view for the item, instead of indexing lookNearInfos by position,
        // keeps a header row from shifting the index by one; the type check lets only real data
        // rows through.
        if (item instanceof LookNearInfo) {
            Bundle bundle = new Bundle();
            // The "LookNear" key and the "bundle" extra name must match what Act_LookNear_Detail
            // reads, or the detail screen gets no entry.
            bundle.putSerializable("LookNear", (LookNearInfo) item);
            startActivity(new android.content.Intent(this, Act_LookNear_Detail.class).putExtra("bundle", bundle));
        }
    }

    private void setData(){
        // Thirteen fixed entries with ids 0 to 12, in display order. The constructor leaves
        // logo_pic and distance null, so on the detail screen the distance shows empty and an icon
        // tap falls back to the bundled image.
        lookNearInfos.add(new LookNearInfo(0, "佛山南海联和店", "示例市示例路1号", "联系人一", "0000-0000001", "13800000001", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(1, "佛山南海乐安店", "示例市示例路2号", "联系人二", "0000-0000002", "13800000002", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(2, "佛山南海金沙店", "示例市示例路3号", "联系人三", "0000-0000003", "13800000003", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(3, "佛山顺德伦教店", "示例市示例路4号", "联系人四", "0000-0000004", "13800000004", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(4, "佛山顺德大良店", "示例市示例路5号", "联系人五", "0000-0000005", "13800000005", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(5, "佛山顺德容桂店", "示例市示例路6号", "联系人六", "0000-0000006", "13800000006", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(6, "佛山顺德龙江店", "示例市示例路7号", "联系人七", "0000-0000007", "13800000007", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(7, "中山小榄店", "示例市示例路8号", "联系人八", "0000-0000008", "13800000008", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(8, "江门店", "示例市示例路9号", "联系人九", "0000-0000009", "13800000009", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(9, "东莞寮步示例空压机专卖店", "示例市示例路10号", "联系人十", "0000-0000010", "13800000010", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(10, "东莞长安店", "示例市示例路11号", "联系人十一", "0000-0000011", "13800000011", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(11, "东莞塘厦店", "示例市示例路12号", "联系人十二", "0000-0000012", "13800000012", "示例空压机及配件专卖"));
        lookNearInfos.add(new LookNearInfo(12, "潮州店", "示例市示例路13号", "联系人十三", "0000-0000013", "13800000013", "示例空压机及配件专卖"));

    }

    // 刷新数据
    @Override
    public void onRefresh() {
        // Nothing is reloaded: the refresh indicator closes at once, and the last-refresh label is
        // set to the current date.
        mXListView.stopRefresh();
        mXListView.setRefreshTime(DateUtil.getCurrentDate());
    }

    @Override
    public void onLoadMore() {
        // No more rows are fetched; only the load-more state ends, so the list keeps its thirteen
        // entries.
        mXListView.stopLoadMore();
    }

}
