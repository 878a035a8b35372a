/*
 * Holds the string keys of the settings file and, as an instance, a window's width, height and
 * extended state, which Settings.set(SettingKey) writes under the WIDTH, HEIGHT and EXTENDED_STATE
 * keys.
 */
package com.elrorio.ftpapplet.config;

/**
 * The keys of the program's settings file, and the window bounds that are saved on resize.
 */
public class SettingKey {

    public static final String WIDTH = "0";
    public static final String HEIGHT = "1";
    public static final String EXTENDED_STATE = "2";
    public static final String LOOK_AND_FEEL = "3";
    public static final String LANGUAGE = "4";
    public static final String THEME = "5";
    public static final String MODE = "6";
    public static final String MODE_FILE = "7";
    public static final String MODE_OTHER = "8";
    public static final String MODE_VALUE = "9";
    public static final String DIRECTORY = "10";
    public static final String ANONYMOUS = "11";
    public static final String USERNAME = "12";
    public static final String PASSWORD = "13";

    /**
     * These fields are package-private so Settings can read them directly. Settings skips width
     * and height when extendedState is Frame.MAXIMIZED_BOTH.
     */
    final int width;
    final int height;
    final int extendedState;

    public SettingKey(int width, int height, int extendedState) {
        this.width = width;
        this.height = height;
        this.extendedState = extendedState;
    }
}
