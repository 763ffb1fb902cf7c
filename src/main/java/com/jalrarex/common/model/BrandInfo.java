/*
 * Plain holder of brand options, each pairing a brand_id with a descript string.
 */
package com.jalrarex.common.model;

import java.util.List;

/**
 * First element of "t_brand_option" in gybs_cfg.json.
 */
public class BrandInfo {
    public List<BrandList> data;

    public class BrandList {
        public int brand_id;
        public String descript;
    }
}
