/*
 * Checks, once for a server on the left court (direction -1) and once for one on the right
 * (direction 1), that a human-controlled server's return puts the ball's landing point on the far
 * side of x = 0.
 */
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class CourtTest {

    @Test
    public void aHumanControlledServersLongShotCrossesTheNetFromEitherSide() {
        for (int direction = -1; direction <= 1; direction += 2) {
            Projectile ball = new Projectile(new Animator(null));
            Court left = new Court(new Animator(null), new Animator(null), ball, (byte) -1);
            Court right = new Court(new Animator(null), new Animator(null), ball, (byte) 1);
            // The two courts are linked both ways and share one ball, so the shot is made against
            // the other court.
            left.opponent = right;
            right.opponent = left;
            Court server = direction == 1 ? right : left;
            server.players[0].humanControlled = true;
            server.serve((byte) 0);
            // Seed 17 draws 43, under the first threshold, and then the long shot.
            server.random = new Random(17);
            server.returnShot(0, new Vector3());
            // The right court serves when direction is 1, so its ball must land at negative x and
            // the product with direction stays below 0.
            assertTrue("lands at " + ball.landingPos.x, ball.landingPos.x * direction < 0);
        }
    }
}
