import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The test template (src/test/resources/player_babe_00.png) has columns cycling through the ten
 * key colours, so column k of each player's image shows what key colour k became.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerColoursTest {

    /**
     * One game for both tests. The name order runs the colour test first, and the second test
     * continues from the match it started.
     */
    static GameCanvas game = Phone.startToMenu();

    @Test
    public void eachPlayerGetsItsPaletteColours() {
        Phone.startQuickMatch();
        for (int i = 0; i < 4; i++) {
            // Player i belongs to team i >> 1, slot i % 2.
            int character = game.teams[i >> 1].players[i % 2].character;
            assertEquals(argb(GameCanvas.bodyPalette[character % 10]), pixel(i, 0));
            assertEquals(argb(GameCanvas.skinPalette[character % 10]), pixel(i, 1));
            for (int k = 2; k < 10; k++) {
                // Team 0 keeps key colours 2 to 9. Team 1 gets the swap row of its character mod
                // 9.
                short expected = i < 2 ? GameCanvas.keyColors[k] : GameCanvas.paletteSwaps[character % 9][k];
                assertEquals(argb(expected), pixel(i, k));
            }
        }
    }

    @Test
    public void threeSixesInAMenuGiveTheTeamTheAlternateSkinFromTheNextLoad() {
        Phone.key(-6);
        assertTrue(game.inMenu);
        // A digit key's code is its char value.
        Phone.key('6');
        Phone.key('6');
        Phone.key('6');
        assertTrue(game.cheatUnlocked);
        // Resume reloads the players.
        Phone.key(-5);
        Phone.waitForMatch();
        // The alternate skin replaces column 1 for both team 0 players with paletteSwaps[0][2].
        assertEquals(argb(GameCanvas.paletteSwaps[0][2]), pixel(0, 1));
        assertEquals(argb(GameCanvas.paletteSwaps[0][2]), pixel(1, 1));
    }

    static int pixel(int player, int column) {
        int[] rgb = new int[1];
        game.babeImages[player].getRGB(rgb, 0, 1, column, 20, 1, 1);
        return rgb[0];
    }

    /** A 4444 colour as the 8888 ARGB it is drawn with. */
    static int argb(short colour) {
        int argb = 0;
        for (int shift = 12; shift >= 0; shift -= 4) {
            // Each 4-bit channel times 17 fills 8 bits: 15 gives 255 and 8 gives 136. Channels go
            // from the high nibble, alpha first.
            argb = argb << 8 | ((colour >> shift) & 15) * 17;
        }
        return argb;
    }
}
