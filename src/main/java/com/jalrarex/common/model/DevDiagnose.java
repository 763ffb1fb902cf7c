/*
 * Holder with public fields only; part_list holds one PartInfo for each quoted part.
 */
package com.jalrarex.common.model;

import java.util.List;

/**
 * Parts quoted for one device.
 */
public class DevDiagnose {
    public int devid;
    public String master_desc;
    public List<PartInfo> part_list;
}
