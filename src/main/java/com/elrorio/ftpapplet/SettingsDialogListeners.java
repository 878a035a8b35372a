/*
 * Holds the preferences dialog's button listeners. They share state through the static Settings
 * store, keyed by SettingKey, and through the dialog's pending site-file name. Browse sets the
 * pending name so it is kept at the next save, while clear drops the name and removes the stored
 * folder at once. The password and login listeners store passwords only in encrypted form, and
 * reset removes the four account keys that login writes. Cancel and close both leave the dialog
 * without saving.
 */
package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.auth.Credentials;
import com.elrorio.ftpapplet.auth.FileFetcher;
import com.elrorio.ftpapplet.auth.Resolver;
import com.elrorio.ftpapplet.auth.Session;
import com.elrorio.ftpapplet.config.SettingKey;
import com.elrorio.ftpapplet.config.Settings;
import com.elrorio.ftpapplet.site.ConfigLocator;
import com.elrorio.ftpapplet.site.FileStream;
import com.elrorio.ftpapplet.site.StringCipher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Closes the preferences without saving. */
class CancelListener implements ActionListener {

    private final SettingsDialog dialog;

    CancelListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        SettingsDialog.closeFrom(dialog);
    }
}

/**
 * Behaves exactly like CancelListener; only the class differs.
 */
class CloseListener extends CancelListener {

    CloseListener(SettingsDialog dialog) {
        super(dialog);
    }
}

/** Chooses the site file; it is kept at the next save. */
class BrowseListener implements ActionListener {

    private final SettingsDialog dialog;
    private final JFileChooser chooser;
    private final JTextField field;

    BrowseListener(SettingsDialog dialog, JFileChooser chooser, JTextField field) {
        this.dialog = dialog;
        this.chooser = chooser;
        this.field = field;
    }

    public void actionPerformed(ActionEvent e) {
        // Cancelling the chooser changes neither the field nor the pending name.
        if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION)
            return;
        field.setText(chooser.getSelectedFile().getAbsolutePath());
        // The pending name is read back from the field, so it is the absolute path just written
        // there.
        SettingsDialog.setPendingName(dialog, field.getText());
    }
}

/** Goes back to the default site file. */
class ClearListener implements ActionListener {

    private final SettingsDialog dialog;
    private final JTextField field;

    ClearListener(SettingsDialog dialog, JTextField field) {
        this.dialog = dialog;
        this.field = field;
    }

    public void actionPerformed(ActionEvent e) {
        field.setText("");
        SettingsDialog.setPendingName(dialog, null);
        // Unlike a browse, this change reaches the store right away instead of waiting for the
        // next save.
        Settings.remove(SettingKey.DIRECTORY);
    }
}

/** Changes the account's stored password. */
class PasswordListener implements ActionListener {

    private final SettingsDialog dialog;

    PasswordListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        PasswordDialog d = new PasswordDialog(SettingsDialog.getContext(dialog), true);
        d.setVisible(true);
        PasswordResult result = d.getCredentials();
        // Only a confirmed dialog changes the stored password, and only in encrypted form;
        // cancelling keeps the old password.
        if (result.isConfirmed())
            Settings.set(SettingKey.PASSWORD, new StringCipher().encrypt(result.getPassword()));
    }
}

/** Signs in to the account; once taken, the account is kept and its site file is fetched. */
class LoginAction implements ActionListener {

    private final SettingsDialog dialog;
    private final JCheckBox anonymous;
    final JTextField user;
    private final JPasswordField password;

    LoginAction(SettingsDialog dialog, JCheckBox anonymous, JTextField user, JPasswordField password) {
        this.dialog = dialog;
        this.anonymous = anonymous;
        this.user = user;
        this.password = password;
    }

    public void actionPerformed(ActionEvent e) {
        AppContext2 context = SettingsDialog.getContext(dialog);
        String pw = new String(password.getPassword());
        try {
            Session session = Resolver.resolve(new Credentials(user.getText(), pw));
            // Nothing is stored unless the session opens. A session that is not open shows an
            // error and returns.
            if (!session.isOpen()) {
                JOptionPane.showMessageDialog(dialog, context.getMessage(""), "", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The account is stored before the site file is fetched, so if fetching throws, the
            // error is shown but the account stays stored. The anonymous flag is kept as the text
            // true or false.
            Settings.set(SettingKey.USERNAME, user.getText());
            Settings.set(SettingKey.PASSWORD, new StringCipher().encrypt(pw));
            Settings.set(SettingKey.ANONYMOUS, String.valueOf(anonymous.isSelected()));
            Settings.set(SettingKey.MODE, SettingKey.MODE_OTHER);
            // Both streams share the context's start path: one is over the local config file and
            // the other over the account's file system. The file that the fetch returns becomes
            // the site file.
            FileStream local = new FileStream(context.getStartPath(), ConfigLocator.getConfigFile());
            FileStream account = new FileStream(context.getStartPath(), session.getFileSystem());
            context.getSettings().setSiteFile(new FileFetcher(account, local).fetch().getFile());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(dialog, ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        }
    }
}

/** Forgets the account. */
class ResetListener implements ActionListener {

    private final SettingsDialog dialog;

    ResetListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Removes exactly the keys that LoginAction writes. The folder setting and the current site
     * file are left unchanged.
     */
    public void actionPerformed(ActionEvent e) {
        Settings.remove(SettingKey.USERNAME);
        Settings.remove(SettingKey.PASSWORD);
        Settings.remove(SettingKey.ANONYMOUS);
        Settings.remove(SettingKey.MODE);
    }
}
