package com.elrorio.ftpapplet.site;

import java.util.Comparator;

/** Orders site profiles by name, ignoring case. */
public class SiteProfileComparator implements Comparator<SiteProfile> {

    public int compare(SiteProfile a, SiteProfile b) {
        return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
    }
}
