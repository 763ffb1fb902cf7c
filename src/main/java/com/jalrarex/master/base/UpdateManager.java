package com.jalrarex.master.base;

import android.app.Activity;

import com.jalrarex.common.AppUtil;
import com.jalrarex.master.R;

/**
 * Version check. C holds no update address, so the installed version is always the newest and
 * the check only says so.
 */
public class UpdateManager {

    private static final UpdateManager ourInstance = new UpdateManager();

    public static UpdateManager getInstance() {
        return ourInstance;
    }

    private UpdateManager() {
    }

    public void request(Activity activity) {
        AppUtil.makeText(activity, activity.getString(R.string.update_noneed));
    }
}
