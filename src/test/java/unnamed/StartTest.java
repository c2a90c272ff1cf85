/*
 * Walks a start from the About box and the usage notice to the main menu, opens the help and About
 * boxes, and ends the MIDlet with Close Application.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import Midlet.AstroloPhone;
import TALRODEX.NAM_Midlet;

/** Jobs 1, 16 and 17: start, help boxes and Close Application. */
public class StartTest
{
    @Test
    public void startGoesThroughAboutAndNoticeToMenuThenHelpAndClose() throws Exception
    {
        Phone.start();
        assertSame(NAM_Midlet.msger, Phone.panel());
        assertTrue(Phone.screen(), Phone.screen().contains("AstroloPhone 1.0.0"));
        Phone.command("OK");
        assertTrue(Phone.screen(), Phone.screen().contains("You have used this product 1 time"));
        Phone.command("OK");
        String menu = Phone.screen();
        assertTrue(menu, menu.contains("Current Profile:\nNow\n"));
        StringBuffer today = new StringBuffer();
        MainCanvas.appendDateTime(today, System.currentTimeMillis(), true, false, false);
        // Eleven characters cover the date part of the stamp, such as 15 Jun 1980, so the check
        // does not depend on the minute.
        assertTrue(menu, menu.contains(today.substring(0, 11)));

        Phone.command("Help");
        assertTrue(Phone.screen(), Phone.screen().startsWith("Main Menu help"));
        Phone.command("About");
        assertTrue(Phone.screen(), Phone.screen().contains("generating Astrology birth charts"));
        Phone.command("OK");
        assertTrue(Phone.screen(), Phone.screen().contains("Shareware product"));
        Phone.command("OK");
        assertTrue(Phone.panel() instanceof MainMenu);

        Phone.choose("Close Application");
        // Close Application leaves the static canvas null.
        assertNull(NAM_Midlet.mainCanvas);
    }
}
