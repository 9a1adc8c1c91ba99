/*
 * Opens help (item 4) and then about (item 5) from the main menu, and waits until each page has
 * wrapped its own string. Keys then move scrollY: -1 holds it at 0 at the top, -2 lowers it until
 * it stops changing, and -6 returns to the menu item that was opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAndAboutTest {

    @Test
    public void textPagesScrollAndStopAtBothEnds() {
        GameCanvas game = Phone.startToMenu();
        Phone.open(4);
        assertEquals(0xe, game.menu.current.parent.code);
        Phone.waitFor("the help text", () -> game.wrappedText == game.getString(7));
        int line = game.font.getHeight();
        Phone.key(-1);
        assertEquals(0, game.scrollY);
        // last starts at 1, unlike the 0 asserted above, so the loop presses -2 at least once and
        // ends when a press leaves scrollY unchanged.
        int last = 1;
        while (game.scrollY != last) {
            last = game.scrollY;
            Phone.key(-2);
        }
        // The end of the text stops within two lines above the bottom.
        int end = game.scrollY + line * game.wrappedLines.size();
        assertTrue(end <= game.screenHeight - 2 * line && end > game.screenHeight - 4 * line);
        while (game.scrollY < 0) {
            Phone.key(-1);
        }
        Phone.key(-1);
        assertEquals(0, game.scrollY);
        Phone.key(-6);
        assertSame(game.menu.rootMenu.children.elementAt(4), game.menu.current);

        Phone.open(5);
        assertEquals(0xf, game.menu.current.parent.code);
        Phone.waitFor("the about text", () -> game.wrappedText == game.getString(8));
        // On the about page -2 leaves scrollY at 0, so that text does not scroll down.
        Phone.key(-2);
        assertEquals(0, game.scrollY);
        Phone.key(-6);
        assertSame(game.menu.rootMenu.children.elementAt(5), game.menu.current);
    }
}
