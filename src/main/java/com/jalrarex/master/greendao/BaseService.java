/*
 * Wraps a single greenDAO DAO, which is fixed at construction and left to subclasses through mDao.
 * Callers get raw-SQL reads and upserts without touching the DAO.
 */
package com.jalrarex.master.greendao;

import org.greenrobot.greendao.AbstractDao;

import java.util.List;

/**
 * Common data access over one greenDAO DAO.
 *
 * @param <T> entity
 * @param <K> key
 */
public class BaseService<T, K> {
    protected AbstractDao<T, K> mDao;

    public BaseService(AbstractDao<T, K> dao) {
        this.mDao = dao;
    }

    /**
     * where is raw SQL after "SELECT ... FROM table", e.g. "where CACHE_TYPE = ?".
     */
    public List<T> query(String where, String... selectionArg) {
        // The selectionArg values fill the ? marks in order. A query with no matches gives an
        // empty list.
        return mDao.queryRaw(where, selectionArg);
    }

    /**
     * Inserts the entity, or replaces the row with its key.
     */
    public void saveOrUpdate(T item) {
        // A null key lets SQLite assign a new id.
        mDao.insertOrReplace(item);
    }
}
