/**
 * 16.16 fixed point: 65536 is 1.0. Angles run 1024 to the full circle, so 256 is a right angle.
 */
public class Fixed {

	/** Half pi in the 65536 scale. */
	static final int HALF_PI = 102944;

	public static int toFixed(int i) {
		return i << 16;
	}

	public static int fromInt(int i) {
		return toFixed(i);
	}

	public static int toInt(int f) {
		return f >> 16;
	}

	public static int mul(int a, int b) {
		// The product is taken in long so it cannot overflow before the shift: 2.0 * 3.0 is 131072
		// * 196608, and shifting right by 16 gives 393216, which is 6.0.
		return (int) (((long) a * b) >> 16);
	}

	public static int multiply(int a, int b) {
		return mul(a, b);
	}

	/**
	 * Division by 0 throws ArithmeticException, as Java's division does.
	 */
	public static int div(int a, int b) {
		// The dividend is shifted first so the quotient stays in the 65536 scale: (65536 << 16) /
		// 131072 is 32768, which is 0.5.
		return (int) (((long) a << 16) / b);
	}

	public static int divide(int a, int b) {
		return div(a, b);
	}

	/**
	 * Square root in the 65536 scale; 0 for a value at or below 0.
	 */
	public static int sqrt(int f) {
		if (f <= 0) {
			return 0;
		}
		// sqrt(f / 65536) * 65536 equals sqrt(f * 65536), so the integer root is already scaled.
		// For 16.0, n is 2^36 and the root is 262144, which is 4.0.
		long n = (long) f << 16;
		long root = 0;
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	public static int sin(int angle) {
		angle &= 1023;
		int quarter = angle >> 8;
		int step = angle & 255;
		// The second and fourth quarters mirror the first; the third and fourth are negative.
		if ((quarter & 1) != 0) {
			step = 256 - step;
		}
		int x = (step * HALF_PI) >> 8;
		int x2 = mul(x, x);
		// Taylor series to x^9, which is within one unit of the 65536 scale up to half pi.
		int term = x;
		int sum = x;
		for (int n = 2; n <= 8; n += 2) {
			term = -mul(term, x2) / (n * (n + 1));
			sum += term;
		}
		if (sum > 65536) {
			sum = 65536;
		}
		return quarter < 2 ? sum : -sum;
	}

	public static int cos(int angle) {
		return sin(angle + 256);
	}

	public static int tan(int angle) {
		// cos is 0 at angles 256 and 768, so there this throws ArithmeticException.
		return div(sin(angle), cos(angle));
	}
}
