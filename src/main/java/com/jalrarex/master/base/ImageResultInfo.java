/*
 * Holds the two reply fields as public members, with no behavior of its own.
 */
package com.jalrarex.master.base;

/**
 * Reply of C.php.mst_uploadicon: ret 0 = stored, data = the stored picture's path/url.
 */
public class ImageResultInfo {
    public int ret;
    public String data;
}
