/*
 * Base for pages that build their own View. The constructor stores the Context and at once calls
 * initView, and subclasses fill in data later in initData. updateFlag starts true and is read and
 * changed only through its accessors.
 */
package com.jalrarex.master.shop.page;

import android.content.Context;
import android.view.View;

public abstract class BasePage
{
	protected View view;
	
	protected Context context;

	private boolean updateFlag = true;
	public BasePage (Context context)
	{
		this.context = context;
		
		initView();
		
	}	
	
	/**
	 * @see 获取View的实例
	 * */
	public View getView()
	{
		return view;
	}

	/**
	 * 页面加载方法
	 */
	public abstract void initView();
	
	/**数据初始化方法**/
	public abstract void initData();
	
	/**获取更新标记**/
	public boolean getUpdateFlag()
	{
		return updateFlag;
	}
	
	/**
	 * 设置更新标记
	 * @param flag
	 */
	public void setUpdateFlag(boolean flag)
	{
		updateFlag = flag;
	}
}
