import java.util.Vector;

// MenuItem is an element in a tree of nested menu entries
public class MenuItem {
    byte code;
    MenuItem parent;
    String label;
    Vector children = new Vector(1, 1);

    public MenuItem() {
        parent = null;
    }

    /**
     * The child is appended, so sibling order follows the order of calls.
     */
    public MenuItem addChild(byte code, String label) {
        MenuItem item = new MenuItem();
        item.code = code;
        item.label = label;
        item.parent = this;
        children.addElement(item);
        return item;
    }
}
