/*
 * Carries one public integer field, ret, and has no behavior.
 */
package com.jalrarex.master.base;

public class ResultInfo {
    public int ret;
}
