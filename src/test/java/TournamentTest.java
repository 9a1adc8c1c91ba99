/*
 * Walks a tournament from item 1 of the main menu through its versus pages, where the page code
 * and the opponent's aggression and theme show which round comes next. Matches are not played out:
 * result forces phase 6 or 7 once the human serve is reached, and a select leaves the result. One
 * test wins four rounds to the champion page, which raises the level and opens character 2.
 * Another loses round one, gets a second chance, and loses again to a final page. The third backs
 * out of a versus page through a confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One game for all three: each starts and ends on the main menu. */
public class TournamentTest {

    /**
     * Being static, the game starts once when the class loads, so each test depends on the one
     * before it ending on the main menu.
     */
    static GameCanvas game = Phone.startToMenu();

    @Test
    public void winningEveryRoundMakesAChampion() throws Exception {
        Phone.open(1);
        versusPage(11);
        assertEquals("Sunny / Coral", game.teams[0].players[0].label + " / " + game.teams[0].players[1].label);
        assertNotEquals(game.teams[1].players[0].label, game.teams[1].players[1].label);
        // String 99 names the first opponent, and the two opponents have different labels.
        assertTrue(game.getString(99).indexOf(game.teams[1].players[0].label) >= 0);
        // The ladder as checked: pages 11, 32, 42 and 60 lead to matches with aggression 45, 50,
        // 55 and 70 and themes 0, 0, 1 and 2.
        play(45, 0);
        result(6);
        versusPage(32);
        play(50, 0);
        result(6);
        versusPage(42);
        // From page 42 on, the page title is a string: 33 for this round and 34 for the last.
        assertEquals(game.getString(33), game.menu.current.parent.label);
        play(55, 1);
        result(6);
        versusPage(60);
        assertEquals(game.getString(34), game.menu.current.parent.label);
        play(70, 2);
        result(6);

        // The champion page: level up, the next locked character opened, saved, its picture shown.
        assertEquals(0x50, game.menu.current.parent.code);
        // The level in saveData[1] rises from 0 to 1, and the grid cursor is set to the newly
        // opened character 2 while character 3 stays locked.
        assertEquals(1, game.saveData[1]);
        assertEquals(2, game.selectedCell);
        assertEquals(0, game.locked[2]);
        assertEquals(1, game.locked[3]);
        // Both records are written: record 1 holds level 1 at index 1, and record 2 clears the
        // lock of character 2 at index 2.
        assertEquals(1, Phone.record(1)[1]);
        assertEquals(0, Phone.record(2)[2]);
        assertNotNull(game.bgTop);
        // 0x4040C0 is the colour of character 2's picture, as in CharactersTest.
        Phone.waitFor("the new character's picture", () -> Phone.screen(2, 2) == 0x4040C0);
        Phone.key(-7);
        Phone.waitFor("the main menu", () -> game.menuState == 0 && game.courtImage != null);
        assertSame(game.menu.rootMenu.children.elementAt(0), game.menu.current);
    }

    @Test
    public void aLossInRoundOneGivesASecondChanceAndALaterLossEndsIt() {
        Phone.open(1);
        versusPage(11);
        play(45, 0);
        result(7);
        // After a loss in round one the next page is 33 rather than 32, titled with string 29.
        versusPage(33);
        assertEquals(game.getString(29), game.menu.current.parent.label);
        play(50, 0);
        result(7);
        // A second loss leads to page 51, titled with string 38, and yes there returns to the main
        // menu.
        assertEquals(51, game.menu.current.parent.code);
        assertEquals(game.getString(38), game.menu.current.parent.label);
        Phone.key(-7);
        Phone.waitFor("the main menu", () -> game.menuState == 0 && game.courtImage != null);
    }

    @Test
    public void backOnAVersusPageAsksBeforeQuitting() {
        Phone.open(1);
        versusPage(11);
        Phone.key(-6);
        // Back asks first (menuState 0xb); back again keeps the versus page (menuState 2, code
        // 11); back and then yes quits to the main menu with its first item current.
        assertEquals(0xb, game.menuState);
        Phone.key(-6);
        assertEquals(2, game.menuState);
        assertEquals(11, game.menu.current.parent.code);
        Phone.key(-6);
        Phone.key(-7);
        assertEquals(0, game.menuState);
        assertSame(game.menu.rootMenu.children.elementAt(0), game.menu.current);
    }

    /**
     * Asserts that a versus page with the given code is shown: menuState 2, in the menu.
     */
    static void versusPage(int code) {
        assertEquals(2, game.menuState);
        assertTrue(game.inMenu);
        assertEquals(code, game.menu.current.parent.code);
    }

    /** -7 on a versus page starts the match at the table with that opponent aggression and theme. */
    static void play(int aggression, int theme) {
        Phone.key(-7);
        Phone.waitForMatch();
        assertEquals(aggression, game.teams[1].players[0].aggression);
        assertEquals(theme, game.matchKind);
    }

    /** Ends the match with phase 6 (won) or 7 (lost); a key release leaves the result. */
    static void result(int phase) {
        // The phase is forced only once the match has reached phase 1, the human serve, and the
        // select then ends the match.
        Phone.waitFor("the human serve", () -> game.phase == 1);
        game.phase = (byte) phase;
        Phone.key(-5);
        assertTrue(game.inMenu);
    }
}
