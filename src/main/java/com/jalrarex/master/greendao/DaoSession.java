/*
 * Builds the session's single CacheDao from the master's config map, using this session's identity
 * scope. It then registers that DAO so session-level calls on Cache entities reach it.
 */
package com.jalrarex.master.greendao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final CacheDao cacheDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // clone gives this session its own config and identity cache, so separate sessions do not
        // share cached entities. If CacheDao was never registered, get returns null and this line
        // throws.
        DaoConfig cacheDaoConfig = daoConfigMap.get(CacheDao.class).clone();
        cacheDaoConfig.initIdentityScope(type);

        cacheDao = new CacheDao(cacheDaoConfig, this);

        registerDao(Cache.class, cacheDao);
    }

    public CacheDao getCacheDao() {
        return cacheDao;
    }
}
