/*
 * Modal confirmation dialog built from a prompt label above a ButtonPanel, coloured and labelled
 * through the shared AppContext2 it registers with. Pressing the action button starts a
 * ConfirmActionThread for that context and closes the dialog, while the cancel button only closes
 * it. Enter key releases delivered to this class go through the same handler as button clicks.
 */
package com.elrorio.ftpapplet;

import java.awt.AWTEvent;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfirmDialog extends JDialog implements ActionListener, KeyListener {

    private AppContext2 app;
    private static final String strings = "";
    private JLabel label;
    private JPanel mainPanel;
    private JPanel inputPanel;

    public ConfirmDialog(AppContext2 appContext2, JFrame frame, String dialogTitle) {
        super(frame, dialogTitle, true);
        app = appContext2;
        app.registerDialog(this);
        getContentPane().setBackground(appContext2.getBackgroundColor());
        // The prompt text is looked up through getString with a fixed key.
        label = new JLabel(appContext2.getString(strings));
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setBackground(appContext2.getLabelBackground());
        label.setForeground(appContext2.getLabelForeground());
        mainPanel = new JPanel();
        mainPanel.setBackground(appContext2.getBackgroundColor());
        // Two rows of equal height: the prompt on top and the buttons below.
        mainPanel.setLayout(new GridLayout(2, 1));
        inputPanel = new ButtonPanel(appContext2, this, this);
        mainPanel.add(label);
        mainPanel.add(inputPanel);
        getContentPane().add(mainPanel);
        pack();
    }

    public void actionPerformed(ActionEvent event) { handleAction(event); }

    private void handleAction(AWTEvent event) {
        var x = AppContext2.guard;
        Object source = event.getSource();
        var z = source instanceof ActionButton;
        if(x == 0) {
            if(z) {
                // The confirmed work runs on its own thread, so the event thread can dispose the
                // dialog at once instead of waiting for it.
                new ConfirmActionThread(app).start();
                dispose();
                return;
            }
            z = source instanceof CancelButton;
        }
        if(z)
            dispose();
    }

    public void keyPressed(KeyEvent event) {}

    public void keyReleased(KeyEvent event) {
        // For a key event the source is the component that had focus, so Enter has an effect only
        // when that component is the action or the cancel button.
        if(event.getKeyCode() == KeyEvent.VK_ENTER)
            handleAction(event);
    }

    public void keyTyped(KeyEvent event) {}
}
