/*
 * Asks for a password. A label and password field fill the top half, and two buttons sit
 * right-aligned in the bottom half. The dialog is placed relative to the root component when that
 * is a JFrame, and otherwise centered by AppController.centerWindow. Its listener classes write
 * back through the static setConfirmed and setPassword accessors and reach the field through
 * getPasswordField. getCredentials bundles the confirmed flag and password into a PasswordResult,
 * which holds false and null until a listener sets them.
 */
package com.elrorio.ftpapplet;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class PasswordDialog extends JDialog {

    public PasswordDialog(AppController c, boolean modal) {
        // When modal, showing the dialog blocks the caller until it closes, after which
        // getCredentials holds the outcome.
        super(c.getDialogOwner(), modal);
        owner = c;
        buildUi();
    }

    private void buildUi() {
        setBackground(owner.getBackgroundColor());

        // Key indexes: 1 for the title, 3 for the label, 2 for the button wired to
        // OkButtonListener, 0 for the one wired to CancelButtonListener.
        setTitle(owner.getString(PasswordDialog.strings[1]));

        // layout
        setLayout(new GridLayout(2, 1));

        // password
        JPanel p = new JPanel();
        p.setBackground(owner.getBackgroundColor());
        p.setLayout(new FlowLayout(FlowLayout.CENTER));
        JLabel pl = new JLabel(owner.getString(PasswordDialog.strings[3]));
        pl.setPreferredSize(new Dimension(100, 25));
        pl.setHorizontalAlignment(SwingConstants.CENTER);
        p.add(pl);
        passwordField = new JPasswordField();
        passwordField.setPreferredSize(new Dimension(300, 25));
        passwordField.addKeyListener(new PasswordKeyListener(this, null));
        p.add(passwordField);
        add(p);

        // buttons
        JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bp.setBackground(owner.getBackgroundColor());

        JButton b = new JButton(owner.getString(PasswordDialog.strings[2]));
        b.setPreferredSize(new Dimension(100, 25));
        b.addActionListener(new OkButtonListener(this));
        bp.add(b);

        b = new JButton(owner.getString(PasswordDialog.strings[0]));
        b.setPreferredSize(new Dimension(100, 25));
        b.addActionListener(new CancelButtonListener(this));
        bp.add(b);
        add(bp);

        // sizing
        pack();

        if (owner.getRootComponent() instanceof JFrame) {
            setLocationRelativeTo(owner.getRootComponent());
        } else {
            AppController.centerWindow(this);
        }
    }

    public PasswordResult getCredentials() {
        return new PasswordResult(confirmed, password);
    }

    //Accessors
	static boolean setConfirmed(PasswordDialog pd, boolean confirm) {
        // Returns the value just assigned, as the assignment expression does.
        return pd.confirmed = confirm;
    }

    static String setPassword(PasswordDialog pd, String password) {
        return pd.password = password;
    }

    static JPasswordField getPasswordField(PasswordDialog pd) {
        return pd.passwordField;
    }

    // unmasks a stored string
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 97;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 106;
                    break;
            }
            // XOR decoding with this class's five masks, chosen by index modulo 5, then interned.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private AppController owner = null;
    private String password = null;
    private boolean confirmed = false;
    private JPasswordField passwordField = null;
    private final static String strings[];

    //Const init
    static{
        // Four keys, resolved later through the owner's getString.
        strings = (new String[]{decode(""), decode(""), decode(""), decode("")});
    }




}
