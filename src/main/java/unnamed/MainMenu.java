/*
 * Builds the main menu panel: a title, the current profile's name and birth date under fixed
 * captions, and seven action rows whose clicks are passed to the midlet by position. show
 * refreshes the profile rows from AstroloPhone.name1 and dob1 and installs the help command with
 * this as listener; hide removes both, so the two calls must pair. The profile and action items
 * are static, so each new MainMenu replaces the ones that fillProfile and onItemClicked use.
 */
package unnamed;

import Midlet.AstroloPhone;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MainMenu extends ItemList implements CommandListener
{

    private static TextItem nameItem;
    private static TextItem bornItem;
    private static TextItem[] actionItems;
    public static final char[] helpText = "Use 'up' and 'down' to highlight an option, and use the 'select' key to select it.".toCharArray();
    public static final char[] helpTitle = {
        'M', 'a', 'i', 'n', ' ', 'M', 'e', 'n', 'u', ' ',
        'h', 'e', 'l', 'p'
    };
    private static final char[] nLabel = {
        'M', 'a', 'i', 'n', ' ', 'M', 'e', 'n', 'u'
    };
    private static final char[] nCurrentProfile = {
        'C', 'u', 'r', 'r', 'e', 'n', 't', ' ', 'P', 'r', 'o', 'f', 'i', 'l', 'e', ':'
    };
    private static final char[] nBorn = {
        'B', 'o', 'r', 'n', ':'
    };
    private static final char[] nSetProfile = {
        'S', 'e', 't', ' ', 'c', 'u', 'r', 'r', 'e', 'n', 't', ' ', 'p', 'r', 'o', 'f', 
        'i', 'l', 'e'
    };
    private static final char[] nDispChart = {
        'D', 'i', 's', 'p', 'l', 'a', 'y', ' ', 'c', 'h', 'a', 'r', 't'
    };
    private static final char[] nDispData = {
        'D', 'i', 's', 'p', 'l', 'a', 'y', ' ', 'd', 'a', 't', 'a'
    };
    private static final char[] nInterpret = {
        'I', 'n', 't', 'e', 'r', 'p', 'r', 'e', 't'
    };
    private static final char[] nCompar = {
        'C', 'o', 'm', 'p', 'a', 'r', 'e', ' ', 't', 'w', 'o', ' ', 'P', 'r', 'o', 'f', 
        'i', 'l', 'e', 's'
    };
    private static final char[] nSetting = {
        'C', 'o', 'n', 'f', 'i', 'g', 'u', 'r', 'e', ' ', 'S', 'e', 't', 't', 'i', 'n', 
        'g', 's'
    };
    private static final char[] nClose = {
        'C', 'l', 'o', 's', 'e', ' ', 'A', 'p', 'p', 'l', 'i', 'c', 'a', 't', 'i', 'o', 
        'n'
    };
    /**
     * labels[0] is the title, labels[1] and labels[2] are captions and also the placeholder text
     * of the name and date rows, and labels[3] to labels[9] are the seven actions, in the order
     * passed to screenCallback.
     */
    private static final char[][] labels = { nLabel, nCurrentProfile, nBorn, nSetProfile, nDispChart, nDispData, nInterpret, nCompar, nSetting, nClose };

    public MainMenu()
    {
        addItem(new TextItem(labels[0], true));
        addItem(new TextItem(labels[1], NAM_Midlet.DEF_PEN1));
        nameItem = new TextItem(labels[1], false);
        addItem(nameItem);
        addItem(new TextItem(labels[2], NAM_Midlet.DEF_PEN1));
        bornItem = new TextItem(labels[2], false);
        addItem(bornItem);
        actionItems = new TextItem[7];
        for (int i = 0; i < 7; i++)
        {
            actionItems[i] = new TextItem(labels[i + 3], false, true);
            addItem(actionItems[i]);
        }
        // Unifies the width of type-3 rows and, since each addItem above set dirty, also runs
        // layout.
        alignGroup(3);
    }

    public final void show()
    {
        fillProfile();
        canvas.setCommandListener(this);
        canvas.addCommand(NAM_Midlet.c_hlp);
        scrollToItem(selected);
    }

    public final void hide()
    {
        canvas.setCommandListener(null);
        canvas.removeCommand(NAM_Midlet.c_hlp);
    }

    /**
     * Passes the action's index 0 to 6 in label order, so Display chart gives 1; an item that is
     * not an action leaves the loop at 7, which is passed on as well.
     */
    public final void onItemClicked(UiItem item)
    {
        int i;

        for (i = 0; i < 7 && item != actionItems[i]; i++);
        midlet.screenCallback(this, i);
    }

    private static void fillProfile()
    {
        nameItem.setText(AstroloPhone.name1);
        final StringBuffer str = new StringBuffer();
        MainCanvas.appendDateTime (str,
                                   AstroloPhone.dob1,
                                   true, false, false);
        bornItem.setText(str.toString().toCharArray());
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == NAM_Midlet.c_hlp)
            NAM_Midlet.msger.showWarning(this, helpTitle, helpText);
    }



}
