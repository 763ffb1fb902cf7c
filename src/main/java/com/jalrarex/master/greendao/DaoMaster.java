/*
 * Binds the schema to a database. The constructor registers CacheDao's config under schema version
 * 1, and newSession builds sessions from those configs. OpenHelper creates the CACHE table the
 * first time a database file is created. The no-argument newSession uses session identity scope,
 * so the same row read twice in one session returns the same object.
 */
package com.jalrarex.master.greendao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Every DAO a session serves must be registered here, because DaoSession looks its config
        // up by class.
        registerDaoClass(CacheDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first open.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is used because onCreate runs only for a new file, where the table cannot
            // exist yet.
            CacheDao.createTable(db, false);
        }
    }
}
