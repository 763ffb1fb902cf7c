/*
 * Maps an image reply: a ret code plus url and file_name.
 */
package com.jalrarex.master.storage;

public class PartsImageResult {

    public int ret;

    public Data_ data;

    public class Data_ {
        public String url;
        public String file_name;
    }
}
