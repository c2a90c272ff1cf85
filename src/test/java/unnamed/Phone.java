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

    /** Starts the MIDlet and waits until loading is over and a screen is shown. */
    static void start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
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
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(NAM_Midlet.mainCanvas))
            if (((Command) c).getLabel().equals(label))
            {
                ((CommandListener) listener.invoke(NAM_Midlet.mainCanvas)).commandAction((Command) c, NAM_Midlet.mainCanvas);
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
