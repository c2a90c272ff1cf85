/*
 * Computes, from a time and a packed longitude and latitude, a set of 32.32 fixed-point degree
 * values and writes them into two caller-supplied arrays: body positions, the angles from
 * computeAngles, a phase angle and percentage, and twelve house cusps. compute stores the arrays,
 * mode and message flag in static fields, decodes the coordinates and runs calculate. calculate
 * derives sidereal time, obliquity and latitude terms first, then the angles, then the cusps, then
 * the orbital positions, the Moon and the phase, with progress text between stages when messages
 * are on. Every intermediate lives in static fields shared by these steps, so each call overwrites
 * the last and the steps depend on calculate's order. isWithinLimit, isAspect, formatDms and
 * findSectorIndex work only on their arguments and the constant tables.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

// All angles are 32.32 fixed point: 1546188226560 is 360 degrees, 26986075409 is 2*pi,
// 74961320 converts degrees to radians and 246083499207 converts radians to degrees.
public final class PlanetPositions {
	/**
	 * Per-body radius scale in 32.32, indexed like the term tables below; computeBodyLongitude
	 * multiplies it by 1 - e*cos(E). Row 0 is just over 1.0.
	 */
	public static final long[] semiMajorAxes = new long[]{
		4294967854L, 1662573250L, 3106687284L, 6544198719L, 22344829350L, 41037338771L,
		82541282789L, 129319618446L, 169726112421L, 222135708549L};
	/**
	 * Each row holds the constant, linear and quadratic coefficients of a polynomial in
	 * julianCenturies, in 32.32 degrees, and the row index is the body index given to
	 * computeBodyLongitude. The eccentricity, perihelion, node and inclination tables share this
	 * layout. Rows 4 and 5 also feed the correction angles set in computePlanets.
	 */
	public static final long[][] meanAnomalyTerms = new long[][]{{1539642009206L, 154614741578075L, -644245L},
		{439286592155L, 641979563575869L, 0L}, {913123876924L, 251332053984241L, 5540507L},
		{1372367893613L, 82205066307567L, 773094L}, {967777808212L, 13033902979332L, -3092376L},
		{753621676452L, 5246523614030L, -2147483L}, {312024305992L, 1839874267739L, 343597L},
		{162051993706L, 938284310740L, -300647L}, {987615789706L, 622396853463L, 0L},
		{1119912722432L, 416162187585L, 0L}};
	/**
	 * Same polynomial form, but the result is a fraction of 1.0 (0x100000000) and is used without
	 * wrapping or conversion to radians.
	 */
	public static final long[][] eccentricityTerms = new long[][]{{71944997L, -176093L, 0L}, {883105405L, 85899L, 0L},
		{29291676L, -171798L, 0L}, {400763398L, 386547L, 0L}, {207575769L, 687194L, 0L},
		{240045722L, -1503238L, 0L}, {199045964L, -128849L, 0L}, {38641820L, 0L, 0L}, {1067900668L, 0L, 0L},
		{232787227L, 0L, 0L}};
	public static final long[][] perihelionTerms = new long[][]{{434740154523L, 7383821875L, 1932735L},
		{123496415887L, 1590340490L, 515396L}, {233578317469L, 2182659430L, -5970004L},
		{1225920074439L, 4594627164L, 558345L}, {1173718097031L, 2574532246L, 3006477L},
		{1453020808132L, 4660984408L, 4209067L}, {421214099918L, 4233849911L, -4595615L},
		{1185608413342L, 1398613150L, 601295L}, {487570657446L, 0L, 0L}, {1272169313075L, 0L, 0L}};
	public static final long[][] nodeTerms = new long[][]{{0L, 0L, 0L},
		{202490270439L, 5090395239L, 730144L}, {325471118452L, 3864826321L, 1760936L},
		{209536164288L, 3311376835L, 0L}, {427106064903L, 4340193301L, 1503238L},
		{484431036353L, 3750343968L, -644245L}, {315581741504L, 2141771341L, 5626407L},
		{561272167396L, 4719911360L, 1069446L}, {467955756553L, 5995817294L, 1331439L},
		{456855671275L, 5970004541L, 0L}};
	/**
	 * Row 0 here and in nodeTerms is all zero, so body 0 has zero inclination and its z coordinate
	 * comes out zero.
	 */
	public static final long[][] inclinationTerms = new long[][]{{0L, 0L, 0L}, {30077140577L, 7988639L, -42949L},
		{14575529864L, 4294967L, 0L}, {7947106836L, -2920577L, 42949L}, {5620995498L, -24464133L, 0L},
		{10705291884L, -16836271L, -85899L}, {3317690437L, 2705829L, 171798L}, {7641777611L, -40973988L, 0L},
		{73644859331L, 0L, 0L}, {6786048327L, 0L, 0L}};
	private static final char[] calculatingText = new char[]{'C', 'a', 'l', 'c', 'u', 'l', 'a', 't', 'i', 'n',
		'g'};
	/**
	 * Twelve names, indexed by the sign index that formatDms returns.
	 */
	public static final char[][] signNames = new char[][]{{'A', 'r', 'i', 'e', 's'}, {'T', 'a', 'u', 'r', 'u', 's'},
		{'G', 'e', 'm', 'i', 'n', 'i'}, {'C', 'a', 'n', 'c', 'e', 'r'}, {'L', 'e', 'o'}, {'V', 'i', 'r', 'g', 'o'},
		{'L', 'i', 'b', 'r', 'a'}, {'S', 'c', 'o', 'r', 'p', 'i', 'o'},
		{'S', 'a', 'g', 'i', 't', 't', 'a', 'r', 'i', 'u', 's'}, {'C', 'a', 'p', 'r', 'i', 'c', 'o', 'r', 'n'},
		{'A', 'q', 'u', 'a', 'r', 'i', 'u', 's'}, {'P', 'i', 's', 'c', 'e', 's'}};
	/**
	 * Labels for the progress messenger: 10, 11, 14 and 0 mark the stages, 0 to 8 follow each body
	 * in the planet loop, and 9 marks the end.
	 */
	public static final char[][] bodyNames = new char[][]{{'S', 'u', 'n'}, {'M', 'o', 'o', 'n'},
		{'M', 'e', 'r', 'c', 'u', 'r', 'y'}, {'V', 'e', 'n', 'u', 's'}, {'M', 'a', 'r', 's'},
		{'J', 'u', 'p', 'i', 't', 'e', 'r'}, {'S', 'a', 't', 'u', 'r', 'n'}, {'U', 'r', 'a', 'n', 'u', 's'},
		{'N', 'e', 'p', 't', 'u', 'n', 'e'}, {'P', 'l', 'u', 't', 'o'}, {'A', 's', 'c', 'e', 'n', 'd', 'a', 'n', 't'},
		{'M', 'i', 'd', 'h', 'e', 'a', 'v', 'e', 'n'}, {'D', 'e', 's', 'c', 'e', 'n', 'd', 'a', 'n', 't'},
		{'I', 'm', 'u', 'm', ' ', 'C', 'o', 'e', 'l', 'i'}, {'H', 'o', 'u', 's', 'e', 's'}};
	/**
	 * Eleven names parallel to aspectAngles by index; aspectPhrases covers only the first five.
	 */
	public static final char[][] aspectNames = new char[][]{{'C', 'o', 'n', 'j', 'u', 'n', 'c', 't', 'i', 'o', 'n'},
		{'O', 'p', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n'}, {'T', 'r', 'i', 'n', 'e'},
		{'S', 'q', 'u', 'a', 'r', 'e'}, {'S', 'e', 'x', 't', 'i', 'l', 'e'},
		{'Q', 'u', 'i', 'n', 'c', 'u', 'n', 'x'}, {'S', 'e', 'm', 'i', '-', 's', 'q', 'u', 'a', 'r', 'e'},
		{'S', 'e', 's', 'q', 'u', 'i', 'q', 'u', 'a', 'd', 'r', 'a', 't', 'e'},
		{'S', 'e', 'm', 'i', '-', 's', 'e', 'x', 't', 'i', 'l', 'e'}, {'Q', 'u', 'i', 'n', 't', 'i', 'l', 'e'},
		{'B', 'i', 'q', 'u', 'i', 'n', 't', 'i', 'l', 'e'}};
	public static final char[][] aspectPhrases = new char[][]{{' ', 'c', 'o', 'n', 'j', 'u', 'n', 'c', 't', ' '},
		{' ', 'o', 'p', 'p', 'o', 's', 'e', 'd', ' '}, {' ', 't', 'r', 'i', 'n', 'e', ' '},
		{' ', 's', 'q', 'u', 'a', 'r', 'e', ' '}, {' ', 's', 'e', 'x', 't', 'i', 'l', 'e', ' '}};
	public static final char[][] elementNames = new char[][]{{'F', 'i', 'r', 'e'}, {'E', 'a', 'r', 't', 'h'},
		{'A', 'i', 'r'}, {'W', 'a', 't', 'e', 'r'}};
	public static final char[][] modalityNames = new char[][]{{'C', 'a', 'r', 'd', 'i', 'n', 'a', 'l'},
		{'F', 'i', 'x', 'e', 'd'}, {'M', 'u', 't', 'a', 'b', 'l', 'e'}};
	/**
	 * Whole degrees; isAspect shifts the chosen entry left 32 bits to bring it into 32.32.
	 */
	public static final int[] aspectAngles = new int[]{
		0, 180, 120, 90, 60, 150, 45, 135, 30, 72, 144};
	/**
	 * Set by computePlanets and read by computeBodyLongitude and computeMoonLongitude.
	 */
	private static long julianCenturies;
	private static long centurySquared;
	/**
	 * Row 4 and row 5 mean anomalies in radians, not wrapped, with their doubles kept for the
	 * periodic corrections in computeBodyLongitude.
	 */
	private static long jupiterAnomaly;
	private static long doubleJupiterAnomaly;
	private static long saturnAnomaly;
	private static long doubleSaturnAnomaly;
	/**
	 * Body 0's rectangular coordinates. Every later body is measured from this point, so body 0
	 * has to be computed first in each run.
	 */
	private static long earthX;
	private static long earthY;
	private static long earthZ;
	private static boolean showMessages;
	/**
	 * House method for computeHouseSystem; calculate may lower it to 0 at high latitudes.
	 */
	private static byte houseSystem;
	/**
	 * Radians in 0 to 2*pi. Its sine and cosine are cached because FixedMath.sinCos leaves results
	 * in shared fields that the next call replaces.
	 */
	private static long siderealTime;
	private static long sinSiderealTime;
	private static long cosSiderealTime;
	private static long obliquity;
	private static long sinObliquity;
	private static long cosObliquity;
	private static long tanObliquity;
	/**
	 * tan(obliquity) times tan(latitude), the factor that iterateCusp and computeKochHouses both
	 * read.
	 */
	private static long tanProduct;
	private static long latitudeAngle;
	private static long tanLatitude;
	/**
	 * Caller's arrays, filled in place: bodyPositions is written up to slot 14 and houseCusps up
	 * to slot 11.
	 */
	private static long[] bodyPositions;
	private static long[] houseCusps;

	// Unpacks degrees (bits 16-23), minutes (bits 8-15) and seconds (bits 0-6); bit 7 or a negative code flips the sign.
	private static final long decodeDms(int code) {
		// For 10 degrees 30 minutes 0 seconds (0x0A1E00), seconds add 0, the minutes field shifted
		// by 24 is 30.0 and the outer division makes it 0.5, and the degrees field adds 10.0, so
		// the result is 10.5 in 32.32.
		long result = ((((long) (code & 0x7f) << 32) / 60L + ((long) (code & 0xff00) << 24)) / 60L)
			+ ((long) (code & 0xff0000) << 16);
		if ((code & 0x80) != 0 || code < 0) {
			result = -result;
		}
		return result;
	}

	/**
	 * The arrays are kept by reference, mode selects the house method, and messages enables
	 * progress output through NAM_Midlet.msger.
	 */
	public static final void compute(ItemList list, long millis, int longitudeDms, int latitudeDms, byte mode,
		long[] bodies, long[] cusps, boolean messages) {
		bodyPositions = bodies;
		houseCusps = cusps;
		houseSystem = mode;
		showMessages = messages;
		long longitude = decodeDms(longitudeDms);
		long latitude = decodeDms(latitudeDms);
		// Every later polynomial is built from this value, usually divided by 36525.
		long packedTime = MainCanvas.millisToPackedDate(millis);
		if (showMessages) {
			NAM_Midlet.msger.showProgress(list, calculatingText, bodyNames[10], null, (short) 14, 0L, 2000L, 0L, false);
		}
		calculate(packedTime, latitude, longitude);
	}

	/**
	 * The trig values set at the top feed computeAngles, whose slots 10 and 11 seed the house
	 * methods, and computePlanets must come before the Moon and phase steps.
	 */
	private static final void calculate(long time, long latitude, long longitude) {
		// Sidereal angle in 32.32 degrees: a constant, a multiple of the time and the decoded
		// longitude.
		siderealTime = 1204569183715L + FixedMath.multiply(1550421549763L, time) + longitude;
		// Wraps into 0-360 before converting to radians. The mask clears the fraction bits of the
		// turn count, which floors it: for -10 degrees the quotient is about -0.028 turns, the
		// mask gives -1, and the result is -10 + 360 = 350.
		siderealTime = FixedMath.multiply(siderealTime - (siderealTime / 360L & ~0xffffffffL) * 360L, 74961320L);
		// The sine and cosine are copied at once, before the next sinCos call overwrites
		// FixedMath.sinValue and cosValue.
		FixedMath.sinCos(siderealTime);
		sinSiderealTime = FixedMath.sinValue;
		cosSiderealTime = FixedMath.cosValue;
		// A linear function of time/36525, already in radians since it goes to sinCos without
		// conversion.
		obliquity = 1757041056L - FixedMath.multiply(974528L, time / 36525L);
		FixedMath.sinCos(obliquity);
		sinObliquity = FixedMath.sinValue;
		cosObliquity = FixedMath.cosValue;
		// The same one-unit nudge applies to tanObliquity, which feeds tanProduct.
		tanObliquity = FixedMath.tan(obliquity != 0L ? obliquity : 1L);
		// Degrees to radians; this angle sets tanLatitude and so tanProduct.
		latitudeAngle = FixedMath.multiply(latitude, 74961320L);
		// tanLatitude later divides sinObliquity in computeAngles, so a zero angle is nudged to one
		// unit (2^-32 radian) to keep the tangent nonzero.
		tanLatitude = FixedMath.tan(latitudeAngle != 0L ? latitudeAngle : 1L);
		// Needs both tangents, so it must follow the two lines that set them.
		tanProduct = FixedMath.multiply(tanObliquity, tanLatitude);
		computeAngles();
		if (showMessages) {
			NAM_Midlet.msger.updateText(bodyNames[14], null);
		}
		// Any mode above 1 falls back to 0 when the latitude is beyond 285615325184, which is 66.5
		// degrees in 32.32, in either direction; isWithinLimit applies the same test.
		if (houseSystem > 1 && (latitude > 285615325184L || latitude < -285615325184L)) {
			houseSystem = 0;
		}
		computeHouseSystem();
		if (showMessages) {
			NAM_Midlet.msger.updateText(bodyNames[0], null);
		}
		// This sets julianCenturies, which computeMoonLongitude reads, so it must run before the
		// next line. It also leaves body 0's longitude in slot 1, which the Moon then overwrites.
		computePlanets(time);
		bodyPositions[1] = computeMoonLongitude();
		// Writes slots 13 and 14.
		computeMoonPhase(time);
		if (showMessages) {
			NAM_Midlet.msger.updateText(bodyNames[9], null);
		}
	}

	/**
	 * Each angle comes from atan2, is moved into 0 to 2*pi by adding 2*pi when negative, and is
	 * stored in degrees.
	 */
	private static final void computeAngles() {
		long midheaven;
		if ((midheaven = FixedMath.atan2(sinSiderealTime, FixedMath.multiply(cosSiderealTime, cosObliquity))) < 0L) {
			midheaven += 26986075409L;
		}
		bodyPositions[11] = FixedMath.multiply(midheaven, 246083499207L);
		long ascendant;
		// Slot 10 uses the latitude tangent term, so unlike slot 11 it depends on the place's
		// latitude.
		if ((ascendant = FixedMath.atan2(cosSiderealTime, -(FixedMath.multiply(sinObliquity, tanLatitude) + FixedMath.multiply(cosObliquity, sinSiderealTime)))) < 0L) {
			ascendant += 26986075409L;
		}
		bodyPositions[10] = FixedMath.multiply(ascendant, 246083499207L);
		if (showMessages) {
			NAM_Midlet.msger.updateText(bodyNames[11], null);
		}
		long angleC;
		// Same pattern with sidereal time advanced by pi (13493037704).
		if ((angleC = FixedMath.atan2(FixedMath.cos(siderealTime + 13493037704L),
			FixedMath.multiply(-FixedMath.sin(siderealTime + 13493037704L), cosObliquity)
				- FixedMath.divide(sinObliquity, tanLatitude))) < 0L) {
			angleC += 26986075409L;
		}
		bodyPositions[12] = FixedMath.multiply(angleC, 246083499207L);
	}

	/**
	 * Sets the century terms and the row 4 and row 5 anomalies that the per-body corrections read,
	 * then fills slots 1 to 9 with bodies 0 to 8.
	 */
	private static final void computePlanets(long time) {
		julianCenturies = time / 36525L;
		// The added 1.0 makes the polynomials' variable time/36525 + 1; computeMoonPhase uses
		// time/36525 without it.
		julianCenturies += 4294967296L;
		centurySquared = FixedMath.multiply(julianCenturies, julianCenturies);
		jupiterAnomaly = PlanetPositions.meanAnomalyTerms[4][0]
			+ FixedMath.multiply(PlanetPositions.meanAnomalyTerms[4][1], julianCenturies)
			+ FixedMath.multiply(PlanetPositions.meanAnomalyTerms[4][2], centurySquared);
		// Not wrapped, since later code only takes sines and cosines of these angles and their
		// sums.
		jupiterAnomaly = FixedMath.multiply(jupiterAnomaly, 74961320L);
		doubleJupiterAnomaly = jupiterAnomaly + jupiterAnomaly;
		saturnAnomaly = PlanetPositions.meanAnomalyTerms[5][0]
			+ FixedMath.multiply(PlanetPositions.meanAnomalyTerms[5][1], julianCenturies)
			+ FixedMath.multiply(PlanetPositions.meanAnomalyTerms[5][2], centurySquared);
		saturnAnomaly = FixedMath.multiply(saturnAnomaly, 74961320L);
		doubleSaturnAnomaly = saturnAnomaly + saturnAnomaly;
		int index = 0;
		// Body 0 must come first because it sets earthX, earthY and earthZ for bodies 1 to 8.
		do {
			bodyPositions[index + 1] = computeBodyLongitude(index);
			if (showMessages) {
				NAM_Midlet.msger.updateText(bodyNames[index], null);
			}
		} while (++index < 9);
		// Slot 0 copies body 0's result before calculate overwrites slot 1 with the Moon.
		bodyPositions[0] = bodyPositions[1];
	}

	/**
	 * Returns a 32.32 longitude in 0-360 for one row of the element tables. It solves for the
	 * eccentric anomaly, rotates the orbit radius into x, y and z with the node, perihelion and
	 * inclination, and adds extra terms for bodies 4 to 6. Body 0 stores its coordinates and
	 * returns its own direction reversed, while every other body returns the direction from body
	 * 0's point.
	 */
	private static final long computeBodyLongitude(int body) {
		long rawAnomaly;
		// Each angle polynomial here and below is wrapped into 0-360 by the floor-by-mask step
		// used for sidereal time, then converted to radians.
		long meanAnomaly = FixedMath.multiply((rawAnomaly = PlanetPositions.meanAnomalyTerms[body][0]
			+ FixedMath.multiply(PlanetPositions.meanAnomalyTerms[body][1], julianCenturies)
			+ FixedMath.multiply(PlanetPositions.meanAnomalyTerms[body][2], centurySquared))
			- (rawAnomaly / 360L & ~0xffffffffL) * 360L, 74961320L);
		long eccentricity = PlanetPositions.eccentricityTerms[body][0] + FixedMath.multiply(PlanetPositions.eccentricityTerms[body][1], julianCenturies)
			+ FixedMath.multiply(PlanetPositions.eccentricityTerms[body][2], centurySquared);
		long eccentricAnomaly = meanAnomaly;
		int i = 0;
		// Solves x = meanAnomaly + eccentricity*sin(x) with exactly ten substitutions and no
		// convergence test.
		do {
			eccentricAnomaly = meanAnomaly + FixedMath.multiply(eccentricity, FixedMath.sin(eccentricAnomaly));
		} while (++i < 10);
		long trueAnomalyTerm;
		// True anomaly by the half-angle form 2*atan(tan(E/2)*sqrt((1+e)/(1-e))), with 2*pi added
		// to a negative result.
		if ((trueAnomalyTerm = 2L
			* FixedMath.atan(FixedMath.multiply(FixedMath.tan(eccentricAnomaly / 2L),
				FixedMath.sqrtFixed(FixedMath.divide(0x100000000L + eccentricity, 0x100000000L - eccentricity))))) < 0L) {
			trueAnomalyTerm += 26986075409L;
		}
		// The radius is semiMajorAxes[body] scaled by (1 - eccentricity*cos x).
		long radius = FixedMath.multiply(PlanetPositions.semiMajorAxes[body],
			0x100000000L - FixedMath.multiply(eccentricity, FixedMath.cos(eccentricAnomaly)));
		long rawPerihelion;
		long perihelion = FixedMath.multiply((rawPerihelion = PlanetPositions.perihelionTerms[body][0]
			+ FixedMath.multiply(PlanetPositions.perihelionTerms[body][1], julianCenturies)
			+ FixedMath.multiply(PlanetPositions.perihelionTerms[body][2], centurySquared))
			- (rawPerihelion / 360L & ~0xffffffffL) * 360L, 74961320L);
		long rawNode;
		long node = FixedMath.multiply((rawNode = PlanetPositions.nodeTerms[body][0]
			+ FixedMath.multiply(PlanetPositions.nodeTerms[body][1], julianCenturies)
			+ FixedMath.multiply(PlanetPositions.nodeTerms[body][2], centurySquared))
			- (rawNode / 360L & ~0xffffffffL) * 360L, 74961320L);
		long rawInclination;
		long inclination = FixedMath.multiply((rawInclination = PlanetPositions.inclinationTerms[body][0]
			+ FixedMath.multiply(PlanetPositions.inclinationTerms[body][1], julianCenturies)
			+ FixedMath.multiply(PlanetPositions.inclinationTerms[body][2], centurySquared))
			- (rawInclination / 360L & ~0xffffffffL) * 360L, 74961320L);
		FixedMath.sinCos(node);
		long cosNode = FixedMath.cosValue;
		long sinNode = FixedMath.sinValue;
		// Perihelion angle plus true anomaly. Its sine and cosine, with the node's, rotate the
		// radius into x, y and z below.
		FixedMath.sinCos(perihelion + trueAnomalyTerm);
		long cosArgument = FixedMath.cosValue;
		long sinArgument = FixedMath.sinValue;
		long cosIncl = FixedMath.cos(inclination);
		// x and y use the node and argument rotations with cos(inclination), and z uses
		// sin(inclination) alone.
		long xCoord = FixedMath.multiply(radius, FixedMath.multiply(cosNode, cosArgument)
			- FixedMath.multiply(FixedMath.multiply(sinNode, sinArgument), cosIncl));
		long yCoord = FixedMath.multiply(radius, FixedMath.multiply(sinNode, cosArgument)
			+ FixedMath.multiply(FixedMath.multiply(cosNode, sinArgument), cosIncl));
		long zCoord = FixedMath.multiply(radius, FixedMath.multiply(sinArgument, FixedMath.sin(inclination)));
		long longitudeAngle;
		if ((longitudeAngle = FixedMath.atan2(yCoord, xCoord)) < 0L) {
			longitudeAngle += 26986075409L;
		}
		// A zero radius is replaced by one unit to avoid dividing by zero; x, y and z are then all
		// zero, so this is asin(0).
		long latitudeValue = FixedMath.asin(FixedMath.divide(zCoord, radius == 0L ? 1L : radius));
		// Bodies 4, 5 and 6 get extra periodic corrections before their coordinates are rebuilt.
		if (body == 4 || body == 5 || body == 6) {
			if (body == 4) {
				// Five times the row 5 angle, built by additions.
				long fiveSaturnAnomaly = doubleSaturnAnomaly + doubleSaturnAnomaly + saturnAnomaly;
				longitudeAngle = longitudeAngle
					- FixedMath.multiply(24887158L, FixedMath.sin(doubleJupiterAnomaly - fiveSaturnAnomaly - 5067385271L)) - FixedMath.multiply(4197833L,
					FixedMath.sin(doubleJupiterAnomaly - doubleSaturnAnomaly + 1574187732L)) + FixedMath.multiply(3148375L,
					FixedMath.sin(jupiterAnomaly + doubleJupiterAnomaly - fiveSaturnAnomaly + 1574187732L)) - FixedMath.multiply(2698607L,
					FixedMath.sin(jupiterAnomaly - doubleSaturnAnomaly)) + FixedMath.multiply(1649149L,
					FixedMath.cos(jupiterAnomaly - saturnAnomaly)) + FixedMath.multiply(1724110L,
					FixedMath.sin(doubleJupiterAnomaly - (saturnAnomaly + doubleSaturnAnomaly) + 3897988670L)) - FixedMath.multiply(1199381L,
					FixedMath.sin(jupiterAnomaly - fiveSaturnAnomaly - 5172331120L));
			}
			if (body == 5) {
				long fiveSaturnAnomaly = doubleSaturnAnomaly + doubleSaturnAnomaly + saturnAnomaly;
				long corrected = longitudeAngle + FixedMath.multiply(60868592L, FixedMath.sin(doubleJupiterAnomaly - fiveSaturnAnomaly - 5067385271L));
				long sixSaturnAnomaly = fiveSaturnAnomaly + saturnAnomaly;
				longitudeAngle = corrected - FixedMath.multiply(17166142L,
					FixedMath.cos(doubleJupiterAnomaly - (doubleSaturnAnomaly + doubleSaturnAnomaly) - 149922641L)) + FixedMath.multiply(8920397L,
					FixedMath.sin(jupiterAnomaly - doubleSaturnAnomaly - 224883961L)) + FixedMath.multiply(3448220L,
					FixedMath.sin(doubleJupiterAnomaly - sixSaturnAnomaly - 5172331120L)) + FixedMath.multiply(1049458L,
					FixedMath.sin(jupiterAnomaly - (saturnAnomaly + doubleSaturnAnomaly) + 2398762258L));
				latitudeValue = latitudeValue - FixedMath.multiply(1499226L,
					FixedMath.cos(doubleJupiterAnomaly - (doubleSaturnAnomaly + doubleSaturnAnomaly) - 149922641L)) + FixedMath.multiply(1349303L,
					FixedMath.sin(doubleJupiterAnomaly - sixSaturnAnomaly - 3673104708L));
			}
			if (body == 6) {
				// Row 6's own anomaly in radians, unwrapped, because it is only used inside sines.
				long uranusAnomaly = FixedMath.multiply(PlanetPositions.meanAnomalyTerms[6][0]
					+ FixedMath.multiply(PlanetPositions.meanAnomalyTerms[6][1], julianCenturies)
					+ FixedMath.multiply(PlanetPositions.meanAnomalyTerms[6][2], centurySquared), 74961320L);
				longitudeAngle = longitudeAngle + FixedMath.multiply(2998452L,
					FixedMath.sin(saturnAnomaly - (uranusAnomaly + uranusAnomaly) + 449767923L)) + FixedMath.multiply(2623646L,
					FixedMath.sin(saturnAnomaly - (uranusAnomaly + uranusAnomaly + uranusAnomaly) + 2473723579L))
					- FixedMath.multiply(1124419L, FixedMath.sin(jupiterAnomaly - uranusAnomaly + 1499226411L));
			}
			// Rebuilds x, y and z from the corrected longitude and latitude on the same radius, so
			// the step below measuring from body 0 sees the corrected position.
			FixedMath.sinCos(longitudeAngle);
			long cosLongitude = FixedMath.cosValue;
			long sinLongitude = FixedMath.sinValue;
			FixedMath.sinCos(latitudeValue);
			xCoord = FixedMath.multiply(radius, FixedMath.multiply(cosLongitude, FixedMath.cosValue));
			yCoord = FixedMath.multiply(radius, FixedMath.multiply(sinLongitude, FixedMath.cosValue));
			zCoord = FixedMath.multiply(radius, FixedMath.sinValue);
		}
		// Adding pi before the degree conversion reverses the direction, and the wrap removes any
		// excess over 360. For example, 0.5 radian, about 28.6 degrees, gives about 208.6.
		if (body == 0) {
			earthX = xCoord;
			earthY = yCoord;
			earthZ = zCoord;
			long degrees;
			return (degrees = FixedMath.multiply(longitudeAngle + 13493037704L, 246083499207L))
				- (degrees / 360L & ~0xffffffffL) * 360L;
		} else {
			// Difference vector from body 0's point; its atan2 becomes this body's longitude.
			long deltaX = xCoord - earthX;
			long deltaY = yCoord - earthY;
			long deltaZ = zCoord - earthZ;
			long deltaAngle;
			if ((deltaAngle = FixedMath.atan2(deltaY, deltaX)) < 0L) {
				deltaAngle += 26986075409L;
			}
			long longitudeDegrees = FixedMath.multiply(deltaAngle, 246083499207L);
			long elevation;
			FixedMath.multiply(
				elevation = FixedMath.atan2(deltaZ,
					FixedMath.sqrtFixed(FixedMath.multiply(deltaX, deltaX) + FixedMath.multiply(deltaY, deltaY))),
				246083499207L);
			// Bodies 6, 7 and 8 have a further offset in degrees subtracted; body 8's applies only
			// while julianCenturies is above 2619930050.
			if (body == 6) {
				longitudeDegrees -= 3650722201L - FixedMath.multiply(214748364L, julianCenturies)
					- FixedMath.multiply(858993459L,
						FixedMath.cos(FixedMath.multiply(julianCenturies, FixedMath.divide(26986075409L, 3607772528L)) + 2576980377L))
					+ FixedMath.multiply(214748364L,
						FixedMath.cos(FixedMath.multiply(julianCenturies, FixedMath.divide(26986075409L, 43379169L)) + 11596411699L));
			} else if (body == 7) {
				longitudeDegrees -= -2362232012L
					+ FixedMath.multiply(300647710L,
						FixedMath.sin(FixedMath.multiply(julianCenturies, FixedMath.divide(26986075409L, 7559142440L))));
			} else if (body == 8 && julianCenturies > 2619930050L) {
				longitudeDegrees -= -(FixedMath.multiply(1717986918L, julianCenturies - 6914897346L) + 1717986918L)
					- FixedMath.multiply(171798691L,
						FixedMath.sin(
							FixedMath.multiply(julianCenturies - 2619930050L, FixedMath.divide(26986075409L, 10651518894L))));
			}
			// The offsets can push the value below 0 or past 360, so the floor-by-mask wrap runs
			// again.
			return longitudeDegrees - (longitudeDegrees / 360L & ~0xffffffffL) * 360L;
		}
	}

	/**
	 * Returns a 32.32 longitude in 0-360 from five polynomials in julianCenturies and a sum of
	 * sine terms. It reads julianCenturies and centurySquared, so computePlanets must have run
	 * first.
	 */
	private static final long computeMoonLongitude() {
		long moonMean = 4181421245595L + FixedMath.multiply(7441307346019549L, julianCenturies)
			- FixedMath.multiply(17179869L, centurySquared);
		long sunPerigee = 4348203415633L + FixedMath.multiply(26581552594L, julianCenturies);
		long moonNode = 4007462185205L - FixedMath.multiply(29905475029958L, julianCenturies)
			+ FixedMath.multiply(32212254L, centurySquared);
		long moonPerigee = 5169362507923L + FixedMath.multiply(62914927219703L, julianCenturies)
			- FixedMath.multiply(158913789L, centurySquared);
		long elongation = 5423061931130L + FixedMath.multiply(6884667695988473L, julianCenturies)
			- FixedMath.multiply(21474836L, centurySquared);
		long quotA;
		// Differences of the polynomials are divided by 15461882265 (3.6 in 32.32) to give
		// degrees, then wrapped and converted to radians.
		long moonAnomaly = FixedMath.multiply((quotA = FixedMath.divide(moonMean - moonPerigee, 15461882265L))
			- (quotA / 360L & ~0xffffffffL) * 360L, 74961320L);
		long quotB;
		long sunAnomaly = FixedMath.multiply((quotB = FixedMath.divide(moonMean - elongation - sunPerigee, 15461882265L))
			- (quotB / 360L & ~0xffffffffL) * 360L, 74961320L);
		long quotC;
		long latitudeArgument = FixedMath.multiply((quotC = FixedMath.divide(moonMean - moonNode, 15461882265L))
			- (quotC / 360L & ~0xffffffffL) * 360L, 74961320L);
		long quotD;
		long remD;
		// doubledRemD is twice the reduced remD. It is reduced again to give doubleElongation.
		long doubledRemD = (remD = (quotD = FixedMath.divide(elongation, 15461882265L))
			- (quotD / 360L & ~0xffffffffL) * 360L) + remD;
		long elongationAngle = FixedMath.multiply(remD, 74961320L);
		long doubleElongation = FixedMath.multiply(doubledRemD - (doubledRemD / 360L & ~0xffffffffL) * 360L, 74961320L);
		long result;
		// The sine series is added to moonMean before the same division, so its terms share
		// moonMean's scale; the quotient is then wrapped into 0-360.
		return (result = FixedMath.divide(moonMean
			+ (FixedMath.multiply(97236341594L,
				FixedMath.sin(moonAnomaly)) - FixedMath.multiply(19698438006L, FixedMath.sin(moonAnomaly - doubleElongation))
				+ FixedMath.multiply(10178642994L, FixedMath.sin(doubleElongation)) + FixedMath.multiply(3302829850L,
					FixedMath.sin(moonAnomaly + moonAnomaly)) - FixedMath.multiply(2873333121L, FixedMath.sin(sunAnomaly)) - FixedMath.multiply(
				1767808539L, FixedMath.sin(latitudeArgument + latitudeArgument)) - FixedMath.multiply(910533066L,
					FixedMath.sin(moonAnomaly + moonAnomaly - doubleElongation)) - FixedMath.multiply(884763262L,
						FixedMath.sin(moonAnomaly + sunAnomaly - doubleElongation)) + FixedMath.multiply(824633720L,
							FixedMath.sin(moonAnomaly + doubleElongation)) - FixedMath.multiply(708669603L, FixedMath.sin(sunAnomaly - doubleElongation))
				+ FixedMath.multiply(635655159L, FixedMath.sin(moonAnomaly - sunAnomaly)) - FixedMath.multiply(
					536870912L, FixedMath.sin(elongationAngle))) - FixedMath.multiply(472446402L, FixedMath.sin(moonAnomaly + sunAnomaly))
				- FixedMath.multiply(236223201L, FixedMath.sin(latitudeArgument + latitudeArgument - doubleElongation)) - FixedMath.multiply(193273528L,
					FixedMath.sin(moonAnomaly + latitudeArgument + latitudeArgument)) + FixedMath.multiply(171798691L,
						FixedMath.sin(moonAnomaly - (latitudeArgument + latitudeArgument))), 15461882265L))
			- (result / 360L & ~0xffffffffL) * 360L;
	}

	/**
	 * Computes a phase angle from elongation and two anomalies, all polynomials in time/36525, and
	 * writes it in degrees to slot 13 and a rounded 0-100 value to slot 14.
	 */
	private static void computeMoonPhase(long time) {
		long t;
		long twiceT = (t = time / 36525L) + t;
		long tSquared = FixedMath.multiply(t, twiceT);
		long t3 = FixedMath.multiply(t, tSquared);
		long tFourth = FixedMath.multiply(t, t3);
		long elongation = 22327243735L + FixedMath.multiply(33377810681942L, t) - FixedMath.multiply(141069L, tSquared)
			+ t3 / 545868L - tFourth / 113065000L;
		long sunAnomaly = 26800854171L + FixedMath.multiply(2698536349456L, t) - FixedMath.multiply(11514L, tSquared)
			+ t3 / 24490000L;
		FixedMath.multiply(2698560494971L, t);
		long moonAnomaly = 10117034424L + FixedMath.multiply(35771457287816L, t) + FixedMath.multiply(655266L, tSquared)
			+ t3 / 69699L - tFourth / 14712000L;
		long phaseAngle;
		// The phase starts at pi minus the elongation, plus sine corrections; this loop and the
		// next reduce it into 0 to 2*pi by whole turns.
		for (phaseAngle = 13493037704L - elongation - FixedMath.multiply(471431745L, FixedMath.sin(moonAnomaly))
			+ FixedMath.multiply(157418773L, FixedMath.sin(sunAnomaly))
			- FixedMath.multiply(95500722L, FixedMath.sin(elongation + elongation - moonAnomaly)) - FixedMath.multiply(49324548L,
				FixedMath.sin(elongation + elongation)) - FixedMath.multiply(16041722L,
					FixedMath.sin(moonAnomaly + moonAnomaly)) - FixedMath.multiply(8245745L, FixedMath.sin(elongation)); phaseAngle >= 26986075409L; phaseAngle -= 26986075409L) {
		}
		for (; phaseAngle < 0L; phaseAngle += 26986075409L) {
		}
		bodyPositions[13] = FixedMath.multiply(phaseAngle, 246083499207L);
		long scaled;
		// Rounds 100*(1+cos(phase))/2 to nearest: phase 0 gives 100, pi/2 gives 50 and pi gives 0.
		// Shifting by 32 keeps the whole part, and the low 32 bits decide the rounding, so 49.5
		// becomes 50.
		long rounded = (int) ((scaled = 100L * (0x100000000L + FixedMath.cos(phaseAngle)) >> 1) >> 32);
		if ((scaled & 0xffffffffL) >= 0x80000000L) {
			++rounded;
		}
		bodyPositions[14] = rounded;
	}

	/**
	 * Returns false only when mode is above 1 and the decoded angle is beyond 66.5 degrees either
	 * way, the case where calculate falls back to equal houses; every other input gives true.
	 */
	public static final boolean isWithinLimit(int code, byte mode) {
		long value = decodeDms(code);
		if (mode > 1 && (value > 285615325184L || value < -285615325184L)) {
			return false;
		}
		return true;
	}

	/**
	 * Modes 1, 2 and 3 pick their methods; 0 and every other value, including a mode reset by
	 * calculate, use equal houses.
	 */
	private static void computeHouseSystem() {
		switch (houseSystem) {
			case 1 -> computeQuadrantCusps();
			case 2 -> computePlacidusHouses();
			case 3 -> computeKochHouses();
			default -> computeEqualHouses();
		}
	}

	/**
	 * Takes cusps 0 and 9 from slots 10 and 11 and sets their opposites, 6 and 3, at plus 180
	 * degrees (773094113280), then splits each quadrant into thirds and mirrors each new cusp to
	 * index + 6. Cusps may lie outside 0-360 until the final loop.
	 */
	private static void computeQuadrantCusps() {
		houseCusps[0] = bodyPositions[10];
		houseCusps[6] = bodyPositions[10] + 773094113280L;
		houseCusps[9] = bodyPositions[11];
		houseCusps[3] = bodyPositions[11] + 773094113280L;
		// The intermediate cusps trisect the arc from cusp 0 to cusp 3, brought into 0-360 (3092376453120
		// is 720 degrees). For example, cusps at 100 and 190 give 130 and 160.
		long third = ((houseCusps[3] - houseCusps[0] + 3092376453120L) % 1546188226560L) / 3L;
		houseCusps[1] = houseCusps[0] + third;
		houseCusps[7] = houseCusps[1] + 773094113280L;
		houseCusps[2] = houseCusps[3] - third;
		houseCusps[8] = houseCusps[2] + 773094113280L;
		// Same trisection for the arc from cusp 3 to cusp 6.
		long thirdB = ((houseCusps[6] - houseCusps[3] + 3092376453120L) % 1546188226560L) / 3L;
		houseCusps[4] = houseCusps[3] + thirdB;
		houseCusps[10] = houseCusps[4] + 773094113280L;
		houseCusps[5] = houseCusps[6] - thirdB;
		houseCusps[11] = houseCusps[5] + 773094113280L;
		// Each cusp gets at most one add of 360, and as many subtracts as bring it below 360:
		// cusp 10, MC + 360 + thirdB, can pass 720.
		for (int i = 11; i >= 0; --i) {
			if (houseCusps[i] < 0L) {
				houseCusps[i] += 1546188226560L;
			}
			while (houseCusps[i] >= 1546188226560L) {
				houseCusps[i] -= 1546188226560L;
			}
		}
	}

	/**
	 * Twelve cusps 30 degrees (128849018880) apart from slot 10. Since slot 10 is below 360, one
	 * subtraction per step keeps every cusp in 0-360: a start of 350 gives 350, 20, 50 and so on.
	 */
	private static final void computeEqualHouses() {
		long start = bodyPositions[10];
		for (int i = 0; i < 12; ++i) {
			houseCusps[i] = start;
			if ((start += 128849018880L) >= 1546188226560L) {
				start -= 1546188226560L;
			}
		}
	}

	/**
	 * Works in radians. Cusp 0 comes from slot 10 and cusp 3 from slot 11 plus pi. Cusps 1 and 2
	 * are iterated forward from sidereal time plus 120 and 150 degrees with steps 1.5 and 3.0.
	 * Cusps 4 and 5 are iterated backward from 30 and 60 degrees, then moved by pi. Cusp 9 is
	 * finally replaced by slot 11 in degrees.
	 */
	private static final void computePlacidusHouses() {
		houseCusps[0] = FixedMath.multiply(bodyPositions[10], 74961320L);
		houseCusps[1] = PlanetPositions.iterateCusp(8995358469L, 6442450944L, true);
		houseCusps[2] = PlanetPositions.iterateCusp(11244198087L, 12884901888L, true);
		houseCusps[3] = FixedMath.multiply(bodyPositions[11], 74961320L) + 13493037704L;
		houseCusps[4] = PlanetPositions.iterateCusp(2248839617L, 12884901888L, false) + 13493037704L;
		houseCusps[5] = PlanetPositions.iterateCusp(4497679234L, 6442450944L, false) + 13493037704L;
		for (int i = 0; i < 6; ++i) {
			houseCusps[i] = FixedMath.multiply(houseCusps[i], 246083499207L);
			// Removes whole turns by long division: 400 degrees becomes 40. Each opposite cusp at
			// plus 180 is reduced the same way.
			houseCusps[i] = houseCusps[i] - houseCusps[i] / 1546188226560L * 1546188226560L;
			houseCusps[i + 6] = houseCusps[i] + 773094113280L;
			houseCusps[i + 6] = houseCusps[i + 6] - houseCusps[i + 6] / 1546188226560L * 1546188226560L;
		}
		houseCusps[9] = bodyPositions[11];
	}

	/**
	 * Runs ten passes with no convergence test. Each pass takes acos(±sin(position)*tanProduct),
	 * adds pi when the result is negative and divides it by step. position becomes sidereal time +
	 * pi minus that amount going forward, or sidereal time plus it going backward. The final
	 * position goes through atan(tan/cos obliquity).
	 */
	private static final long iterateCusp(long offset, long step, boolean forward) {
		long position = siderealTime + offset;
		long direction;
		if (forward) {
			direction = 0x100000000L;
		} else {
			direction = -4294967296L;
		}
		int iteration = 1;
		do {
			long expValue;
			if ((expValue = FixedMath.acos(
				FixedMath.multiply(FixedMath.multiply(direction, FixedMath.sin(position)), tanProduct))) < 0L) {
				expValue += 13493037704L;
			}
			long delta = FixedMath.divide(expValue, step);
			if (forward) {
				position = siderealTime + 13493037704L - delta;
			} else {
				position = siderealTime + delta;
			}
		} while (++iteration <= 10);
		long result;
		// Adding pi when atan is negative and again when sin(position) is negative gives 0 to
		// 2*pi: atan -0.4 with a negative sine gives -0.4 + 2*pi, about 5.88.
		if ((result = FixedMath.atan(FixedMath.divide(FixedMath.tan(position), cosObliquity))) < 0L) {
			result += 13493037704L;
		}
		if (FixedMath.sin(position) < 0L) {
			result += 13493037704L;
		}
		return result;
	}

	/**
	 * Each of the twelve cusps starts at 90 degrees plus 30 degrees per index, reduced below 2*pi.
	 * It is shifted by a multiple of baseAngle chosen by the half-turn it falls in, and turned
	 * into a direction by normalizeAngle.
	 */
	private static final void computeKochHouses() {
		long baseAngle = FixedMath.asin(FixedMath.multiply(sinSiderealTime, tanProduct));
		long offsetTerm = FixedMath.multiply(sinObliquity, tanLatitude);
		for (int i = 0; i < 12; ++i) {
			long angle;
			for (angle = 2248839617L * i + 6746518852L; angle >= 26986075409L; angle -= 26986075409L) {
			}

			long sideSign;
			long sideOffset;
			// At pi or more the sign is -1 and the multiple is angle/(pi/2) - 3, otherwise +1 and
			// angle/(pi/2) - 1: index 0 starts at pi/2, giving 0, and index 3 at pi, giving 2 - 3
			// = -1.
			if (angle >= 13493037704L) {
				sideSign = -4294967296L;
				sideOffset = FixedMath.divide(angle, 6746518852L) - 12884901888L;
			} else {
				sideSign = 0x100000000L;
				sideOffset = FixedMath.divide(angle, 6746518852L) - 4294967296L;
			}

			long lon;
			for (lon = siderealTime + angle + FixedMath.multiply(sideOffset, baseAngle); lon >= 26986075409L; lon -= 26986075409L) {
			}

			// sin(lon) is the dividend, so its sign picks the half-turn of the cusp.
			long houseAngle = PlanetPositions.normalizeAngle(
				FixedMath.multiply(FixedMath.cos(lon), cosObliquity) - FixedMath.multiply(sideSign, offsetTerm),
				FixedMath.sin(lon));
			houseCusps[i] = FixedMath.multiply(houseAngle, 246083499207L);
		}
	}

	/**
	 * Returns an angle in 0 to 2*pi from the ratio dividend/divisor. atan of the ratio is moved up
	 * by pi when negative and again when the dividend is negative: divisor -1 with dividend 1
	 * gives -pi/4 + pi = 3*pi/4, and divisor -1 with dividend -1 gives pi/4 + pi = 5*pi/4.
	 */
	private static long normalizeAngle(long divisor, long dividend) {
		long angle;
		if (divisor != 0L) {
			if (dividend == 0L) {
				angle = divisor < 0L ? 6746518852L : 0L;
			} else {
				angle = FixedMath.atan(FixedMath.divide(dividend, divisor));
			}
		} else {
			angle = dividend < 0L ? -6746518852L : 6746518852L;
		}
		if (angle < 0L) {
			angle += 13493037704L;
		}
		if (dividend < 0L) {
			angle += 13493037704L;
		}
		return angle;
	}

	/**
	 * Tests whether two 32.32 degree values are within orb of aspectAngles[aspectIndex]. For a
	 * zero angle the lower bound is negative, so only the upper bound matters. For example, 10 and
	 * 192 against 180 with orb 5 are 182 apart, inside 175-185, so the result is true.
	 */
	public static boolean isAspect(long first, long second, int aspectIndex, long orb) {
		long aspectAngle;
		long orbUpper = (aspectAngle = (long) aspectAngles[aspectIndex] << 32) + orb;
		long orbLower = aspectAngle - orb;
		long diff;
		if ((diff = first - second) < 0L) {
			diff = -diff;
		}
		// Past the upper bound, the shorter way round is tried: 350 and 5 become 15 apart.
		if (diff > orbUpper) {
			diff = 1546188226560L - diff;
		}
		if (diff <= orbUpper && diff >= orbLower) {
			return true;
		} else {
			return false;
		}
	}

	public static int formatDms(long value, StringBuffer buffer) {
		// Whole 30-degree steps give the sign index, 0 to 11 for values in 0-360.
		int signIndex = (int) (value / 30L >> 32);
		long remainder;
		long minutesRaw;
		// The fraction of a degree times 60 gives minutes, and a leftover of at least 0.5 rounds
		// the minutes up. For 15.5 degrees, this appends 15, the degree sign, and 30. Minutes that
		// round up to 60 carry into the degree, and 30 degrees into the next sign.
		if (((minutesRaw = ((remainder = value
			- ((long) signIndex << 32) * 30L) - (remainder & ~0xffffffffL)) * 60L) & 0xffffffffL) > 2147483647L) {
			if (minutesRaw >= 0L) {
				minutesRaw += 0x100000000L;
			} else {
				minutesRaw -= 0x100000000L;
			}
		}
		long degrees = remainder >> 32, minutes = minutesRaw >> 32;
		if (minutes == 60L) {
			minutes = 0L;
			if (++degrees == 30L) {
				degrees = 0L;
				signIndex = (signIndex + 1) % 12;
			}
		}
		// For 47.25 degrees, signIndex is 1, the remainder 17.25 and minutesRaw 15.0. This appends
		// 17, the degree sign, 15 and a double quote, and returns 1.
		buffer.append(degrees);
		buffer.append('\u00b0');
		buffer.append(minutes);
		buffer.append('"');
		return signIndex;
	}

	/**
	 * Finds the sector [points[i], points[i+1]) that holds value, where the last sector runs from
	 * the last point back to points[0]. An empty array fails at points[0] with
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int findSectorIndex(long[] points, long value) {
		int index = 0;
		do {
			long start = points[index];
			long end;
			if (index < points.length - 1) {
				end = points[index + 1];
			} else {
				end = points[0];
			}
			// A sector that crosses 0 is unwrapped: with a start of 330 and an end of 10, the end
			// becomes 370 and a value of 5 becomes 365, which falls inside.
			if (end < start) {
				end += 1546188226560L;
			}
			long adjusted = value;
			if (value < start) {
				adjusted += 1546188226560L;
			}
			if (adjusted >= start && adjusted < end) {
				return index;
			}
		} while (++index < points.length);
		// If no sector matches, the last index is returned.
		return index - 1;
	}
}
