// Stand-in for the outside Alloy look and feel (not served by any registry): the Metal look and feel,
// with the static property setter that the program calls. Properties are kept but change nothing.
package com.incors.plaf.alloy;

import java.util.Properties;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class AlloyLookAndFeel extends MetalLookAndFeel {

    private static final Properties properties = new Properties();

    public static void setProperty(String key, String value) {
        if (key != null && value != null)
            properties.setProperty(key, value);
    }
}
