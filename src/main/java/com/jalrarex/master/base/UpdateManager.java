/*
 * Checks once per call whether the server offers a newer app build. request sends a GET to
 * C.php.get_app_version through a handler tied to the activity. On success it compares ver_code
 * with the installed versionCode, then either opens a dialog through showUpdate or shows a "no
 * update needed" message. A non-zero ret and any exception go through the same onFailure override
 * as a network failure, which shows the server-error text.
 */
package com.jalrarex.master.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.jalrarex.common.AppUtil;
import com.jalrarex.common.Constant;
import com.jalrarex.common.customview.CustomDialog;
import com.jalrarex.master.R;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Version check: asks the server for the newest version (ver_code, ver_name, url). A higher ver_code than the
 * installed versionCode offers the download address to the system; otherwise the installed version is the newest.
 */
public class UpdateManager {

    /**
     * Built when the class loads. It holds no state, so one instance serves every activity.
     */
    private static final UpdateManager ourInstance = new UpdateManager();

    public static UpdateManager getInstance() {
        return ourInstance;
    }

    private UpdateManager() {
    }

    public void request(final Activity activity) {
        RequestClient.request(Constant.REQUEST_GET, C.php.get_app_version, new RequestParams(),
                new AsyncHttpResponseHandler_Coustom(activity) {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        try {
                            JSONObject o = new JSONObject(content);
                            int installed = activity.getPackageManager()
                                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
                            // ret is checked before ver_code. For example, with ret 0, ver_code 12
                            // and installed 11, the dialog opens. With ver_code 11 or lower, the
                            // no-update message shows.
                            if (o.getInt("ret") != 0) {
                                // This calls the override below, not the base handler's onFailure,
                                // so a refused request shows the same toast as a network error.
                                onFailure(null, content);
                            } else if (o.getInt("ver_code") > installed) {
                                showUpdate(activity, o.getString("ver_name"), o.getString("url"));
                            } else {
                                AppUtil.makeText(activity, activity.getString(R.string.update_noneed));
                            }
                        } catch (Exception e) {
                            // This catches JSONException for bad text or a missing key, and
                            // NameNotFoundException from getPackageInfo.
                            onFailure(e, content);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // super is not called, so the base handler's own failure handling is
                        // skipped.
                        AppUtil.makeText(activity, activity.getString(R.string.server_error));
                    }
                });
    }

    private void showUpdate(final Activity activity, String name, final String url) {
        if (activity.isFinishing()) {
            return; // e.g. HomeActivity closing for the login screen: no window left for a dialog
        }
        // The title is empty, and cancel does nothing. On OK, startActivity throws
        // ActivityNotFoundException if no installed app can view the url.
        CustomDialog.showDialogue(activity, "", "发现新版本V" + name, "取消", "更新", new CustomDialog.ButtonCallBack() {
            @Override
            public void onOk(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void onCancel(View v) {
            }
        });
    }
}
