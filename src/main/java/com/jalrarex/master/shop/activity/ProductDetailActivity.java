/*
 * Shows one product's details in a two-tab indicator pager and lets a logged-in user favorite it,
 * open the cart, add it to the cart or go on to order confirmation. onCreate builds the views and
 * both sub-pages first, then initData fetches the detail for the "productId" extra, and on a zero
 * ret updateUI sets the favorite state and hands the same info to both pages. Every bottom-bar
 * click except the back arrow passes a login check that sends logged-out users to LoginActivity.
 * isCollectionFlag is shared by updateUI, which sets it from the server, and collectProduct's
 * callback, which flips it. The cart badge is refreshed in onResume and after each successful add,
 * both through getShopCarNum.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.R;
import com.jalrarex.master.account.LoginActivity;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.shop.adapter.ProductDetailActivityPagerAdapter;
import com.jalrarex.master.shop.domain.PayInfo;
import com.jalrarex.master.shop.domain.ProductDetailInfo;
import com.jalrarex.master.shop.domain.ProductInfo;
import com.jalrarex.master.shop.domain.ShopCarCountInfo;
import com.jalrarex.master.shop.page.BasePage;
import com.jalrarex.master.shop.page.ProductDetailSubPage1;
import com.jalrarex.master.shop.page.ProductDetailSubPage2;
import com.jalrarex.master.shop.ui.IndicatorViewPager;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.SharePrefUtil;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView productdetail_activity_collection;
    private TextView productdetail_activity_shoppingcart;
    private TextView productdetail_activity_add_shoppingcart;
    private TextView productdetail_activity_add_pay;
    private LinearLayout productdetail_activity_bottom_ll;

    private IndicatorViewPager productdetail_activity_pager;

    /**
     * Tab titles, handed to both the pager and its adapter; their order must match pageList, so
     * index 0 titles subPage1 and index 1 titles subPage2.
     */
    private static String[] text = { "商品概述", "图文描述"};
    /**
     * Holds exactly two pages. updateUI, onClick and pay cast index 0 to ProductDetailSubPage1 and
     * index 1 to ProductDetailSubPage2, so reordering the adds in initView breaks those casts.
     */
    private List<BasePage> pageList;

    private TextView productdetail_shop_cart_count;

    /**
     * Decides which way collectProduct's success callback flips the button, and it changes only
     * after the server answers ret 0, so it always matches the last confirmed state.
     */
    private boolean isCollectionFlag;// 当前收藏状态:true:已收藏，false:未收藏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView's findViewById calls, and initView must run
        // before initData because the request callback touches the views and pageList.
        setContentView(R.layout.productdetail_activity_layout);
        initView();
        initData();
    }

    private void initView() {
        productdetail_activity_pager = (IndicatorViewPager) findViewById(R.id.productdetail_activity_pager);
        productdetail_activity_collection = (TextView) findViewById(R.id.productdetail_activity_collection);
        productdetail_activity_shoppingcart = (TextView) findViewById(R.id.productdetail_activity_shoppingcart);
        productdetail_activity_add_shoppingcart = (TextView) findViewById(R.id.productdetail_activity_add_shoppingcart);
        productdetail_activity_add_pay = (TextView) findViewById(R.id.productdetail_activity_add_pay);
        productdetail_shop_cart_count = (TextView) findViewById(R.id.productdetail_shop_cart_count);
        productdetail_activity_bottom_ll = (LinearLayout) findViewById(R.id.productdetail_activity_bottom_ll);

        productdetail_activity_collection.setOnClickListener(this);
        productdetail_activity_shoppingcart.setOnClickListener(this);
        productdetail_activity_add_shoppingcart.setOnClickListener(this);
        productdetail_activity_add_pay.setOnClickListener(this);

        productdetail_activity_pager.setIndicatorHeight(3);
        productdetail_activity_pager.setTitleTextSize(17);
        productdetail_activity_pager.setTitleBackgroundColor(Color.WHITE);
        productdetail_activity_pager.setIndicatorColor(Color.parseColor("#fa6700"));
        productdetail_activity_pager.setTitleTextColor(Color.parseColor("#fa6700"), Color.parseColor("#666666"));
        productdetail_activity_pager.setTitleTextBgColor(0, 0);

        pageList = new ArrayList<>();
        ProductDetailSubPage1 subPage1 = new ProductDetailSubPage1(this);
        pageList.add(subPage1);
        ProductDetailSubPage2 subPage2 = new ProductDetailSubPage2(this);
        pageList.add(subPage2);

        productdetail_activity_pager.setAdapter(text, new ProductDetailActivityPagerAdapter(this, text, pageList));

        showTopView(true);
        setTopTitleText("商品详情");
        getTopLeftImageView().setOnClickListener(this);
        showLoadingView();
        
        // Entered from "ShopPartsActivity", the whole bottom bar is hidden, so collect, cart, add
        // and pay can't be reached, and page 1 also hides its number row.
        if("ShopPartsActivity".equals(getIntent().getStringExtra("enterWay"))){
        	productdetail_activity_bottom_ll.setVisibility(View.GONE);
        	subPage1.hideShopNumLL();
        }
    }

    private void initData() {

        RequestParams params = new RequestParams();
        // Falls back to an empty user_id when the account has no data, so details still load for a
        // logged-out user.
        params.put("user_id", AccountManager.getInstance().getUser().data == null ? "" : AccountManager.getInstance()
                .getUser().data.mstid);
        params.put("user_type", "2");
        // collectProduct reads the same "productId" extra, so both requests name the same goods.
        params.put("goods_id", getIntent().getStringExtra("productId"));

        RequestClient.request(Constant.REQUEST_GET, C.php.PRODUCT_DETAIL_DATA, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    ProductDetailInfo info = GsonTools.changeGsonToBean(content, ProductDetailInfo.class);
                    // Only a zero ret hides the loading view. On a non-zero ret or a
                    // JsonSyntaxException a toast is shown and the loader stays.
                    if (info.ret == 0) {
                        hideLoadingView();
                        updateUI(info);
                    } else {
                        AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
                    }
                } catch (JsonSyntaxException e) {
                    AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }

    private void updateUI(ProductDetailInfo info) {

        // Boolean.parseBoolean gives true only for "true", ignoring case; null, "1" or any other
        // text counts as not favorited.
        isCollectionFlag = Boolean.parseBoolean(info.data.favorite_flag);

        if (isCollectionFlag) {
            productdetail_activity_collection.setText("已收藏");
            productdetail_activity_collection.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.icon_shangcheng_shoucang2, 0, 0);
        } else {
            productdetail_activity_collection.setText("收藏");
            productdetail_activity_collection.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.icon_shangcheng_shoucang1, 0, 0);
        }

        // Both pages get the same info through setData before either page's initData is called.
        ProductDetailSubPage1 page1 = (ProductDetailSubPage1) pageList.get(0);
        ProductDetailSubPage2 page2 = (ProductDetailSubPage2) pageList.get(1);
        page1.setData(info);
        page2.setData(info);

        page1.initData();
        page2.initData();
    }

    @Override
    public void onClick(View v) {
        // The back arrow is checked before the login test, so a logged-out user can always leave.
        if (v.getId() == R.id.title_iv_left) {
            finish();
            return;
        }
        
        // Every other button needs a login; a logged-out click opens LoginActivity and is dropped,
        // not repeated after login.
        if(!AccountManager.getInstance().getLoginStatus()){
        	Intent intent=new Intent();
        	intent.setClass(this, LoginActivity.class);
        	startActivity(intent);
        	return;
        }
        
        switch (v.getId()) {
        case R.id.productdetail_activity_collection:
            collectProduct();
            break;
        case R.id.productdetail_activity_shoppingcart:
            Intent intent = new Intent(this, ShoppingCartActivity.class);
            startActivity(intent);
            break;
        case R.id.productdetail_activity_add_shoppingcart:
            // The goods id and count come from page 1's current ProductInfo, not from the intent
            // extras.
            addShoppingCart(((ProductDetailSubPage1) pageList.get(0)).getProductInfo());
            break;
        case R.id.productdetail_activity_add_pay:
            pay();
            break;
        default:
            break;
        }

    }

    /**
     * 收藏商品
     */
    private void collectProduct() {
        // Reached only from onClick after the login check. user_id and user_type ride in the query
        // string while goods_id goes in the POST body.
        String url = C.php.COLLECTION_PRODUCT + "?user_id="
                + AccountManager.getInstance().getUser().data.mstid + "&user_type=2";
        RequestParams params = new RequestParams();
        params.put("goods_id", getIntent().getStringExtra("productId"));

        RequestClient.request(Constant.REQUEST_POST, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                LogUtil.i("xiaos", content);
                try {
                    JSONObject obj = new JSONObject(content);
                    // The button, the flag and the toast change only on ret 0; any other ret, a
                    // parse error or a network failure leaves the shown state as it was.
                    if (obj.getInt("ret") == 0) {
                    	String enterWay=getIntent().getStringExtra("enterWay");//标记是从何界面跳到这里
                    	
                    	
                        // The product was favorited before this request, so a success means it has
                        // just been removed.
                        if (isCollectionFlag) {
                            productdetail_activity_collection.setText("收藏");
                            productdetail_activity_collection.setCompoundDrawablesWithIntrinsicBounds(0,
                                    R.drawable.icon_shangcheng_shoucang1, 0, 0);
                            isCollectionFlag = false;
                            ShopUtils.showToast(ProductDetailActivity.this,
                                    getResources().getString(R.string.collect_cancel_tip));
                            
                            // Only when opened from ProductCollectionActivity: an unfavorite sets
                            // the shared flag to true, and a re-favorite below sets it to false.
                            // So tapping twice (unfavorite, then favorite) leaves it false, and
                            // the last tap decides.
                            if(!ShopUtils.isEmpty(enterWay) && "ProductCollectionActivity".equals(enterWay)){//如果是从商品收藏界面进来的，则回去的时候提醒我的收藏界面重新加载数据
                            	SharePrefUtil.saveBoolean(ProductDetailActivity.this, "ProductCollectionActivityUpdateFlag", true);
                            }
                            
                        } else {
                            productdetail_activity_collection.setText("已收藏");
                            productdetail_activity_collection.setCompoundDrawablesWithIntrinsicBounds(0,
                                    R.drawable.icon_shangcheng_shoucang2, 0, 0);
                            isCollectionFlag = true;
                            ShopUtils.showToast(ProductDetailActivity.this,
                                    getResources().getString(R.string.collect_success_tip));
                            if(!ShopUtils.isEmpty(enterWay) && "ProductCollectionActivity".equals(enterWay)){//如果是从商品收藏界面进来的，则回去的时候提醒我的收藏界面重新加载数据
                            	SharePrefUtil.saveBoolean(ProductDetailActivity.this, "ProductCollectionActivityUpdateFlag", false);
                            }
                        }
                    } else {
                        AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
                    }

                } catch (Exception e) {
                    AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * 提交购物车服务器
     */
    private void addShoppingCart(ProductInfo info) {
        String url = C.php.ADD_SHOPPINGCART + "?user_id="
                + AccountManager.getInstance().getUser().data.mstid + "&user_type=2";
        RequestParams params = new RequestParams();
        params.put("goods_id", info.productId);
        // goods_count is whatever number page 1 holds for this product.
        params.put("goods_count", info.productNumber);
        RequestClient.request(Constant.REQUEST_POST, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    if (obj.getInt("ret") == 0) {
                        ShopUtils.showToast(ProductDetailActivity.this, "加入购物车成功");
                        // A successful add refreshes the badge from the server instead of adding
                        // to it locally.
                        getShopCarNum();
                    } else {
                        AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
                    }

                } catch (Exception e) {
                    AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Fetches the cart total for the badge. On ret 0 a non-empty num that parses above zero is
     * shown as sent, so "3" shows "3" while "0" or "" hides the badge. A non-zero ret, malformed
     * JSON or a network failure leave the badge untouched, with no toast.
     */
    private void getShopCarNum() {
        RequestParams params = new RequestParams();
        params.put("user_id", AccountManager.getInstance().getUser().data == null ? "" : AccountManager.getInstance()
                .getUser().data.mstid);
        params.put("user_type", "2");
        RequestClient.request(Constant.REQUEST_GET, C.php.SHOPCAR_COUNT, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    ShopCarCountInfo countInfo = GsonTools.changeGsonToBean(content, ShopCarCountInfo.class);
                    if (countInfo.ret == 0) {
                        if (!TextUtils.isEmpty(countInfo.data.num) && Integer.parseInt(countInfo.data.num) > 0) {
                            productdetail_shop_cart_count.setVisibility(View.VISIBLE);
                            productdetail_shop_cart_count.setText(countInfo.data.num);
                        } else {
                            productdetail_shop_cart_count.setVisibility(View.GONE);
                        }

                    }
                } catch (JsonSyntaxException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        });
    }

    /**
     * 用本地测试数据模拟加入购物车
     */
    private void addShoppingCartTest(ProductInfo info) {
        // Reads a bundled asset instead of calling the server and checks only its ret, then toasts
        // the id and count; it sends nothing and leaves the badge as it is.
        String content = ShopUtils.readAssetFile(this, "modify_product_number.json");
        try {
            JSONObject obj = new JSONObject(content);
            if (obj.getInt("ret") == 0) {
                ShopUtils.showToast(
                        this,
                        "添加成功  id:  " + info.productId + "    数量： " + info.productNumber);
            } else {
                AppUtil.makeText(ProductDetailActivity.this, getResources().getString(R.string.server_error));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 跳转到确认订单界面
     */
    private void pay() {
        Intent intent = new Intent(this, ProductConfirmOrderActivity.class);
        // The order payload comes from page 1; when it gives null, a toast is shown and no screen
        // opens.
        PayInfo payinfo= ((ProductDetailSubPage1) pageList.get(0)).getPayInfo();
        if(payinfo == null){
        	AppUtil.makeText(getApplicationContext(), "操作异常");
        }else{
        	intent.putExtra("payInfo", payinfo);
        	// The payInfo and the "type" value "2" travel together to ProductConfirmOrderActivity.
        	intent.putExtra("type", "2");
        	startActivity(intent);
        }        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on each return, for example from LoginActivity or
        // ShoppingCartActivity, so the badge tracks the cart; logged out, it is hidden without a
        // request.
        if (AccountManager.getInstance().getLoginStatus()) {
            getShopCarNum();
        } else {
            productdetail_shop_cart_count.setVisibility(View.GONE);
        }
    }

    private void test() {
        // Feeds a bundled asset straight into updateUI, skipping the network and the hiding of the
        // loading view.
        String content = ShopUtils.readAssetFile(this, "product_detail_data_test.json");
        ProductDetailInfo info = GsonTools.changeGsonToBean(content, ProductDetailInfo.class);
        updateUI(info);
    }
}
