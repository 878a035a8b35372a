/*
 * Builds small white panels that show one of two 16x16 icons, optionally above a centered text
 * label, in a one-column grid. The icons are read from class resources, scaled once and cached in
 * static fields, so every panel of the same type shares one ImageIcon. Because the constructor is
 * private, create is the only way to get an instance. create returns null when the chosen icon
 * could not be loaded.
 */
package com.elrorio.ftpapplet.console;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class IconLabelPanel extends JPanel {

    
    /**
     * Stays null when the panel was made without text; getText and setText both allow for that.
     */
    private JLabel textLabel = null;

    
    private static final String iconPath;

    
    private static final String altIconPath;

    
    /**
     * Primary icon cache, filled lazily by create and chosen when iconType is 0.
     */
    private static ImageIcon icon = null;

    
    /**
     * Alternate icon cache, chosen for any iconType other than 0.
     */
    private static ImageIcon altIcon = null;

    
    private IconLabelPanel(ImageIcon icon, boolean textEnabled) {
        super();
        // Two grid rows when text is shown, with the icon on top and the label below.
        int rows = textEnabled ? 2 : 1;
        setLayout(new GridLayout(rows, 1));
        setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));
        setBackground(Color.white);
        JLabel jl = new JLabel(icon);
        jl.setHorizontalAlignment(SwingConstants.CENTER);
        jl.setVerticalAlignment(SwingConstants.CENTER);
        add(jl);
        if (!TransferPanel.paused) {
            // Outside the paused state, a panel without text keeps only the icon row.
            if (!textEnabled)
                return;
            textLabel = new JLabel();
            textLabel.setHorizontalAlignment(SwingConstants.CENTER);
            textLabel.setVerticalAlignment(SwingConstants.CENTER);
        }
        add(textLabel);
    }

    
    public String getText() {
        JLabel label = textLabel;
        if (!TransferPanel.paused)
            return label != null ? label.getText() : null;
        else
            return textLabel.getText();
    }

    
    /**
     * Null text is ignored, so the label keeps its previous text instead of being cleared.
     */
    public void setText(String text) {
        if (text != null && textLabel != null)
            textLabel.setText(text);
    }

    
    /**
     * When not paused, this loads the primary icon on first use and then checks the alternate
     * cache, so both get loaded. When paused, the alternate is loaded only if the primary cache is
     * still empty. A failed read prints the stack trace and leaves that cache null, so a later
     * call tries the read again.
     */
    public static IconLabelPanel create(int iconType, boolean textEnabled) {
        ImageIcon icon = IconLabelPanel.icon;
        if (!TransferPanel.paused) {
            if (icon == null)
                try {
                    BufferedImage bi = ImageIO.read(IconLabelPanel.class.getResource(iconPath));
                    IconLabelPanel.icon = new ImageIcon(scaleImage(bi, 16, 16));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            icon = altIcon;
        }
        if (icon == null)
            try {
                BufferedImage bi = ImageIO.read(IconLabelPanel.class.getResource(altIconPath));
                altIcon = new ImageIcon(scaleImage(bi, 16, 16));
            } catch (IOException e) {
                e.printStackTrace();
            }
        // iconType 0 picks the primary icon and every other value picks the alternate; if the
        // picked cache is null, no panel is made.
        icon = iconType == 0 ? IconLabelPanel.icon : altIcon;
        return icon != null ? new IconLabelPanel(icon, textEnabled) : null;
    }

    
    private static BufferedImage scaleImage(BufferedImage bi, int w, int h) {
        // Type 3 is premultiplied ARGB, so the source's transparency is kept in the 16x16 copy.
        BufferedImage biScaled = new BufferedImage(w, h, 3);
        Graphics2D g = biScaled.createGraphics();
        g.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY));
        // Drawing the whole source into the w-by-h target rescales it in one step, ignoring the
        // aspect ratio.
        g.drawImage(bi, 0, 0, w, h, null);
        g.dispose();
        return biScaled;
    }

    static {
        char ac[];
        int i = (ac = "".toCharArray()).length;
        for (int j = 0; j < (i = i); j++)
            ac[j] ^= switch (j % 5) {
                case 0:
                    yield '7';
                case 1:
                    yield '\f';
                case 2:
                    yield '\030';
                case 3:
                    yield 'F';
                default:
                    yield '|';
            };

        altIconPath = (new String(ac)).intern();
        char ac1[];
        i = (ac1 = "".toCharArray()).length;
        for (int k = 0; k < (i = i); k++)
            ac1[k] ^= switch (k % 5) {
                case 0:
                    yield '7';
                case 1:
                    yield '\f';
                case 2:
                    yield '\030';
                case 3:
                    yield 'F';
                default:
                    yield '|';
            };

        iconPath = (new String(ac1)).intern();
    }
}
