import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CharactersTest {

    @Test
    public void theGridPicksOpenCharactersAndShowsTheirBios() throws Exception {
        GameCanvas game = Phone.startToMenu();
        // Only cell 2 is unlocked; cell 3 stays locked for the check further down.
        game.locked[2] = 0;
        Phone.open(2);
        // Code 0xc is the grid page. The test comes back to this code after each sub-page.
        assertEquals(0xc, game.menu.current.parent.code);
        assertEquals(0, game.selectedCell);
        // Open portraits are the pictures themselves; locked ones are redrawn from their 444 pixels.
        assertEquals(0xC04040, pixel(game, 0));
        assertEquals(0x4040C0, pixel(game, 2));
        assertEquals(0xCCCC44, pixel(game, 3));
        // Characters in the team are drawn plain, the others under a translucent cover.
        Phone.waitFor("the grid", () -> Phone.screen(10, 10) == 0xC04040);
        Phone.waitFor("the covered cell", () -> Phone.screen(98, 10) != 0x4040C0 && Phone.screen(98, 10) != 0xC04040);

        // Right twice scrolls one column: the view shows cells 2 to 5, /bg05.png as cell 4.
        Phone.key(-4);
        assertEquals(2, game.selectedCell);
        assertEquals(0, game.scrollOffset);
        Phone.key(-4);
        assertEquals(4, game.selectedCell);
        assertEquals(2, game.scrollOffset);
        assertEquals(0x662266, pixel(game, 2));
        Phone.key(-3);
        assertEquals(2, game.selectedCell);

        // Select takes an open character in; the older pick makes room.
        Phone.key(-5);
        assertEquals(1, game.teams[0].players[0].character);
        assertEquals(2, game.teams[0].players[1].character);
        assertEquals("Marina", game.teams[0].players[1].label);

        // The bio page shows the character's pictures and four fields.
        Phone.key(-7);
        assertEquals(0x14, game.menu.current.parent.code);
        assertEquals("Marina", game.bioName);
        assertEquals("Nice", game.bioLine2);
        assertEquals("Blocks", game.bioLine3);
        assertEquals("Sunsets", game.bioLine4);
        Phone.waitFor("the bio pictures", () -> Phone.screen(2, 2) == 0x4040C0 && Phone.screen(2, 200) == 0x202060);
        Phone.key(-6);
        assertEquals(0xc, game.menu.current.parent.code);
        // The grid's cell images are still loaded after returning from the bio.
        assertNotNull(game.cellImages[0]);

        // A locked character has no bio.
        Phone.key(-2);
        assertEquals(3, game.selectedCell);
        Phone.key(-7);
        assertEquals(0xc, game.menu.current.parent.code);
        // No bio picture was loaded for the locked cell.
        assertNull(game.bgTop);

        // Leaving the grid saves the picks.
        Phone.key(-6);
        assertSame(game.menu.rootMenu.children.elementAt(2), game.menu.current);
        // Record 1 holds the two picks at bytes 3 and 4.
        assertEquals(1, Phone.record(1)[3]);
        assertEquals(2, Phone.record(1)[4]);
    }

    /**
     * Reads pixel (10, 10) of a view slot's image, with alpha masked off.
     */
    static int pixel(GameCanvas game, int view) {
        int[] rgb = new int[1];
        game.cellImages[view].getRGB(rgb, 0, 1, 10, 10, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
