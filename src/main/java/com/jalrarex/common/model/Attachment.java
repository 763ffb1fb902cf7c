/*
 * Holder for parsed JSON whose fields match the key names; pic starts as an empty list rather than
 * null.
 */
package com.jalrarex.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Pictures of a device report, as JSON {"pic":[{"url":"..."}]}.
 */
public class Attachment {
    public List<UrlClass> pic = new ArrayList<UrlClass>();

    public class UrlClass {
        public String url;
    }
}
