/*
 * Offers a menu of three clickable sources, which open either a database location picker or a
 * Geonames search screen in one of two states. Each selector reports back through onNavigate,
 * which copies the chosen name, coordinates and type into static fields that the static getters
 * return, then passes code 0 to the listener set by setListener. Cancel passes code 1 to the
 * listener instead. show() enables each entry only when its source has data, and this is checked
 * again every time the screen is shown.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A screen for selecting the source of a location: the static database, the Geonames.org webservice
 * or the last Geonames search results.
 */

public final class SourceSelectScreen extends ItemList implements CommandListener
{
    public SourceSelectScreen()
    {
	listener = null;

	geonamesSelector = new GeonamesSearch();
	// Both selectors are registered with this screen through static setters.
	GeonamesSearch.setNavigator(this);

	databaseSelector = new LocationPicker();

	LocationPicker.setParentScreen(this);

	// This is computed once at construction, unlike the per-show enabling of the entries.
	placeSearchAvailable = (databaseSelector.loaded || GeonamesSearch.hasCountryData());

	addItem(new TextItem(sourceNames[0], true));	

	this.staticItem = new TextItem(sourceNames[1], false, true);
	addItem(staticItem);

	geonamesItem = new TextItem(sourceNames[2], false, true);
	addItem(geonamesItem);

	lastResultsItem = new TextItem(sourceNames[3], false, true);
	addItem(lastResultsItem);

	alignGroup(3);
    }

    private final TextItem lastResultsItem;
    private final TextItem staticItem;
    private final TextItem geonamesItem;

    public final void show()
    {
	staticItem.setEnabled(databaseSelector.loaded);
	geonamesItem.setEnabled(GeonamesSearch.hasCountryData());
	lastResultsItem.setEnabled((geonamesSelector.getResultCount() > 0));

	canvas.addCommand(NAM_Midlet.c_can);

	canvas.setCommandListener(this);
    }

    public final void hide()
    {
	canvas.removeCommand(NAM_Midlet.c_can);
	canvas.setCommandListener(null);
    }

    public final void onNavigate(ItemList curItem, final int code)
    {
	// Code 1 returns to this menu and leaves the previous selection unchanged.
	if (code == 1)
	{
	    canvas.setPanel(this);

	    return;
	}

	if (curItem == geonamesSelector)
	{
	    selectedText = geonamesSelector.getSelectedName();

	    selectedLongitude = geonamesSelector.getLongitude();
	    selectedLatitude = geonamesSelector.getLatitude();

	    // Geonames results always get type 0.
	    selectedType = 0;
	}
	else
	{
	    // Keys are shifted up 8 bits; if bit 15 is then set, it is cleared, 0x80 is set and
	    // everything above bit 23 is dropped. For example, key 0x1280 becomes 0x128000, which
	    // turns into 0x120080.
	    selectedLongitude = databaseSelector.getLongitudeKey() << 8;
	    if ((selectedLongitude & 0x8000) != 0)
		selectedLongitude = (selectedLongitude & 0x00ff7f00) | 0x80;
	    
	    selectedLatitude = databaseSelector.getLatitudeKey() << 8;
	    if ((selectedLatitude & 0x8000) != 0)
		selectedLatitude = (selectedLatitude & 0x00ff7f00) | 0x80;
	    
	    selectedText = databaseSelector.getLocationName(databaseSelector.getLongitude(), databaseSelector.getLatitude());
	    // The type holds the picker's time zone.
	    selectedType = databaseSelector.getTimeZone();
	}

	// With no listener set, the selection is stored but no one is notified.
	if (listener != null)
	    listener.onNavigate(this, 0);
    }

    public final void commandAction(Command c, Displayable d)
    {
	if (c == NAM_Midlet.c_can)
	{
	    listener.onNavigate(this, 1);
	    return;
	}
	
	// Any command other than Cancel goes to the midlet callback with code 1.
	midlet.screenCallback(this, 1);
    }

    public final void onItemClicked(UiItem item)
    {
	// staticItem opens databaseSelector. The other two open geonamesSelector, in state 0 or 2.
	if (item == staticItem)
	{
	    databaseSelector.activate();
	    return;
	}

	// The Geonames entry opens the search in state 0, and the last-results entry opens it in state
	// 2.
	if (item == geonamesItem)
	    geonamesSelector.setState((byte) 0);
	else
	    geonamesSelector.setState((byte)2);

	geonamesSelector.activate();
    }

    public final void clearItems()
    {
	super.clearItems();

	// Clearing this menu also clears both selector screens.
	if (geonamesSelector != null)
	    geonamesSelector.clearItems();

	if (databaseSelector != null)
	    databaseSelector.clearItems();
    }

    public static void setListener(ItemList listener)
    {
	SourceSelectScreen.listener = listener;
    }

    public static char[] getSelectedText()
    {
	return selectedText;
    }

    public static byte getSelectedType()
    {
	return selectedType;
    }

    public static int getSelectedLatitude()
    {
	return selectedLatitude;
    }

    public static int getSelectedLongitude()
    {
	return selectedLongitude;
    }

    private static ItemList listener;
    private final GeonamesSearch geonamesSelector;
    private final LocationPicker databaseSelector;
    public final boolean placeSearchAvailable;
    private static char[] selectedText;
    private static byte selectedType;
    private static int selectedLatitude;
    private static int selectedLongitude;

    /**
     * Index 0 is the heading, and indices 1 to 3 are the labels of the static, Geonames and
     * last-results entries.
     */
    private final static char[][] sourceNames =
    {
	{'S', 'e', 'l', 'e', 'c', 't', ' ', 'S', 'o', 'u', 'r', 'c', 'e'},
	{'S', 't', 'a', 't', 'i', 'c', ' ', 'D', 'a', 't', 'a', 'b', 'a', 's', 'e'},
	{'G', 'e', 'o', 'n', 'a', 'm', 'e', 's', '.', 'o', 'r', 'g', ' ', 'w', 'e', 'b', 's', 'e', 'r', 'v', 'i', 'c', 'e'},
	{'L', 'a', 's', 't', ' ', 'G', 'e', 'o', 'n', 'a', 'm', 'e', 's', ' ', 'S', 'e', 'a', 'r', 'c', 'h', ' ', 'R', 'e', 's', 'u', 'l', 't', 's'}
    };
}
