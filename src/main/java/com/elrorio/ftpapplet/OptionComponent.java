/*
 * A transfer handler that tags each drag with its own identity hash and refuses a drop that
 * carries the same tag, so a drag cannot land on a component that uses this same handler. Any
 * other string drop calls applyTo on the target component. The option flag controls both ends:
 * while it is off, no drag starts and no drop is accepted.
 */
package com.elrorio.ftpapplet;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag and drop between the panes: a drop on a pane hands the selection of the other pane over
 * (applyTo). Drops are taken only while the option is on.
 */
public abstract class OptionComponent extends TransferHandler {

    protected AppContext2 optionSettings;
    private boolean optionValue;

    protected OptionComponent(AppContext2 settings) {
        this.optionSettings = settings;
    }

    public void setOptionValue(boolean value) {
        this.optionValue = value;
    }

    protected abstract void applyTo(JComponent component);

    public int getSourceActions(JComponent c) {
        return optionValue ? COPY : NONE;
    }

    protected Transferable createTransferable(JComponent c) {
        return new StringSelection(String.valueOf(System.identityHashCode(this)));
    }

    public boolean canImport(TransferSupport support) {
        return optionValue && support.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    public boolean importData(TransferSupport support) {
        try {
            // A drop whose text equals this handler's own tag came from a component served by this
            // same handler, so it is refused. A failure while reading the transferred data also
            // refuses the drop.
            if (!canImport(support) || String.valueOf(System.identityHashCode(this))
                    .equals(support.getTransferable().getTransferData(DataFlavor.stringFlavor)))
                return false;
        } catch (Exception e) {
            return false;
        }
        applyTo((JComponent) support.getComponent());
        return true;
    }
}
