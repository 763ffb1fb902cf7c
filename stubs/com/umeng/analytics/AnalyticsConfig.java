// Stand-in for Umeng's analytics SDK configuration (com.umeng.analytics.AnalyticsConfig): the
// calls the app makes, recording nothing.
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {

    public static void setAppkey(Context context, String appkey) {
    }

    public static void setChannel(String channel) {
    }
}
