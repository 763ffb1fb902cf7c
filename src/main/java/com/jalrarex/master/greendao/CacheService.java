package com.jalrarex.master.greendao;

/**
 * 缓存服务层
 */
public class CacheService extends BaseService<Cache, Long> {
    /**
     * Constructor injection
     *
     * @param mDao 指定dao
     */
    public CacheService(CacheDao mDao) {
        // BaseService works on Cache rows keyed by Long through this CacheDao.
        super(mDao);
    }
}
