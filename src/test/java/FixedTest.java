/*
 * Checks the 16.16 helpers of Fixed: products and quotients stay in the 65536 scale, division by 0
 * throws, sqrt returns roots in the same scale, and sin, cos and tan take angles of 1024 to the
 * circle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedTest {

    @Test
    public void productsAndQuotientsKeepTheScale() {
        assertEquals(Fixed.toFixed(6), Fixed.mul(Fixed.toFixed(2), Fixed.toFixed(3)));
        // -1.0 times 1.5 (98304) gives -1.5, which is -98304.
        assertEquals(-98304, Fixed.multiply(-65536, 98304));
        assertEquals(32768, Fixed.div(Fixed.toFixed(1), Fixed.toFixed(2)));
        assertEquals(Fixed.toFixed(-3), Fixed.divide(Fixed.toFixed(9), Fixed.toFixed(-3)));
        // 7.0 plus 65535 is just under 8.0, and the shift in toInt truncates it to 7; for
        // negatives the shift rounds down, so -1 >> 16 stays -1.
        assertEquals(7, Fixed.toInt(Fixed.fromInt(7) + 65535));
        assertEquals(-1, Fixed.toInt(-1));
    }

    @Test(expected = ArithmeticException.class)
    public void divisionByZeroThrows() {
        Fixed.div(Fixed.toFixed(1), 0);
    }

    @Test
    public void rootsInTheFixedScale() {
        assertEquals(Fixed.toFixed(4), Fixed.sqrt(Fixed.toFixed(16)));
        // The root of 2 is 1.41421, which is 92681.9 in the 65536 scale, and the bit-by-bit root
        // truncates it to 92681; 16384 is 0.25, whose root 0.5 is 32768.
        assertEquals(92681, Fixed.sqrt(Fixed.toFixed(2)));
        assertEquals(32768, Fixed.sqrt(16384));
        assertEquals(0, Fixed.sqrt(0));
        assertEquals(0, Fixed.sqrt(-Fixed.toFixed(4)));
    }

    @Test
    public void anglesRun1024ToTheCircle() {
        assertEquals(0, Fixed.sin(0));
        assertEquals(65536, Fixed.sin(256));
        assertEquals(0, Fixed.sin(512));
        assertEquals(-65536, Fixed.sin(768));
        assertEquals(65536, Fixed.cos(0));
        assertEquals(-65536, Fixed.cos(512));
        assertEquals(0, Fixed.cos(256));
        assertEquals(Fixed.sin(100), Fixed.sin(100 + 1024));
        // 128 is an eighth of the circle, 45 degrees: 0.70711 times 65536 is 46341; 64 is 22.5
        // degrees: 0.38268 times 65536 is 25080.
        assertNear(46341, Fixed.sin(128), 2);
        assertNear(25080, Fixed.sin(64), 2);
        assertNear(-46341, Fixed.cos(384), 2);
        assertNear(65536, Fixed.tan(128), 4);
        // 192 is 67.5 degrees, whose tangent 2.41421 is 158217; tan divides two rounded values, so
        // it gets a wider tolerance.
        assertNear(158217, Fixed.tan(192), 8);
        assertNear(-65536, Fixed.tan(-128), 4);
    }

    /**
     * Passes when actual lies within `within` units of expected on either side.
     */
    static void assertNear(int expected, int actual, int within) {
        assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= within);
    }
}
