/*
 * Keeps one permission set as ten independent booleans, one for each of the letters A, C, D, E, F,
 * L, M, P, R and W. Each letter has a setter and two getters, an isFlag method and a can method,
 * and both read the same field, so canRead and isFlagR always agree. Every flag starts false, so a
 * new instance grants nothing until setters run. No state is shared and the order of calls does
 * not matter.
 */
package com.elrorio.inet.transfer;

/**
 * The MLSx "perm" fact: one flag for each permission letter.
 */
public class CookieFlags
{
    /**
     * Starts false and only setFlagA changes it; both isFlagA and canAppend read it.
     */
    private boolean flagA;
    private boolean flagC;
    private boolean flagD;
    private boolean flagE;
    private boolean flagF;
    private boolean flagL;
    private boolean flagM;
    private boolean flagP;
    private boolean flagR;
    private boolean flagW;

    public void setFlagA(boolean value) {
        flagA = value;
    }

    public boolean isFlagA() {
        return flagA;
    }

    /**
     * Gives the same answer as isFlagA, so a change made through setFlagA shows in both.
     */
    public boolean canAppend() {
        return flagA;
    }

    public void setFlagC(boolean value) {
        flagC = value;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public boolean canCreate() {
        return flagC;
    }

    public void setFlagD(boolean value) {
        flagD = value;
    }

    public boolean isFlagD() {
        return flagD;
    }

    public boolean canDelete() {
        return flagD;
    }

    public void setFlagE(boolean value) {
        flagE = value;
    }

    public boolean isFlagE() {
        return flagE;
    }

    public boolean canEnter() {
        return flagE;
    }

    public void setFlagF(boolean value) {
        flagF = value;
    }

    public boolean isFlagF() {
        return flagF;
    }

    public boolean canRename() {
        return flagF;
    }

    public void setFlagL(boolean value) {
        flagL = value;
    }

    public boolean isFlagL() {
        return flagL;
    }

    public boolean canList() {
        return flagL;
    }

    public void setFlagM(boolean value) {
        flagM = value;
    }

    public boolean isFlagM() {
        return flagM;
    }

    public boolean canMakeDirectory() {
        return flagM;
    }

    public void setFlagP(boolean value) {
        flagP = value;
    }

    public boolean isFlagP() {
        return flagP;
    }

    public boolean canPurge() {
        return flagP;
    }

    public void setFlagR(boolean value) {
        flagR = value;
    }

    public boolean isFlagR() {
        return flagR;
    }

    public boolean canRead() {
        return flagR;
    }

    public void setFlagW(boolean value) {
        flagW = value;
    }

    public boolean isFlagW() {
        return flagW;
    }

    /**
     * Reads the same field as isFlagW, so the two never disagree.
     */
    public boolean canWrite() {
        return flagW;
    }
}
