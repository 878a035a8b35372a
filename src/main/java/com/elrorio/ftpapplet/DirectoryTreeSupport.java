/*
 * Fills a local folder node with its sub-folders the first time it is asked for.
 * DirectoryTreeModel calls load before it counts or fetches children.
 */
package com.elrorio.ftpapplet;

import java.io.File;
import java.util.Arrays;

/** Lists the sub-folders of a local folder node the first time it is opened. */
public class DirectoryTreeSupport {

    void load(Object node) {
        if (!(node instanceof DefaultMutableTreeNodesCollection))
            return;
        DefaultMutableTreeNodesCollection n = (DefaultMutableTreeNodesCollection) node;
        // Remote nodes and nodes that are already filled are left as they are.
        if (!n.isLocal() || n.loaded)
            return;
        // Marked before listing, so a folder that can't be listed is not tried again on every
        // call.
        n.loaded = true;
        File[] dirs = n.getFolder().listFiles(f -> f.isDirectory() && !f.isHidden());
        // listFiles returns null when the folder can't be read; the node then stays without
        // children.
        if (dirs == null)
            return;
        Arrays.sort(dirs);
        for (File d : dirs) {
            DefaultMutableTreeNodesCollection child = new DefaultMutableTreeNodesCollection(n.dialog, d);
            // Children are local too, so each one fills itself in turn when it is opened.
            child.setLocal(true);
            n.add(child);
        }
    }
}
