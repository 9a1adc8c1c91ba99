/*
 * Pauses a quick match twice, once with key -7 and once through hideNotify, and each time checks
 * the pause menu: eight items, with Resume first and current. Select on Resume returns to the same
 * match item. Opening a quick match while paused asks first: no keeps the pause, and yes starts a
 * new match with the scores cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void aPausedMatchResumesAndIsKeptUnlessANewOneIsConfirmed() {
        GameCanvas game = Phone.startToMenu();
        Phone.startQuickMatch();
        MenuItem match = game.menu.current;
        // A score of 3 for team 1 marks the paused match, so the 0 asserted at the end shows that
        // a new match replaced it.
        game.teams[1].score = 3;

        Phone.key(-7);
        paused(game);
        Phone.key(-5);
        Phone.waitForMatch();
        assertEquals(1, game.menuState);
        assertSame(match, game.menu.current);
        // Once resumed, the main menu is back to seven items, without Resume.
        assertEquals(7, game.menu.rootMenu.children.size());

        // The phone hiding the game pauses it too; the next release is swallowed.
        game.hideNotify();
        paused(game);
        // -2 would move the cursor down; here it stays on Resume.
        Phone.key(-2);
        assertSame(game.resumeNode, game.menu.current);

        // Quick match while paused asks first; no keeps the paused match.
        Phone.open(1);
        // Opening item 1 while paused shows the confirmation, menuState 0x6f, instead of starting
        // the match.
        assertEquals(0x6f, game.menuState);
        Phone.key(-6);
        assertEquals(0, game.menuState);
        // No returns to menuState 0 with Resume still the first item.
        assertSame(game.resumeNode, game.menu.rootMenu.children.elementAt(0));
        Phone.open(1);
        Phone.key(-7);
        assertEquals(1, game.menuState);
        assertFalse(game.inMenu);
        assertEquals(0, game.teams[1].score);
    }

    /**
     * Both pauses share this helper, so each one is held to the same menu shape.
     */
    static void paused(GameCanvas game) {
        assertTrue(game.inMenu);
        assertEquals(0, game.menuState);
        assertEquals(8, game.menu.rootMenu.children.size());
        assertSame(game.resumeNode, game.menu.rootMenu.children.elementAt(0));
        assertSame(game.resumeNode, game.menu.current);
        assertEquals("Resume", game.resumeNode.label);
    }
}
