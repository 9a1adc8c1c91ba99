import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectileTest {

    Animator body = new Animator(null);
    Projectile ball = new Projectile(body);

    @Test
    public void launchToBringsTheBallDownNearItsTargetAndItComesToRest() {
        body.pos.x = Fixed.toFixed(-6);
        body.pos.y = Fixed.toFixed(4);
        body.pos.z = Fixed.toFixed(2);
        Vector3 target = new Vector3(Fixed.toFixed(5), Fixed.toFixed(6), 0);
        ball.launchTo(target, 184, 0, null);
        long now = 0;
        while (!ball.hasLanded) {
            now += 15;
            ball.update(now);
            assertTrue("still flying after " + now + " ms", now < 10000);
        }
        assertEquals(0, body.pos.z);
        FixedTest.assertNear(target.x, body.pos.x, 16384);
        FixedTest.assertNear(target.y, body.pos.y, 16384);

        // Every later bounce is slower than the one before, until the ball rests out of bounds.
        int speed = ball.speed;
        while (!ball.atRest) {
            now += 15;
            ball.update(now);
            assertTrue(ball.speed <= speed);
            speed = ball.speed;
            assertTrue("never came to rest", now < 20000);
        }
        assertTrue(Projectile.isOutOfBounds(body.pos));
    }

    @Test
    public void aBallCrossingTheCentreLineLowBouncesBack() {
        ball.speed = Fixed.toFixed(8);
        ball.velocity.x = 65536;
        ball.lastPos.x = -1000;
        body.pos.x = 1000;
        body.pos.z = 65536;
        ball.checkBounce(100);
        assertTrue(ball.launched);
        assertEquals(-65536, ball.velocity.x);
        assertEquals(65536, ball.speed);
        assertEquals(100, ball.startTime);
    }

    @Test
    public void aBallCrossingHighOrOnceLaunchedFliesOn() {
        ball.speed = Fixed.toFixed(8);
        ball.velocity.x = 65536;
        ball.lastPos.x = -1000;
        body.pos.x = 1000;
        body.pos.z = 146800;
        ball.checkBounce(100);
        assertFalse(ball.launched);
        body.pos.z = 0;
        ball.launched = true;
        ball.checkBounce(100);
        assertEquals(65536, ball.velocity.x);
        assertEquals(Fixed.toFixed(8), ball.speed);
    }
}
