/*
 * Gson model for the company list response: a result string and a message holding the companies,
 * where Company is Serializable so one entry can travel as an Intent extra.
 */
package com.jalrarex.master.account.authent;

import java.io.Serializable;
import java.util.List;

/**
 * 实体类数据
 * */
public class AuthTechInfo implements Serializable{
	public String result;
    public MessageInfo message;

    class MessageInfo {
        public List<Company> list;
    }

    class Company implements Serializable{
        public String company_name;
        public String sp_id;
        public String company_address;
        public String company_business_logo;
        public String company_descript;
        public String company_license_arrange;
    }
}
