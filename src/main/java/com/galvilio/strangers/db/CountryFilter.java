package com.galvilio.strangers.db;

import io.realm.RealmObject;

/**
 * Stored country filter choice; only forced or blocked countries are stored, one per code.
 */
public class CountryFilter extends RealmObject {

    private String code;
    private boolean forced;
    private boolean blocked;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }

    public boolean isForced() { return forced; }
    public void setForced(boolean forced) { this.forced = forced; }

    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
}
