// Stand-in for the outside HIGLayout library (not served by any registry): the cell constraints
// that HIGLayout reads. Written from this project's callers only.
package cz.autel.dmi;

public class HIGConstraints {

    int row;
    int col;
    String align;

    /** The cell at row, col (both from 1), filling it. */
    public HIGConstraints rc(int row, int col) {
        return rc(row, col, null);
    }

    /** The cell at row, col; align holds any of l, r, t, b (none or both of a pair: fill that way). */
    public HIGConstraints rc(int row, int col, String align) {
        HIGConstraints c = new HIGConstraints();
        c.row = row;
        c.col = col;
        c.align = align == null ? "" : align;
        return c;
    }
}
