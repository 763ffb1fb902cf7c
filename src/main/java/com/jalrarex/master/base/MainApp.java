/*
 * Holds app-wide state for the process: a static reference to itself, set in onCreate, and
 * in-memory lists that other screens read and change directly. Incoming messages go through
 * addMessageList, which keeps the in-memory list and the user's message table in step and raises
 * the new-message flag; clearMessageList and setNewMessage lower it. Activities registered with
 * addActivity can be closed together with finishActivity.
 */
package com.jalrarex.master.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.jalrarex.common.Constant;
import com.jalrarex.master.main.HomeActivity;
import com.jalrarex.master.message.MasterMessageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application: its instance is the app-wide Context. Holds the message list (newest first),
 * the home screen, activities finished together, and the camera file path.
 */
public class MainApp extends Application {

    private static MainApp instance;

    /**
     * Public, and within this class it is only ever set to true.
     */
    public boolean isSetJPushAlias = false;
    private String jPushAlias;

    private final List<MasterMessageInfo> messageList = new ArrayList<MasterMessageInfo>();
    private boolean newMessage = false;
    private HomeActivity homeActivity;
    /**
     * Keeps strong references to the activities until finishActivity runs.
     */
    private final List<Activity> activityList = new ArrayList<Activity>();
    private String filePath;

    public static MainApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: AccountManager.init reaches OrderManager, which uses getInstance().
        instance = this;
        AccountManager.getInstance().init(this);
        // The shared ImageLoader is set up only once, with default settings.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }

    /**
     * kind 0: history restored from the table "msmq"+mstid (oldest first), replaces the list.
     * kind 1: new messages, stored in that table, put at the top and flagged as new.
     */
    public void addMessageList(int kind, List<MasterMessageInfo> list) {
        if (kind == 0) {
            messageList.clear();
            for (MasterMessageInfo info : list) {
                // Inserting each one at index 0 reverses the stored order: rows A, B, C give the
                // list C, B, A.
                messageList.add(0, info);
            }
            return;
        }
        // The table name includes mstid, so each logged-in master has a separate message table; a
        // loaded user is required here.
        String tableName = Constant.TABLEMESSAGE + AccountManager.getInstance().getUser().data.mstid;
        AppSQLite db = AppSQLite.getInstantiation(this);
        // create is called on every batch, before any insert.
        db.create(tableName);
        for (MasterMessageInfo info : list) {
            ContentValues cv = new ContentValues();
            cv.put("auth", info.auth);
            cv.put("mstid", info.mstid);
            cv.put("messageid", info.messageid);
            cv.put("privilege", info.privilege);
            cv.put("type", info.type);
            cv.put("time", info.time);
            cv.put("title", info.title);
            cv.put("body", info.body);
            cv.put("op", info.op);
            db.insertFileSet(tableName, cv);
            // Each new message goes on top, so a batch X, Y ends as Y, X above the older messages.
            messageList.add(0, info);
        }
        // Raised even for an empty batch, and the broadcast still goes out.
        newMessage = true;
        // MessageFragment reloads its row on this broadcast.
        sendBroadcast(new Intent(Constant.MESSAGE_NEW));
    }

    public List<MasterMessageInfo> getMessageList() {
        return messageList;
    }

    public void clearMessageList() {
        // Only the in-memory list is emptied; the rows in the database table stay.
        messageList.clear();
        newMessage = false;
    }

    public boolean isNewMessage() {
        return newMessage;
    }

    public void setNewMessage(boolean isNew) {
        newMessage = isNew;
    }

    public void setHomeActivity(HomeActivity activity) {
        homeActivity = activity;
    }

    public HomeActivity getHomeActivity() {
        return homeActivity;
    }

    /**
     * The push SDK is not part of this build: the alias is only recorded.
     */
    public void setJPushAlias(String alias) {
        jPushAlias = alias;
        isSetJPushAlias = true;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Finishes every activity given to addActivity.
     */
    public void finishActivity() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        // Cleared after finishing, so a later call does not finish the same activities again and
        // they drop out of the group.
        activityList.clear();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String path) {
        filePath = path;
    }
}
