/*
 * Checks the Compare and Interpret screens through the emulated phone, then calls the screens'
 * private text builders by reflection to see that index lookups reach the first and last pairs of
 * texts. The reflection helpers invoke instance methods and read and write static fields. The
 * second test loads each index and stores it in the static field the builders read before calling
 * them. Built texts land in the static textCache and pageTexts arrays, which the test reads back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import Midlet.AstroloPhone;

/** Jobs 12 and 13: Interpret and Compare two profiles, and the index arithmetic of their texts. */
public class TextsTest
{
    /**
     * Invokes the first declared method with this name and argument count. getDeclaredMethods has
     * no fixed order, so overloads with equal counts could pick either, and inherited methods are
     * not searched.
     */
    static Object call(Object screen, String name, Object... args) throws Exception
    {
        for (Method m : screen.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Static fields only: null is passed as the instance.
     */
    static Object field(Class<?> owner, String name) throws Exception
    {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> owner, String name, Object value) throws Exception
    {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Picks an element by sign number mod 4: 280° is sign 9, giving index 1.
     */
    static String element(long longitude)
    {
        return new String(PlanetPositions.elementNames[(int) ((longitude >> 32) / 30 % 4)]);
    }

    /**
     * OK on the profile screen may show the notice first or go straight to the comparison, so
     * either is waited for before the notice is passed.
     */
    static void toComparison() throws Exception
    {
        Phone.command("OK");
        Phone.waitFor(() -> Phone.panel() instanceof AspectCompareScreen || Phone.screen().contains("Shareware"));
        Phone.notice();
    }

    @Test
    public void compareAndInterpretShowTheirTexts() throws Exception
    {
        // Compare with only 'Now' kept asks for a second profile to be added first.
        Phone.startToMenu();
        Phone.open("Compare two Profiles");
        assertTrue(Phone.screen(), Phone.screen().startsWith("Add Profile"));
        Phone.fillProfile("Greenwich", ChartTest.JAN_1_2000, "Greenwich", 51, 29, 0, 0);
        Phone.command("OK");
        toComparison();
        assertTrue(Phone.screen(), Phone.screen().startsWith("Comparison for Now and Greenwich\nStatistics\nConjunction: "));
        // The added profile is kept second, at index 1, behind Now.
        assertEquals(1, AstroloPhone.prof2);
        assertTrue(Phone.screen(), Phone.screen().contains("Unaspected: "));
        // Selects the list so RIGHT moves to the next body's page, here the Sun.
        Phone.item(ListBox.class, 0);
        Phone.key(Phone.RIGHT);
        String sun = Phone.screen();
        String first = element(AstroloPhone.lons1[0]);
        assertTrue(sun, sun.contains("Sun\n" + first + " and Earth element combination of Sun signs.\n"));
        // Two Earth Suns get their own wording, so the expected phrase depends on the element of
        // Now's Sun.
        assertTrue(sun, first.equals("Earth") ? sun.contains("Two Earth Suns share") : sun.contains(" Sun meet "));
        assertTrue(sun, sun.contains("is unaspected") || sun.contains("The Sun in one chart "));
        assertFalse(sun, sun.contains("Error reading text"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        // Two pages further on, at Mercury, only the limit notice is shown.
        assertTrue(Phone.screen(), Phone.screen().contains("Mercury\nOnly comparison information for the Sun and Moon"));
        Phone.command("OK");
        Phone.notice();
        // The unchanged second profile reopens the comparison as it was, at the Sun's page.
        Phone.open("Compare two Profiles");
        toComparison();
        // With the second profile unchanged, reopening must give exactly the Sun page text seen
        // before.
        assertEquals(sun, Phone.screen());
        Phone.command("OK");
        Phone.notice();

        // RIGHT on the page item moves from Now to Greenwich and OK makes it current. Interpret
        // then reads that chart: Sun in Capricorn, in the 10th house and conjunct Mercury, as on
        // the data pages.
        Phone.open("Set current profile");
        Phone.item(PageItem.class, 0);
        Phone.key(Phone.RIGHT);
        Phone.command("OK");
        Phone.notice();
        Phone.open("Interpret");
        Phone.waitFor(() -> Phone.panel() instanceof InterpretationScreen);
        assertTrue(Phone.screen(), Phone.screen().contains("Sun in Capricorn\nWith the Sun in Capricorn, the sense of self, will and vitality are expressed"));
        Phone.item(PageItem.class, 0);
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.screen(), Phone.screen().contains("Sun in 10th house\nThe Sun in the 10th house brings"));
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.screen(), Phone.screen().contains("Sun conjunct Mercury\nA conjunction of the Sun and Mercury blends"));
        assertTrue(Phone.screen(), Phone.screen().contains("Sun sextile Moon\nA trine or sextile of the Sun and the Moon"));
        Phone.item(ListBox.class, 0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.screen(), Phone.screen().contains("Mercury\nPage\nAspects\nThe unregistered version"));
        Phone.command("OK");
        Phone.notice();

        // Choosing the second profile: the current one (Greenwich) can't be picked, nor deleted.
        Phone.open("Compare two Profiles");
        Phone.item(PageItem.class, 0);
        Phone.key(Phone.RIGHT);
        assertEquals("Greenwich", Phone.text(Phone.item(ListBox.class, 0)));
        try
        {
            // Phone.command fails with a "no command" message when the label is absent. That
            // AssertionError is the expected result; the fail call would raise one with another
            // message.
            Phone.command("Delete");
            fail("the current profile can be deleted");
        }
        catch (AssertionError expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("no command Delete"));
        }
    }

    /**
     * Reads a private instance field of the MIDlet object held in ItemList.midlet.
     */
    static Object screen(String name) throws Exception
    {
        Field f = AstroloPhone.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(ItemList.midlet);
    }

    @Test
    public void textIndexesReachTheRightTexts() throws Exception
    {
        Phone.startToMenu();

        // Interpretation: the first and the last pair (asked for in either order), an unaspected body.
        InterpretationScreen interpret = (InterpretationScreen) screen("interpretationScreen");
        set(InterpretationScreen.class, "aspectOffsets", call(interpret, "loadIndex", 2));
        // textCache is indexed by body, then by kind: slot 2 holds aspect texts and slot 1 house
        // texts.
        char[][][] cache = (char[][][]) field(InterpretationScreen.class, "textCache");
        // The arguments are the two bodies and the kind: 0 conjunction, 1 opposition, -1
        // unaspected, the same kind numbers isAspect uses.
        call(interpret, "buildAspectText", 0, 1, 0);
        assertEquals("Sun conjunct Moon\nA conjunction of the Sun and the Moon blends the sense of self, will and vitality with feelings, instincts and the need for security, so the two act as one, for better or worse.",
            new String(cache[0][2]));
        // Pluto (9) asked with Neptune (8) is stored under 9, but the heading names Neptune first.
        call(interpret, "buildAspectText", 9, 8, 1);
        assertTrue(new String(cache[9][2]), new String(cache[9][2]).startsWith("Neptune opposed Pluto\nAn opposition or square of Neptune and Pluto sets imagination"));
        // Cleared so the next text starts the slot, since an unaspected text is appended to
        // whatever the slot already holds.
        cache[9][2] = null;
        call(interpret, "buildAspectText", 9, 0, -1);
        assertTrue(new String(cache[9][2]), new String(cache[9][2]).startsWith("Pluto unaspected\nPluto makes no major aspect, so power"));
        call(interpret, "buildAspectText", 0, 0, -1);
        // Slot 0 still holds the Sun - Moon text, so the unaspected text is expected after it,
        // joined by a blank line.
        assertTrue(new String(cache[0][2]), new String(cache[0][2]).endsWith("\n\nSun unaspected\nThe Sun makes no major aspect, so the sense of self, will and vitality work on their own, clearly but without support from the rest of the chart."));

        set(InterpretationScreen.class, "houseOffsets", call(interpret, "loadIndex", 1));
        // Mercury (2) fills its house slot.
        call(interpret, "buildHouseText", 2);
        assertTrue(new String(cache[2][1]), new String(cache[2][1]).contains(" house\nMercury in the "));

        // Comparison: the same body in both charts, the first and the last pair.
        AspectCompareScreen compare = (AspectCompareScreen) screen("synastryScreen");
        set(AspectCompareScreen.class, "textIndex", call(compare, "loadIndex"));
        // Run before the first append so pageTexts starts from its cleared state.
        call(compare, "clearCaches");
        char[][] pages = (char[][]) field(AspectCompareScreen.class, "pageTexts");
        // The arguments are page, first body, second body and kind; page 1 gets the first pair,
        // Sun (0) conjunct Sun.
        call(compare, "appendAspect", 1, 0, 0, 0);
        assertEquals("Sun conjunct Sun\nThe Sun in one chart joins the Sun in the other: the two share the sense of self, will and vitality and the sense of self, will and vitality closely, a strong bond that can also feel too alike.\n",
            new String(pages[1]));
        call(compare, "appendAspect", 2, 3, 3, 2);
        assertTrue(new String(pages[2]), new String(pages[2]).startsWith("Venus trine Venus\nVenus in one chart harmonises with Venus in the other"));
        // Pluto with the Sun in square: the heading names Pluto first while the text leads with
        // the Sun.
        call(compare, "appendAspect", 3, 9, 0, 3);
        assertTrue(new String(pages[3]), new String(pages[3]).startsWith("Pluto square Sun\nThe Sun in one chart challenges Pluto in the other"));
        // Pluto with Pluto, opposed: the last pair of the index.
        call(compare, "appendAspect", 4, 9, 9, 1);
        assertTrue(new String(pages[4]), new String(pages[4]).startsWith("Pluto opposed Pluto\nPluto in one chart challenges Pluto in the other"));
    }
}
