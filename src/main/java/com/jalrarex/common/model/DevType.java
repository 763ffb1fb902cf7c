/*
 * Plain holder of device-type options, each pairing a class_id with a descript string.
 */
package com.jalrarex.common.model;

import java.util.List;

/**
 * First element of "t_devtype_1001_subclass_option" in gybs_cfg.json.
 */
public class DevType {
    public List<DevTypeInfo> data;

    public class DevTypeInfo {
        public int class_id;
        public String descript;
    }
}
