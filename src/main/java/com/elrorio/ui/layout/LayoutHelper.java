/*
 * Builds Swing panels, borders and key bindings from static helpers that share a 12-pixel spacing.
 * Row, stack and column builders first adjust component alignment or sizes, such as equal widths
 * through matchWidths, then add the components to BoxLayout or FlowLayout panels. The glue helpers
 * accept only panels whose layout is a BoxLayout.
 */
package com.elrorio.ui.layout;

import com.elrorio.util.Assertions;
import com.elrorio.util.swing.border.SpacerBorder;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public final class LayoutHelper {

    private static final String[] TEXTS;

    static {
        // Filled once when the class loads; these are the messages the argument checks pass along.
        TEXTS = new String[]{decode(""), decode("")};
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 109;
                    break;
            }

            // XOR with the key for position modulo 5 undoes itself, so one routine serves both
            // ways.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

    public static Border paddedBorder() {
        return BorderFactory.createEmptyBorder(12, 12, 12, 12);
    }

    public static Border bottomPaddedBorder() {
        return BorderFactory.createEmptyBorder(0, 12, 12, 12);
    }

    public static Border compoundBorder() {
        // SpacerBorder is drawn outside and the 12-pixel empty padding inside it.
        return BorderFactory.createCompoundBorder(new SpacerBorder(), paddedBorder());
    }

    /**
     * Margins are widened before widths are matched, so the common width includes the new 12-pixel
     * side margins.
     */
    public static JPanel buttonRow(JButton[] buttons, int alignment) {
        applyButtonMargins(buttons);
        matchWidths(buttons);
        JPanel panel = new JPanel(new FlowLayout(alignment, 5, 0));

        for (int i = 0; i < buttons.length; i++) {
            panel.add(buttons[i]);
        }

        return panel;
    }

    public static JPanel verticalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    public static JPanel verticalStack(JComponent[] elements, int spacing) {
        JPanel panel = verticalPanel();
        // With 3 elements the limit is 2, so struts go only between items, giving 2 struts; an
        // empty array gives an empty panel.
        int limit = elements.length - 1;

        for (int i = 0; i < elements.length; i++) {
            panel.add(elements[i]);

            if (i < limit) {
                panel.add(Box.createVerticalStrut(spacing));
            }
        }
        return panel;
    }

    public static JPanel verticalStack(JComponent[] elements) {
        return verticalStack(elements, 12);
    }

    public static JPanel pairedColumns(JComponent[] left, JComponent[] right) {
        // The lengths must agree because each row pairs left[i] with right[i].
        Assertions.checkEqual(left.length, right.length, TEXTS[1]);
        // Only the left column is given one width, so every right-hand component starts at the
        // same x position.
        matchWidths(left);
        JPanel[] rows = new JPanel[left.length];

        for (int i = 0; i < left.length; i++) {
            rows[i] = horizontalRow(new JComponent[]{left[i],right[i]}, true);
        }

        return verticalStack(rows);
    }

    public static JPanel addVerticalGlue(JPanel panel) {
        // Box glue only stretches inside a BoxLayout, hence the check before adding it.
        Assertions.checkArgument(panel.getLayout() instanceof BoxLayout, TEXTS[0]);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    public static JPanel horizontalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        return panel;
    }

    public static JPanel horizontalRow(JComponent[] components, boolean leftAnchor) {
        return horizontalRow(components, 12, leftAnchor);
    }

    public static JPanel horizontalRow(JComponent[] components, int spacing, boolean leftAnchor) {
        Assertions.notNull(components);
        // Sets every component's X alignment to the centre value 0.5.
        alignAllX(components, 0.5f);
        JPanel innerPanel = horizontalPanel();
        int limit = components.length - 1;

        for (int i = 0; i < components.length; i++) {
            innerPanel.add(components[i]);

            if (i < limit) {
                innerPanel.add(Box.createHorizontalStrut(spacing));
            }
        }

        JPanel outerPanel;

        // The left-aligned FlowLayout keeps the row at its preferred size at the left edge instead
        // of letting a BoxLayout parent stretch it.
        if (leftAnchor) {
            outerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            outerPanel.add(innerPanel);
        }
        else {
            outerPanel = innerPanel;
        }

        return outerPanel;
    }

    public static JPanel addHorizontalGlue(JPanel panel) {
        Assertions.checkArgument(panel.getLayout() instanceof BoxLayout, TEXTS[0]);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    public static void alignAllX(JComponent[] components, float alignment) {
        for (int i = 0; i < components.length; i++) {
            components[i].setAlignmentX(alignment);
        }
    }

    public static void alignAllY(JComponent[] components, float alignment) {
        for (int i = 0; i < components.length; i++) {
            components[i].setAlignmentY(alignment);
        }
    }

    public static void applyButtonMargins(JButton[] buttons) {
        for (int i = 0; i < buttons.length; i++) {
            JButton button = buttons[i];
            // Only the left and right insets are changed; top and bottom keep the button's current
            // margin.
            Insets insets = button.getMargin();
            insets.left = 12;
            insets.right = 12;
            button.setMargin(insets);
        }
    }

    public static void matchWidths(JComponent... components) {
        Assertions.notNull(components);
        int width = 0;

        for (int i = 0; i < components.length; i++) {
            // First pass finds the widest preferred width; for widths 80, 95 and 60 the result is
            // 95.
            width = Math.max(width, components[i].getPreferredSize().width);
        }

        for (int i = 0; i < components.length; i++) {
            // Each component keeps its own preferred height; the two lines after this read that
            // height back after it has been set here.
            components[i].setPreferredSize(new Dimension(width, components[i].getPreferredSize().height));
            components[i].setMinimumSize(new Dimension(width, components[i].getPreferredSize().height));
            components[i].setMaximumSize(new Dimension(width, components[i].getPreferredSize().height));
        }
    }

    public static void fixSize(JComponent component, boolean fixHorizontal, boolean fixVertical) {
        Assertions.notNull(component);
        Dimension size;

        // Both axes fixed: minimum and maximum both become the preferred size, so the layout
        // cannot resize it.
        if (fixHorizontal && fixVertical) {
            size = component.getPreferredSize();
            component.setMaximumSize(size);
            component.setMinimumSize(size);
            return;
        }

        if (fixHorizontal) {
            // Width is pinned to the preferred width while the height keeps its current maximum.
            size = new Dimension(component.getPreferredSize().width, component.getMaximumSize().height);
            component.setMaximumSize(size);
            component.setMinimumSize(size);
            return;
        }

        if (fixVertical) {
            // Height is pinned to the preferred height while the width keeps its current maximum.
            size = new Dimension(component.getMaximumSize().width, component.getPreferredSize().height);
        }
        else {
            // With neither flag, the minimum is raised to the current maximum size.
            size = component.getMaximumSize();
        }

        component.setMaximumSize(size);
        component.setMinimumSize(size);
    }

    public static void fixSize(JComponent component) {
        fixSize(component, true, true);
    }

    public static void fixSizes(JComponent[] components) {
        for (int i = 0; i < components.length; i++) {
            fixSize(components[i]);
        }
    }

    public static void fixSizes(JComponent[] components, boolean fixHorizontal, boolean fixVertical) {
        Assertions.notNull(components);

        for (int i = 0; i < components.length; i++) {
            fixSize(components[i], fixHorizontal, fixVertical);
        }
    }

    public static JPanel flowRow(JComponent[] components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

        for (int i = 0; i < components.length; i++) {
            panel.add(components[i]);
        }

        return panel;
    }

    public static void bindKey(JComponent component, int keyCode, int modifiers, String name, Action action) {
        bindKey(component, KeyStroke.getKeyStroke(keyCode, modifiers), name, action);
    }

    public static void bindKey(JComponent component, int keyCode, String name, Action action) {
        bindKey(component, keyCode, 0, name, action);
    }

    public static void bindUnmodifiedKey(JComponent component, int keyCode, String name, Action action) {
        bindKey(component, keyCode, 0, name, action);
    }

    public static void bindKey(JComponent component, KeyStroke keyStroke, String name, Action action) {
        // WHEN_IN_FOCUSED_WINDOW fires the binding whenever the component's window has focus, not
        // only the component itself.
        InputMap inputs = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actions = component.getActionMap();
        // The name links the key stroke to the action; binding another action under the same name
        // replaces the first.
        inputs.put(keyStroke, name);
        actions.put(name, action);
    }

    public static JDialog dialogFor(Component parent) {
        if (parent == null) {
            return new JDialog();
        }

        if (parent instanceof Frame) {
            return new JDialog((Frame) parent);
        }

        if (parent instanceof Dialog) {
            return new JDialog((Dialog) parent);
        }

        // Climbs the parent chain to the first Frame or Dialog to own the dialog; reaching null
        // gives a dialog with no owner.
        return dialogFor(parent.getParent());
    }

    public static void groupButtons(AbstractButton... buttons) {
        // The group is not returned; once added, only one of the buttons can be selected at a
        // time.
        ButtonGroup group = new ButtonGroup();

        for (AbstractButton button : buttons) {
            group.add(button);
        }
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private LayoutHelper() {
        //hidden constructor
    }
}
