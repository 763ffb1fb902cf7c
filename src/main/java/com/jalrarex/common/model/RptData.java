package com.jalrarex.common.model;

/**
 * The common model's report, held by order.RptInfo; nothing reads its members.
 */
public class RptData {
}
