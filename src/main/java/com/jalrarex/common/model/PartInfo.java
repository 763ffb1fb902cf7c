/*
 * Serializable, so a part can be put in an Intent extra or a Bundle; all fields are public and set
 * directly.
 */
package com.jalrarex.common.model;

import java.io.Serializable;

/**
 * One part in a quote. price is in cents; from is 1 for a part typed in by hand, 2 for a shop part.
 */
public class PartInfo implements Serializable {
    public String id;
    public String name;
    public String url;
    public int price;
    public int count;
    public int from;
}
