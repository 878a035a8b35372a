/*
 * Wraps a ResourceBundle loaded through a BundleControl that receives this instance. If a language
 * is given, the JVM default locale is switched to it first. getMessage throws when a key is
 * absent, while getMessageOrDefault returns the caller's fallback instead.
 */
package com.elrorio.ftpapplet;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle {
    private ResourceBundle bundle;

    public MessageBundle(final String baseName, final String language) {
        // A null or blank language leaves the default locale as it is. Otherwise the change is
        // process-wide and affects every later use of Locale.getDefault.
        if(language != null && !language.trim().isEmpty()){
            Locale.setDefault(new Locale(language));
        }
        // This runs after setDefault because this getBundle overload targets the current default
        // locale.
        this.bundle = ResourceBundle.getBundle(baseName, new BundleControl(this));
    }

    public String getMessage(final String key) {
        // Throws MissingResourceException when the key is absent.
        return bundle.getString(key);
    }

    public String getMessageOrDefault(final String key, final String defaultValue) {
        String message;
        try {
            message = bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
        // A null result also falls back to defaultValue.
        if (message != null) {
            return message;
        }
        return defaultValue;
    }

}
