package webreader;

import java.util.LinkedList;

// A node of the tree that DRtalk.createList builds.
public class JSON {
    public String name;
    // The children; null until createList gives the node some.
    public LinkedList<JSON> list;

    public JSON(String name) {
        this.name = name;
    }
}
