/*
 * Each method opens one fixed page by joining C.php.h5 with a file name and sending an ACTION_VIEW
 * intent, so the system chooses the app that shows it.
 */
package com.jalrarex.master.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's H5 pages (under C.php.h5) in the browser.
 */
public class H5Utils {

    private static void open(Context context, String page) {
        // Example: intentHelp opens C.php.h5 followed by "help.html", the help page in the host's
        // /h5/ folder.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(C.php.h5 + page));
        // No FLAG_ACTIVITY_NEW_TASK is added, so callers pass an Activity as context.
        context.startActivity(intent);
    }

    // 服务协议
    public static void intentServiceAgreement(Context context) {
        open(context, "service_agreement.html");
    }

    // 意见反馈
    public static void intentFeedBack(Context context) {
        open(context, "feedback.html");
    }

    // 服务流程
    public static void intentServiceProcess(Context context) {
        open(context, "service_process.html");
    }

    // 收费标准
    public static void intentChargingStandard(Context context) {
        open(context, "charging_standard.html");
    }

    // 帮助
    public static void intentHelp(Context context) {
        open(context, "help.html");
    }

    // 平台规则
    public static void intentRules(Context context) {
        open(context, "rules.html");
    }

    // 认证协议
    public static void intentAuthAgree(Context context) {
        open(context, "auth_agreement.html");
    }

    // 钱包帮助
    public static void intentPurseHelp(Context context) {
        open(context, "purse_help.html");
    }
}
