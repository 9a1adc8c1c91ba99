/*
 * Opens the exit item of the main menu and checks that back returns to that item with the MIDlet
 * still current. It then reopens it, answers yes, and waits both for the emulator to drop the
 * MIDlet and for the game thread to leave GameCanvas.run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksAndYesEndsTheMIDlet() {
        GameCanvas game = Phone.startToMenu();
        Phone.open(6);
        assertEquals(0x10, game.menu.current.parent.code);
        Phone.key(-6);
        assertSame(game.menu.rootMenu.children.elementAt(6), game.menu.current);
        assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.key(-5);
        Phone.key(-7);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        Phone.waitFor("the game thread to end", () -> !gameThreadRuns());
    }

    /**
     * Scans the stack of every live thread for a GameCanvas.run frame, so it returns false only
     * once no thread is inside that method.
     */
    static boolean gameThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
