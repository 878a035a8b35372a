/*
 * Holds a node's name, kind and value, all fixed at construction with the source passed on to
 * Node; the class has no setters. accept hands the node to a visitor, and toString joins the
 * fields using the separator texts in messages.
 */
package com.elrorio.inet.transfer;

public class NameValueNode extends Node {

    private String name;
    private String value;
    private String kind;

    /**
     * Separators that toString places before the name, before the kind and before the value.
     */
    private static final String[] messages;

    static {
        String[] val = new String[3];
        val[0] = "".intern();
        val[1] = "".intern();
        val[2] = "".intern();
        messages = val;
    }
    
    public NameValueNode(Object source, String str, String kind, String value) {
        super(source);
        this.name = str;
        this.kind = kind;
        this.value = value;
    }
    
    @Override
    public void accept(NodeVisitor vi) {
        // While Node.flowFlag is 0, a null visitor makes accept return without visiting.
        if (Node.flowFlag == 0) {
            if (vi == null) {
                return;
            }
        }
        vi.visit(this);
    }
    
    public String getValue() {
        return value;
    }
    
    public String getName() {
        return name;
    }
    
    public String getKind() {
        return kind;
    }
    
    @Override
    public String toString() {
        return messages[1] + name + messages[2] + kind + messages[0] + value;
    }

}
