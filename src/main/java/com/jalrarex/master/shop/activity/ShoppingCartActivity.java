/*
 * Shows the signed-in user's shopping cart grouped by seller and keeps a running total of what is
 * selected for checkout. onCreate builds the views, then initData fetches the cart; on success
 * updateUI groups the rows by sp_id into companyInfoMap and createCartLayout inflates one block
 * per company. Checking a company box adds or subtracts only the products whose state changes, so
 * the three total fields stay in step with the isCheck flags. pay passes the checked products on
 * to the confirm-order screen. onStart reloads everything when a shared-preferences flag asks for
 * it.
 */
package com.jalrarex.master.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.base.activity.BaseActivity;
import com.jalrarex.master.shop.adapter.ShoppingCartActivityGvAdapter;
import com.jalrarex.master.shop.domain.CompanyInfo;
import com.jalrarex.master.shop.domain.PayInfo;
import com.jalrarex.master.shop.domain.ProductInfo;
import com.jalrarex.master.shop.domain.ShoppingCartInfo;
import com.jalrarex.master.shop.ui.MyGridView;
import com.jalrarex.master.shop.utils.GsonTools;
import com.jalrarex.master.shop.utils.SharePrefUtil;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 购物车界面
 */
public class ShoppingCartActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout shoppingcart_activity_ll;
    private LinearLayout shoppingcart_activity_ll_havedata;
    private RelativeLayout shoppingcart_activity_rl_nulldata;
    private ScrollView shoppingcart_activity_sv;
    /**
     * Keyed by sp_id; a LinkedHashMap, so companies are shown in the order their first row came
     * from the server.
     */
    private Map<String,CompanyInfo> companyInfoMap;
    private TextView shoppingcart_activity_totalPrice;
    private TextView shoppingcart_activity_totalSpecies;
    /**
     * Running sums over every checked product in all companies: price is getPriceCents times
     * quantity, species counts product lines, and count adds up quantities.
     */
    private int totalPrice=0;
    private int totalSpecies=0;
    private int totalCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shoppingcart_activity_layout);
        initView();
        // initView must run first because the response handler uses the views and companyInfoMap
        // created there.
        initData();
    }

    private void initView() {
        shoppingcart_activity_sv=(ScrollView)findViewById(R.id.shoppingcart_activity_sv);
        shoppingcart_activity_rl_nulldata=(RelativeLayout)findViewById(R.id.shoppingcart_activity_rl_nulldata);
        shoppingcart_activity_ll_havedata=(LinearLayout)findViewById(R.id.shoppingcart_activity_ll_havedata);
        shoppingcart_activity_ll=(LinearLayout)findViewById(R.id.shoppingcart_activity_ll);
        shoppingcart_activity_totalPrice=(TextView)findViewById(R.id.shoppingcart_activity_totalPrice);
        shoppingcart_activity_totalSpecies=(TextView)findViewById(R.id.shoppingcart_activity_totalSpecies);
        shoppingcart_activity_totalSpecies.setOnClickListener(this);

        companyInfoMap=new LinkedHashMap<String,CompanyInfo>();
        // Nothing is selected yet, so the checkout button starts grey and disabled until
        // setTotalPriceAndtotalSpecies sees a non-zero species count.
        shoppingcart_activity_totalSpecies.setBackgroundColor(getResources().getColor(R.color.product_color_gary));
        shoppingcart_activity_totalSpecies.setEnabled(false);

        //设置topview
        showTopView(true);
        setTopTitleText("购物车");
        getTopLeftImageView().setOnClickListener(this);

        showLoadingView();
    }

    public void initData(){
        RequestParams params=new RequestParams();
        params.put("user_id", AccountManager.getInstance().getUser().data.mstid);
        // The user_type value is sent exactly as it stands.
        params.put("user_type","2");
        RequestClient.request(Constant.REQUEST_GET,C.php.PRODUCT_SHOPPINGCART_DATA,params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, String content) {
                try{
                    ShoppingCartInfo shoppingCartInfo= GsonTools.changeGsonToBean(content,ShoppingCartInfo.class);
                    // ret 0 means success; hideLoadingView is called only on this path, so both
                    // error paths show just the server-error toast.
                    if(shoppingCartInfo.ret==0){
                        hideLoadingView();
                        updateUI(shoppingCartInfo);
                    }else{
                        AppUtil.makeText(ShoppingCartActivity.this,getResources().getString(R.string.server_error));
                    }
                }catch (JsonSyntaxException e){
                    AppUtil.makeText(ShoppingCartActivity.this,getResources().getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                AppUtil.makeText(ShoppingCartActivity.this,getResources().getString(R.string.server_error));
            }
        });
    }

    /**
     * Rebuilds the map from scratch. Each row becomes a ProductInfo under its seller; for example,
     * rows with sp_id a, b, a give two companies, with a holding two products and listed before b.
     * Company flags start unchecked. Running totals are not reset here; onStart clears them before
     * reloading.
     */
    private void updateUI(ShoppingCartInfo shoppingCartInfo){
        companyInfoMap.clear();
        if(shoppingCartInfo.data!=null && shoppingCartInfo.data.size()>0){
            for(ShoppingCartInfo.Data data:shoppingCartInfo.data){
                CompanyInfo companyInfo=companyInfoMap.get(data.sp_id);
                if(companyInfo==null){
                    companyInfo=new CompanyInfo();
                    companyInfo.companyId=data.sp_id;
                    companyInfo.companyName=data.sp_name;
                    companyInfo.isCheck=false;
                    companyInfo.productInfoList=new ArrayList<ProductInfo>();
                    companyInfo.productInfoList.add(getProductInfo(data));
                    companyInfoMap.put(data.sp_id,companyInfo);
                }else{
                    companyInfo.productInfoList.add(getProductInfo(data));
                }
            }
        }
        createCartLayout();
    }

    public void createCartLayout(){
        // Clearing first keeps a rebuild from stacking a second copy of every company block.
        shoppingcart_activity_ll.removeAllViews();
        if(companyInfoMap!=null && companyInfoMap.size()>0){
            for(final Map.Entry<String, CompanyInfo> entry : companyInfoMap.entrySet()){
                View view=View.inflate(this,R.layout.shoppingcart_activity_ll_item,null);
                final CheckBox shoppingcart_activity_ll_item_cb=(CheckBox)view.findViewById(R.id.shoppingcart_activity_ll_item_cb);
                TextView shoppingcart_activity_ll_item_name=(TextView)view.findViewById(R.id.shoppingcart_activity_ll_item_name);
                final MyGridView shoppingcart_activity_ll_item_gv=(MyGridView)view.findViewById(R.id.shoppingcart_activity_ll_item_gv);
                shoppingcart_activity_ll_item_cb.setChecked(entry.getValue().isCheck);
                shoppingcart_activity_ll_item_name.setText(entry.getValue().companyName);
                // The adapter receives the company's live product list, its key and its checkbox,
                // so the grid and the company box work on the same ProductInfo objects.
                shoppingcart_activity_ll_item_gv.setAdapter(new ShoppingCartActivityGvAdapter(this, entry.getValue().productInfoList, entry.getKey(), shoppingcart_activity_ll_item_cb));
                // The grid is made non-focusable.
                shoppingcart_activity_ll_item_gv.setFocusable(false);
                shoppingcart_activity_ll_item_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The company flag is stored before the tag check, so it follows the box
                        // even when totals are skipped.
                        entry.getValue().isCheck=isChecked;
                        String isOnly=String.valueOf(shoppingcart_activity_ll_item_cb.getTag());
                        // A tag of "only" means the box changed without touching the products: the
                        // tag is reset to "", so the next change recalculates, and totals and
                        // product flags are left alone.
                        if("only".equals(isOnly)){
                            shoppingcart_activity_ll_item_cb.setTag("");
                        }else{
                            int stmpTotalPrice=0;
                            int stmpTotalSpecies=0;
                            int stmpTotalCount=0;
                            List<ProductInfo> productInfoList=entry.getValue().productInfoList;
                            // Only products whose state actually flips are counted. For example,
                            // if one of two products is already checked, checking the company adds
                            // just the other one, so the first is never counted twice.
                            if(isChecked){
                                for(ProductInfo productInfo:productInfoList){
                                    if(productInfo.isCheck){
                                        continue;
                                    }
                                    // The price is rounded to whole cents and the count must parse
                                    // as a whole number. For example, price "300" with count "2"
                                    // adds 600 to the price and 2 to the count.
                                    stmpTotalPrice=stmpTotalPrice+ShopUtils.getPriceCents(productInfo.productPrice)*Integer.parseInt(productInfo.productNumber);
                                    stmpTotalCount=stmpTotalCount+Integer.parseInt(productInfo.productNumber);
                                    stmpTotalSpecies++;
                                    productInfo.isCheck=true;
                                }
                                setTotalPriceAndtotalSpecies(stmpTotalPrice, stmpTotalSpecies, stmpTotalCount, true);
                            }else{
                                // Unchecking walks the products the other way and subtracts only
                                // those still checked, clearing their flags as it goes.
                                for(ProductInfo productInfo:productInfoList){
                                    if(!productInfo.isCheck){
                                        continue;
                                    }
                                    stmpTotalPrice=stmpTotalPrice+ShopUtils.getPriceCents(productInfo.productPrice)*Integer.parseInt(productInfo.productNumber);
                                    stmpTotalCount=stmpTotalCount+Integer.parseInt(productInfo.productNumber);
                                    stmpTotalSpecies++;
                                    productInfo.isCheck=false;
                                }
                                setTotalPriceAndtotalSpecies(stmpTotalPrice, stmpTotalSpecies, stmpTotalCount, false);
                            }
                            // A new adapter is set so the grid shows the product flags that were
                            // just changed.
                            shoppingcart_activity_ll_item_gv.setAdapter(new ShoppingCartActivityGvAdapter(ShoppingCartActivity.this, entry.getValue().productInfoList, entry.getKey(), shoppingcart_activity_ll_item_cb));
                        }
                    }
                });
                shoppingcart_activity_ll.addView(view);
            }
            // With at least one company, the data area is shown and the empty placeholder hidden;
            // the else branch does the reverse.
            shoppingcart_activity_rl_nulldata.setVisibility(View.GONE);
            shoppingcart_activity_ll_havedata.setVisibility(View.VISIBLE);
        }else{
            shoppingcart_activity_rl_nulldata.setVisibility(View.VISIBLE);
            shoppingcart_activity_ll_havedata.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the fields of one server row into a ProductInfo; price and quantity stay strings, and
     * isCheck is left at its default.
     */
    private ProductInfo getProductInfo(ShoppingCartInfo.Data data){
        ProductInfo productInfo=new ProductInfo();
        productInfo.productId=data.goods_id;
        productInfo.productName=data.goods_name;
        productInfo.productImageUrl=data.mini_img;
        productInfo.productPrice=data.sell_price;
        productInfo.productNumber=data.goods_count;
        productInfo.productInstock=data.store_count;
        productInfo.productCompanyId=data.sp_id;
        productInfo.productCompanyName=data.sp_name;
        return productInfo;
    }

    //根据传递的数据设置商品总金额和结算数
    public void setTotalPriceAndtotalSpecies(int stmpTotalPrice,int stmpTotalSpecies,int stmpTotalCount,boolean isAdd){
        if(isAdd){
            totalPrice=totalPrice+stmpTotalPrice;
            totalSpecies=totalSpecies+stmpTotalSpecies;
            totalCount=totalCount+stmpTotalCount;
        }else{
            totalPrice=totalPrice-stmpTotalPrice;
            totalSpecies=totalSpecies-stmpTotalSpecies;
            totalCount=totalCount-stmpTotalCount;
        }
        // The label shows the quantity total, not the species count, while the enabled state below
        // depends on species.
        shoppingcart_activity_totalPrice.setText("¥"+ ShopUtils.getFormatPrice(String.valueOf(totalPrice)));
        shoppingcart_activity_totalSpecies.setText("去结算("+String.valueOf(totalCount)+")");
        if(totalSpecies==0){
            shoppingcart_activity_totalSpecies.setBackgroundColor(getResources().getColor(R.color.product_color_gary));
            shoppingcart_activity_totalSpecies.setEnabled(false);
        }else{
            shoppingcart_activity_totalSpecies.setBackgroundColor(getResources().getColor(R.color.product_color_orange));
            shoppingcart_activity_totalSpecies.setEnabled(true);
        }
    }

    //当删除企业的时候，调用此方法移除该企业
    public void removeMapCompanyInfo(String companyId){
        // Only the map entry is removed; the totals and the inflated layout are not changed here.
        companyInfoMap.remove(companyId);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // The top bar's left image closes the screen; the checkout label starts pay.
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.shoppingcart_activity_totalSpecies:
                pay();
                break;
            default:
                break;
        }
    }

    //去结算
    private void pay() {
        //过滤状态为false的数据
        Map<String, CompanyInfo> payCompanyInfoMap = (Map<String, CompanyInfo>) ShopUtils.copyBean(companyInfoMap);
        // Filtering runs on the map returned by ShopUtils.copyBean, so removals are made on that
        // map and not on companyInfoMap. Unchecked products are dropped, and a company left with
        // no products is removed altogether.
        if(payCompanyInfoMap!=null && payCompanyInfoMap.size()>0){
            Iterator<Map.Entry<String, CompanyInfo>> mapIterator = payCompanyInfoMap.entrySet().iterator();
            while(mapIterator.hasNext()){
                CompanyInfo companyInfo=mapIterator.next().getValue();
                Iterator<ProductInfo> listIterator=companyInfo.productInfoList.iterator();
                while(listIterator.hasNext()){
                    ProductInfo productInfo=listIterator.next();
                    if(!productInfo.isCheck){
                        listIterator.remove();
                    }
                }
                if(companyInfo.productInfoList.size()<=0){
                    // The emptied list is set to null before the company is removed through the
                    // iterator, which allows removal during iteration.
                    companyInfo.productInfoList=null;
                    mapIterator.remove();
                }
            }
        }
        //将结算数据传递到结算界面
        PayInfo payInfo=new PayInfo();
        payInfo.companyInfoList=new ArrayList<>();
        if(payCompanyInfoMap!=null && payCompanyInfoMap.size()>0){
            for(Map.Entry<String, CompanyInfo> entry : payCompanyInfoMap.entrySet()){
                CompanyInfo companyInfo=entry.getValue();
                payInfo.companyInfoList.add(companyInfo);
            }
        }
        //构建跳转
        if(payInfo.companyInfoList!=null && payInfo.companyInfoList.size()>0){
            Intent intent=new Intent(this,ProductConfirmOrderActivity.class);
            intent.putExtra("payInfo",payInfo);
            // The extras tell the confirm screen that the request came from the cart, with type
            // "1".
            intent.putExtra("enterWay", "ShoppingCartActivity");
            intent.putExtra("type","1");
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //标记需要更新时，重置合计并重新加载购物车
        boolean isUpdate=SharePrefUtil.getBoolean(this,"ShoppingCartActivityUpdateFlag",false);
        if(isUpdate){
            // The totals are cleared before reloading because updateUI starts every company and
            // product unchecked; if the old sums were kept, they would be counted again on the
            // next selection.
            totalPrice=0;
            totalSpecies=0;
            totalCount=0;
            shoppingcart_activity_totalPrice.setText("¥0.00");
            shoppingcart_activity_totalSpecies.setText("去结算(0)");
            shoppingcart_activity_totalSpecies.setBackgroundColor(getResources().getColor(R.color.product_color_gary));
            shoppingcart_activity_totalSpecies.setEnabled(false);
            initData();
            //移动到屏幕顶部
            shoppingcart_activity_sv.fullScroll(ScrollView.FOCUS_UP);
            // The flag is cleared after the reload has been started, so later onStart calls do not
            // reload again until the flag is set once more.
            SharePrefUtil.saveBoolean(this,"ShoppingCartActivityUpdateFlag",false);
        }
    }

    //测试数据
    private void test(){
        // Feeds updateUI from a bundled asset file instead of the network request, using the same
        // parsing and layout path.
        String json=ShopUtils.readAssetFile(this,"product_shoppingcart_data_test.json");
        ShoppingCartInfo shoppingCartInfo=GsonTools.changeGsonToBean(json,ShoppingCartInfo.class);
        updateUI(shoppingCartInfo);
    }

}
