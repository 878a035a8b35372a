package com.elrorio.io.crypto;

import java.util.Properties;
import java.util.function.Consumer;

/** Decrypts the value of a key in the properties just read. */
class DecryptValueAction implements Consumer<Object> {

    private final PropertiesStore store;
    private final Properties properties;

    DecryptValueAction(PropertiesStore store, Properties properties, Object unused) {
        this.store = store;
        this.properties = properties;
    }

    public void accept(Object key) {
        properties.put(key, store.processor.decrypt(properties.getProperty((String) key)));
    }
}
