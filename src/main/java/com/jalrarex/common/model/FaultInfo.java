/*
 * Plain holder of fault options, each pairing an id with a descript string.
 */
package com.jalrarex.common.model;

import java.util.List;

/**
 * First element of "t_fault_option" in gybs_cfg.json.
 */
public class FaultInfo {
    public List<FaultData> data;

    public class FaultData {
        public int id;
        public String descript;
    }
}
