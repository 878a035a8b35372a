package com.elrorio.ftpapplet;

/** The name pattern that the remote listing shows (a regular expression; null for all). */
public interface FilterSettings {

    String getPattern();
}
