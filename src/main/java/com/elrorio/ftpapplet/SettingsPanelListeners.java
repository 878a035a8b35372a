/*
 * Listeners for the settings panel that reach its fields through SettingsPanel's static accessors.
 * Most of them keep dependent fields enabled only while a box is checked. The browse listeners
 * fill a field from a file chooser, and the tree and proxy listeners call updateSelection so the
 * proxy fields follow the site being shown.
 */
package com.elrorio.ftpapplet;

import com.elrorio.ftpapplet.site.SiteSelectionListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/** Opens a file chooser and puts the chosen file's path in a field. */
class BrowseHelper implements ActionListener {

    /**
     * Package-visible so that subclasses can pass it to the accessor in their own field().
     */
    final SettingsPanel panel;

    BrowseHelper(SettingsPanel panel) {
        this.panel = panel;
    }

    /**
     * Subclasses override this to point the same browse action at another field.
     */
    JTextField field() {
        return SettingsPanel.getLocalRootField(panel);
    }

    /**
     * The field changes only when a file is approved, and it then receives the absolute path.
     */
    static void browse(Component parent, JFileChooser chooser, JTextField field) {
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
            field.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    public void actionPerformed(ActionEvent e) {
        // A new chooser is made on every click, so it does not remember the last folder.
        browse(panel, new JFileChooser(), field());
    }
}

class TunnelBrowseListener extends BrowseHelper {

    TunnelBrowseListener(SettingsPanel panel) {
        super(panel);
    }

    JTextField field() {
        return SettingsPanel.getTunnelHostField(panel);
    }
}

class MirrorBrowseListener extends BrowseHelper {

    MirrorBrowseListener(SettingsPanel panel) {
        super(panel);
    }

    JTextField field() {
        return SettingsPanel.getMirrorField(panel);
    }
}

/** The credentials tab: its box enables the tab's fields; its two buttons browse for files. */
class CredentialsListener implements ActionListener {

    private final SettingsPanel panel;

    CredentialsListener(SettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The two browse buttons are checked first. After that, any check box that reaches this
        // listener enables or disables the whole group according to its state.
        if (source == SettingsPanel.getProxyHostBrowseButton(panel)) {
            BrowseHelper.browse(panel, SettingsPanel.getProxyHostChooser(panel), SettingsPanel.getProxyHostField(panel));
        } else if (source == SettingsPanel.getLabelBrowseButton(panel)) {
            BrowseHelper.browse(panel, SettingsPanel.getLabelChooser(panel), SettingsPanel.getLabelField(panel));
        } else if (source instanceof JCheckBox) {
            boolean on = ((JCheckBox) source).isSelected();
            for (Component c : new Component[] { SettingsPanel.getRemotePathLabel(panel), SettingsPanel.getRemotePathField(panel),
                    SettingsPanel.getProxyHostLabel(panel), SettingsPanel.getProxyHostField(panel),
                    SettingsPanel.getProxyHostBrowseButton(panel), SettingsPanel.getProxyUserLabel(panel),
                    SettingsPanel.getProxyUserField(panel), SettingsPanel.getLabelLabel(panel), SettingsPanel.getLabelField(panel),
                    SettingsPanel.getLabelBrowseButton(panel), SettingsPanel.getSslEnabledBox(panel) })
                if (c != null)
                    c.setEnabled(on);
        }
    }
}

/** The box that keeps the password out of the site file disables the password field. */
class ListenerHelper implements ActionListener {

    private final SettingsPanel panel;

    ListenerHelper(SettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        JPasswordField field = SettingsPanel.getPassphraseField(panel);
        field.setEnabled(!SettingsPanel.getHiddenBox(panel).isSelected());
        // Disabling the field also clears it, so no password is left in a field that cannot be
        // edited.
        if (!field.isEnabled())
            field.setText("");
    }
}

/** The key box enables the key file and its passphrase. */
class StrictListener implements ActionListener {

    private final SettingsPanel panel;

    StrictListener(SettingsPanel panel, Object unused) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        // The source is cast to JCheckBox, so this listener must be attached only to a check box.
        SettingsPanel.setUserFields(panel, ((JCheckBox) e.getSource()).isSelected());
    }
}

class TunnelListener implements ActionListener {

    private final SettingsPanel panel;

    TunnelListener(SettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        // Reads the box itself instead of the event source, so the result is the same whichever
        // component fires the event.
        boolean on = SettingsPanel.getTunnelBox(panel).isSelected();
        SettingsPanel.getTunnelHostField(panel).setEnabled(on);
        SettingsPanel.getTunnelBrowseButton(panel).setEnabled(on);
    }
}

/** Trusting every server leaves no host key to give. */
class TrustAllListener implements ActionListener {

    private final SettingsPanel panel;

    TrustAllListener(SettingsPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent e) {
        boolean on = ((JCheckBox) e.getSource()).isSelected();
        // The key field is only disabled, not cleared, so its text stays.
        SettingsPanel.getSshKeyField(panel).setEnabled(!on);
    }
}

/** The proxy type enables the proxy fields. */
class ProxyTypeListener implements ItemListener {

    private final SettingsPanel panel;

    ProxyTypeListener(SettingsPanel panel) {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent e) {
        // A combo box change fires DESELECTED for the old item and SELECTED for the new one.
        // Acting only on the second runs the update once per change.
        if (e.getStateChange() == ItemEvent.SELECTED)
            SettingsPanel.updateSelection(panel);
    }
}

/** Shows a site chosen in the tree. */
class TreeSelectionHandler implements TreeSelectionListener {

    private final SettingsPanel panel;

    TreeSelectionHandler(SettingsPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(TreeSelectionEvent e) {
        // The event is passed to the panel unchanged.
        SettingsPanel.onTreeSelection(panel, e);
    }
}

/** Brings the proxy fields in line with the site now shown. */
class TreeListenerImpl implements SiteSelectionListener {

    private final SettingsPanel panel;

    TreeListenerImpl(SettingsPanel panel) {
        this.panel = panel;
    }

    public void selectionChanged() {
        // Runs when the shown site changes, using the same update as a proxy-type change.
        SettingsPanel.updateSelection(panel);
    }
}

class RefreshTask implements Runnable {

    private final SettingsPanel panel;

    RefreshTask(SettingsPanel panel) {
        this.panel = panel;
    }

    public void run() {
        // revalidate lays the panel out again after fields change state, and repaint then draws
        // the result.
        SettingsPanel.updateSelection(panel);
        panel.revalidate();
        panel.repaint();
    }
}

/** Shows a security mode by its name. */
class SecurityModeRenderer extends DefaultListCellRenderer {

    SecurityModeRenderer(SettingsPanel panel, Object unused) {
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
        // Values must be enums or null. Null shows an empty cell, and an enum shows its constant
        // name, so a constant NONE shows as NONE.
        return super.getListCellRendererComponent(list, value == null ? "" : ((Enum) value).name(), index, selected, focus);
    }
}

/** A password field with the text field's clipboard menu. */
class PasswordHelper extends JPasswordField {

    PasswordHelper(String text, AppContext2 context) {
        // Only the text reaches the field; the context is not kept.
        super(text);
    }
}

class StringUtil {

    static String toText(byte[] data) {
        // Null gives the empty string; any other bytes are decoded with the platform's default
        // charset.
        return data == null ? "" : new String(data);
    }
}
