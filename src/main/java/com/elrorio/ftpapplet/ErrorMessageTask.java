/*
 * Runnable that shows a modal error dialog over the context's parent frame, with both title and
 * text looked up through the context from two static keys; being a Runnable, it can be handed to
 * an event queue rather than called directly.
 */
package com.elrorio.ftpapplet;

import javax.swing.JOptionPane;

final class ErrorMessageTask implements Runnable
{
    final AppContext2 owner;
    private static final String[] labels;

    ErrorMessageTask(AppContext2 owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        // labels[1] supplies the message body and labels[0] the title, matching the parent,
        // message, title, type order of showMessageDialog.
        JOptionPane.showMessageDialog(
                owner.getParentFrame(),
                owner.getMessage(labels[1]),
                owner.getMessage(labels[0]),
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Both keys are decoded with the per-character XOR over five values cycled by index modulo 5.
     */
    static
    {
        String[] decoded = new String[2];

        StringBuilder s1 = new StringBuilder("");
        for (int i = 0, len = s1.length(), mod = i % 5; i < len; i++, mod = i % 5)
            s1.setCharAt(i, (char)((s1.charAt(i)) ^ ((mod == 0) ? 71 : (mod == 1) ? 40 : (mod == 2) ? 60 : (mod == 3) ? 12 : 7)));
        decoded[0] = s1.toString().intern();

        StringBuilder s2 = new StringBuilder("");
        for (int i = 0, len = s2.length(), mod = i % 5; i < len; i++, mod = i % 5)
            s2.setCharAt(i, (char)((s2.charAt(i)) ^ ((mod == 0) ? 71 : (mod == 1) ? 40 : (mod == 2) ? 60 : (mod == 3) ? 12 : 7)));
        decoded[1] = s2.toString().intern();

        labels = decoded;
    }
}
