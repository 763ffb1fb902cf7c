/*
 * Gson model for the certification status read by Act_Authent: ret 0 marks success, and data
 * carries the identity and skill result codes, rejection reasons and submitted identity fields.
 */
package com.jalrarex.master.account.authent;

import java.io.Serializable;

/**
 * 数据实体类
 * */
public class Auth_Info implements Serializable {
	public Data_Auth data;
	public auth_info skill_info;
	public int ret;

	public class Data_Auth implements Serializable {
		public info_skill skill;
		public info_cert certification_info;
		/**
		 * Act_Authent reads 1 as submitted, 2 as approved and 3 as rejected. For skill_result it
		 * reads 4 as submitted, 5 as approved and 6 as rejected.
		 */
		public int certification_result;
		public int skill_result;
		public int agreement;
		public String certification_reason = "";
		public String skill_reason = "";

		public class info_skill {
			public String train_spid = "";
			public String train_msti = "";
			public String up_time = "";
			public String dis_time = "";
			public String work_experience;
		}

		/**
		 * Serializable because Act_Authent passes it to Act_Auth_RealName as the "info" extra.
		 */
		public class info_cert  implements Serializable {
			public String id_no = "";
			public String name = "";
			public String id_pic_fside = "";
			public String id_pic_bside = "";
			public String pic_real = "";
			public String up_time = "";
			public String dis_time = "";
		}
	}

	public class auth_info {
		public String work_experience = "";
		public String field = "";
		public String si = "";
		public String city = "";
	}
	
}
