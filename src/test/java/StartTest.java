/*
 * Starts the game on a fresh record store and follows the first run: the sound question, yes
 * saving the sound flag, the title, and select reaching the seven-item main menu with music
 * playing and the first item drawn in red. It then builds a second GameCanvas on the same MIDlet,
 * paints it twice and checks that it finds the saved record. A second test checks that navigate
 * with select on an item without children returns that item's code and keeps it current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class StartTest {

    @Test
    public void firstRunAsksForSoundThenAKeyOpensTheMainMenu() throws Exception {
        GameCanvas game = Phone.start();
        // String 0 is the first menu label; strings 46 and 105 are only checked to be non-null.
        assertEquals("Quick match", game.getString(0));
        assertNotNull(game.getString(46));
        assertNotNull(game.getString(105));
        // First run: the sound question on its plain page, no, yes.
        assertTrue(game.noSave);
        assertEquals(100, game.menuState);
        // The top-left pixel tells the pages apart: one colour for the plain question page,
        // another for the title.
        Phone.waitFor("the question", () -> Phone.screen(2, 2) == 0xFCEA89);

        Phone.key(-7);
        assertFalse(game.noSave);
        // Yes saves at once: record 1 exists and its first byte, the sound flag, is 1.
        assertEquals(1, Phone.record(1)[0]);
        Phone.waitFor("the title", () -> Phone.screen(2, 2) == 0x2060C0);
        assertEquals(100, game.menuState);

        Phone.key(-5);
        Phone.waitFor("the main menu", () -> game.menuState == 0 && game.courtImage != null);
        assertTrue(game.inMenu);
        assertEquals(7, game.menu.rootMenu.children.size());
        assertSame(game.menu.rootMenu.children.elementAt(0), game.menu.current);
        assertEquals(Sound.SOUND_PLAYING, game.music.getState());
        // The highlighted first item is drawn in red.
        Phone.waitFor("the red highlight", () -> redPixelsInRow(32 + game.font.getHeight() / 2) > 0);

        // A later start finds the saved record and skips the question.
        GameCanvas later = new GameCanvas(game.midlet);
        Image screen = Image.createImage(later.screenWidth, later.screenHeight);
        later.paint(screen.getGraphics());
        later.paint(screen.getGraphics());
        assertFalse(later.noSave);
        // The new canvas reads the saved picks: characters 0 and 1 in team 0.
        assertEquals(0, later.teams[0].players[0].character);
        assertEquals(1, later.teams[0].players[1].character);
    }

    @Test
    public void selectOnAnItemWithoutEntriesStaysOnIt() {
        MenuNavigator menu = new MenuNavigator();
        // addChild returns the new node, which is made current with code 24 and has no children of
        // its own.
        menu.current = menu.rootMenu.addChild((byte) 24, "");
        // On an item with no children, navigate returns the item's own code, 24, and leaves
        // current where it was.
        assertEquals(24, menu.navigate((byte) 2));
        assertSame(menu.rootMenu.children.elementAt(0), menu.current);
    }

    /**
     * Counts the pixels of row y, across the first 176 columns, that are exactly 0xFF0000.
     */
    static int redPixelsInRow(int y) {
        int count = 0;
        for (int x = 0; x < 176; x++) {
            if (Phone.screen(x, y) == 0xFF0000) {
                count++;
            }
        }
        return count;
    }
}
