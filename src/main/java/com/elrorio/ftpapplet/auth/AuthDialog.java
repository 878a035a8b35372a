package com.elrorio.ftpapplet.auth;

import com.elrorio.ftpapplet.AppContext2;
import com.elrorio.ftpapplet.MainFrame;
import com.elrorio.ftpapplet.PasswordDialog;
import com.elrorio.ftpapplet.config.SettingKey;
import com.elrorio.ftpapplet.config.Settings;

/** Asks at start for the password of the account set in the preferences. */
public class AuthDialog extends PasswordDialog {

    public AuthDialog(MainFrame frame, AppContext2 context) {
        super(context, true);
    }

    /** True when the preferences name an account (not anonymous); with none the start goes on. */
    public static boolean isAuthRequired() {
        return SettingKey.MODE_OTHER.equals(Settings.get(SettingKey.MODE))
                && Settings.get(SettingKey.USERNAME) != null
                && !Boolean.parseBoolean(Settings.get(SettingKey.ANONYMOUS));
    }
}
