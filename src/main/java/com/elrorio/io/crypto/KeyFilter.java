package com.elrorio.io.crypto;

import com.elrorio.d.predicate.Predicate;

/** Accepts the keys that a {@link PropertiesStore} processes. */
class KeyFilter extends Predicate<Object> {

    private final PropertiesStore store;

    KeyFilter(PropertiesStore store, Object unused) {
        this.store = store;
    }

    public boolean test(Object key) {
        return store.filters.contains(key);
    }
}
