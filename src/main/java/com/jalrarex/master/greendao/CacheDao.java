/*
 * Maps the Cache entity onto the three-column CACHE table for greenDAO. bindValues writes an
 * entity into insert and update statements, and readEntity and readKey rebuild it from a cursor
 * row starting at a given column. updateKeyAfterInsert copies SQLite's row id back into the
 * entity. Properties, createTable, bindValues and readEntity must list the columns in the same
 * order. Statement parameters count from 1, while cursor columns count from offset + 0.
 */
package com.jalrarex.master.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CACHE" (entity Cache), in greenDAO's generated form.
 */
public class CacheDao extends AbstractDao<Cache, Long> {

    public static final String TABLENAME = "CACHE";

    /**
     * Properties of entity Cache.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position. The true flag marks Id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property CacheJson = new Property(1, String.class, "cacheJson", false, "CACHE_JSON");
        public final static Property CacheType = new Property(2, String.class, "cacheType", false, "CACHE_TYPE");
    }

    public CacheDao(DaoConfig config) {
        super(config);
    }

    public CacheDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps ids from being reused after deletes. With ifNotExists false, running
        // this on an existing table throws.
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE\" (" + //
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CACHE_JSON\" TEXT," + // 1: cacheJson
                "\"CACHE_TYPE\" TEXT);"); // 2: cacheType
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Cache entity) {
        // Bindings are cleared first, so a skipped null field is written as SQL NULL instead of
        // the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, so SQLite picks a new row id on insert.
            stmt.bindLong(1, id);
        }

        String cacheJson = entity.getCacheJson();
        if (cacheJson != null) {
            stmt.bindString(2, cacheJson);
        }

        String cacheType = entity.getCacheType();
        if (cacheType != null) {
            stmt.bindString(3, cacheType);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Cache entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String cacheJson = entity.getCacheJson();
        if (cacheJson != null) {
            stmt.bindString(2, cacheJson);
        }

        String cacheType = entity.getCacheType();
        if (cacheType != null) {
            stmt.bindString(3, cacheType);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row. The id is column offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Cache readEntity(Cursor cursor, int offset) {
        // A NULL column becomes null rather than 0 or an empty string.
        Cache entity = new Cache( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cacheJson
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // cacheType
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Cache entity, int offset) {
        // Refreshes an existing object in place instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCacheJson(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCacheType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(Cache entity, long rowId) {
        // After insert the entity carries its new row id, so saving it again updates that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Cache entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Cache entity) {
        // Unlike getKey, this throws for a null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO to update and refresh existing Cache rows.
        return true;
    }
}
