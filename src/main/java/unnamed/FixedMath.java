/*
 * Trigonometry and arithmetic on longs in 32.32 fixed point, where 0x100000000 is 1.0. sin, cos,
 * sinCos and tan cut the angle down to one quadrant, run cordicCircular, then swap and negate its
 * x and y outputs by quadrant; atan, atan2, asin and acos end in cordicVectoring. Both CORDIC
 * routines and multiplyFull leave their results in shared static fields that every call
 * overwrites, and sinCos reads coordX and coordY straight after its own cordicCircular call, so
 * nothing may run between them. multiply and divide strip the signs, work on magnitudes through
 * multiplyRaw and reciprocal, and put the sign back.
 */
package unnamed;

// 32.32 fixed-point math; angles in radians.
public abstract class FixedMath {

	// atan(2^-i) scaled by 2^60
	private static final long[] circularTable = {
		905502432259640355L, 534549298976576474L, 282441168888798124L,
		143371547418228444L, 71963988336308046L, 36017075762092178L,
		18012932708689205L, 9007016009513623L, 4503576721087963L, 2251796950380270L,
		1125899548928887L, 562949908682075L, 281474971118250L, 140737487656277L,
		70368744090282L, 35184372077909L, 17592186043050L, 8796093022037L,
		4398046511082L, 2199023255549L, 1099511627775L, 549755813887L,
		274877906943L, 137438953471L, 68719476735L, 34359738367L, 17179869183L,
		8589934591L, 4294967295L, 2147483647L, 1073741823L, 536870911L,
		268435456
		};

	// atan(2^-i) scaled by 2^48
	private static final long[] vectoringTable = {
		221069929750888L, 130505199945453L, 68955363498241L, 35002819193903L,
		17569333089918L, 8793231387229L, 4397688649582L, 2198978517947L,
		1099506035421L, 549755114838L, 274877819562L, 137438942549L,
		68719475370L, 34359738197L, 17179869162L, 8589934589L, 4294967295L,
		2147483647L, 1073741823L, 536870911L, 268435455L, 134217727L,
		67108863L, 33554431L, 16777215L, 8388607L, 4194303L, 2097151L,
		1048575L, 524287L, 262143L, 131071L, 65536
		};

	// CORDIC state and the two halves of the last full product
	private static long
		coordX,
		coordY,
		angle,
		productHigh,
		productLow;

	// results of sinCos()
	public static long
		cosValue,
		sinValue;

	/**
	 * Rotation mode at 2^60 scale: each step turns (x, y) by plus or minus atan(2^-i), the sign
	 * chosen to drive the residual angle toward zero, so the vector ends turned by theta. After
	 * the table it keeps going with z halved each step, since atan(2^-i) is close to 2^-i at that
	 * size, until z reaches 0. Outputs are clamped to 0..1.0 and shifted by 28 back to 32.32;
	 * result picks x (0), y (1) or the residual angle.
	 */
	private static long cordicCircular(long val, long mode, long theta, int result) {

		coordX = val;
		coordY = mode;
		angle = theta;

		long z = 0, tmp_x, tmp_y;
		int i;
		for (i = 0; i < circularTable.length; i++) {
			tmp_x = coordX >> i;
			tmp_y = coordY >> i;
			z = circularTable[i];
			coordX -= angle >= 0 ? tmp_y : -tmp_y;
			coordY += angle >= 0 ? tmp_x : -tmp_x;
			angle -= angle >= 0 ? z : -z;
		}
		while (z > 0) {
			tmp_x = coordX >> i;
			tmp_y = coordY >> i;
			z >>= 1;
			coordX -= angle >= 0 ? tmp_y : -tmp_y;
			coordY += angle >= 0 ? tmp_x : -tmp_x;
			angle -= angle >= 0 ? z : -z;
			i++;
		}

		if (coordX >= 0x0FFFFFFFFFFFFFCFL) {
			coordX = 0x1000000000000000L;
		}
		if (coordY >= 0x0FFFFFFFFFFFFFCFL) {
			coordY = 0x1000000000000000L;
		}
		if (coordY < 0) {
			coordY = 0;
		}
		if (coordX < 0) {
			coordX = 0;
		}
		coordX = coordX >> 28;
		coordY = coordY >> 28;
		angle = angle >> 28;

		if (result == 0) {
			return coordX;
		}
		if (result == 1) {
			return coordY;
		}

		return angle;
	}

	/**
	 * Vectoring mode at 2^48 scale: each step turns the vector toward the x axis, the sign of y
	 * choosing the direction, and adds that step's angle to the accumulator, so starting from x =
	 * 1.0 and y = t the angle ends as atan(t). It uses the same tail loop, then clamps to 0..1.0
	 * and shifts by 16 back to 32.32.
	 */
	private static long cordicVectoring(long val, long mode, long theta, int result) {

		coordX = val;
		coordY = mode;
		angle = theta;

		long z = 0, tmp_x, tmp_y;
		int i;
		for (i = 0; i < vectoringTable.length; i++) {
			tmp_x = coordX >> i;
			tmp_y = coordY >> i;
			z = vectoringTable[i];
			final long validation = - coordY;
			coordX -= validation >= 0 ? tmp_y : -tmp_y;
			angle -= validation >= 0 ? z : -z;
			coordY += validation >= 0 ? tmp_x : -tmp_x;
		}
		while (z > 0) {
			tmp_x = coordX >> i;
			tmp_y = coordY >> i;
			z >>= 1;
			final long validation = - coordY;
			coordX -= validation >= 0 ? tmp_y : -tmp_y;
			angle -= validation >= 0 ? z : -z;
			coordY += validation >= 0 ? tmp_x : -tmp_x;
			i++;
		}

		if (coordX > 0x1000000000000L) coordX = 0x1000000000000L;
		if (coordY > 0x1000000000000L) coordY = 0x1000000000000L;
		if (coordX < 0) coordX = 0;
		if (coordY < 0) coordY = 0;
		coordX = coordX >> 16;
		coordY = coordY >> 16;
		angle = angle >> 16;

		if (result == 0) return coordX;

		if (result == 1) return coordY;

		return angle;
	}

	/**
	 * Masking the quotient's low 32 bits keeps its whole-turn count, rounded toward minus infinity
	 * for negative input, so mod is never below 0.
	 */
	public static long sin(final long val) {

		// remove whole turns, then split into quadrants
		final long mod = val - multiply(26986075409L, divide(val, 26986075409L) & 0xFFFFFFFF00000000L);
		// Quadrant index 0..3 comes from the integer part of mod over a quarter turn; theta is the
		// rest inside that quadrant, shifted by 28 into cordicCircular's 2^60 scale. Example: a
		// half turn (13493037704) leaves mod unchanged, gives value 2 and theta 0, and the result
		// is minus the y output at angle 0, which is 0.
		final long value = (divide(mod, 6746518852L) >> 32) % 4;
		final long theta = (mod - value * 6746518852L) << 28;

		// sin is read from the rotated vector: y in the first quadrant, x in the second, then the
		// same two negated.
		if (value == 0) return cordicCircular(700114967507363200L, 0, theta, 1);
		if (value == 1) return cordicCircular(700114967507363200L, 0, theta, 0);
		if (value == 2) return (-cordicCircular(700114967507363200L, 0, theta, 1));

		return (-cordicCircular(700114967507363200L, 0, theta, 0));
	}

	public static long cos(final long val) {

		final long mod = val - multiply(26986075409L, divide(val, 26986075409L) & 0xFFFFFFFF00000000L);
		final long value = (divide(mod, 6746518852L) >> 32) % 4;
		final long theta = (mod - value * 6746518852L) << 28;

		if (value == 0) return cordicCircular(700114967507363200L, 0, theta, 0);
		if (value == 1) return (-cordicCircular(700114967507363200L, 0, theta, 1));
		if (value == 2) return (-cordicCircular(700114967507363200L, 0, theta, 0));

		return cordicCircular(700114967507363200L, 0, theta, 1);
	}

	public static void sinCos(final long val) {

		final long mod = val - multiply(26986075409L, divide(val, 26986075409L) & 0xFFFFFFFF00000000L);
		final long value = (divide(mod, 6746518852L) >> 32) % 4;
		final long theta = (mod - value * 6746518852L) << 28;

		if (value == 0) {
			cosValue = cordicCircular(700114967507363200L, 0, theta, 0);
			// The second output is taken from the fields left by the same cordicCircular call, so
			// each quadrant costs one rotation, not two.
			sinValue = coordY;
		} else if (value == 1) {
			cosValue = (-cordicCircular(700114967507363200L, 0, theta, 1));
			sinValue = coordX;
		} else if (value == 2) {
			cosValue = (-cordicCircular(700114967507363200L, 0, theta, 0));
			sinValue = (-coordY);
		} else {
			cosValue = cordicCircular(700114967507363200L, 0, theta, 1);
			sinValue = (-coordX);
		}
	}

	public static long tan(final long val) {

		final long mod = val - multiply(26986075409L, divide(val, 26986075409L) & 0xFFFFFFFF00000000L);
		final long value = (divide(mod, 6746518852L) >> 32) % 4;
		final long theta = (mod - value * 6746518852L) << 28;

		cordicCircular(700114967507363200L, 0, theta, 0);

		// tan is y/x in quadrants 0 and 2 and -x/y in 1 and 3; at theta 0 in quadrant 1, y is 0
		// and divide's zero rule makes the result -Long.MAX_VALUE.
		if (value == 0 || value == 2) return divide(coordY, coordX);

		return (-divide(coordX, coordY));
	}

	public static long asin(final long val) {

		if (val == 0) return 0;

		// Inputs outside -1.0..1.0 come back unchanged.
		if (val > 0x100000000L || val < -0x100000000L) return val;

		// At ±1.0 the root below is 0, so the result is a quarter turn either way.
		if (val == 0x100000000L || val == -0x100000000L) return val < 0 ? -6746518852L : 6746518852L;

		// Uses asin(v) = atan(v / sqrt(1 - v²)); acos below is a quarter turn minus asin.
		return 6746518852L - (6746518852L - atan(divide(val, sqrtFixed(0x100000000L - multiply(val, val)))));
	}

	public static long acos(final long val) {

		if (val > 0x100000000L || val < -0x100000000L) return val;

		return 6746518852L - asin(val);
	}

	public static long atan(final long val) {

		if (val == 0) return 0;

		// Shifting by 16 moves the 32.32 ratio into the 2^48 scale where x = 0x1000000000000 is
		// 1.0; atan is odd, so negatives reuse the positive path.
		if (val < 0) return -cordicVectoring(0x1000000000000L, (-val) << 16, 0, 2);

		return cordicVectoring(0x1000000000000L, val << 16, 0, 2);
	}

	public static long atan2(final long valY, final long valX) {

		if (valX == 0) {
			if (valY < 0) return (-6746518852L);
			if (valY == 0) return 0;
			return 6746518852L;
		}
		if (valY == 0) {
			if (valX < 0) return 13493037704L;
			return 0;
		}
		// The signs of the ratio and of y fix the quadrant. Example: y = 1.0, x = -1.0 gives ratio
		// -1.0 with y > 0, so the result is a half turn minus atan(1.0), three eighths of a turn.
		final long proportion = divide(valY, valX);

		if (proportion < 0) {
			final long proportion1 = (-proportion) << 16;
			if (valY > 0) return 13493037704L - cordicVectoring(0x1000000000000L, proportion1, 0, 2);
			return (-cordicVectoring(0x1000000000000L, proportion1, 0, 2));
		}
		final long proportion1 = proportion << 16;
		long angle = cordicVectoring(0x1000000000000L, proportion1, 0, 2);
		if (valY < 0) angle = (-13493037704L + angle);
		return angle;
	}

	public static long sqrtFixed(final long N) {

		// Newton's method for sqrt(N), starting at (N + 1.0) / 2 and taking a fixed 16 steps. For
		// N = 4.0: 2.5, then 2.05, then about 2.0006, then 2.0.
		long T0 = (N + 0x100000000L) >> 1;

		for (int i = 0; i < 16; i++) {
			T0 =  (T0 + divide(N, T0)) >> 1;
		}

		return T0;
	}

	public static long multiply(long valA, long valB) {

		final boolean valANegative = valA < 0;
		final boolean valBNegative = valB < 0;
		if (valANegative) valA = -valA;
		if (valBNegative) valB = -valB;
		long product = multiplyRaw(valA, valB);
		if (valANegative && !valBNegative || !valANegative && valBNegative) product = (-product);
		return product;
	}

	private static long multiplyRaw(final long valA, final long valB) {

		long product;

		/**
		 * both operands below 2^32: plain long multiplication,
		 * rounded on the dropped fraction bits.
		 */
		if (valA < 0x100000000L && valB < 0x100000000L) {
			// Two magnitudes under 1.0 keep the raw product below 2^64, but it can pass the signed
			// range, so the mask after the shift restores the unsigned high half; bit 31 is half
			// the last kept bit and rounds up. Example: 0.5 times 0.5 is 2^62, shifted by 32 gives
			// 2^30, i.e. 0.25.
			final long tmpProduct = valA * valB;
			product = (tmpProduct >> 32) & 0x0FFFFFFFFL;
			if ((tmpProduct & 0x080000000L) != 0) product += 1;

		/**
		 * otherwise take the middle 64 bits of the full product.
		 */
		} else {

			multiplyFull(valA, valB);

			// Bits 32 to 95 of the 128-bit product form the 32.32 result, rounded on bit 31 of
			// productLow.
			final long tmpProductHigh = (productLow >> 32);
			product = tmpProductHigh & 0x0FFFFFFFFL
					| (productHigh & 0x0FFFFFFFFL) << 32;

			if ((productLow & 0x080000000L) != 0) product += 1;

		}

		return product;
	}

	/**
	 * Full product of two 64-bit values from 32-bit halves;
	 * the low 64 bits go to productLow, the rest to productHigh.
	 */
	private static void multiplyFull(final long originalA, final long originalB) {

		final long 	a0 = originalA & 0x0FFFFFFFFL;
		final long 	a1 = originalA >> 32;
		final long 	b0 = originalB & 0x0FFFFFFFFL;
		final long 	b1 = originalB >> 32;

		// Schoolbook product of 32-bit halves: the two cross terms sum into the middle word, and
		// the carries out of the low and middle words are added into productHigh.
		final long 	tmpProductLow = a0 * b0;
		final long 	tmpProductLow0 = tmpProductLow & 0x0FFFFFFFFL;

		final long 	tmpProductHigh = a1 * b0 + a0 * b1
				+ ((tmpProductLow >> 32) & 0x0FFFFFFFFL);

		final long tmpLow0 = tmpProductHigh & 0x0FFFFFFFFL;

		productLow = (tmpLow0 << 32) | tmpProductLow0;
		productHigh = a1 * b1 + ((tmpProductHigh >> 32) & 0x0FFFFFFFFL)
				+ ((tmpLow0 >> 32) & 0x0FFFFFFFFL);

	}

	public static long divide(final long valA, final long valB) {

		// division by zero yields the largest possible long
		if (valB == 0) return Long.MAX_VALUE;

		final boolean valANegative = valA < 0;
		final boolean valBNegative = valB < 0;
		long valA1 = valANegative ? -valA : valA;
		long valB1 = valBNegative ? -valB : valB;
		long quotient;

		/**
		 * dividend fits in 31 bits: shift it up and divide directly.
		 */
		if ((valA1 & 0x0FFFFFFFF80000000L) == 0) {
			// A dividend under 2^31 can be shifted left by 32 without leaving the signed range.
			// Example: 0.25 / 0.5 is 2^62 / 2^31 = 2^31, i.e. 0.5.
			quotient = (valA1 << 32) / valB1;

		/**
		 * otherwise multiply with the reciprocal of the divisor.
		 */
		} else {
			quotient = multiplyRaw(valA1, reciprocal(valB1));
		}
		if (valANegative && !valBNegative ||
				!valANegative && valBNegative) quotient = -quotient;
		return quotient;
	}

	/**
	 * Reciprocal of a 32.32 value: an initial estimate
	 * refined by one Newton step.
	 */
	private static long reciprocal(final long n) {

		// Divisors of at most 2 raw units return Long.MAX_VALUE.
		if (n <= 2) return Long.MAX_VALUE;

		// result will be the reciprocal
		long r;
		// Long.MIN_VALUE / n doubled is -2^64 / n, whose magnitude is 1.0 / n in 32.32; the step r
		// times (2.0 - n times r) below then refines it.
		r = (Long.MIN_VALUE / n) << 1;

		// make the estimate positive
		if (r < 0) r = -r;

		return multiplyRaw(r, 0x200000000L - multiplyRaw(n, r));

	}

}
