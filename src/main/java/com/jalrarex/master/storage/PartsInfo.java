/*
 * Maps a parts-list reply: a ret code and a list of Parts, all of whose fields are strings. Parts
 * implements Serializable so that PartsListAdapter can pass one in an intent bundle.
 */
package com.jalrarex.master.storage;

import java.io.Serializable;
import java.util.List;

public class PartsInfo {

    public int ret;

    public List<Parts> data;

    public class Parts implements Serializable {
        public String price;
        public String count;
        public String model;
        public String id;
        public String category;
        public String des;
        public String apply_model;
        public String pic;
        public String name;
        public String brand;
    }
}
