/*
 * Modal dialog that asks for a new name for a file, pre-filled with the current name, and passes
 * the old and new names to the context for a local or remote rename. Both constructors build the
 * same layout: a label and text field in one panel, with a ButtonPanel below. The dialog itself is
 * the text field's action listener and is handed to ButtonPanel as both action and key listener.
 * Those events all funnel into submit, which dispatches on the event source. value holds the old
 * name and remote picks the rename path, and setValue and setFlag let one instance be reused.
 */
package com.elrorio.ftpapplet;

import cz.autel.dmi.HIGConstraints;
import cz.autel.dmi.HIGLayout;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.elrorio.filetransfer.FileTransfer;

public class InputDialog extends JDialog implements ActionListener, KeyListener
{
    private JLabel label;
    private JTextField textField;
    private JPanel panel;
    private ButtonPanel buttons;
    private AppContext2 context;
    /**
     * The name the field started with; sent as the old name to renameRemote or renameLocal and
     * replaced by setValue.
     */
    private String value;
    /**
     * When true, submit reconnects if needed and calls renameRemote; when false it calls
     * renameLocal.
     */
    private boolean remote;
    /**
     * Passed through unchanged as the last argument of the rename call.
     */
    private FileEntry callback;
    /**
     * Message key for the label text, used only by the first constructor; the second shows title2
     * directly.
     */
    private static final String key;

    public InputDialog(AppContext2 context, FileEntry callback, String value, boolean remote, JFrame parentFrame, String title)
    {
        super(parentFrame, title, true);

        this.context = context;
        this.callback = callback;
        this.value = value;
        this.remote = remote;

        getContentPane().setBackground(context.getBackgroundColor());

        // Columns 1 and 3 are fixed 11-pixel margins; all content is placed in column 2 between
        // them.
        HIGLayout higLayout = new HIGLayout(
                new int[] { 11, 0, 11 },
                new int[] {}
        );
        HIGConstraints cntrts = new HIGConstraints();
        getContentPane().setLayout(higLayout);

        panel = new JPanel();
        panel.setBackground(context.getBackgroundColor());

        label = new JLabel(context.getMessage(key));
        label.setForeground(context.getForegroundColor());

        textField = new JTextField(value, 20);
        textField.setBackground(context.getFieldBackground());
        textField.setForeground(context.getFieldForeground());
        textField.addActionListener(this);

        panel.add(label);
        panel.add(textField);

        getContentPane().add(panel, cntrts.rc(2, 2));

        // The button row's spacer is derived from the text field's preferred width, so a third of
        // that width sits left of the buttons.
        buttons = new ButtonPanel(context, this, this, textField.getPreferredSize());
        getContentPane().add(buttons, cntrts.rc(4, 2, ""));

        // pack runs before positionDialog, so the dialog already has its packed size when it is
        // positioned.
        pack();

        textField.addFocusListener(new SelectAllOnFocus(this));
        context.positionDialog(this);
    }

    /**
     * Identical to the first constructor except that the label shows title2 as given instead of a
     * looked-up message.
     */
    public InputDialog(AppContext2 context, FileEntry callback, String value, boolean remote, JFrame parentFrame, String title, String title2)
    {
        super(parentFrame, title, true);

        this.context = context;
        this.callback = callback;
        this.value = value;
        this.remote = remote;

        getContentPane().setBackground(context.getBackgroundColor());

        HIGLayout higLayout = new HIGLayout(
                new int[] { 11, 0, 11 },
                new int[] {}
        );
        HIGConstraints cntrts = new HIGConstraints();
        getContentPane().setLayout(higLayout);

        panel = new JPanel();
        panel.setBackground(context.getBackgroundColor());

        label = new JLabel(title2);
        label.setForeground(context.getForegroundColor());

        textField = new JTextField(value, 20);
        textField.setBackground(context.getFieldBackground());
        textField.setForeground(context.getFieldForeground());
        textField.addActionListener(this);

        panel.add(label);
        panel.add(textField);

        getContentPane().add(panel, cntrts.rc(2, 2));

        buttons = new ButtonPanel(context, this, this, textField.getPreferredSize());
        getContentPane().add(buttons, cntrts.rc(4, 2, ""));

        pack();

        textField.addFocusListener(new SelectAllOnFocus(this));
        context.positionDialog(this);
    }

    public FileEntry getCallback()
    {
        return callback;
    }

    public void setCallback(FileEntry callbackParam)
    {
        this.callback = callbackParam;
    }

    public void selectAllText()
    {
        textField.selectAll();
    }

    /**
     * Replaces the old name used by the next rename, shows it in the field and asks for keyboard
     * focus on the field.
     */
    public void setValue(String newValue)
    {
        this.value = newValue;
        textField.setText(newValue);
        textField.requestFocus();
    }

    /**
     * Switches the next submit between the remote and local rename paths.
     */
    public void setFlag(boolean remote)
    {
        this.remote = remote;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        submit(actionEvent);
    }

    public void keyPressed(KeyEvent keyEvent) {}
    public void keyTyped(KeyEvent keyEvent) {}

    /**
     * Only the release of Enter submits; pressed and typed events are ignored, so a single Enter
     * keystroke reaches submit once through this listener.
     */
    public void keyReleased(KeyEvent keyEvent)
    {
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
        {
            submit(keyEvent);
        }
    }

    /**
     * Does nothing unless the shared AppContext2.flowState is 0.
     */
    private void submit(AWTEvent awtEvent)
    {
        if (AppContext2.flowState != 0)
        {
            return;
        }

        Object source;

        if (!remote)
        {
            source = awtEvent.getSource();
        }
        else
        {
            // For a remote rename, a dropped connection is reconnected first; any exception from
            // reconnect is swallowed and the rename is still attempted.
            FileTransfer transfer = context.getFileTransfer();

            if (!transfer.isConnected())
            {
                try
                {
                    context.reconnect();
                }
                catch (Exception exc)
                {
                    // empty catch
                }
            }

            source = awtEvent.getSource();
        }

        // The confirm button and Enter in the text field both rename to the field's current text;
        // other sources fall through to the cancel check, and anything else is ignored.
        if (source instanceof ActionButton || source instanceof JTextField)
        {
            String newName = textField.getText();

            if (remote)
            {
                context.renameRemote(value, newName, callback);
            }
            else
            {
                context.renameLocal(value, newName, callback);
            }
            return;
        }

        if (source instanceof CancelButton)
        {
            context.cancelInput();
        }
    }

    /**
     * Static accessor giving other classes in the package the private text field of a given
     * dialog.
     */
    static JTextField getTextField(InputDialog input)
    {
        return input.textField;
    }

    /**
     * The key is decoded with the same per-character XOR over five values cycled by index modulo
     * 5.
     */
    static
    {
        StringBuilder s = new StringBuilder("");

        for (int i = 0, len = s.length(), mod = i % 5; i < len; i++, mod = i % 5)
            s.setCharAt(i, (char)((s.charAt(i)) ^ ((mod == 0) ? 102 : (mod == 1) ? 57 : (mod == 2) ? 82 : (mod == 3) ? 70 : 10)));

        key = s.toString().intern();
    }
}
