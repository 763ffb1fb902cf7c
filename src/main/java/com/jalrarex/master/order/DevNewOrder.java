/*
 * Serializable holder for one device in a new order; fixId has three slots and imgs four,
 * defaulting to zeros and empty strings.
 */
package com.jalrarex.master.order;

import java.io.Serializable;

public class DevNewOrder implements Serializable
{
    public int type;
    public String name;
    public String model;
    public int brand;
    public String sn;
    public int[] fixId = {0, 0, 0};
    public int maintainId = 0;
    public int cleanId = 0;
    public String userDes = "";
    public String budingIndex;
    public int devid;
    public String[] imgs = {"", "", "", ""};
    public int dev_type;
}
