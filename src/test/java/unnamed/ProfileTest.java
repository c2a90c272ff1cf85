package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import Midlet.AstroloPhone;
import TALRODEX.NAM_Midlet;

/** Jobs 2 to 7: set, add, edit, delete and find profiles, and the static place database. */
public class ProfileTest
{
    static String names()
    {
        return Phone.text(Phone.item(ListBox.class, 0));
    }

    static void pick(String country, String city) throws Exception
    {
        Phone.placeSearch("Static Database");
        WrappedText countries = Phone.item(WrappedText.class, 0);
        for (int i = 0; i < 30 && !Phone.text(countries).startsWith(country); i++) Phone.key(Phone.RIGHT);
        WrappedText cities = Phone.item(WrappedText.class, 1);
        for (int i = 0; i < 30 && !Phone.text(cities).startsWith(city); i++) Phone.key(Phone.RIGHT);
    }

    @Test
    public void profilesAreSetAddedEditedFoundAndDeleted() throws Exception
    {
        Phone.startToMenu();
        long born = Phone.gmt(1980, 6, 15, 8, 30);

        // Add: filled from the static database, kept, made current; a third profile is refused.
        Phone.open("Set current profile");
        Phone.command("Add");
        Phone.fillProfile("Zoe", born, "", 0, 0, 0, 0);
        pick("United Kingdom", "London");
        assertTrue(Phone.screen(), Phone.screen().contains("N 51°30'00\"\nW 00°07'00\"\nGMT"));
        Phone.command("OK");
        Phone.notice();
        assertEquals("London, United Kingdom", Phone.text(Phone.item(TextInputItem.class, 1)));
        assertEquals(51 << 16 | 30 << 8, Phone.item(CoordinateItem.class, 0).packedValue);
        assertTrue(Phone.item(RadioItem.class, 0).selected);
        assertEquals(0 << 16 | 7 << 8, Phone.item(CoordinateItem.class, 1).packedValue);
        assertTrue(Phone.item(RadioItem.class, 1).selected);
        // Cancel on the place search leaves the fields as they were.
        pick("Japan", "Tokyo");
        Phone.command("Cancel");
        Phone.notice();
        Phone.command("Cancel");
        Phone.notice();
        assertEquals("London, United Kingdom", Phone.text(Phone.item(TextInputItem.class, 1)));
        Phone.command("OK");
        Phone.command("Add");
        assertTrue(Phone.screen(), Phone.screen().startsWith("Maximum profiles in unregistered version reached"));
        Phone.command("OK");
        Phone.notice();
        Phone.command("OK");
        Phone.notice();
        assertTrue(Phone.screen(), Phone.screen().contains("Current Profile:\nZoe\nBorn:\n15 Jun 1980, 08:30"));
        // West longitude reaches the computation with its sign.
        long[] bodies = new long[15], cusps = new long[12];
        PlanetPositions.compute(null, born, 7 << 8 | 0x80, 51 << 16 | 30 << 8, AstroloPhone.houseSyst, bodies, cusps, false);
        assertEquals(bodies[10], AstroloPhone.lons1[10]);
        PlanetPositions.compute(null, born, 7 << 8, 51 << 16 | 30 << 8, AstroloPhone.houseSyst, bodies, cusps, false);
        assertNotEquals(bodies[10], AstroloPhone.lons1[10]);

        // Set current profile: Cancel leaves it, OK on 'Now' makes that current.
        Phone.open("Set current profile");
        Phone.key(Phone.LEFT);
        Phone.command("Cancel");
        Phone.notice();
        assertTrue(Phone.screen().contains("Current Profile:\nZoe\n"));
        Phone.open("Set current profile");
        Phone.item(PageItem.class, 0);
        Phone.key(Phone.LEFT);
        assertEquals("Now", names());
        Phone.command("OK");
        Phone.notice();
        assertTrue(Phone.screen().contains("Current Profile:\nNow\n"));

        // Find, then Edit: a rename is kept; a cancelled edit is not.
        ItemList profiles = Phone.open("Set current profile");
        UiItem shown = Phone.item(ListBox.class, 0);
        Phone.command("Find");
        Phone.waitFor(() -> MainCanvas.getDisplay().getCurrent() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) MainCanvas.getDisplay().getCurrent();
        box.setString("oe");
        Phone.command(box, "OK");
        // The search box goes by itself once the profile is found.
        Phone.waitFor(() -> Phone.text(shown).equals("Zoe") && !Phone.screen().contains("Searching..."));
        Phone.notice();
        assertSame(profiles, Phone.panel());
        Phone.command("Edit");
        Phone.enter(Phone.item(TextInputItem.class, 0), "Nora");
        Phone.command("OK");
        assertEquals("Nora", names());
        Phone.command("Edit");
        Phone.enter(Phone.item(TextInputItem.class, 0), "Bob");
        Phone.command("Cancel");
        assertEquals("Nora", names());

        // Kept in the record store across a restart, in order behind 'Now'.
        Phone.command("Cancel");
        Phone.notice();
        Phone.restart();
        Phone.open("Set current profile");
        assertEquals("Now", names());
        Phone.item(PageItem.class, 0);
        Phone.key(Phone.RIGHT);
        assertEquals("Nora", names());
        // With the third letter highlighted, Up goes to the next name that shares "No" and differs there.
        UiItem list = Phone.item(ListBox.class, 0);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        assertEquals("Now", Phone.text(list));
        Phone.key(Phone.UP);
        assertEquals("Nora", Phone.text(list));
        Phone.key(Phone.FIRE);

        // Delete asks first; 'Now' offers no Delete.
        Phone.command("Delete");
        assertTrue(Phone.screen(), Phone.screen().contains("Nora"));
        Phone.command("OK");
        Phone.notice();
        assertEquals("Now", names());
        try
        {
            Phone.command("Delete");
            fail("'Now' can be deleted");
        }
        catch (AssertionError expected)
        {
            assertTrue(expected.getMessage().startsWith("no command Delete"));
        }
        assertTrue(NAM_Midlet.getFreeRecSpace(null) > 0);
    }
}
