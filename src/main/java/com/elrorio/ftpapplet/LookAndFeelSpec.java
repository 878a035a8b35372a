package com.elrorio.ftpapplet;

/** A look and feel class name, and whether it is set through the Alloy look and feel. */
public class LookAndFeelSpec {

    private final String className;
    private final boolean alloy;

    public LookAndFeelSpec(String className, boolean alloy) {
        this.className = className;
        this.alloy = alloy;
    }

    public boolean isAlloy() {
        return alloy;
    }

    public String getClassName() {
        return className;
    }
}
