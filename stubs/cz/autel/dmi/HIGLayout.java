// Stand-in for the outside HIGLayout library (not served by any registry): a grid layout made from
// this project's callers. Column widths and row heights are fixed pixels (> 0) or the largest
// preferred size of the cells in them (0). Rows placed past the given ones are added on demand.
// Extra room goes to columns and rows in proportion to their weights.
package cz.autel.dmi;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class HIGLayout implements LayoutManager2 {

    private final int[] widths;
    private final int[] heights;
    private final Map<Integer, Integer> colWeights = new HashMap<>();
    private final Map<Integer, Integer> rowWeights = new HashMap<>();
    private final Map<Component, HIGConstraints> cells = new HashMap<>();

    public HIGLayout(int[] widths, int[] heights) {
        this.widths = widths.clone();
        this.heights = heights.clone();
    }

    public void setColumnWeight(int col, int weight) {
        colWeights.put(col, weight);
    }

    public void setRowWeight(int row, int weight) {
        rowWeights.put(row, weight);
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        cells.put(comp, constraints instanceof HIGConstraints ? (HIGConstraints) constraints
                : new HIGConstraints().rc(1, 1));
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, null);
    }

    public void removeLayoutComponent(Component comp) {
        cells.remove(comp);
    }

    private int rowCount() {
        int n = heights.length;
        for (HIGConstraints c : cells.values())
            n = Math.max(n, c.row);
        return n;
    }

    private int[] sizes(Container parent, boolean cols, boolean minimum) {
        int[] given = cols ? widths : heights;
        int[] s = new int[cols ? widths.length : rowCount()];
        for (int i = 0; i < s.length; i++)
            s[i] = i < given.length && given[i] > 0 ? given[i] : 0;
        for (Component comp : parent.getComponents()) {
            HIGConstraints c = cells.get(comp);
            if (c == null || !comp.isVisible())
                continue;
            int i = (cols ? c.col : c.row) - 1;
            if (i < 0 || i >= s.length || (i < given.length && given[i] > 0))
                continue;
            Dimension d = minimum ? comp.getMinimumSize() : comp.getPreferredSize();
            s[i] = Math.max(s[i], cols ? d.width : d.height);
        }
        return s;
    }

    private Dimension size(Container parent, boolean minimum) {
        Insets in = parent.getInsets();
        int w = in.left + in.right, h = in.top + in.bottom;
        for (int v : sizes(parent, true, minimum))
            w += v;
        for (int v : sizes(parent, false, minimum))
            h += v;
        return new Dimension(w, h);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, false);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private static int[] offsets(int[] s, Map<Integer, Integer> weights, int room) {
        int total = 0, extra = room;
        for (int v : s)
            extra -= v;
        for (int i = 0; i < s.length; i++)
            total += weights.getOrDefault(i + 1, 0);
        int[] o = new int[s.length + 1];
        for (int i = 0; i < s.length; i++) {
            int add = total > 0 && extra > 0 ? extra * weights.getOrDefault(i + 1, 0) / total : 0;
            o[i + 1] = o[i] + s[i] + add;
        }
        return o;
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int[] x = offsets(sizes(parent, true, false), colWeights,
                parent.getWidth() - in.left - in.right);
        int[] y = offsets(sizes(parent, false, false), rowWeights,
                parent.getHeight() - in.top - in.bottom);
        for (Component comp : parent.getComponents()) {
            HIGConstraints c = cells.get(comp);
            if (c == null || c.col < 1 || c.col >= x.length || c.row < 1 || c.row >= y.length)
                continue;
            int cx = x[c.col - 1], cw = x[c.col] - cx, cy = y[c.row - 1], ch = y[c.row] - cy;
            Dimension d = comp.getPreferredSize();
            String a = c.align;
            boolean l = a.indexOf('l') >= 0, r = a.indexOf('r') >= 0;
            boolean t = a.indexOf('t') >= 0, b = a.indexOf('b') >= 0;
            int w = l == r ? cw : Math.min(d.width, cw);
            int h = t == b ? ch : Math.min(d.height, ch);
            int px = r && !l ? cx + cw - w : cx;
            int py = b && !t ? cy + ch - h : cy;
            comp.setBounds(in.left + px, in.top + py, w, h);
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }
}
