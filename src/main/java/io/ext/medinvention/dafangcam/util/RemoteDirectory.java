/*
 * A remote folder entry that can hold its child entries; the list is null until setChildrens is
 * called, as RemoteLoader.getContent does for each subfolder.
 */
package io.ext.medinvention.dafangcam.util;

import java.util.List;

public class RemoteDirectory extends RemoteNode {
    private List<RemoteNode> childrens;

    public RemoteDirectory(String name, String path) {
        super(name, path);
    }

    public List<RemoteNode> getChildrens() {
        return childrens;
    }

    public void setChildrens(List<RemoteNode> childrens) {
        this.childrens = childrens;
    }
}
