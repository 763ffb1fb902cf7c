package com.jalrarex.master.shop.ui;

/**
 * Confirm dialog type. The shop screens only declare fields of this type (never assigned); their
 * confirmations are shown with CustomDialog.
 */
public class SelectDialog {
}
