// MenuNavigator traverses MenuItem graphs, handling input
// events and returning menu codes
public class MenuNavigator {
    /**
     * While this is null, navigate does nothing and returns 0.
     */
    MenuItem current;
    MenuItem rootMenu = new MenuItem();

    public MenuNavigator() {
        current = null;
    }

  /* Direction parameter:
   0 = previous
   1 = next
   2 = select
  */

    public byte navigate(byte direction) {
        if (current == null) {
            return 0;
        }
        if (direction == 0) {
            // Previous and next wrap within the parent's children, e.g. previous from the first
            // goes to the last; current must have a parent, or parent.children throws
            // NullPointerException.
            MenuItem parent = current.parent;
            int index = parent.children.indexOf(current);
            index--;
            if (index == -1) {
                index = (parent.children.size() - 1);
            }
            current = (MenuItem) parent.children.elementAt(index);
        }
        if (direction == 1) {
            MenuItem parent = current.parent;
            int index = parent.children.indexOf(current);
            index++;
            if (index == parent.children.size()) {
                index = 0;
            }
            current = (MenuItem) parent.children.elementAt(index);
        }
        byte code = 0;
        // Select returns the item's code and moves into its first child if it has any; previous,
        // next and other values return 0, the same as a code of 0.
        if (direction == 2) {
            code = current.code;
            if (current.children.size() > 0) {
                current = (MenuItem) current.children.elementAt(0);
            }
            return code;
        }
        return 0;
    }
}
