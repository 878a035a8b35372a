package com.elrorio.ftpapplet;

/** The hub's start parameters. */
public class AppSettings implements FilterSettings {

    private String pattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
