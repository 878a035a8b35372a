/*
 * Builds a one-row Swing panel with a confirm button and a cancel button, both wired to the same
 * action and key listeners and labelled with messages looked up through the context. Each of the
 * three constructors puts a rigid spacer in column 0 and the two buttons in columns 1 and 2 with
 * GridBagLayout. They differ in spacer width, in column weights and in whether the confirm button
 * starts disabled. The static initializer fills the labels table before any constructor can run,
 * and setButtonsEnabled later toggles only the confirm button.
 */
package com.elrorio.ftpapplet;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel
{
    /**
     * Kept as a field so setButtonsEnabled can reach it after construction; the cancel button is
     * never toggled here.
     */
    private ActionButton confirmButton;
    private CancelButton cancelButton;

    /**
     * Message keys, not display text: index 0 labels the confirm button, index 1 the cancel
     * button; assigned once in the static block.
     */
    private static final String[] labels;

    public ButtonPanel(AppContext2 context2, ActionListener al, KeyListener kl, Dimension dim)
    {
        confirmButton = new ActionButton(al, kl, context2, context2.getMessage(labels[0]));
        cancelButton = new CancelButton(al, kl, context2, context2.getMessage(labels[1]));

        setBackground(context2.getPanelBackground());

        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        setLayout(gridBagLayout);

        // Despite the name, the spacer gets a third of the given width, so a 240-pixel-wide dim
        // yields an 80-by-25 rigid area.
        int halfWidth = dim.width / 3;

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Weights 0.5, 0.25 and 0.25 give half of any extra width to the spacer and a quarter to
        // each button, which HORIZONTAL fill then stretches.
        gridBagConstraints.weightx = 0.5;
        // One constraints object is reused for every cell, and GridBagLayout copies it on add, so
        // each field must be reset before the next add.
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(Box.createRigidArea(new Dimension(halfWidth, 25)), gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.25;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(confirmButton, gridBagConstraints);

        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.25;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(cancelButton, gridBagConstraints);
    }

    /**
     * Same layout as the first constructor; enableButtons sets the initial state of the confirm
     * button only, and the cancel button keeps its default enabled state.
     */
    public ButtonPanel(AppContext2 context2, ActionListener al, KeyListener kl, Dimension dim, boolean enableButtons)
    {
        confirmButton = new ActionButton(al, kl, context2, context2.getMessage(labels[0]));
        cancelButton = new CancelButton(al, kl, context2, context2.getMessage(labels[1]));

        setBackground(context2.getPanelBackground());

        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        setLayout(gridBagLayout);

        int halfWidth = dim.width / 3;

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(Box.createRigidArea(new Dimension(halfWidth, 25)), gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.25;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        confirmButton.setEnabled(enableButtons);
        add(confirmButton, gridBagConstraints);

        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.25;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(cancelButton, gridBagConstraints);
    }

    /**
     * Affects the confirm button alone; the cancel button keeps whatever state it had.
     */
    public void setButtonsEnabled(boolean enabled)
    {
        confirmButton.setEnabled(enabled);
    }

    /**
     * Fixed-size variant: the spacer is always 100 by 25, and column 0 keeps the default weightx
     * of 0, so extra width goes to the two buttons in the ratio 0.75 to 1.0.
     */
    public ButtonPanel(AppContext2 context2, ActionListener al, KeyListener kl)
    {
        confirmButton = new ActionButton(al, kl, context2, context2.getMessage(labels[0]));
        cancelButton = new CancelButton(al, kl, context2, context2.getMessage(labels[1]));

        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        setLayout(gridBagLayout);
        setBackground(context2.getPanelBackground());

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(Box.createRigidArea(new Dimension(100, 25)), gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.75;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(confirmButton, gridBagConstraints);

        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(cancelButton, gridBagConstraints);
    }

    /**
     * Each label is rebuilt by XORing every character with one of five key values chosen by its
     * index modulo 5, then interned. The for header computes mod for index 0 and recomputes it
     * after every increment, so character i always uses key i % 5.
     */
    static
    {
        String[] decoded = new String[2];

        StringBuilder s1 = new StringBuilder("");
        for (int i = 0, len = s1.length(), mod = i % 5; i < len; i++, mod = i % 5)
            s1.setCharAt(i, (char)((s1.charAt(i)) ^ ((mod == 0) ? 125 : (mod == 1) ? 45 : (mod == 2) ? 79 : (mod == 3) ? 77 : 84)));
        decoded[0] = s1.toString().intern();

        StringBuilder s2 = new StringBuilder("");
        for (int i = 0, len = s2.length(), mod = i % 5; i < len; i++, mod = i % 5)
            s2.setCharAt(i, (char)((s2.charAt(i)) ^ ((mod == 0) ? 125 : (mod == 1) ? 45 : (mod == 2) ? 79 : (mod == 3) ? 77 : 84)));
        decoded[1] = s2.toString().intern();

        labels = decoded;
    }
}
