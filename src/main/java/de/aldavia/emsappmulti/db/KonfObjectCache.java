/*
 * A plain serializable holder for one cached entry: a lookup key, a modification date and a string
 * payload, tied to a conference through konferenzId. Only the id is boxed, so it can be null.
 */
package de.aldavia.emsappmulti.db;

import java.io.Serializable;

/**
 * Cached object entry belonging to a conference.*/
public class KonfObjectCache implements Serializable {

    private Long id;
    private String key;
    private java.util.Date modified;
    private String object;
    /**
     * This is a primitive, so an entry built without it holds 0 rather than null.
     */
    private long konferenzId;

    public KonfObjectCache() {
    }

    public KonfObjectCache(Long id) {
        this.id = id;
    }

    /**
     * Sets every field at once; the order here must match callers that pass column values
     * positionally.
     */
    public KonfObjectCache(Long id, String key, java.util.Date modified, String object, long konferenzId) {
        this.id = id;
        this.key = key;
        this.modified = modified;
        this.object = object;
        this.konferenzId = konferenzId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public java.util.Date getModified() {
        return modified;
    }

    public void setModified(java.util.Date modified) {
        this.modified = modified;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public long getKonferenzId() {
        return konferenzId;
    }

    public void setKonferenzId(long konferenzId) {
        this.konferenzId = konferenzId;
    }

}
