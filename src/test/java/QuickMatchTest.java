import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class QuickMatchTest {

    @Test
    public void aQuickMatchIsServedRalliedAndScoredToItsEnd() {
        GameCanvas game = Phone.startToMenu();
        Phone.startQuickMatch();
        assertEquals(1, game.menuState);
        // Phase 1 waits for the serve, and team 0 (the human team) serves first.
        assertEquals(1, game.phase);
        assertEquals(0, game.servingTeam);

        // The human serves: fire tosses the ball (phase 2), the strike starts the rally (phase 3).
        Phone.waitFor("the players in place", () -> game.teams[0].bothReady() && game.teams[1].bothReady());
        // Fire only tosses once both teams are in place.
        Phone.key(-5);
        Phone.waitFor("the rally", () -> game.phase == 3 && game.ball.shooter == game.teams[0].players[0]);

        // A point goes to one team, which serves next.
        Phone.waitFor("a point", () -> game.phase == 4);
        assertEquals(1, game.teams[0].score + game.teams[1].score);
        // The team that scored also serves next.
        assertEquals(1, game.teams[game.servingTeam].score);

        // The point that makes a team 15 and two ahead ends the match in that team's favour.
        byte winner = game.servingTeam;
        game.teams[winner].score = 15;
        game.teams[1 - winner].score = 13;
        // The end phase is 6 + the winning team: 6 for team 0, 7 for team 1.
        Phone.waitFor("the end of the match", () -> game.phase == 6 + winner);

        Phone.key(-5);
        // After the result, select returns to the main menu with the first item selected.
        Phone.waitFor("the main menu", () -> game.inMenu && game.menuState == 0);
        assertSame(game.menu.rootMenu.children.elementAt(0), game.menu.current);
    }
}
