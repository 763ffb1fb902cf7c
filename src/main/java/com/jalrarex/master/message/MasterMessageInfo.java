/*
 * Plain holder for one master message; the message tab multiplies time by 1000 to get
 * milliseconds.
 */
package com.jalrarex.master.message;

public class MasterMessageInfo {

    public String mstid; //消息模板id
    public String privilege; //用户权限
    public String op; //操作
    public String title;
    public String body;
    public Long time;
    public int messageid;
    public int type; //消息类型
    public int auth; //是否需要权限
}
