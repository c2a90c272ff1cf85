/*
 * Drives place search over HTTP and the registration form, with the HTTP side answered by a
 * separate Java process that the class starts on a free local port and names as this JVM's HTTP
 * proxy. The two tests share one running MIDlet. The started flag makes the first toMenu start it,
 * and later calls back out with Cancel to the main menu, so either test can run first. The search
 * test also checks that the last results survive a restart and which screen Cancel leads to.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import TALRODEX.NAM_Midlet;

/**
 * Jobs 8, 9 and 15: place search through geonames.org, its last results, and the registration
 * form, against the stand-in in stubs/ that the emulator reaches as its HTTP proxy.
 */
public class ServicesTest
{
    static Process standIn;
    static boolean started;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        int port;
        // Port 0 asks the system for a free port; the socket is closed at once so the child
        // process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        standIn = new ProcessBuilder("java", "stubs/StandIn.java", Integer.toString(port)).inheritIO().start();
        // Waits until a connection to the port succeeds, so the child is listening before any
        // request is made.
        Phone.waitFor(() -> { try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });
        // Standard JDK proxy properties, so HTTP connections opened in this JVM, the emulator's
        // included, go through the child process.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    @AfterClass
    public static void stopStandIn()
    {
        standIn.destroy();
    }

    /** Starts the MIDlet, or goes back from where the other test left it to the main menu. */
    static void toMenu() throws Exception
    {
        if (!started) Phone.startToMenu();
        started = true;
        // Up to eight Cancels, each past a possible notice, climb back from wherever the other
        // test stopped.
        for (int i = 0; i < 8 && !(Phone.panel() instanceof MainMenu); i++)
        {
            Phone.command("Cancel");
            Phone.notice();
        }
        assertTrue(Phone.screen(), Phone.panel() instanceof MainMenu);
    }

    static void search(String text) throws Exception
    {
        Phone.placeSearch("Geonames.org webservice");
        Phone.enter(Phone.item(TextInputItem.class, 0), text);
        Phone.command("OK");
    }

    static String results() throws Exception
    {
        // The result box appears only after the network reply, so its text is polled for before it
        // is read and closed.
        Phone.waitFor(() -> Phone.screen().contains("Your search returned"));
        String said = Phone.screen();
        Phone.command("OK");
        Phone.notice();
        return said;
    }

    @Test
    public void geonamesSearchFillsTheProfileAndItsResultsAreKept() throws Exception
    {
        toMenu();
        Phone.open("Set current profile");
        Phone.command("Add");

        // An empty query is answered with a message on the phone.
        search("");
        assertTrue(Phone.screen(), Phone.screen().contains("The search string is empty!"));
        Phone.command("OK");
        Phone.notice();

        Phone.enter(Phone.item(TextInputItem.class, 0), "rio");
        Phone.command("OK");
        assertTrue(results().contains("Your search returned 1 result\n"));
        // A negative fractional coordinate, and the country code mapped back to its name.
        assertTrue(Phone.screen(), Phone.screen().contains("Rio de Janeiro\nBrazil\nS 22°54'23\"\nW 43°10'56\""));
        Phone.command("OK");
        Phone.notice();
        assertTrue(Phone.panel() instanceof ProfileScreen);
        assertTrue(Phone.text(Phone.item(TextInputItem.class, 1)).startsWith("Rio de Janeiro"));
        // Degrees 22, minutes 54 and seconds 23 packed into one value; bit 0x80 is cleared before
        // comparing.
        assertEquals(22 << 16 | 54 << 8 | 23, Phone.item(CoordinateItem.class, 0).packedValue & ~0x80);
        // fillProfile sets the latitude radio for North and the longitude radio for West, so off
        // and on here mean South and West.
        assertFalse(Phone.item(RadioItem.class, 0).selected);
        assertTrue(Phone.item(RadioItem.class, 1).selected);
        Phone.command("Cancel");
        Phone.notice();
        Phone.command("Cancel");
        Phone.notice();

        // The last results, after a restart.
        Phone.restart();
        Phone.open("Set current profile");
        Phone.command("Add");
        Phone.placeSearch("Last Geonames Search Results");
        assertTrue(Phone.screen(), Phone.screen().contains("Rio de Janeiro\nBrazil"));

        // Cancel leaves the last results; the criteria screen then asks for the country again.
        Phone.command("Cancel");
        Phone.notice();
        Phone.choose("Geonames.org webservice");
        Phone.notice();
        assertTrue(Phone.screen(), Phone.screen().contains("Country:") && !Phone.screen().contains("Rio"));
        // Cancel leaves the results of a fresh search too.
        Phone.enter(Phone.item(TextInputItem.class, 0), "rio");
        Phone.command("OK");
        results();
        Phone.command("Cancel");
        Phone.notice();
        // Cancel on fresh results is expected to lead back to the source selection screen.
        assertTrue(Phone.screen(), Phone.panel() instanceof SourceSelectScreen);
    }

    @Test
    public void registrationIsRefusedAndUpdatesAreAnswered() throws Exception
    {
        toMenu();
        Phone.choose("Display chart");
        Phone.waitFor(() -> Phone.screen().contains("Shareware product"));
        Phone.command("Register");
        assertSame(NAM_Midlet.rger, Phone.panel());

        // With both fields empty, Register keeps the form open.
        Phone.command("Register");
        assertSame("nothing is sent without an email and a key", NAM_Midlet.rger, Phone.panel());

        Phone.enter(Phone.item(TextInputItem.class, 0), "someone@mail.example");
        Phone.enter(Phone.item(TextInputItem.class, 1), "12345678");
        Phone.command("Register");
        Phone.waitFor(() -> Phone.screen().contains("Registration refused"));
        Phone.command("OK");
        assertSame(NAM_Midlet.rger, Phone.panel());
        // The refused attempt must leave the canvas history below 30 entries.
        assertTrue(MainCanvas.historyDepth < 30);

        Phone.command("Updates");
        Phone.waitFor(() -> Phone.screen().contains("Version 1.1.0 is available"));
        Phone.command("OK");

        Phone.command("Help");
        assertTrue(Phone.screen(), Phone.screen().contains("Registration requires a network connection"));
        Phone.command("OK");
        Phone.command("OK");
        Phone.notice();
        assertTrue(Phone.panel() instanceof MainMenu);
    }
}
