/*
 * On the first request, opens "cache.db" with MainApp's context and keeps the resulting DaoSession
 * and one CacheService over its CacheDao. Every later call reuses both.
 */
package com.jalrarex.master.greendao;

import com.jalrarex.master.base.MainApp;

/**
 * Opens the greenDAO database on first use and hands out its services.
 */
public class DbUtil {
    private static final String DB_NAME = "cache.db";
    private static DaoSession daoSession;
    private static CacheService cacheService;

    private static DaoSession getDaoSession() {
        if (daoSession == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(MainApp.getInstance(), DB_NAME);
            // getWritableDb creates the file and runs OpenHelper.onCreate if it is new. The helper
            // itself is not kept.
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }

    public static CacheService getCacheService() {
        if (cacheService == null) {
            // All later calls return this same CacheService, and with it the same session identity
            // scope.
            cacheService = new CacheService(getDaoSession().getCacheDao());
        }
        return cacheService;
    }
}
