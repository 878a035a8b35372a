/*
 * Modal dialog with one text field, an optional combo box of S3 region names and a ButtonPanel;
 * the entered text goes back to AppContext2 as remote or local input, depending on the reconnect
 * flag. The two constructors build the same GridBagLayout grid and differ only in where the label
 * text comes from and in a top inset. On confirm, a reconnect dialog first reconnects the file
 * transfer if it is not connected. It then passes the text, plus the selected Region when the
 * combo exists, to handleRemoteInput or handleRemoteInputWithRegion; otherwise handleLocalInput
 * gets the text. Field actions, button clicks and Enter key releases all go through handleAction.
 */
package com.elrorio.ftpapplet;

import com.amazonaws.services.s3.model.Region;
import com.elrorio.filetransfer.FileTransfer;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RegionDialog extends JDialog implements ActionListener, KeyListener {

    private AppContext2 app;
    private JLabel label;
    private JTextField textField;
    private JPanel panel;
    private ButtonPanel extraPanel;
    private JPanel buttonPanel;
    /**
     * True when the input is for the remote side: it selects the remote handlers and causes a
     * reconnect attempt on every handled event.
     */
    private boolean reconnect;
    private GridBagLayout layout = new GridBagLayout();
    /**
     * One constraints object is changed and reused for every add call; GridBagLayout copies the
     * constraints when a component is added, so later changes do not move earlier components.
     */
    private GridBagConstraints constraints = new GridBagConstraints();
    /**
     * Fixed keys looked up through getString: index 0 for the main label, index 1 for the region
     * label.
     */
    private static final String[] strings = {
            "",
            ""
    };
    /**
     * Stays null unless remote options and region selection are both enabled; handleAction uses
     * the null to pick the handler that takes no region.
     */
    private JComboBox regionBox;
    private JLabel regionLabel;


    public RegionDialog(AppContext2 ac,boolean reconnect,JFrame frame,String title) {
        super(frame, title, true);
        int guard = AppContext2.guard;
        app = ac;
        this.reconnect = reconnect;
        app.registerDialog(this);
        setLayout(layout);
        label = new JLabel(ac.getString(strings[0]));
        label.setBackground(ac.getBackgroundColor());
        // The label width is fixed at 130 pixels while its natural height is kept, so the label
        // column does not resize to fit the text.
        label.setPreferredSize(new Dimension(130, label.getPreferredSize().height));
        label.setForeground(ac.getLabelForeground());
        label.setHorizontalAlignment(JLabel.CENTER);
        int i = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.3;
        constraints.gridx = 0;
        constraints.gridy = i;
        add(label, constraints);
        textField = new JTextField(30);
        textField.addActionListener(this);
        textField.setBackground(ac.getFieldBackground());
        textField.setForeground(ac.getFieldForeground());
        textField.addKeyListener(new RegionDialogKeyListener(this, null));
        constraints.weightx = 0.7;
        constraints.gridx = 1;
        // The post-increment places the field in row 0 and leaves i at 1, so the region row, if
        // present, is row 1 and the buttons go to row 2; without it the buttons take row 1.
        constraints.gridy = i++;
        add(textField, constraints);
        boolean flag = ac.isRemoteOptionsEnabled();
        if(guard == 0) {
            if(flag && ac.isRegionSelectionEnabled()) {
                addRegionRow(i);
                i++;
            }
            // The panel receives the text field's preferred size and sits in column 1, under the
            // field.
            extraPanel = new ButtonPanel(ac, this, this, textField.getPreferredSize(), false);
            constraints.weightx = 1.0D;
            constraints.gridx = 1;
            constraints.gridy = i;
            add(extraPanel, constraints);
            getContentPane().setBackground(ac.getBackgroundColor());
            pack();
            // The dialog is placed relative to the root component when that is a JFrame, and
            // otherwise centred on its own.
            flag = ac.getRootComponent() instanceof JFrame;
        }
        if(flag) {
            setLocationRelativeTo(ac.getRootComponent());
            if(guard != 0)
                AppContext2.centerWindow((Window) this);
        } else {
            AppContext2.centerWindow((Window) this);
        }
        setResizable(false);
    }

    /**
     * Same layout as the first constructor, but the label shows labelText as given rather than a
     * looked-up string, and the field gets a 2-pixel top inset. Because the constraints object is
     * shared, that inset also applies to the region row and the button panel added after it.
     */
    public RegionDialog(AppContext2 ac,boolean reconnect,JFrame frame,String title,String labelText){
        super(frame, title, true);
        int guard = AppContext2.guard;
        app = ac;
        this.reconnect = reconnect;
        app.registerDialog(this);
        setLayout(layout);
        label = new JLabel(labelText);
        label.setBackground(ac.getBackgroundColor());
        label.setPreferredSize(new Dimension(130, label.getPreferredSize().height));
        label.setForeground(ac.getLabelForeground());
        label.setHorizontalAlignment(JLabel.CENTER);
        int i = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.3;
        constraints.gridx = 0;
        constraints.gridy = i;
        add(label, constraints);
        textField = new JTextField(30);
        textField.addActionListener(this);
        textField.setBackground(ac.getFieldBackground());
        textField.setForeground(ac.getFieldForeground());
        textField.addKeyListener(new RegionDialogKeyListener(this, null));
        constraints.weightx = 0.7;
        constraints.gridx = 1;
        constraints.gridy = i++;
        constraints.insets = new Insets(2, 0, 0, 0);
        add(textField, constraints);
        boolean flag = ac.isRemoteOptionsEnabled();
        if(guard == 0) {
            if(flag && ac.isRegionSelectionEnabled()) {
                addRegionRow(i);
                i++;
            }
            extraPanel = new ButtonPanel(ac, this, this, textField.getPreferredSize(), false);
            constraints.weightx = 1.0D;
            constraints.gridx = 1;
            constraints.gridy = i;
            add(extraPanel, constraints);
            getContentPane().setBackground(ac.getBackgroundColor());
            pack();
            flag = ac.getRootComponent() instanceof JFrame;
        }
        if(flag) {
            setLocationRelativeTo(ac.getRootComponent());
            if(guard != 0)
                AppContext2.centerWindow((Window) this);
        } else {
            AppContext2.centerWindow((Window) this);
        }
        setResizable(false);
    }

    private void addRegionRow(int i) {
        int guard = AppContext2.guard;
        constraints.weightx = 0.3;
        constraints.gridx = 0;
        constraints.gridy = i;
        regionLabel = new JLabel(app.getString(strings[1]));
        regionLabel.setHorizontalAlignment(JLabel.CENTER);
        add(regionLabel,constraints);
        // Each Region constant becomes one combo entry, listed by its enum name in declaration
        // order; handleAction maps the chosen name back through RegionUtil.fromName.
        Region[] regions = Region.values();
        String regionArray[] = new String[regions.length];

        int j = 0;
        while(j < regions.length) {
            regionArray[j] = regions[j].name();
            j++;
            if(guard != 0)
                return;
        }
        constraints.weightx = 0.7;
        constraints.gridx = 1;
        constraints.gridy = i;
        regionBox = new JComboBox(regionArray);
        add(regionBox,constraints);
    }

    public void actionPerformed(ActionEvent event) { handleAction(event); }

    private void handleAction(AWTEvent event) {
        var x = AppContext2.guard;
        Object source = this;
        if(x == 0) {
            // The reconnect runs before the source is checked, so it happens even for Cancel; an
            // exception from connect is discarded and handling goes on.
            if(reconnect) {
                FileTransfer transfer = app.getFileTransfer();
                if(!transfer.isConnected()) {
                    try {
                        app.connect();
                    }
                    catch(Exception exception) {
                    }
                }
            }
            source = event.getSource();
        }
        String text = textField.getText();
        if(x == 0) {
            if(source instanceof ActionButton) {
                // The dialog is disposed before the input is handed on, so the handlers run after
                // it has closed.
                dispose();
                if(reconnect) {
                    if(regionBox == null)
                        app.handleRemoteInput(text);
                    else
                        app.handleRemoteInputWithRegion(text, RegionUtil.fromName(regionBox.getSelectedItem().toString()));
                } else {
                    app.handleLocalInput(text);
                }
                return;
            }
            if(source instanceof CancelButton) {
                dispose();
                return;
            }
            // Any other source, such as a key event from a component that is neither a button nor
            // the field, is ignored.
            if(!(source instanceof JTextField))
                return;
            // Enter in the text field acts like the confirm button; a dialog that is not for
            // reconnecting falls through to the local handler below.
            if(reconnect) {
                dispose();
                if(regionBox == null)
                    app.handleRemoteInput(text);
                else
                    app.handleRemoteInputWithRegion(text, RegionUtil.fromName(regionBox.getSelectedItem().toString()));
                return;
            }
        }
        dispose();
        app.handleLocalInput(text);
    }

    public void keyPressed(KeyEvent event) { }

    public void keyReleased(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.VK_ENTER)
            handleAction(event);
    }

    public void keyTyped(KeyEvent event) { }

    /**
     * Static accessors give other code in the package the dialog's private text field and button
     * panel.
     */
    static JTextField getTextField(RegionDialog dialog) { return dialog.textField; }

    static ButtonPanel getExtraPanel(RegionDialog dialog) { return dialog.extraPanel; }
}
