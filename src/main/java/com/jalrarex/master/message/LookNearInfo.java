/*
 * Serializable record for one nearby outlet, passed from the list screen to the detail screen
 * inside a Bundle.
 */
package com.jalrarex.master.message;

import java.io.Serializable;

public class LookNearInfo implements Serializable{

    public int id;
    public String name; //名称
    public String address; //详细地址
    public String lead; //负责人
    public String telephone; //电话
    public String phone; //手机
    public String intro; //简介
    public String logo_pic; //头像

    public String distance; //距离

    /**
     * Sets every field except logo_pic and distance, which stay null unless they are assigned
     * directly.
     */
    public LookNearInfo(int id,String name,String address,String lead,String telephone,String phone,String intro){
        this.id = id;
        this.name = name;
        this.address = address;
        this.lead = lead;
        this.telephone = telephone;
        this.phone = phone;
        this.intro = intro;
    }


}
