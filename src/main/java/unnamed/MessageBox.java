/*
 * A single dialog screen whose type code, return screen, message lines and progress bar are all
 * held in static fields. Each show* method fills the three lines and picks a type code through
 * configure, which activates the screen. show() then adds the soft-key commands for that type, and
 * commandAction and handleKey route the outcome to returnScreen.onNavigate or
 * midlet.screenCallback, passing 1 for Cancel and 0 otherwise. Progress dialogs count pendingCount
 * down through updateText and notify the return screen when it reaches zero.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Provides the dialog screen used to display messages
 */
public final class MessageBox extends ItemList implements CommandListener
{
    public final void show()
    {
	// Types 7 and 5 (non-cancelable progress and plain details) get no commands and no command
	// listener.
	if (dialogType == 7 || dialogType == 5)
	    return;

	if (dialogType == 9)
	    canvas.addCommand(NAM_Midlet.c_exit);

	canvas.setCommandListener(this);

	// OK is added for types below 5 and for type 10, and types 4 and 10 also get the registration
	// command.
	if (dialogType < 5 || dialogType == 10)
	{
	    canvas.addCommand(NAM_Midlet.c_ok);
	    if (dialogType >= 4)
		canvas.addCommand(NAM_Midlet.c_reg);
	}
	if (dialogType == 2 || dialogType == 6 || dialogType == 8)
	    canvas.addCommand(NAM_Midlet.c_can);
	if (dialogType == 3 && returnScreen != NAM_Midlet.rger)
	    canvas.addCommand(NAM_Midlet.c_abt);

	canvas.setCommandListener(this);
    }

    public final boolean handleKey(final int keyCode, final int gameAction)
    {
	// FIRE acts as OK only for the types that show an OK command.
	if (gameAction == Canvas.FIRE && (dialogType < 5 || dialogType == 10))
	{
	    commandAction(NAM_Midlet.c_ok, null);
	    return true;
	}

	return super.handleKey(keyCode, gameAction);
    }

    public final void commandAction(Command c, Displayable s)
    {
	if (c == NAM_Midlet.c_exit)
	{
	    midlet.destroyApp(true);
	    return;
	}

	if (c == NAM_Midlet.c_abt)
	{
	    showAbout(this);
	    return;
	}

	if (c == NAM_Midlet.c_reg)
	{
	    NAM_Midlet.rger.activate();
	    return;
	}

	// With no separate return screen, the midlet callback receives the outcome instead.
	if (returnScreen == null || returnScreen == this)
	{
	    midlet.screenCallback(this, c == NAM_Midlet.c_can ? 1 : 0);

	    return;
	}

	// While the canvas is redirecting, the return screen is shown without onNavigate, unless the
	// use count exceeds maxuses, which ends the app.
	if (canvas.redirecting && returnScreen != NAM_Midlet.rger)
	{
	    if (NAM_Midlet.rger.useCount > midlet.maxuses)
	    {
		midlet.destroyApp(true);
		return;
	    }

	    canvas.setPanel(returnScreen);
	}
	else
	{
	    returnScreen.onNavigate(this, c == NAM_Midlet.c_can ? 1 : 0);

	    // onNavigate may itself start a redirect, in which case the panel is not switched here.
	    if (!canvas.redirecting)
		canvas.setPanel(returnScreen);
	}
    }

    public final void hide()
    {
	canvas.removeCommand(NAM_Midlet.c_ok);
	canvas.removeCommand(NAM_Midlet.c_can);
	canvas.removeCommand(NAM_Midlet.c_abt);
	canvas.removeCommand(NAM_Midlet.c_reg);

	canvas.setCommandListener(null);
    }

    public final void updateText(char[] text1, char[] text2)
    {
	if (text1 != null)
	    setLine(text1, 1, showingDetails);

	if (text2 != null)
	    setLine(text2, 2, showingDetails);

	// Each update uses up one pending step. Starting from 3, the first two calls advance the bar
	// and the third waits and returns code 0.
	pendingCount--;

	if (pendingCount != 0)
	{
	    progressBar.increment();
	    return;
	}

	progressBar.waitForNextStep();
	
	if (returnScreen != null)
	    returnScreen.onNavigate(this, 0);
    }

    /**
     * A null text blanks and disables the line, and any other text enables it.
     */
    private static void setLine(char[] text, int index, boolean centered)
    {
	if (text == null)
	{
	    messageLines[index].setText((char[]) null);
	    messageLines[index].setEnabled(false);
	    return;
	}

	messageLines[index].setText(text);
	messageLines[index].setEnabled(true);
	messageLines[index].setAlignment(centered ? (byte) 1 : (byte) 0);
    }

    private void configure(ItemList returnOnExit, final byte dialogType, char[] text1, char[] text2, char[] text3)
    {
	// Passing this keeps the previous return screen, which is what happens when showAbout is
	// called from commandAction.
	if (returnOnExit != this)
	    MessageBox.returnScreen = returnOnExit;

	setLine(text1, 0, true);
	setLine(text2, 1, showingDetails);
	setLine(text3, 2, true);

	MessageBox.dialogType = dialogType;

	activate();
    }

    public final void showNotice(ItemList returnOnExit)
    {
	progressBar.setEnabled(false);
	showingDetails = false;

	configure(returnOnExit, (byte) 10, RegistrationForm.sharewareMessages[0].toCharArray(),
		  NAM_Midlet.rger.usageText, messages[1]);
    }

    public final void showWarning(ItemList returnOnExit, char[] text1, char[] text2)
    {
	progressBar.setEnabled(false);
	showingDetails = false;

	configure(returnOnExit, (byte) 3, text1, text2, messages[2]);
    }

    public final void showAbout(ItemList returnOnExit)
    {
	progressBar.setEnabled(false);
	showingDetails = false;

	configure(returnOnExit, (byte) 4, MessageBox.baseText, NAM_Midlet.aboutText, messages[2]);
    }

    public final void showMessage(ItemList returnOnExit, char[] text1, char[] text2, byte dialogType)
    {
	progressBar.setEnabled(false);
	showingDetails = false;

	// The caller's code is reduced modulo 3 to get the type, and it also picks the footer. For
	// example, code 2 gives type 2, which adds Cancel, with the "Select OK or Cancel" footer.
	configure(returnOnExit, (byte) (dialogType % 3), text1, text2, messages[dialogType + 1]);
    }

    public final void showDetails(ItemList returnOnExit, char[] text1, char[] text2, char[] text3, final boolean warning)
    {
	progressBar.setEnabled(false);
	showingDetails = true;

	configure(returnOnExit, warning ? (byte) 6 : (byte) 5, text1, text2, text3);
    }

    public final void showProgress(ItemList returnOnExit, char[] text1, char[] text2, char[] text3, final short pendingCount,
				   final long startMs, final long overallMs, final long offsetMs, boolean cancelable)
    {
	this.pendingCount = pendingCount;
	progressBar.setEnabled(true);
	showingDetails = true;

	configure(returnOnExit, cancelable ? (byte) 8 : (byte) 7, text1, text2, text3);

	progressBar.setProgress(pendingCount, startMs, overallMs, offsetMs);
    }

    public short pendingCount;

    private static byte dialogType;
    private static ItemList returnScreen;

    /**
     * Index 0 is the fatal-error heading, indices 1 to 3 are footers, and index 4 is the about
     * heading.
     */
    private final static char[][] messages =
    {
	{'A', ' ', 'F', 'a', 't', 'a', 'l', ' ', 'E', 'r', 'r', 'o', 'r', ' ', 'h', 'a', 's',
	 ' ', 'o', 'c', 'c', 'u', 'r', 'r', 'e', 'd', ':'},

	{'\n', 'S', 'e', 'l', 'e', 'c', 't', ' ', 'O', 'K', ' ', 't', 'o', ' ', 'c', 'o', 'n', 't', 'i', 'n', 'u', 'e'},

	{'\n', 'S', 'e', 'l', 'e', 'c', 't', ' ', 'O', 'K', ' ', 't', 'o', ' ', 'r', 'e', 't', 'u', 'r', 'n'},

	{'\n', 'S', 'e', 'l', 'e', 'c', 't', ' ', 'O', 'K', ' ', 'o', 'r', ' ', 'C', 'a', 'n', 'c', 'e', 'l'},

	{'A', 'b', 'o', 'u', 't'}
    };

    private static ProgressBar progressBar;
    private static boolean showingDetails;
    private static TextItem[] messageLines;

    public static char[] baseText;

    public MessageBox()
    {
	baseText = NAM_Midlet.appName.toCharArray();

	messageLines = new TextItem[3];
	messageLines[0] = new TextItem(null, true);
	messageLines[1] = new TextItem(null, false);
	messageLines[2] = new TextItem(null, NAM_Midlet.DEF_PEN1);

	addItem(messageLines[0]);
	addItem(messageLines[1]);
	addItem(messageLines[2]);

	// The bar's size is half the default font height.
	progressBar = new ProgressBar(NAM_Midlet.DEF_FONT.getHeight() >> 1);

	addItem(progressBar);
    }
}
