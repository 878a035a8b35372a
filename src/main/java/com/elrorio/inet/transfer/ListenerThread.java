/*
 * A named tree node that reports itself to visitors, and whose toString is a constant prefix
 * followed by the name.
 */
package com.elrorio.inet.transfer;

public class ListenerThread extends Node {
    private String name = null;

    public ListenerThread(Object parent, String name) {
        super(parent);
        this.name = name;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        // A null visitor is ignored instead of causing an exception.
        if (visitor != null) {
            visitor.visit(this);
        }
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return strings + this.name;
    }

    private static final String strings = "".intern();
}
