/*
 * Plain data holder for one cache record with an id, a JSON text and a type string. CacheService
 * is built over CacheDao through BaseService, with Cache and Long as its type arguments. The
 * constructors and setters store values as given with no checks, so each field can be null.
 */
package com.jalrarex.master.greendao;

public class Cache {
    /**
     * 主键
     */
    private Long id;
    /**
     * json格式的list
     */
    private String cacheJson;
    /**
     * list存放的具体实体类
     */
    private String cacheType;

    public Cache() {
    }

    public Cache(Long id) {
        this.id = id;
    }

    public Cache(Long id, String cacheJson, String cacheType) {
        this.id = id;
        this.cacheJson = cacheJson;
        this.cacheType = cacheType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCacheJson() {
        return cacheJson;
    }

    public void setCacheJson(String cacheJson) {
        this.cacheJson = cacheJson;
    }

    public String getCacheType() {
        return cacheType;
    }

    public void setCacheType(String cacheType) {
        this.cacheType = cacheType;
    }
}
