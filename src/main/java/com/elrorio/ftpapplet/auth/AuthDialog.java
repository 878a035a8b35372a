package com.elrorio.ftpapplet.auth;

import com.elrorio.ftpapplet.AppContext2;
import com.elrorio.ftpapplet.MainFrame;
import com.elrorio.ftpapplet.PasswordDialog;
import com.elrorio.ftpapplet.PasswordResult;
import com.elrorio.ftpapplet.config.SettingKey;
import com.elrorio.ftpapplet.config.Settings;
import com.elrorio.ftpapplet.site.ConfigLocator;
import com.elrorio.ftpapplet.site.FileStream;

import javax.swing.JOptionPane;

/**
 * Asks at start for the password of the account set in the preferences, signs in, and fetches the site file
 * from the account. A refused sign-in is shown, and the local site file stays in use.
 */
public class AuthDialog extends PasswordDialog {

    private final AppContext2 context;

    public AuthDialog(MainFrame frame, AppContext2 context) {
        super(context, true);
        this.context = context;
    }

    /** True when the preferences name an account (not anonymous); with none the start goes on. */
    public static boolean isAuthRequired() {
        return SettingKey.MODE_OTHER.equals(Settings.get(SettingKey.MODE))
                && Settings.get(SettingKey.USERNAME) != null
                && !Boolean.parseBoolean(Settings.get(SettingKey.ANONYMOUS));
    }

    /** Shows the dialog; once it is closed with the password, signs in. */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        PasswordResult result = getCredentials();
        if (visible && isModal() && result.isConfirmed())
            signIn(result.getPassword());
    }

    private void signIn(String password) {
        try {
            Session session = Resolver.resolve(new Credentials(Settings.get(SettingKey.USERNAME), password));
            if (!session.isOpen()) {
                JOptionPane.showMessageDialog(context.getRootComponent(), context.getMessage(""), "", JOptionPane.ERROR_MESSAGE);
                return;
            }
            FileStream local = new FileStream(context.getStartPath(), ConfigLocator.getConfigFile());
            FileStream account = new FileStream(context.getStartPath(), session.getFileSystem());
            context.getSettings().setSiteFile(new FileFetcher(account, local).fetch().getFile());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(context.getRootComponent(), e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        }
    }
}
