package com.elrorio.io.crypto;

import java.util.Properties;
import java.util.function.Consumer;

/** Encrypts the value of a key in the properties being written. */
class EncryptValueAction implements Consumer<Object> {

    private final PropertiesStore store;
    private final Properties properties;

    EncryptValueAction(PropertiesStore store, Properties properties, Object unused) {
        this.store = store;
        this.properties = properties;
    }

    public void accept(Object key) {
        properties.put(key, store.processor.encrypt(properties.getProperty((String) key)));
    }
}
