package com.elrorio.inet.mail;

/** One entry of an address list: a display name (may be null) and the value in angle brackets. */
public class ValueEntry {
    private final String name;
    private final String value;

    public ValueEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
