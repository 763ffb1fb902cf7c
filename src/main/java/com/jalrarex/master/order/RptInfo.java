/*
 * Groups an id and ctime with a common-model RptData and one RptRelData.
 */
package com.jalrarex.master.order;

public class RptInfo {
    public String ctime;
    public String id;
    public com.jalrarex.common.model.RptData rptData;
    public RptRelInfo.RptRelData rptRelData;
}
