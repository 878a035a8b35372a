package com.elrorio.ftpapplet;

import java.util.Hashtable;

/** The start parameters that the window hands to the hub. */
public class PropertyStore {

    private final Hashtable properties;

    public PropertyStore(Hashtable properties) {
        this.properties = properties;
    }

    public String get(String key) {
        Object v = properties.get(key);
        return v == null ? null : v.toString();
    }
}
