package com.elrorio.inet.transfer;

/**
 * Value of the MLSx "type" fact: a key (empty, or the OS-specific name) and a value.
 */
public class SameSite
{
    public static final SameSite STRICT = new SameSite("", "file");
    public static final SameSite LAX = new SameSite("", "cdir");
    public static final SameSite NONE = new SameSite("", "pdir");
    public static final SameSite DEFAULT = new SameSite("", "dir");
    public static final SameSite DIRECTORY = DEFAULT;
    public static final SameSite CURRENT_DIRECTORY = LAX;
    public static final SameSite PARENT_DIRECTORY = NONE;

    private final String key;
    private final String value;

    public SameSite(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
