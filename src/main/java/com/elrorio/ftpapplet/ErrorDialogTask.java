/*
 * Shows a modal error message dialog over the owner's root component whenever it is run. The title
 * and message come from the owner's getString, using keys held in a static table. Its only state
 * is the owner reference, so one instance can be run repeatedly.
 */
package com.elrorio.ftpapplet;

import javax.swing.JOptionPane;

final class ErrorDialogTask implements Runnable {
    ErrorDialogTask(AppController owner) {
        this.owner = owner;
    }

    public void run() {
        // Index 1 of the key table gives the message and index 0 gives the title; both are passed
        // through getString before display.
        JOptionPane.showMessageDialog(owner.getRootComponent(), owner
                .getString(ErrorDialogTask.strings[1]), owner
                .getString(ErrorDialogTask.strings[0]), JOptionPane.ERROR_MESSAGE);
    }

    // unmasks a stored string
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Each char is XORed with one of five masks picked by its index modulo 5, so the sixth
            // char reuses the first mask; the result is interned.
            switch (i % 5) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 57;
                    break;
                case 2:
                    mask = 39;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    final AppController owner;
    
    private final static String strings[];
    //Static init
    static{
        // Filled once at class load, before any run can index the table.
        strings = (new String[]{decode(""), decode("")});
    }
}
