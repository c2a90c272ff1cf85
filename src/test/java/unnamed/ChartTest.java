/*
 * Checks the chart wheel, the Display data pages and Configure Settings by driving the emulated
 * phone, and calls the position, cusp, formatting, arc and aspect routines directly. The UI test
 * adds a Greenwich profile for noon GMT on 1 January 2000 and reads pixels of the drawn wheel and
 * the text of each data page. It then changes, cancels, persists and resets settings in that
 * order, since each step reads what the previous one left in the record store. The direct tests
 * work in fixed-point degrees with 32 fractional bits, dividing by 2^32 to compare with doubles.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import Midlet.AstroloPhone;
import TALRODEX.NAM_Midlet;

/** Jobs 10, 11 and 14: Display chart, Display data and Configure settings, and the rules they rest on. */
public class ChartTest
{
    /**
     * Noon GMT on 1 January 2000; the expected sky values in both chart tests are for this moment
     * unless another date is passed.
     */
    static final long JAN_1_2000 = Phone.gmt(2000, 1, 1, 12, 0);

    /** Pages of Display data, from the main menu, and back to the menu. */
    static String[] dataPages() throws Exception
    {
        // Collects each page's text by pressing RIGHT until the pager shows page 1 again, so the
        // count is right only if RIGHT on the last page wraps to page 1. For six pages, pages 1 to
        // 6 are recorded and the sixth RIGHT lands on page 1. The cap of nine pages ends the loop
        // if it never wraps.
        ChartDataScreen data = (ChartDataScreen) Phone.open("Display data");
        java.util.List<String> pages = new java.util.ArrayList<>();
        // Selects the first page item so the RIGHT presses go to it.
        Phone.item(PageItem.class, 0);
        do
        {
            pages.add(Phone.screen());
            Phone.key(Phone.RIGHT);
        } while (data.pager.currentPage != 1 && pages.size() < 9);
        // OK leaves the data screen, and any notice after it is passed, so the caller is back on
        // the main menu.
        Phone.command("OK");
        Phone.notice();
        return pages.toArray(new String[0]);
    }

    /**
     * Reads the 24-bit colour fromCenter pixels out along an angle where 0 degrees points left and
     * growing angles turn downward, since screen y grows downward. The width serves for both axes,
     * so the image is taken to be square. On a 100-pixel image, 0 degrees and 10 pixels give x 40,
     * y 50; the mask drops the alpha byte.
     */
    static int pixel(Image image, double degrees, int fromCenter)
    {
        int center = image.getWidth() >> 1;
        int x = center - (int) Math.floor(Math.cos(Math.toRadians(degrees)) * fromCenter);
        int y = center + (int) Math.floor(Math.sin(Math.toRadians(degrees)) * fromCenter);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void chartDataAndSettingsShowTheSkyOfTheProfile() throws Exception
    {
        Phone.startToMenu();
        // Latitude 51°29' North and longitude 0°0', which fillProfile marks as East because lonDeg
        // is not negative.
        Phone.addProfile("Greenwich", JAN_1_2000, "Greenwich", 51, 29, 0, 0);

        // The wheel: Aries on the left, the Sun's mark at 280.4 degrees, a cusp mark at the 2nd
        // cusp, and blue conjunction lines (Sun - Mercury) inside.
        Phone.choose("Display chart");
        // The notice comes once the wheel is drawn, after the working box if drawing is slow.
        Phone.waitFor(() -> Phone.panel() instanceof ChartScreen || Phone.screen().contains("Shareware product"));
        Phone.notice();
        Image wheel = Phone.item(ImageItem.class, 0).image;
        int center = wheel.getWidth() >> 1;
        // The Sun is at 280.4 (10°23" Capricorn), so pen 1 is expected 24 pixels inside the rim
        // there, while 259.6 is expected to stay paper colour.
        assertEquals(NAM_Midlet.DEF_PEN1, pixel(wheel, 280.38, center - 24));
        assertEquals(NAM_Midlet.DEF_PAPER, pixel(wheel, 259.6, center - 24));
        // 49.39 is the Porphyry 2nd cusp, printed on the data page as 19°24" Taurus, where the red
        // mark is checked 20 pixels in.
        assertEquals(AstroloPhone.PEN_RED, pixel(wheel, 49.39, center - 20));
        // Scans every pixel for the conjunction blue, so the test does not fix where the line
        // falls.
        int[] all = new int[wheel.getWidth() * wheel.getHeight()];
        wheel.getRGB(all, 0, wheel.getWidth(), 0, 0, wheel.getWidth(), wheel.getHeight());
        assertTrue(java.util.Arrays.stream(all).anyMatch(p -> (p & 0xFFFFFF) == AstroloPhone.PEN_BLUE));
        // Aries' glyph (the sheet's first cell) in the sector below the left horizontal, at 15 degrees.
        int ring = center - 32, x = center - ((int) ((4148619834L * ring) >> 32) + 4), y = center + ((int) ((1111619334L * ring) >> 32) - 4);
        int[] drawn = new int[64], aries = new int[64];
        // Reads the 8 by 8 block at x, y. The two products scale the ring radius by 32-bit
        // fixed-point factors to reach the glyph along the 15-degree direction, and the minus 4
        // and plus 4 move from the glyph's centre to the top-left of its cell.
        wheel.getRGB(drawn, 0, 8, x, y, 8, 8);
        AstroloPhone.icons.getRGB(aries, 0, 8, 0, 0, 8, 8);
        // Each drawn channel must equal the sheet's channel blended over the paper colour by the
        // sheet pixel's alpha, within 2. A channel of 200 at alpha 128 over paper 255 expects
        // (200*128 + 255*127)/255 = 227.4.
        for (int i = 0, alpha; i < 64; i++)
            for (int shift = 0; shift < 24; shift += 8)
                assertEquals("pixel " + i, ((aries[i] >> shift & 255) * (alpha = aries[i] >>> 24)
                    + (NAM_Midlet.DEF_PAPER >> shift & 255) * (255 - alpha)) / 255.0, drawn[i] >> shift & 255, 2);
        Phone.command("OK");
        Phone.notice();

        String[] pages = dataPages();
        // Six pages under the defaults; once minor aspects are turned off, five are expected, and
        // the minor-aspect page is the one that goes.
        assertEquals(6, pages.length);
        // Positions print as degrees and minutes within the sign, marked by a double quote: 280.4
        // lies 10.4 past Capricorn's start at 270, shown as 10°23".
        assertTrue(pages[0], pages[0].contains("Sun 10°23\" Capricorn\nMoon 13°19\" Scorpio\n"));
        assertTrue(pages[0], pages[0].contains("Jupiter 25°16\" Aries"));
        assertTrue(pages[0], pages[0].contains("Ascendant 24°17\" Aries\nMidheaven 9°37\" Capricorn"));
        assertTrue(pages[1], pages[1].startsWith("Porphyry house cusps for Greenwich"));
        assertTrue(pages[1], pages[1].contains("2nd House 19°24\" Taurus\n3rd House 14°30\" Gemini"));
        assertTrue(pages[1], pages[1].contains("Imum Coeli 9°37\" Cancer\n5th House") && pages[1].contains("\nDescendant 24°17\" Libra\n8th House"));
        assertTrue(pages[2], pages[2].contains("Opposition\nMoon - Saturn\n"));
        assertTrue(pages[3], pages[3].startsWith("Minor Aspects") && pages[3].contains("Quincunx\nSaturn - Pluto\n"));
        // Page 4 lists house placements only, so no pair text with " - " may appear.
        assertTrue(pages[4], pages[4].contains("Sun in 10th House") && !pages[4].contains(" - "));
        assertTrue(pages[5], pages[5].contains("Waxing gibbous") || pages[5].contains("Waning crescent"));
        assertTrue(pages[5], pages[5].contains("Capricorn: 2"));

        // Placidus, minor aspects off and a one-degree conjunction orb, kept with OK.
        Phone.open("Configure Settings");
        Phone.choose("Placidus");
        Phone.choose("Show Minor Aspects");
        // The first enabled slider is the conjunction orb; the key sequence that follows is
        // checked only by the resulting value of 1.
        SliderItem conjunction = Phone.item(SliderItem.class, 0);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(1, conjunction.value);
        Phone.command("OK");
        Phone.notice();
        pages = dataPages();
        // Five pages, because minor aspects are now off.
        assertEquals(5, pages.length);
        assertTrue(pages[1], pages[1].startsWith("Placidus house cusps"));
        // 61.15, the Placidus 2nd cusp from the direct test below, prints as 1°9" Gemini.
        assertTrue(pages[1], pages[1].contains("2nd House 1°9\" Gemini\n3rd House 22°2\" Gemini"));
        // With a one-degree orb, Sun - Midheaven (280.4 and 279.6, 0.8 apart) is a conjunction,
        // while Sun - Mercury (271.9, 8.5 apart) no longer is.
        assertTrue(pages[2], pages[2].contains("Conjunction\nSun - Midheaven\n") && !pages[2].contains("Sun - Mercury"));

        // Cancel discards a change; the settings survive a restart. Down on the Trine orb's
        // leading 0 stays within 0-15.
        Phone.open("Configure Settings");
        Phone.choose("Koch");
        // The third enabled slider is the trine orb.
        SliderItem trine = Phone.item(SliderItem.class, 2);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        // Down on the leading digit 0 gives 15, the top of the 0-15 range.
        assertEquals(15, trine.value);
        Phone.key(Phone.FIRE);
        Phone.command("Cancel");
        Phone.notice();
        Phone.restart();
        // Cancel dropped both the Koch choice and the trine edit, and after the restart the record
        // store still holds Placidus from the earlier OK.
        assertTrue(dataPages()[1].startsWith("Placidus house cusps"));

        // Reset to defaults brings back Porphyry, the orbs and the minor aspects.
        Phone.open("Configure Settings");
        Phone.choose("Reset to defaults");
        Phone.command("OK");
        Phone.notice();
        pages = dataPages();
        assertEquals(6, pages.length);
        assertTrue(pages[1].startsWith("Porphyry house cusps"));
        assertTrue(pages[2], pages[2].contains("Sun - Mercury"));

        // Porphyry at 70 degrees North: every cusp within 0-360, so the cusp page opens.
        Phone.open("Set current profile");
        Phone.command("Edit");
        // 70° North on 27 January 2000; the direct test below shows 70° is out of range for
        // Placidus but not for Porphyry, the current system after the reset.
        Phone.fillProfile("Greenwich", Phone.gmt(2000, 1, 27, 12, 0), "North Cape", 70, 0, 0, 0);
        Phone.command("OK");
        Phone.command("OK");
        Phone.notice();
        pages = dataPages();
        assertTrue(pages.length > 1 && pages[1].startsWith("Porphyry house cusps"));
        // house1 holds the current cusps in the same fixed-point degrees, so each must be at least
        // 0 and below 360 shifted left by 32.
        for (long cusp : AstroloPhone.house1) assertTrue(cusp >= 0 && cusp < 360L << 32);
    }

    /**
     * Runs the position routine at longitude 0 and returns the first twelve of its fifteen slots
     * as degrees. The cusps are written into the caller's array. Slots 10 and 11 carry the
     * Ascendant and Midheaven: the expected 24.3 and 279.6 match 24°17" Aries and 9°37" Capricorn
     * on the data page.
     */
    static double[] compute(long millis, int latitudeDms, byte houseSystem, long[] cusps)
    {
        long[] bodies = new long[15];
        PlanetPositions.compute(null, millis, 0, latitudeDms, houseSystem, bodies, cusps, false);
        double[] degrees = new double[12];
        for (int i = 0; i < 12; i++) degrees[i] = bodies[i] / 4294967296.0;
        return degrees;
    }

    /**
     * Compares only the listed cusp indexes, pairing expected[i] with indices[i] within 0.1
     * degree; a failure names the cusp counting from 1.
     */
    static void assertDegrees(double[] expected, long[] actual, int... indices)
    {
        for (int i = 0; i < indices.length; i++)
            assertEquals("cusp " + (indices[i] + 1), expected[i], actual[indices[i]] / 4294967296.0, 0.1);
    }

    @Test
    public void positionsAndCuspsAgreeWithTheSky()
    {
        long[] cusps = new long[12];
        // Packed latitude with degrees from bit 16 and minutes in bits 8 to 15: 51°29' North.
        int greenwich = 51 << 16 | 29 << 8;
        double[] sky = { 280.4, 223.3, 271.9, 241.6, 328.0, 25.3, 40.4, 314.8, 303.2, 251.4, 24.3, 279.6 };
        // Sun 280.4, Moon 223.3 and Jupiter 25.3 match the data page. The equinox check that
        // follows adds 180, takes the remainder by 360 and subtracts 180, so 359.98 becomes -0.02
        // and a Sun just short of 360 still counts as 0.
        assertArrayEquals(sky, compute(JAN_1_2000, greenwich, (byte) 0, cusps), 0.1);
        // The March equinox of 2000, 07:35 GMT: the Sun at 0 degrees.
        assertEquals(0.0, (compute(Phone.gmt(2000, 3, 20, 7, 35), greenwich, (byte) 0, cusps)[0] + 180) % 360 - 180, 0.1);

        // Cusps 2, 3, 11 and 12, the ones between the angles.
        int[] between = { 1, 2, 10, 11 };
        compute(JAN_1_2000, greenwich, (byte) 0, cusps);
        // System 0 places these cusps at 30-degree steps from the Ascendant at 24.28: 54.28 for
        // cusp 2 and 84.28 for cusp 3.
        assertDegrees(new double[] { 54.28, 84.28, 324.28, 354.28 }, cusps, between);
        compute(JAN_1_2000, greenwich, (byte) 1, cusps);
        // System 1 is the Porphyry wheel of the data pages; cusp 2 at 49.4 is the 19°24" Taurus
        // shown there.
        assertDegrees(new double[] { 49.4, 74.5, 134.5, 169.4, 229.4, 254.5, 314.5, 349.4 }, cusps, 1, 2, 4, 5, 7, 8, 10, 11);
        compute(JAN_1_2000, greenwich, (byte) 2, cusps);
        // System 2 matches the Placidus page: 61.15 is 1°9" Gemini.
        assertDegrees(new double[] { 61.15, 82.03, 299.06, 327.70 }, cusps, between);
        compute(JAN_1_2000, greenwich, (byte) 3, cusps);
        assertDegrees(new double[] { 58.99, 82.16, 303.55, 339.52 }, cusps, between);

        // Beyond the polar circles Placidus and Koch fall back to equal houses.
        int polar = 70 << 16;
        // At 70° North, system 2 is out of its limit and system 1 is not. System 3's cusps are
        // then expected to equal system 0's exactly.
        assertFalse(PlanetPositions.isWithinLimit(polar, (byte) 2));
        assertTrue(PlanetPositions.isWithinLimit(polar, (byte) 1));
        long[] equal = new long[12];
        compute(JAN_1_2000, polar, (byte) 0, equal);
        compute(JAN_1_2000, polar, (byte) 3, cusps);
        assertArrayEquals(equal, cusps);
    }

    /**
     * Converts degrees to fixed point and lets formatDms write degrees and minutes within the sign
     * and return the sign index. The sign's name is then appended.
     */
    static String dms(double degrees)
    {
        StringBuffer sb = new StringBuffer();
        int sign = PlanetPositions.formatDms((long) (degrees * 4294967296.0), sb);
        return sb + " " + new String(PlanetPositions.signNames[sign]);
    }

    @Test
    public void formatDmsCarriesARoundedUpMinute()
    {
        // 28.98 degrees into Taurus is 28°58.8', rounded to 59. 28.9925 gives 59.55 minutes, which
        // rounds to 60 and carries into 29°0". 29.9999 carries on into the next sign, and 359.9999
        // wraps from Pisces to Aries.
        assertEquals("28°59\" Taurus", dms(58.98));
        assertEquals("29°0\" Taurus", dms(58.9925));
        assertEquals("0°0\" Gemini", dms(59.9999));
        assertEquals("0°0\" Aries", dms(359.9999));
    }

    @Test
    public void arcsReachTheirEndsAtPlusAndMinusOne()
    {
        // 1L << 32 is 1.0 in fixed point; asin at plus and minus one must hit plus and minus
        // quarter exactly, and acos(-1) twice that.
        long quarter = 6746518852L;
        assertEquals(quarter, FixedMath.asin(1L << 32));
        assertEquals(-quarter, FixedMath.asin(-1L << 32));
        assertEquals(0, FixedMath.acos(1L << 32));
        assertEquals(2 * quarter, FixedMath.acos(-1L << 32));
    }

    @Test
    public void aspectsHoldWithinTheirOrbOnly()
    {
        long orb = 8L << 32;
        long sun = 280L << 32;
        // Sun 280 against 107 is 173 apart, 7 from the 180 of kind 1, so it counts; 109 is 9 off
        // and the orb is 8. Against 3 the separation is 83, 7 from the 90 of kind 3; against 19 it
        // is 99, 9 off.
        assertTrue(PlanetPositions.isAspect(sun, (100L << 32) + (7L << 32), 1, orb));
        assertFalse(PlanetPositions.isAspect(sun, (100L << 32) + (9L << 32), 1, orb));
        assertTrue(PlanetPositions.isAspect(sun, (10L << 32) - (7L << 32), 3, orb));
        assertFalse(PlanetPositions.isAspect(sun, (10L << 32) + (9L << 32), 3, orb));
    }
}
