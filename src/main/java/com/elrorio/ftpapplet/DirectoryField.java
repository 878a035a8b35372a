/*
 * A path field for the local or the remote pane. Pressing Enter asks the hub to go to the typed
 * path on that side. choose(), called by the button beside the field, opens a directory chooser
 * for the same side. The constructor registers the field with the hub under its side.
 */
package com.elrorio.ftpapplet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The path field above a pane: Enter goes to the typed folder, the button beside it to a known one. */
public class DirectoryField extends FormField implements ActionListener {

    private final AppContext2 context;
    private final MainFrame frame;
    private final boolean remote;

    public DirectoryField(AppContext2 context, MainFrame frame, int columns, boolean remote) {
        super(columns);
        this.context = context;
        this.frame = frame;
        this.remote = remote;
        setBackground(context.getFieldBackground());
        setForeground(context.getFieldForeground());
        // The field listens to itself, because JTextField fires an action when Enter is pressed.
        addActionListener(this);
        context.registerPathField(this, remote);
    }

    public DirectoryField(AppContext2 context, MainFrame frame, boolean remote) {
        // Zero columns leaves the width to the layout instead of a preferred column count.
        this(context, frame, 0, remote);
    }

    public void actionPerformed(ActionEvent e) {
        context.goTo(getText(), remote);
    }

    public void choose() {
        new DirectoryChooserDialog(context, remote, frame, "").setVisible(true);
    }
}
