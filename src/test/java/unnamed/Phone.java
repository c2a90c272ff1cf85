package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import TALRODEX.NAM_Midlet;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode in this JVM and drives it as a user
 * does, through the canvas's keys and the commands the screens put on it.
 */
final class Phone
{
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

    private static int lastKey;

    private static String home;

    /**
     * Starts the MIDlet and waits until loading is over and a screen is shown. The record store is
     * MicroEmulator's file store under a home folder new to this JVM, so a second start in the same
     * JVM finds what the first one kept, as a phone does.
     */
    static void start() throws Exception
    {
        if (home == null) home = java.nio.file.Files.createTempDirectory("phone").toString();
        System.setProperty("user.home", home);
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
            "--propertiesjad", "src/main/jad/AstroloPhone.jad", "Midlet.AstroloPhone" });
        waitFor(() -> NAM_Midlet.mainCanvas != null && NAM_Midlet.loadingScreen == null
            && MainCanvas.getCurrentPanel() != null);
    }

    /** Starts the MIDlet and goes through the About box and the shareware notice to the main menu. */
    static MainMenu startToMenu() throws Exception
    {
        start();
        while (panel() == NAM_Midlet.msger) command("OK");
        assertTrue(panel() instanceof MainMenu);
        return (MainMenu) panel();
    }

    /** Goes through the shareware notice, if it is shown, to the screen behind it. */
    static void notice() throws Exception
    {
        if (panel() == NAM_Midlet.msger && screen().contains("Shareware product")) command("OK");
    }

    /** From the main menu: the screen of this action, past the notice. */
    static ItemList open(String action) throws Exception
    {
        choose(action);
        notice();
        return panel();
    }

    /** On the profile screen in Add or Edit mode: opens the place search in this source. */
    static void placeSearch(String source) throws Exception
    {
        command("Place Search");
        notice();
        choose(source);
        notice();
    }

    /** The first shown item of this kind on the current screen, selected. */
    @SuppressWarnings("unchecked")
    static <T extends UiItem> T item(Class<T> kind, int nth)
    {
        ItemList list = panel();
        for (int i = 0; i < list.itemCount; i++)
            if (kind.isInstance(list.items[i]) && list.items[i].enabled && nth-- == 0)
            {
                list.select(i);
                return (T) list.items[i];
            }
        throw new AssertionError("no " + kind.getSimpleName() + " on " + screen());
    }

    /** Enters text in a text field through its text box. */
    static void enter(TextInputItem field, String text)
    {
        key(FIRE);
        field.textBox.setString(text);
        field.commandAction(NAM_Midlet.c_ok, field.textBox);
    }

    /**
     * On the profile screen in Add or Edit mode: fills the fields with a name, a GMT birth moment and
     * a place, latitude and longitude in degrees and minutes (negative for South and West).
     */
    static void fillProfile(String name, long millis, String place, int latDeg, int latMin, int lonDeg, int lonMin)
    {
        enter(item(TextInputItem.class, 0), name);
        item(DateField.class, 0).setDate(millis);
        item(TimeItem.class, 0).setMillis(millis);
        enter(item(TextInputItem.class, 1), place);
        item(CoordinateItem.class, 0).setValue(Math.abs(latDeg) << 16 | latMin << 8);
        item(RadioItem.class, 0).selected = latDeg >= 0;
        item(CoordinateItem.class, 1).setValue(Math.abs(lonDeg) << 16 | lonMin << 8);
        item(RadioItem.class, 1).selected = lonDeg < 0;
    }

    /** From the main menu: adds a profile, makes it current and returns to the menu. */
    static void addProfile(String name, long millis, String place, int latDeg, int latMin, int lonDeg, int lonMin) throws Exception
    {
        open("Set current profile");
        command("Add");
        fillProfile(name, millis, place, latDeg, latMin, lonDeg, lonMin);
        command("OK");
        command("OK");
        notice();
    }

    static long gmt(int year, int month, int day, int hour, int minute)
    {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** Ends the MIDlet through Close Application and starts it again, to the main menu. */
    static MainMenu restart() throws Exception
    {
        if (!(panel() instanceof MainMenu)) fail("restart from " + screen());
        choose("Close Application");
        return startToMenu();
    }

    static ItemList panel()
    {
        return MainCanvas.getCurrentPanel();
    }

    /** Presses a key; a press of the same key within the canvas's repeat guard is spaced out. */
    static void key(int code)
    {
        if (code == lastKey) sleep(220);
        lastKey = code;
        NAM_Midlet.mainCanvas.keyPressed(code);
    }

    /** Types the text on the key of each character, as the canvas gets it. */
    static void type(String text)
    {
        for (char c : text.toCharArray()) key(c);
    }

    /** Moves down to the item whose text starts with label and selects it with FIRE. */
    static void choose(String label)
    {
        ItemList list = panel();
        for (int i = 0; i < 40; i++)
        {
            if (list.selected >= 0 && text(list.items[list.selected]).startsWith(label))
            {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        fail("no item " + label + " on " + screen());
    }

    /** Runs the command with this label on the canvas, as its soft key does. */
    static void command(String label) throws Exception
    {
        command(NAM_Midlet.mainCanvas, label);
    }

    /** Runs the command with this label on a screen of the phone, such as a text box. */
    static void command(Displayable screen, String label) throws Exception
    {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen))
            if (((Command) c).getLabel().equals(label))
            {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
                return;
            }
        fail("no command " + label + " on " + screen());
    }

    static String text(UiItem item)
    {
        return item.text == null ? "" : new String(item.text);
    }

    /** The texts of the current screen's shown items, one a line. */
    static String screen()
    {
        StringBuilder sb = new StringBuilder();
        ItemList list = panel();
        for (int i = 0; i < list.itemCount; i++)
            if (list.items[i].enabled) sb.append(text(list.items[i])).append('\n');
        return sb.toString();
    }

    static void waitFor(BooleanSupplier condition)
    {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) sleep(100);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void sleep(long ms)
    {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
