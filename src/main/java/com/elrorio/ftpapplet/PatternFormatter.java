package com.elrorio.ftpapplet;

/** Writes a list of name patterns as one text, space-separated. */
public class PatternFormatter {

    public static String format(String[] patterns) {
        return String.join(" ", patterns);
    }
}
