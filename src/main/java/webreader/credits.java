package webreader;

import java.util.LinkedList;

// Actors and directors, in the order they are delivered.
public class credits {
    public LinkedList<actor> Actor = new LinkedList<actor>();
    public LinkedList<String> Director = new LinkedList<String>();
}
