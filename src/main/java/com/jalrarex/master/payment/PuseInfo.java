package com.jalrarex.master.payment;

/**
 * 钱包数据
 */
public class PuseInfo {
	public int ret;
	public MoneyInfo data;
	/**
	 * Amounts arrive as integer strings; PurseActivity parses cash, cash_frozen and bb.
	 */
	class MoneyInfo{
		/**余额*/
		public String cash;
		/**余额冻结*/
		public String cash_frozen;
		/**帮呗*/
		public String bb;
		/**帮呗冻结*/
		public String bb_frozen;
		/**是否绑定银行卡*/
		public int bind_paynos;
		
	}
}
