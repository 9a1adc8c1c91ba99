import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game for both: the rules are checked in the menu, before the match starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoringTest {

    /**
     * The static game is shared. Name order runs the menu-only rule test before the match test
     * starts the match.
     */
    static GameCanvas game = Phone.startToMenu();

    @Test
    public void aTeamWinsAt15WithTwoAhead() {
        // Cases: 15-13 wins, 15-14 is not two ahead, 17-15 wins past 15, 14-12 is below 15, and
        // 13-15 has the other team ahead.
        assertTrue(wins(15, 13));
        assertFalse(wins(15, 14));
        assertTrue(wins(17, 15));
        assertFalse(wins(14, 12));
        assertFalse(wins(13, 15));

        // switchServer gives the point and the serve to the other team.
        game.switchServer((byte) 0);
        assertEquals(1, game.servingTeam);
        assertEquals(1, game.teams[1].score);
        assertEquals(0, game.teams[0].score);
    }

    boolean wins(int own, int other) {
        game.teams[0].score = (byte) own;
        game.teams[1].score = (byte) other;
        boolean result = game.canWin((byte) 0);
        // Scores go back to 0-0 so the next case and the switchServer check start clean.
        game.teams[0].score = 0;
        game.teams[1].score = 0;
        return result;
    }

    @Test
    public void theLandingSideDecidesWhoScores() {
        Phone.startQuickMatch();
        // Lands on team 1's side while team 1 plays it: team 0 scores and serves.
        land(Fixed.toFixed(3), false, true);
        assertEquals(1, game.teams[0].score);
        assertEquals(0, game.servingTeam);
        // Lands on team 1's side with only team 0 in play: the point is team 0's as well.
        land(Fixed.toFixed(3), true, false);
        assertEquals(2, game.teams[0].score);
        // Lands on team 0's side while team 0 plays it: team 1 scores and serves.
        land(-Fixed.toFixed(3), true, false);
        assertEquals(1, game.teams[1].score);
        assertEquals(1, game.servingTeam);
    }

    /** Puts a landed ball at x in a rally and waits for updateGame to score it. */
    void land(int x, boolean team0InPlay, boolean team1InPlay) {
        // Each landing starts from team 0's serve, so the second landing relies on team 0 scoring
        // the first.
        Phone.waitFor("the human serve", () -> game.phase == 1 && game.servingTeam == 0);
        game.ball.speed = 0;
        game.ball.hasLanded = true;
        game.ball.body.pos.x = x;
        game.teams[0].inPlay = team0InPlay;
        game.teams[1].inPlay = team1InPlay;
        // The phase is set last, after the ball and the flags, so the game never scores a half-set
        // rally.
        game.phase = 3;
        Phone.waitFor("the point", () -> game.phase == 4);
        // Clears the landing so the next serve is not scored at once.
        game.ball.hasLanded = false;
    }
}
