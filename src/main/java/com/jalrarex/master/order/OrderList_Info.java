package com.jalrarex.master.order;

import java.util.List;

/**
 * Gson target for the order list reply. Field names must match the JSON keys, so renaming a field
 * silently leaves it unset.
 */
public class OrderList_Info {
	public int ret;
	public List<RptRelData> data;
	public class RptRelData{
		public String rptid;//报单id
		public String rptno;//报单编号
		public String group_name;//报单来源
		public String eid;//商家id
		public String type;//维修类型
		public String creator;//上单人
		public String appointment;//上单时间
		public String name;//客户姓名
		public String address;//客户地址
		public String status;//报单状态
		public List<RptRelDev> repair_list;
	}
	/**
	 * Holds one device row from repair_list. All of its values are kept as strings.
	 */
	public class RptRelDev{
		public String id;//rpt_dev_relation中的id
		
		public String rptid;//报单id
		public String devid;//设备id
		public String model;//设备型号
		public String brand;//品牌id
		public String type;//设备类型
		public String brief_desc;//报单描述
		public String dev_type;//手机的话1 平板2
		public String option1;
		public String option2;
		public String option3;
	}
}
