/*
 * Makes ResourceBundle.getBundle look only for properties files and reads each one through a UTF-8
 * Reader. The encoding is therefore fixed and does not follow the platform default.
 */
package com.elrorio.ftpapplet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** Loads the message bundle from its properties resource, read as UTF-8. */
public class BundleControl extends ResourceBundle.Control {

    public BundleControl(MessageBundle owner) {
    }

    @Override
    public List<String> getFormats(String baseName) {
        return FORMAT_PROPERTIES;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
            boolean reload) throws IOException {
        // For example, base a.Msg with locale fr becomes a/Msg_fr.properties.
        String name = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream in = loader.getResourceAsStream(name);
        // Null tells getBundle that this locale has no file, so it moves on to the next candidate
        // in the fallback chain.
        if (in == null)
            return null;
        // Try-with-resources closes the reader and with it the stream, even when parsing fails.
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(r);
        }
    }
}
