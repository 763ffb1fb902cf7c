/*
 * Fills the grid rows for one company's products in the shopping cart and keeps the owning
 * ShoppingCartActivity's running totals in step with what the user does. Each row shows a
 * checkbox, image, name, price and a NumSelector. Checkbox toggles and quantity changes report
 * amounts to setTotalPriceAndtotalSpecies, with a flag saying whether to add them or take them
 * away. Quantity changes and deletions go to the server first, and the local ProductInfo, selector
 * and totals change only when the reply's "ret" is 0. Removing the company's last product also
 * removes the company from the activity, and every successful delete rebuilds the cart layout.
 */
package com.jalrarex.master.shop.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.C;
import com.jalrarex.master.base.RequestClient;
import com.jalrarex.master.shop.activity.ShoppingCartActivity;
import com.jalrarex.master.shop.domain.ProductInfo;
import com.jalrarex.master.shop.ui.NumSelector;
import com.jalrarex.master.shop.ui.SelectDialog;
import com.jalrarex.master.shop.utils.ShopUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivityGvAdapter extends BaseAdapter
{

	private ShoppingCartActivity context;
	/**
	 * The caller's list is kept and changed here: deleteProduct removes entries from it, so
	 * getCount and positions shift after a delete.
	 */
	private List<ProductInfo> productInfoList;
	private String companyId;
	/**
	 * Company-level checkbox for this group, which a row clears when one of its products is
	 * unchecked.
	 */
	private CheckBox shoppingcart_activity_ll_item_cb;
	
	private SelectDialog deleteProductDialog;
	
	public ShoppingCartActivityGvAdapter(ShoppingCartActivity context, List<ProductInfo> productInfoList, String companyId,	CheckBox shoppingcart_activity_ll_item_cb)
	{
		this.context = context;
		this.productInfoList = productInfoList;
		this.companyId = companyId;
		this.shoppingcart_activity_ll_item_cb = shoppingcart_activity_ll_item_cb;
		
	}

	@Override
	public int getCount()
	{
		// Row count follows the shared list, so the view must be rebuilt after removals, as
		// deleteProduct does through createCartLayout.
		return productInfoList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Views are looked up only when a row is first inflated, and the holder is kept in the
		// view's tag so recycled rows skip findViewById.
		if(null == convertView)
		{
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.shoppingcart_activity_ll_item_gv_item, null);
			holder.shoppingcart_activity_ll_item_gv_item_cb = (CheckBox)convertView.findViewById(R.id.shoppingcart_activity_ll_item_gv_item_cb);
			holder.shoppingcart_activity_ll_item_gv_item_photo = (ImageView)convertView.findViewById(R.id.shoppingcart_activity_ll_item_gv_item_photo);
			holder.shoppingcart_activity_ll_item_gv_item_name = (TextView)convertView.findViewById(R.id.shoppingcart_activity_ll_item_gv_item_name);
			holder.shoppingcart_activity_ll_item_gv_item_currentprice = (TextView)convertView.findViewById(R.id.shoppingcart_activity_ll_item_gv_item_currentprice);
			holder.shoppingcart_activity_ll_item_gv_item_numselector = (NumSelector)convertView.findViewById(R.id.shoppingcart_activity_ll_item_gv_item_numselector);
			holder.line=convertView.findViewById(R.id.item_bottom_line);
			holder.shoppingcart_activity_ll_item_gv_item_numselector.setAccEnable(false);
			convertView.setTag(holder);

		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ProductInfo productInfo = productInfoList.get(position); 
		
		// A recycled row still holds the previous product's listener: it is dropped first so
		// showing this product's state changes neither that product nor the totals.
		holder.shoppingcart_activity_ll_item_gv_item_cb.setOnCheckedChangeListener(null);
		holder.shoppingcart_activity_ll_item_gv_item_cb.setChecked(productInfo.isCheck);
		
		ShopUtils.loadImage(holder.shoppingcart_activity_ll_item_gv_item_photo, productInfo.productImageUrl);
		
		holder.shoppingcart_activity_ll_item_gv_item_name.setText(productInfo.productName);
		holder.shoppingcart_activity_ll_item_gv_item_currentprice.setText("\u00a5" +	ShopUtils.getFormatPrice(productInfo.productPrice));
		// productNumber is held as a string, and parseInt throws NumberFormatException if it is
		// not an integer.
		holder.shoppingcart_activity_ll_item_gv_item_numselector.setBuyNumber(Integer.parseInt(productInfo.productNumber));
		
		
		// Each toggle reports this row's whole contribution. For example, price 12.50 and number 3
		// give 1250 × 3 = 3750 cents, 1 species and 3 items, and the boolean says whether to add
		// or remove them.
		holder.shoppingcart_activity_ll_item_gv_item_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean ischecked)
			{
				int stmpTotalPrice = 0, stmpTotalSpecies = 0, stmpTotalCount = 0;
				// The price is rounded to whole cents; the number must be an integer string.
				stmpTotalPrice += ShopUtils.getPriceCents(productInfo.productPrice) * Integer.parseInt(productInfo.productNumber);
				stmpTotalSpecies++;
				stmpTotalCount += Integer.parseInt(productInfo.productNumber);
				if(ischecked)
				{
					productInfo.isCheck = true;
				}else
				{	
					productInfo.isCheck = false;
					// Unchecking any product while the company box is checked clears that box. The
					// tag "only" is set before setChecked, because setChecked runs the box's
					// listener at once and the tag is already there when it does.
					if(shoppingcart_activity_ll_item_cb.isChecked())
					{				
						shoppingcart_activity_ll_item_cb.setTag("only");
						shoppingcart_activity_ll_item_cb.setChecked(false);
						
					}
				}
				if (ischecked)
				{			
					
					context.setTotalPriceAndtotalSpecies(stmpTotalPrice, stmpTotalSpecies, stmpTotalCount,true);		
				}else{
					
					context.setTotalPriceAndtotalSpecies(stmpTotalPrice, stmpTotalSpecies, stmpTotalCount,false);
				}
						
			}
		});
		// Held in a final local so the server callback in modifyProductNumber reads the checkbox
		// state at reply time, not at click time.
		final CheckBox checkBox=holder.shoppingcart_activity_ll_item_gv_item_cb;
		holder.shoppingcart_activity_ll_item_gv_item_numselector.setOnNumItemClickListener(new NumSelector.OnNumItemClickListener()
		{
			@Override
			public void OnNumItemAccClick(NumSelector numSelector, int number)
			{
				
				
				// Rapid repeat taps are ignored, so one tap sends at most one request.
				if(AppUtil.isFastDoubleClick()){
					return;
				}
				// At a quantity of 1 the decrement does not go to 0. It offers to delete the
				// product, and the dialog opens only while deleteProductDialog is null.
				if(number <= 1)
				{
					 if(deleteProductDialog==null){
						 showDeleteProductDialog(productInfo.productId,productInfo);
                     }
				}else
				{
					
					modifyProductNumber(numSelector, (number -1), productInfo, productInfo.productPrice, checkBox, false);
				}
			}

			@Override
			public void OnNumItemAddClick(NumSelector numSelector, int number)
			{
				
				
				if(AppUtil.isFastDoubleClick()){
					return;
				}
				// The stock level is compared with the current number before the request. With
				// stock 5 and number 5, a toast is shown and nothing is sent.
				if(number >= Integer.parseInt(productInfo.productInstock)){
					
					ShopUtils.showToast(context, ("库存不足,无法继续添加"));
				}else{
				modifyProductNumber(numSelector, (number + 1), productInfo, productInfo.productPrice, checkBox, true);
				}
			}
		});

		if (position == productInfoList.size()-1) {
			holder.line.setVisibility(View.INVISIBLE);
		}else{
			holder.line.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * Only the OK button leads to deleteProduct. Cancel leaves the cart untouched.
	 */
	private void showDeleteProductDialog(final String productId,final ProductInfo productInfo){
		
		CustomDialog.showDialogue(context, "", context.getString(R.string.select_text1), new CustomDialog.ButtonCallBack() {
			
			@Override
			public void onOk(View v) {
				deleteProduct(productId,productInfo);
				
			}
			
			@Override
			public void onCancel(View v) {
				
				
			}
		});
	}

	
	/**
	 * 修改产品数量 成功再修改数量
	 * @param numSelector 
	 * @param productNumber 最新的产品数量
	 * @param productInfo
	 * @param productPrice
	 * @param shoppingcart_activity_ll_item_gv_item_cb
	 * @param isAdd 是否为添加
	 */
	private void modifyProductNumber(final NumSelector numSelector, final int productNumber, final ProductInfo productInfo, final String productPrice, final CheckBox shoppingcart_activity_ll_item_gv_item_cb, final boolean isAdd)
	{
		
		// The user id comes from AccountManager and user_type is fixed at 2 in the query string,
		// while the goods id and new count go in the POST body.
		String url = C.php.MODIFY_PRODUCT_NUMBER+"?user_id="+AccountManager.getInstance().getUser().data.mstid+"&user_type=2";		
		RequestParams param=new RequestParams();
		param.put("goods_id", productInfo.productId);
		param.put("goods_count", String.valueOf(productNumber));
		
		RequestClient.request(Constant.REQUEST_POST, url,param , new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				
				try {
					JSONObject json=new JSONObject(content);
					// Any "ret" other than 0, a reply that is not JSON, and a transport failure
					// all show the same server-error text and change nothing locally.
					if (json.getInt("ret")==0) {
					
						// The local number and the selector change only here, after the server has
						// accepted it, so a failed request leaves the old quantity on screen.
						productInfo.productNumber = String.valueOf(productNumber);
						numSelector.setBuyNumber(productNumber);
						// Only checked rows affect totals, by one unit each time: for example,
						// adding at 12.50 sends 1250 cents, 0 species, 1 item and isAdd true.
						if (shoppingcart_activity_ll_item_gv_item_cb.isChecked()) {
							//记录改变之后的产品数量
							context.setTotalPriceAndtotalSpecies(ShopUtils.getPriceCents(productPrice), 0, 1, isAdd);
						}
						
					}else {
						
						AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
					}
				} catch (Exception e) {
							AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
				}
				
			}
			
			@Override
			public void onFailure(Throwable error, String content) 
			{
			AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
			}
		});
	}

	private void deleteProduct(final String productId,final ProductInfo productInfo)
	{
		
		String url=C.php.DELETE_PRODUCT+"?user_id="+AccountManager.getInstance().getUser().data.mstid+"&user_type=2";		
		RequestParams param=new RequestParams();
		param.put("goods_id",productId);
		RequestClient.request(Constant.REQUEST_POST, url,param , new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				
				try {
					JSONObject json=new JSONObject(content);
					if (json.getInt("ret")==0) {
					ShopUtils.showToast(context, "删除成功");
					
					
					// A checked product leaves the totals before removal, with its price in cents,
					// one species and one item subtracted.
					if(productInfo.isCheck){
						context.setTotalPriceAndtotalSpecies(ShopUtils.getPriceCents(productInfo.productPrice), 1, 1, false);
					}
					
					// The entry is removed by object match, using the same ProductInfo instance
					// this row was bound to.
					productInfoList.remove(productInfo);
					//移除整体店铺的信息
					if(productInfoList.size() <= 0)
					{
						// When the list becomes empty, the company is dropped from the activity's
						// map so that no empty group is drawn.
						context.removeMapCompanyInfo(companyId);
					}
					
							
					
							// The whole cart is rebuilt, which refreshes this adapter's rows along
							// with the other companies' groups.
							context.createCartLayout();
					}
					else {
						AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
					}
				} catch (Exception e) {
					AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
				}
				
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
			}
		});
	
	}

	/**
	 * 修改产品数量 成功再修改数量 
	 * @param numSelector
	 * @param productNumber 最新的产品数量
	 * @param productInfo
	 * @param productPrice
	 * @param shoppingcart_activity_ll_item_gv_item_cb
	 * @param isAdd 是否为添加
	 */
	private void modifyProductNumberTest(NumSelector numSelector,final int productNumber, ProductInfo productInfo,final String productPrice,CheckBox shoppingcart_activity_ll_item_gv_item_cb, boolean isAdd)
	{
		// Reads the reply from the asset file and applies it synchronously. On success it matches
		// modifyProductNumber, except that the count passed to the totals is the new product
		// number rather than 1.
		String jsonString = ShopUtils.readAssetFile(context, "modify_product_number.json");
		try
		{
			JSONObject rootJsonOject = new JSONObject(jsonString);
			int retCode=rootJsonOject.getInt("ret");
			if (retCode==0) {
			
				productInfo.productNumber = String.valueOf(productNumber);
				numSelector.setBuyNumber(productNumber);
				if (shoppingcart_activity_ll_item_gv_item_cb.isChecked()) {
					//记录改变之后的产品数量
					context.setTotalPriceAndtotalSpecies(ShopUtils.getPriceCents(productPrice), 0, Integer.parseInt(productInfo.productNumber), isAdd);
				}
				
			}else {
				
				AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
			}
			
			
		} catch (JSONException e)
		{
			// A parse error is only printed, so the user sees no message and nothing changes.
			e.printStackTrace();
		}
		
	
	}
	private void deleteProductTest(String productId,ProductInfo productInfo)
	{
		// Reads the reply from the same asset file and follows deleteProduct's success path. The
		// difference is that the count subtracted for a checked product is its full number.
		String jsonString = ShopUtils.readAssetFile(context, "modify_product_number.json");
		try
		{
			JSONObject rootJsonOject = new JSONObject(jsonString);
			int retCode=rootJsonOject.getInt("ret");
			if (retCode==0) {
				ShopUtils.showToast(context, "删除成功");
				
				
				if(productInfo.isCheck){
					context.setTotalPriceAndtotalSpecies(ShopUtils.getPriceCents(productInfo.productPrice), 1, Integer.parseInt(productInfo.productNumber), false);
				}
				
				productInfoList.remove(productInfo);
				//移除整体店铺的信息
				if(productInfoList.size() <= 0)
				{
					context.removeMapCompanyInfo(companyId);
				}
				
				context.createCartLayout();
				
			}else {
				
				AppUtil.makeText(context, context.getResources().getString(R.string.server_error));
			}
			
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	
	}

	/**
	 * Holds one row's views so that getView can rebind a recycled row without looking them up
	 * again.
	 */
	class ViewHolder
	{
		public CheckBox shoppingcart_activity_ll_item_gv_item_cb;
		public ImageView shoppingcart_activity_ll_item_gv_item_photo;
		public TextView shoppingcart_activity_ll_item_gv_item_name;
		public TextView shoppingcart_activity_ll_item_gv_item_currentprice;
		public NumSelector shoppingcart_activity_ll_item_gv_item_numselector;
		public View line;
	}
}
