import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectileTest {

    Animator body = new Animator(null);
    Projectile ball = new Projectile(body);

    @Test
    public void launchToBringsTheBallDownNearItsTargetAndItBouncesToAStop() {
        body.pos.x = Fixed.toFixed(-6);
        body.pos.y = Fixed.toFixed(4);
        body.pos.z = Fixed.toFixed(2);
        Vector3 target = new Vector3(Fixed.toFixed(5), Fixed.toFixed(6), 0);
        ball.launchTo(target, 184, 0, null);
        int launchSpeed = ball.speed;
        long now = 0;
        while (!ball.hasLanded) {
            // Update times advance in 15 ms steps.
            now += 15;
            ball.update(now);
            assertTrue("still flying after " + now + " ms", now < 10000);
        }
        assertEquals(0, body.pos.z);
        // The ball must land within a quarter unit of the target on each axis.
        FixedTest.assertNear(target.x, body.pos.x, 16384);
        FixedTest.assertNear(target.y, body.pos.y, 16384);
        // The bounce keeps a quarter of the speed the ball lands with: the launch speed plus the
        // fall of 2 units, v * v + 2 * g * 2.
        double landing = Math.sqrt(Math.pow(launchSpeed / 65536.0, 2) + 2 * 9.81 * 2);
        // 6554 is a tolerance of about 0.1 units.
        FixedTest.assertNear((int) (landing / 4 * 65536), ball.speed, 6554);

        // Every later bounce is slower than the one before, until the ball stops in the court.
        int speed = ball.speed;
        while (ball.speed != 0) {
            now += 15;
            ball.update(now);
            assertTrue(ball.speed <= speed);
            speed = ball.speed;
            assertTrue("never stopped", now < 20000);
        }
        assertFalse(Projectile.isOutOfBounds(body.pos));
    }

    @Test
    public void onlyALowFirstCrossingOfTheCentreLineBouncesBack() {
        // At z of about 2.24, the ball passes the centre line with no change.
        cross(146800, false);
        assertFalse(ball.launched);
        assertEquals(65536, ball.velocity.x);
        // A ball already launched passes as well, even when low.
        cross(65536, true);
        assertEquals(65536, ball.velocity.x);
        assertEquals(Fixed.toFixed(8), ball.speed);

        // A low first crossing reverses velocity.x, sets speed to 1.0 and launched to true, and
        // restarts the flight at time 100.
        cross(65536, false);
        assertTrue(ball.launched);
        assertEquals(-65536, ball.velocity.x);
        assertEquals(65536, ball.speed);
        assertEquals(100, ball.startTime);
    }

    /** Moves the ball across x = 0 at height z and lets checkBounce see it. */
    void cross(int z, boolean launched) {
        ball.speed = Fixed.toFixed(8);
        ball.velocity.x = 65536;
        ball.launched = launched;
        // lastPos.x and pos.x straddle x = 0, which counts as a crossing.
        ball.lastPos.x = -1000;
        body.pos.x = 1000;
        body.pos.z = z;
        ball.checkBounce(100);
    }
}
