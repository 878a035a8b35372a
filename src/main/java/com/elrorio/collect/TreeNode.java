/*
 * Builds a tree of values in which every node descended from one root shares a single
 * value-to-node map, so find on any node can reach any node by value. of creates a root with a
 * fresh map. addChild, addParent and link create nodes through createChild, which passes the
 * shared map on, and each constructor registers its node there. Because the map is keyed by value,
 * a node added with an equal value replaces the earlier entry, and find then returns the newer
 * node.
 */
package com.elrorio.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TreeNode<T> {

    private static final String[] labels;
    static {
        String[] encoded = {"", ""};
        labels = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            for (int i = 0, len = data.length; len > i; i++) {
                char entry = data[i];
                entry ^= (char) switch (i % 5) {
                    case 0: yield 57;
                    case 1: yield 44;
                    case 2: yield 18;
                    case 3: yield 89;
                    default: yield 74;
                };
                data[i] = entry;
            }
            labels[n] = new String(data).intern();
        }
    }

    public static <T> TreeNode<T> of(T value) {
        // The root starts with no parent, an empty child list and a map of its own, which every
        // node created from it will share.
        return new TreeNode<>(value, null, new LinkedList<>(), new HashMap<>());
    }

    private final T value;
    private TreeNode<T> parent;
    private final List<TreeNode<T>> children;
    private final Map<T, TreeNode<T>> index;

    private TreeNode(T value, TreeNode<T> parent, List<TreeNode<T>> children, Map<T, TreeNode<T>> index) {
        this.value = value;
        this.parent = parent;
        this.children = children;
        this.index = index;
        this.index.put(this.value, this);
    }

    public T getValue() {
        return value;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    public TreeNode<T> addParent(T value) {
        // The new node has no parent but joins the same shared map, so it sits above this node and
        // find can still reach both.
        TreeNode<T> parent = createChild(value, null);
        parent.children.add(this);
        this.parent = parent;

        return parent;
    }

    public Collection<TreeNode<T>> getChildren() {
        // Returns the node's own list, so changes made through it alter the tree without updating
        // the shared map.
        return children;
    }

    public TreeNode<T> find(T value) {
        return index.get(value);
    }

    public TreeNode<T> addChild(T value) {
        TreeNode<T> child = createChild(value, this);
        children.add(child);

        return child;
    }

    public void link(T parentValue, T childValue) {
        // If any node in the tree already has parentValue, the child goes under it; otherwise a
        // node for parentValue is first added as a direct child of this node. For example, on a
        // root r, link("a", "b") makes r, a, b. A later link("a", "c") finds a and gives it
        // children b and c.
        if (index.containsKey(parentValue)) {
            index.get(parentValue).addChild(childValue);
        } else {
            addChild(parentValue).addChild(childValue);
        }
    }

    public Collection<T> childValues(T parent) {
        TreeNode<T> node = find(parent);

        // An unknown value gives an empty list rather than null.
        if (node == null) return Collections.emptyList();

        // Copies the child values in insertion order into a new list sized to the child count, so
        // callers can change the result without affecting the tree.
        Collection<T> result = new ArrayList<>(node.children.size());
        for (TreeNode<T> child : node.children) {
            result.add(child.value);
        }

        return result;
    }

    @Override
    public String toString() {
        // Appending children calls each child's toString in turn, so the output nests the whole
        // subtree below this node.
        return new StringBuilder()
          .append(labels[0])
          .append(value)
          .append(labels[1])
          .append(children)
          .append('}')
          .toString();
    }

    /**
     * Nodes built here share this node's map, which is what makes them findable. The parent is
     * stored as given, and the caller must add the node to a child list itself.
     */
    protected TreeNode<T> createChild(T value, TreeNode<T> parent) {
        return new TreeNode<>(value, parent, new LinkedList<>(), index);
    }

}
