/*
 * Lays out the option box and four text fields in a single column, and copies a SiteProfile into
 * them and back again. The box mirrors the profile's dirty flag. The box reports changes to the
 * dialog's popup menu as an item listener, and every field reports edits to it as a document
 * listener.
 */
package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.site.FtpDialog;
import com.elrorio.ftpapplet.site.SiteProfile;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The site form's options tab: the option box and the four values that a site's options need
 * (SiteProfile.isValid): host alias, backup host, login message and home folder.
 */
public class OptionsPanel extends JPanel {

    private final JCheckBox optionButton = new JCheckBox();
    /**
     * The indexes are fixed: 0 is the host alias, 1 the backup host, 2 the login message and 3 the
     * home folder. showProfile and saveProfile must use the same order.
     */
    private final JTextField[] fields = new JTextField[4];
    private String protocol;

    public OptionsPanel(AppContext2 context, FtpDialog dialog, int height) {
        // Zero rows with one column stacks the components vertically, with as many rows as there
        // are components.
        super(new GridLayout(0, 1));
        setBackground(context.getBackgroundColor());
        // Keeps the current preferred width and makes the height 40 less than the given height; a
        // height of 300 asks for 260.
        setPreferredSize(new Dimension(getPreferredSize().width, height - 40));
        optionButton.setBackground(context.getBackgroundColor());
        optionButton.addItemListener(dialog.getPopupMenu());
        add(optionButton);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new JTextField();
            fields[i].getDocument().addDocumentListener(dialog.getPopupMenu());
            add(fields[i]);
        }
    }

    static JCheckBox getOptionButton(OptionsPanel panel) {
        return panel.optionButton;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void showProfile(SiteProfile profile) {
        optionButton.setSelected(profile.isDirty());
        fields[0].setText(profile.getHostAlias());
        fields[1].setText(profile.getBackupHost());
        fields[2].setText(profile.getLoginMessage());
        fields[3].setText(profile.getHomeDir());
    }

    public void saveProfile(SiteProfile profile) {
        profile.setDirty(optionButton.isSelected());
        profile.setHostAlias(fields[0].getText());
        profile.setBackupHost(fields[1].getText());
        profile.setLoginMessage(fields[2].getText());
        profile.setHomeDir(fields[3].getText());
    }
}
