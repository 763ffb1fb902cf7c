/*
 * Gson model for one company's detail response, read by Act_Auth_tech: result "OK" marks success,
 * and message carries the note text and the authentication entries.
 */
package com.jalrarex.master.account.authent;

import java.util.List;

/**
 * 实体类数据
 * */
public class AuthTechInfoDetail {
	public String result;
    public MessageInfo message;
    public int code;

    class MessageInfo {
        public List<Authentication> list;
        public String description;
    }
    
    class Authentication {
        public String authentication_name;
        public String authentication_user_name;
        public String authentication_phone;
        public String authentication_address;
    }
}
