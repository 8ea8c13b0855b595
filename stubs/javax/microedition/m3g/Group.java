// Plain stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves:
// only the members HSpeed calls. It draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    public void addChild(Node child) {
        children.addElement(child);
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = ((Object3D) children.elementAt(i)).find(userID);
        }
        return found;
    }

    protected Object clone() throws CloneNotSupportedException {
        Group copy = (Group) super.clone();
        copy.children = new Vector();
        for (int i = 0; i < children.size(); i++) {
            copy.addChild((Node) ((Object3D) children.elementAt(i)).duplicate());
        }
        return copy;
    }
}
