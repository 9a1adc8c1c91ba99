import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickMatchTest {

    @Test
    public void aQuickMatchIsServedRalliedAndScoredToItsEnd() {
        GameCanvas game = Phone.startToMenu();
        Phone.startQuickMatch();
        assertEquals(1, game.menuState);
        assertEquals(1, game.phase);
        assertEquals(0, game.servingTeam);

        // The human serves: fire tosses the ball (phase 2), the strike starts the rally (phase 3).
        Phone.waitFor("the players in place", () -> game.teams[0].bothReady() && game.teams[1].bothReady());
        Phone.key(-5);
        Phone.waitFor("the rally", () -> game.phase == 3 && game.court.shooter == game.teams[0].players[0]);

        // A point goes to one team, which serves next.
        Phone.waitFor("a point", () -> game.phase == 4);
        assertEquals(1, game.teams[0].phase + game.teams[1].phase);
        assertEquals(1, game.teams[game.servingTeam].phase);

        // Play on from 13 all until one team is 15 and two ahead.
        game.teams[0].phase = 13;
        game.teams[1].phase = 13;
        Phone.waitFor("the end of the match", () -> {
            if (game.phase == 1 && game.servingTeam == 0 && game.teams[0].bothReady() && game.teams[1].bothReady()) {
                Phone.key(-5);
            }
            return game.phase == 6 || game.phase == 7;
        });
        byte winner = (byte) (game.phase - 6);
        assertTrue(game.canWin(winner));
        assertTrue(game.teams[winner].phase >= 15);

        Phone.key(-5);
        Phone.waitFor("the main menu", () -> game.inMenu && game.menuState == 0);
        assertSame(game.menu.rootMenu.children.elementAt(0), game.menu.current);
    }
}
