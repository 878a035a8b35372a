package com.elrorio.util;

/**
 * The licence check. No licence can be had for this build, so every check refuses.
 * Its messages are hidden texts and stay blank.
 */
public class LicenseChecker {

    public boolean isValid() {
        return false;
    }

    public boolean isLicensed() {
        return false;
    }

    public String getMessage() {
        return "";
    }

    public String getErrorMessage() {
        return "";
    }
}
