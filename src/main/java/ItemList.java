/*
 * Holds a public, initially empty Vector of items and nothing more.
 */
import java.util.Vector;

public class ItemList {
    public Vector items = new Vector();
}
