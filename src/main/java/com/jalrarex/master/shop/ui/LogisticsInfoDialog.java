package com.jalrarex.master.shop.ui;

/**
 * Logistics dialog type. ProductOrderDetailActivity only declares a field of this type (never
 * assigned); tracking is shown by LogisticsActivity.
 */
public class LogisticsInfoDialog {
}
