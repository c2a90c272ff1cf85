package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The screen used for selecting, adding, editing and deleting profiles.
 */
public final class ProfileScreen extends ItemList implements CommandListener, Runnable {
	/**
	 * Error messages displayed when trying to add too many profiles.
	 */
	private static final char[][] limitMessages = {
		"Maximum profiles in unregistered version reached".toCharArray(),
		"The unregistered version of this application only allows 2 profiles to be set.\n\nYou cannot add any more profiles".toCharArray()
	};
	/**
	 * Help text which is concatenated, depending on the current mode.
	 * String 0: Selecting profiles
	 * String 1: Editing fields
	 * String 2: Cancelling a new profile
	 * String 3: Cancelling an edit, and the 'now' profile's timezone
	 * String 4: Selecting a second profile
	 * String 5: Place search
	 */
	public static final char[][] helpTexts = {
		"When selecting a profile, you can use 'left' and 'right' to move to the next or last record. Alternatively, you can edit the 'record number' and 'name' fields to select a specific record by them.\n\nA search facility is provided in the menu for finding profiles.'Find' searches from the first profile and 'Find Next' searches from the currently displayed one.\n\nProfiles can be added, edited and deleted via the menu. If you delete or edit the last selected profile, you cannot use the 'Cancel' menu otion, and will have to select a profile by using the 'OK' option when viewing the required record.\n\nThe first record is always the 'Now' record, which uses the current phone's time and cannot be deleted.\n\nOther records are stored alphabetically by name.".toCharArray(),
		"Use 'up' and 'down' to highlight a field, and 'select' to edit it. The 'Name' and 'Location' fields are set using your phone's normal text input interface. The hemespheres for Latitude and Longitude are changed using 'select', 'left' or 'right'. When editing other fields, 'up' and 'down' change values. 'Left' and 'right' changes the part that is highlighted. The 'select' key is then used to complete the editing of these fields.".toCharArray(),
		"\n\nSelecting 'Cancel' from the phone menu will abandon adding this profile. 'OK' will add the new profile, with whatever details are currently displayed.".toCharArray(),
		"\n\nSelecting 'Cancel' from the phone menu will abandon this edit without changing the profile. 'OK' will accept the changes and use whatever details are currently displayed.\n\nThe 'now' profile has a timezone field. This is only needed when the time that is being displayed is not GMT, and tends to be specific to a phone make and model; some think that local time is GMT.".toCharArray(),
		"\n\nWhen selecting a second profile for a comparison, you can view the 'main' or 'first' selected one, but you cannot edit or delete it.".toCharArray(),
		"\n\nA menu command 'Place Search' is used to intitate a search using a built in databse of places or the webservice provided by www.geonames.org to search places in their database of over 6 milion worldwide locations.".toCharArray()
	};

	/** Parts of the help screen title; the first is combined with one of the others, depending on the mode. */
	public static final char[][] modeTitles = {
		"Profiles help - ".toCharArray(),
		"Selcting".toCharArray(),
		"Adding".toCharArray(),
		"Editing".toCharArray()
	};
	/** Menu command for adding a profile. */
	private static final Command addCommand = new Command("Add", Command.SCREEN, 0);
	/** Menu command for editing a profile. */
	private static final Command editCommand = new Command("Edit", Command.SCREEN, 1);
	/** Menu command for deleting a profile. */
	private static final Command deleteCommand = new Command("Delete", Command.SCREEN, 2);

	/** Menu command for searching a profile. */
	private static final Command findCommand = new Command("Find", Command.SCREEN, 3);
	/** Menu command for continuing searching a profile. */
	private static final Command findNextCommand = new Command("Find Next", Command.SCREEN, 4);
	/** Menu command for searching a place. */
	private static final Command placeSearchCommand = new Command("Place Search", Command.SCREEN, 5);

	/** The labels and message texts used in the profile screen. */
	private static final char[][] labels = {
		"Add Profile".toCharArray(),
		"Select Profile".toCharArray(),
		"Edit Profile".toCharArray(),
		"Profile".toCharArray(),
		"Name".toCharArray(),
		"Birthdate (GMT)".toCharArray(),
		"Lookup location".toCharArray(),
		"Latitude".toCharArray(),
		"North".toCharArray(),
		"South".toCharArray(),
		"Longitude".toCharArray(),
		"West".toCharArray(),
		"East".toCharArray(),
		"Now".toCharArray(),
		"J Doe".toCharArray(),
		"Location".toCharArray(),
		"Delete profile".toCharArray(),
		"Confirm DELETE of profile\n".toCharArray(),
		"\nBorn on ".toCharArray(),
		"\nat ".toCharArray()
	};
	/** Profile names. */
	private static char[][] profileNames;
	/** Identifiers of stored profiles. */
	private static int[] recordIds;
	/** The id of the record holding the profile directory data. */
	private static int recordSetId;
	/** The number of stored profiles. */
	private static short profileCount;
	/** The index of the currently shown profile.
	 *	-1 indicates a new profile.
	 */
	private static short currentIndex;
	/** The saved profile index, for when adding or editing. */
	private static short savedIndex;
	/** The index of the currently selected profile. */
	private static short nowIndex;
	/** The index of the profile picked when selecting a second profile. */
	private static short pendingIndex;
	/** The index to start a search from. */
	private static short searchStart;
	/** The current mode. */
	private static byte mode;
	/** The saved mode. */
	private static byte previousMode;

	//Items
	/** The title label. */
	private final TextItem titleLabel;
	/** The birthdate label. */
	private final TextItem birthdateLabel;
	/** The slider. */
	private final PageItem profileSlider;
	/** The profile name selection list. */
	private final ListBox profileList;
	/** The date item. */
	private final DateField dateField;
	/** The time item. */
	private final TimeItem timeField;
	/** The timezone field. */
	private final TimezoneItem timezoneField;

	/** The name field for editing. */
	private final TextInputItem nameField;
	/** The location text field. */
	private final TextInputItem locationField;
	/** The latitude field. */
	private final CoordinateItem latitudeField;
	/** The longitude field. */
	private final CoordinateItem longitudeField;
	/** The North/South selection item. */
	private final RadioItem northSouthField;
	/** The East/West selection item. */
	private final RadioItem eastWestField;

	/** The place search screen. */
	private static SourceSelectScreen placeSearch;
	/** The current location text. */
	private static char[] locationChars;
	/** The text used to search for profiles. */
	private static char[] searchChars;
	/** The current latitude. */
	private static int latitudeValue;
	/** The current longitude. */
	private static int longitudeValue;
	/** The current time value (millis). */
	private static long timeMillis;

	/** The timezone code. */
	private static byte timezoneCode;
	/** Free RMS space, set when the profiles are saved. */
	private static long freeRecordSpace;
	/** Whether the 'Cancel' command is offered. Set to false if the selected profile is edited or deleted. */
	private static boolean cancelAllowed;
	/** Whether the search has been cancelled. */
	private static boolean searchCancelled;
	/** The search text input box. */
	private static TextBox searchBox;

	/** Creates the profile screen. */
	public ProfileScreen() {
		// All profile state is static and shared by every instance. Cancel is offered until
		// editing or deleting the selected profile withdraws it.
		cancelAllowed = true;
		titleLabel = new TextItem(labels[1], true);
		addItem(titleLabel);
		profileSlider = new PageItem(1, false, labels[3]);
		addItem(profileSlider);
		addItem(new TextItem(labels[4], NAM_Midlet.DEF_PEN1));
		profileList = new ListBox((char[][])null, 0);
		addItem(profileList);
		nameField = new TextInputItem(labels[14], (short)40, 0);
		addItem(nameField);
		birthdateLabel = new TextItem(labels[5], NAM_Midlet.DEF_PEN1);
		addItem(birthdateLabel);
		dateField = new DateField(0L);
		addItem(dateField);
		timeField = new TimeItem(0L);
		addItem(timeField);
		timezoneField = new TimezoneItem();
		addItem(timezoneField);
		locationField = new TextInputItem(labels[15], (short)25, 0);
		addItem(locationField);
		addItem(new TextItem(labels[7], NAM_Midlet.DEF_PEN1));
		latitudeField = new CoordinateItem(0, false);
		addItem(latitudeField);
		northSouthField = new RadioItem(labels[8], labels[9], true);
		addItem(northSouthField);
		addItem(new TextItem(labels[10], NAM_Midlet.DEF_PEN1));
		longitudeField = new CoordinateItem(0, true);
		addItem(longitudeField);
		eastWestField = new RadioItem(labels[11], labels[12], true);
		addItem(eastWestField);
		// Stays -1 until loadProfiles stores the directory's record id.
		recordSetId = -1;
		loadProfiles();
		selectProfile(currentIndex);
		// Pulls the shown values back, so the 'Now' time is recomputed with its timezone.
		readFields();
	}

	public static void setPlaceSearch(SourceSelectScreen screen) {
		placeSearch = screen;
	}
	/** Allows the 'Cancel' command again. */
	public static void allowCancel() {
		cancelAllowed = true;
	}
	/** Loads the profiles. */
	private final void loadProfiles() {
		int id = -1;
		int pos, len;
		// Tag 13 is the value saveProfiles writes in byte 0 of the directory record.
		byte[] data = NAM_Midlet.loadRecord(NAM_Midlet.defaultStore, 1, recordSetId, (byte)13);
		currentIndex = 0;
		if (data != null) {
			recordSetId = midlet.getLastRecordId();
			// The high byte keeps its sign and the low byte is masked, so bytes 0x01 0x2C give
			// 300.
			profileCount = (short)((data[1] << 8) | (data[2] & 0xff));
			profileSlider.setPageCount(profileCount, false);
			// Six spare slots let profiles be added before the arrays must grow.
			profileNames = new char[profileCount + 6][];
			recordIds = new int[profileCount + 6];
			nowIndex = currentIndex = (short)((data[3] << 8) | (data[4] & 0xff));
			pos = 5;
			for (int r = 0; r < profileCount; r++) {
				profileNames[r] = new char[len = data[pos++] & 0xff];
				for (int k = 0; k < len; k++)
					profileNames[r][k] = (char)(data[pos++] & 0xff);
				id = (data[pos++] << 24);
				id |= (data[pos++] & 0xff) << 16;
				id |= (data[pos++] & 0xff) << 8;
				id |= (data[pos++] & 0xff);
				recordIds[r] = id;
			}
			// A stored index past the profiles falls back to 'Now'; the directory is rewritten
			// once the names are read, since saveProfiles writes them.
			if (currentIndex >= profileCount) {
				currentIndex = 0;
				nowIndex = 0;
				saveProfiles();
			}
			freeRecordSpace = NAM_Midlet.getFreeRecSpace(NAM_Midlet.defaultStore);
			return;
		}
		//to get here, the program is being run for the first time (for this store)
		profileCount = 1;
		// No directory record exists yet: start with only the 'Now' profile, with zero
		// coordinates, timezone 0 and the default location text.
		profileNames = new char[7][3];
		profileNames[0] = labels[13];
		recordIds = new int[7];
		latitudeValue = 0;
		longitudeValue = 0;
		timezoneCode = 0;
		timeMillis = 0;
		locationChars = labels[15];
		// The 'Now' record is saved first so its record id is in recordIds[0] when the directory
		// is written.
		saveProfile(0);
		saveProfiles();
		nowIndex = 0;
		currentIndex = 0;
	}
	/** Saves the profiles. */
	private static void saveProfiles() {
		int pos, len;
		byte[] data;
		len = 0;
		for (int r = 0; r < profileCount; r++) {
			len += profileNames[r].length + 5; //5 = length(1), rec id(4)
		}
		// Directory layout: byte 0 is tag 13, and bytes 1-2 and 3-4 hold profileCount and
		// nowIndex, big-endian. Then each profile has a length byte, one byte per name char and a
		// 4-byte record id. 'Now' alone gives 5 + 1 + 3 + 4 = 13 bytes.
		data = new byte[len + 5];
		data[0] = (byte)13;
		data[1] = (byte)(profileCount >> 8);
		data[2] = (byte)(profileCount & 0xff);
		data[3] = (byte)(nowIndex >> 8);
		data[4] = (byte)(nowIndex & 0xff);
		pos = 5;
		for (int r = 0; r < profileCount; r++) {
			// The length fits one byte and each char keeps only its low 8 bits, so a name reads
			// back unchanged only if it is under 256 chars with no char above 255.
			data[pos++] = (byte)profileNames[r].length;
			for (int k = 0; k < profileNames[r].length; k++)
				data[pos++] = (byte)profileNames[r][k];
			data[pos++] = (byte)(recordIds[r] >> 24);
			data[pos++] = (byte)(recordIds[r] >> 16 & 0xff);
			data[pos++] = (byte)(recordIds[r] >> 8 & 0xff);
			data[pos++] = (byte)(recordIds[r] & 0xff);
		}
		recordSetId = NAM_Midlet.saveRecord(NAM_Midlet.defaultStore, recordSetId, data);
		freeRecordSpace = NAM_Midlet.getFreeRecSpace(NAM_Midlet.defaultStore);
		System.gc();
	}
	/** Saves a profile. */
	private static void saveProfile(int index) {
		int pos, len;
		byte[] data;

		// A null location is replaced by the default label, so the record always has text after
		// the coordinates.
		if (locationChars == null)
			locationChars = labels[15]; //null is used to denote field not set
		// Profile record layout: byte 0 is tag 241. 'Now' then stores one timezone byte, while
		// other profiles store 8 bytes of time, big-endian. Then come 4 bytes of longitudeValue, 4
		// of latitudeValue and the location chars as low bytes. An 8-char location gives 18 bytes
		// for 'Now' and 25 for others.
		if (index == 0)
			data = new byte[10 + locationChars.length];
		else
			data = new byte[17 + locationChars.length];

		pos = 1;
		data[0] = (byte)241;
		if (index != 0) {
			data[pos++] = (byte)(timeMillis >> 56);
			data[pos++] = (byte)(timeMillis >> 48 & 0xff);
			data[pos++] = (byte)(timeMillis >> 40 & 0xff);
			data[pos++] = (byte)(timeMillis >> 32 & 0xff);
			data[pos++] = (byte)(timeMillis >> 24 & 0xff);
			data[pos++] = (byte)(timeMillis >> 16 & 0xff);
			data[pos++] = (byte)(timeMillis >> 8 & 0xff);
			data[pos++] = (byte)(timeMillis & 0xff);
		} else {
			data[pos++] = timezoneCode;
		}
		data[pos++] = (byte)(longitudeValue >> 24);
		data[pos++] = (byte)(longitudeValue >> 16 & 0xff);
		data[pos++] = (byte)(longitudeValue >> 8 & 0xff);
		data[pos++] = (byte)(longitudeValue & 0xff);
		data[pos++] = (byte)(latitudeValue >> 24);
		data[pos++] = (byte)(latitudeValue >> 16 & 0xff);
		data[pos++] = (byte)(latitudeValue >> 8 & 0xff);
		data[pos++] = (byte)(latitudeValue & 0xff);
		for (int k = 0; k < locationChars.length; k++)
			data[pos++] = (byte)locationChars[k];
		// The id returned by saveRecord replaces the stored one, so a new profile's directory
		// entry must be saved after this.
		recordIds[index] = NAM_Midlet.saveRecord(NAM_Midlet.defaultStore, recordIds[index], data);
		freeRecordSpace = NAM_Midlet.getFreeRecSpace(NAM_Midlet.defaultStore);
	}
	/** Selects a profile. */
	public final void selectProfile(short index) {
		byte[] data;
		int pos;

		// Out-of-range indexes are clamped to the first or last profile.
		if (index < 0)
			index = 0;
		else if (index >= profileCount)
			index = (short)(profileCount - 1);
		// A profile whose record cannot be loaded is dropped from the directory, nowIndex shifts
		// down with it, and profile 0 is shown instead. If profile 0 cannot be loaded either, the
		// fields keep their old values.
		if ((data = NAM_Midlet.loadRecord(NAM_Midlet.defaultStore, -1, recordIds[index], (byte)241)) == null) {
			//record must have been deleted or lost
			if (index < profileCount) {
				//delete from list
				NAM_Midlet.deleteRecord(NAM_Midlet.defaultStore, recordIds[index]);
				for (int k = index + 1; k < profileCount; k++) {
					profileNames[k - 1] = profileNames[k];
					recordIds[k - 1] = recordIds[k];
				}
				if (nowIndex >= index)
					nowIndex--;
				profileCount--;
				saveProfiles();
			}
			profileSlider.setPageAndCount(1, profileCount);
			index = 0;
			data = NAM_Midlet.loadRecord(NAM_Midlet.defaultStore, -1, recordIds[0], (byte)241);
			if (data == null)
				return;
		}
		currentIndex = index;

		pos = 1;
		if (index == 0) {
			timezoneCode = data[pos++];
		} else {
			timeMillis = ((long)data[pos++] << 56);
			timeMillis |= ((long)data[pos++] & 0xff) << 48;
			timeMillis |= ((long)data[pos++] & 0xff) << 40;
			timeMillis |= ((long)data[pos++] & 0xff) << 32;
			timeMillis |= ((long)data[pos++] & 0xff) << 24;
			timeMillis |= ((long)data[pos++] & 0xff) << 16;
			timeMillis |= ((long)data[pos++] & 0xff) << 8;
			timeMillis |= ((long)data[pos++] & 0xff);
		}
		longitudeValue = (data[pos++] & 0xff) << 24;
		longitudeValue |= (data[pos++] & 0xff) << 16;
		longitudeValue |= (data[pos++] & 0xff) << 8;
		longitudeValue |= (data[pos++] & 0xff);
		latitudeValue = (data[pos++] & 0xff) << 24;
		latitudeValue |= (data[pos++] & 0xff) << 16;
		latitudeValue |= (data[pos++] & 0xff) << 8;
		latitudeValue |= (data[pos++] & 0xff);
		// The location has no length field; it runs to the end of the record.
		locationChars = new char[data.length - pos];
		for (int k = 0; pos < data.length; )
			locationChars[k++] = (char)(data[pos++] & 0xff);
		refreshFields();
	}

	/** Refreshes the fields. */
	private final void refreshFields() {
		profileSlider.setPage(currentIndex + 1);
		// While adding, currentIndex is -1, so the name array and list are not indexed and the
		// name field gets the placeholder name.
		if (mode == 2)
			nameField.setContent(labels[14], (short)25, 0);
		else {
			profileList.setItems(profileNames, profileCount);
			profileList.selectIndex(currentIndex);
			nameField.setContent(profileNames[currentIndex], (short)25, 0);
		}
		locationField.setContent(locationChars, (short)25, 0);
		longitudeField.setValue(longitudeValue);
		latitudeField.setValue(latitudeValue);
		// Bit 0x80 of latitudeValue holds the northSouthField choice, which is selected when the
		// bit is clear. Bit 0x80 of longitudeValue holds the eastWestField choice, and a zero
		// longitudeValue also counts as selected.
		northSouthField.selected = ((latitudeValue & 0x80) == 0);
		eastWestField.selected = ((longitudeValue & 0x80) != 0) || (longitudeValue == 0);
		//other fields
		if (currentIndex == 0) {
			//use system clock
			timeMillis = System.currentTimeMillis();
			timezoneField.setFlags(timezoneCode);
			timezoneField.setEnabled(true);
			birthdateLabel.setEnabled(false);
			nameField.setActive(false);
		} else {
			timezoneField.setEnabled(false);
			birthdateLabel.setEnabled(true);
			nameField.setActive(true);
		}
		dateField.setDate(timeMillis);
		timeField.setMillis(timeMillis);
		timezoneField.setFlags(timezoneCode);
	}
	/**
	 * Reads the field data into the current profile.<br>
	 * Timezone and time are combined in 'now'
	 */
	private final void readFields() {
		if (currentIndex == 0) {
			long millis, offset;
			timeMillis = System.currentTimeMillis();
			timezoneCode = timezoneField.flags;
			// Bits 0-3 of timezoneCode give whole hours, 0x10 adds 30 minutes, otherwise 0x20 adds
			// 45, and a negative byte (bit 0x80 set) reverses the direction. Code 0x15 gives 5h30,
			// 19,800,000 ms, taken off the clock; a negative code's offset is added instead.
			// getTimeMillis must decode it the same way.
			offset = timezoneCode & 0xf;
			millis = offset * 3600000L;
			if ((timezoneCode & 0x10) != 0)
				millis += 1800000L;
			else if ((timezoneCode & 0x20) != 0)
				millis += 2700000L;
			if (timezoneCode < 0)
				timeMillis += millis;
			else
				timeMillis -= millis;
		} else {
			// The stored time is the date item plus the time-of-day item.
			timeMillis = dateField.getDate() + timeField.getMillis();
			profileNames[currentIndex] = nameField.getText();
		}

		locationChars = locationField.getText();
		latitudeValue = latitudeField.packedValue;
		// A zero latitudeValue never gets bit 0x80, while a zero longitudeValue always does. This
		// matches the tests in refreshFields and onNavigate, so both choices read back the same.
		if (!northSouthField.selected && (latitudeValue != 0))
			latitudeValue |= 0x80;
		longitudeValue = longitudeField.packedValue;
		if (eastWestField.selected || (longitudeValue == 0))
			longitudeValue |= 0x80;
	}
	/** Sets the mode. */
	public final void setMode(byte newMode) {
		// Modes: 0 select, 1 select a second profile, 2 add, 3 edit, 4 confirm delete, 5 search, 6
		// limit message.
		mode = newMode;
		//if now is the only profile, there's no point in selecting
		if (mode == 1 && profileCount == 1) {
			mode = 2;
			previousMode = 1;
		}
		switch (mode) {
			case 0:
			case 1:
				if (mode == 1) {
					previousMode = 1;
					// In mode 1 the profile at nowIndex cannot be the second choice, so the next
					// one is shown, wrapping to 0.
					if (currentIndex == nowIndex) {
						//the selected profile can't be picked again
						currentIndex++;
						if (currentIndex >= profileCount)
							currentIndex = 0;
						selectProfile(currentIndex);
					}
				} else
					previousMode = 0;

				profileSlider.setPage(currentIndex + 1);
				titleLabel.setText(labels[1]);
				if (currentIndex == 0) {
					//now record;
					birthdateLabel.setEnabled(false);
					timezoneField.setEnabled(true);
				} else {
					birthdateLabel.setEnabled(true);
					timezoneField.setEnabled(false);
				}
				nameField.setEnabled(false);
				profileList.setEnabled(true);
				profileSlider.setEnabled(true);
				locationField.setActive(false);
				longitudeField.setActive(false);
				latitudeField.setActive(false);
				northSouthField.setActive(false);
				eastWestField.setActive(false);
				dateField.setActive(false);
				timeField.setActive(false);
				timezoneField.setActive(false);
				break;
			case 2:
				//add
				titleLabel.setText(labels[0]);
				profileSlider.setEnabled(false);
				nameField.setEnabled(true);
				profileList.setEnabled(false);
				locationField.setActive(true);
				longitudeField.setActive(true);
				latitudeField.setActive(true);
				northSouthField.setActive(true);
				eastWestField.setActive(true);
				dateField.setActive(true);
				timeField.setActive(true);
				timezoneField.setActive(true);
				// The shown index is kept in savedIndex so Cancel can reload it; currentIndex -1
				// marks the unsaved profile.
				savedIndex = currentIndex;
				currentIndex = -1;
				timeMillis = System.currentTimeMillis();
				latitudeValue = 0;
				longitudeValue = 0;
				locationChars = labels[15];
				refreshFields();
				break;
			case 3:
				//edit
				titleLabel.setText(labels[2]);
				profileSlider.setEnabled(false);
				nameField.setEnabled(true);
				profileList.setEnabled(false);
				locationField.setActive(true);
				longitudeField.setActive(true);
				latitudeField.setActive(true);
				northSouthField.setActive(true);
				eastWestField.setActive(true);
				timezoneField.setActive(true);
				// For 'Now' the name and clock stay fixed; only the timezone and place can be
				// edited.
				boolean isNotNow = (currentIndex != 0);
				nameField.setActive(isNotNow);
				birthdateLabel.setEnabled(isNotNow);
				timezoneField.setEnabled(!isNotNow);
				dateField.setActive(isNotNow);
				timeField.setActive(isNotNow);
				break;
		}
		super.activate();
	}
	public final void show() {
		// In mode 1, OK and Edit are left out while the profile at nowIndex is shown.
		if (mode != 1 || currentIndex != nowIndex)
			canvas.addCommand(NAM_Midlet.c_ok);
		canvas.addCommand(NAM_Midlet.c_hlp);
		if (mode < 2) {
			if (profileCount > 1) {
				canvas.addCommand(findCommand);
				if (searchChars != null)
					canvas.addCommand(findNextCommand);
			}
			if (mode != 1 || currentIndex != nowIndex)
				canvas.addCommand(editCommand);
			// Add needs more than 75 bytes of free record store space; freeRecordSpace is
			// refreshed after every save.
			if (hasFreeSpace() && (mode != 1 || currentIndex != nowIndex))
				canvas.addCommand(addCommand);
			if (cancelAllowed)
				canvas.addCommand(NAM_Midlet.c_can);
			// Profile 0 is 'Now' and is never offered for deletion.
			if (currentIndex != 0)
				canvas.addCommand(deleteCommand);
		} else {
			canvas.addCommand(NAM_Midlet.c_can); //cancel add / edit menu options
		}
		// Place search fills only editable fields, so it is offered only in add and edit modes.
		if ((placeSearch != null) && ((mode == 2) || (mode == 3)))
			canvas.addCommand(placeSearchCommand);
		canvas.setCommandListener(this);
	}

	/**
	 * Returns true if the free record store space is greater than 75 bytes.
	 */
	private static boolean hasFreeSpace() {
		if (freeRecordSpace > 75L)
			return true;
		return false;
	}
	public final void hide() {
		// Removes every command show may have added; removing one that is not present has no
		// effect.
		canvas.removeCommand(NAM_Midlet.c_ok);
		canvas.removeCommand(NAM_Midlet.c_hlp);
		canvas.removeCommand(addCommand);
		canvas.removeCommand(editCommand);
		canvas.removeCommand(NAM_Midlet.c_can);
		canvas.removeCommand(deleteCommand);
		canvas.removeCommand(findCommand);
		canvas.removeCommand(findNextCommand);
		canvas.removeCommand(placeSearchCommand);
		canvas.setCommandListener(null);
	}
	public final void commandAction(Command command, Displayable d) {
		if (command == placeSearchCommand) {
			if (placeSearch != null)
				placeSearch.activate();
			return;
		}
		if (command == findCommand) {
			searchStart = -1;
			showSearch();
			return;
		}
		if (command == findNextCommand) {
			searchStart = currentIndex;
			showSearch();
			return;
		}
		if (command == NAM_Midlet.c_hlp) {
			showHelp();
			return;
		}
		if (command == deleteCommand) {
			StringBuffer sb = new StringBuffer();
			sb.append(labels[17]); //"Confirm DELETE of profile"
			sb.append(profileNames[currentIndex]);
			sb.append(labels[18]); //"\nBorn on "
			MainCanvas.appendDateTime(sb, dateField.getDate() + timeField.getMillis(), true, false, false);
			NAM_Midlet.msger.showMessage(this, labels[16], sb.toString().toCharArray(), (byte)2);
			// The delete itself is done in onNavigate when the confirmation returns in mode 4.
			previousMode = mode;
			mode = 4;
			return;
		}
		if (command == addCommand) {
			// Adding is allowed while fewer than 2 profiles exist or MainCanvas.historyDepth is at
			// least 30. Otherwise the limit message is shown in mode 6, and onNavigate restores
			// previousMode.
			if (MainCanvas.historyDepth >= 30 || profileCount < 2) {
				previousMode = mode;
				savedIndex = currentIndex;
				setMode((byte)2);
			} else {
				mode = 6;
				NAM_Midlet.msger.showMessage(this, limitMessages[0], limitMessages[1], (byte)1);
			}
			return;
		}
		if (command == editCommand) {
			previousMode = mode;
			savedIndex = currentIndex;
			setMode((byte)3);
			return;
		}
		if (command == NAM_Midlet.c_can) {
			if (mode == 5) {
				// Cancelling the search drops the box and restores the mode it was opened from.
				searchBox = null;
				mode = previousMode;
				MainCanvas.getDisplay().setCurrent(canvas);
				canvas.repaint();
				return;
			}
			if ((mode == 2) || (mode == 3)) {
				// Add was entered from mode 1 only because 'Now' was the sole profile, so there is
				// no selection mode to go back to.
				if ((mode == 2) && (previousMode == 1) && (profileCount == 1)) {
					midlet.screenCallback(this, 1);
					return;
				}
				// Reloading savedIndex from storage discards whatever was typed into the fields.
				selectProfile(savedIndex);
				setMode(previousMode);
			} else
				midlet.screenCallback(this, 1);
			return;
		}
		if (command == NAM_Midlet.c_ok) {
			if (mode == 5) {
				// An empty search clears searchChars, so 'Find Next' is not offered the next time
				// the menu is built.
				if (searchBox.size() != 0) {
					searchChars = new char[searchBox.size()];
					searchBox.getChars(searchChars);
					searchBox = null;
					MainCanvas.getDisplay().setCurrent(canvas);

					new Thread(this).start();

				} else //no search text
					searchChars = null;
			} else if (mode == 0) {
				readFields();
				// The directory stores nowIndex, so it is rewritten when the chosen profile
				// changes.
				if (nowIndex != currentIndex) {
					nowIndex = currentIndex;
					saveProfiles();
				}
				midlet.screenCallback(this, 0);
			} else if (mode == 1) {
				// The second choice is kept only in pendingIndex and is not saved.
				pendingIndex = currentIndex;
				readFields();
				midlet.screenCallback(this, 0);
			} else if (mode == 2) {
				// The new profile goes at the end, and the arrays grow by six when that leaves no
				// spare slot.
				currentIndex = profileCount++; //0 is 'now'
				if (profileCount == profileNames.length) {
					char[][] newProfileNames = new char[profileNames.length + 6][];
					int[] newRecordIds = new int[profileNames.length + 6];
					System.arraycopy(profileNames, 0, newProfileNames, 0, profileNames.length);
					System.arraycopy(recordIds, 0, newRecordIds, 0, profileNames.length);
					profileNames = newProfileNames;
					recordIds = newRecordIds;
				}
				recordIds[currentIndex] = -1; //space will be allocated
				readFields();

				//reorder if necessary
				char[] tmpName;
				int tmpIndex;
				short pos = currentIndex;
				// Moves the new name back while it sorts before its neighbour, stopping above
				// index 0 so 'Now' stays first. nowIndex follows any entry that is passed.
				while ((--pos > 0) && compareNames(profileNames[currentIndex], profileNames[pos]) < 0) {
					tmpName = profileNames[pos];
					profileNames[pos] = profileNames[currentIndex];
					profileNames[currentIndex] = tmpName;
					tmpIndex = recordIds[pos];
					recordIds[pos] = recordIds[currentIndex];
					recordIds[currentIndex] = tmpIndex;
					if (pos == nowIndex)
						nowIndex = currentIndex;
					currentIndex = pos;
				}
				// The record is saved before the directory so the directory holds its new record
				// id.
				saveProfile(currentIndex);
				profileSlider.setPageCount(profileCount, false);
				profileSlider.setPage(currentIndex + 1);
				profileList.setItems(profileNames, profileCount);
				profileList.selectIndex(currentIndex);
				saveProfiles();
				setMode(previousMode);
			} else if (mode == 3) {
				int cmp;
				char[] tmpName;
				char[] current;
				int tmpIndex;
				short pos;

				// The old name is kept so the comparison shows which way the renamed entry must
				// move.
				current = profileNames[currentIndex];
				readFields();
				//here, name might need to be moved
				cmp = compareNames(profileNames[currentIndex], current);
				pos = currentIndex;
				// Editing the profile at nowIndex from select mode withdraws Cancel until
				// allowCancel is called.
				if ((previousMode == 0) && (currentIndex == nowIndex))
					cancelAllowed = false;
				if (cmp < 0) {
					//name has moved forward
					while ((--pos > 0) && compareNames(profileNames[currentIndex], profileNames[pos]) < 0) {
						tmpName = profileNames[pos];
						profileNames[pos] = profileNames[currentIndex];
						profileNames[currentIndex] = tmpName;
						tmpIndex = recordIds[pos];
						recordIds[pos] = recordIds[currentIndex];
						recordIds[currentIndex] = tmpIndex;
						if (pos == nowIndex)
							nowIndex = currentIndex;
						currentIndex = pos;
					}
				} else if (cmp > 0) {
					//name has moved backward
					while ((++pos < profileCount) && compareNames(profileNames[currentIndex], profileNames[pos]) > 0) {
						tmpName = profileNames[pos];
						profileNames[pos] = profileNames[currentIndex];
						profileNames[currentIndex] = tmpName;
						tmpIndex = recordIds[pos];
						recordIds[pos] = recordIds[currentIndex];
						recordIds[currentIndex] = tmpIndex;
						if (pos == nowIndex)
							nowIndex = currentIndex;
						currentIndex = pos;
					}
				}
				saveProfile(currentIndex);
				// The directory holds the names, so a rename rewrites it even when the entry stays.
				saveProfiles();
				profileSlider.setPage(currentIndex + 1);
				profileList.selectIndex(currentIndex);
				setMode(previousMode);
			} else
				midlet.screenCallback(this, 0);
		}
		return;
	}
	/**
	 * Compares two profile names.
	 * @return 0 if they match, -1 if p1 is less than p2, 1 if p1 is more than p2
	 */
	private static int compareNames(char[] p1, char[] p2) {
		char c1, c2;
		// Letters are compared by MainCanvas.toBaseLetter with case ignored, so 'b' follows 'A'.
		// On equal base letters a char above 127 sorts after an ASCII one.
		for (int i = 0; i < p1.length; i++) {
			if (i >= p2.length)
				return 1; //longer
			c1 = MainCanvas.toBaseLetter(p1[i]);
			if ((c1 >= 'A') && (c1 <= 'Z'))
				c1 += 32;
			c2 = MainCanvas.toBaseLetter(p2[i]);
			if ((c2 >= 'A') && (c2 <= 'Z'))
				c2 += 32;
			if (c1 < c2)
				return -1;
			if (c1 > c2)
				return 1;
			if (c1 == c2) {
				if ((p1[i] > 127) && (p2[i] < 128))
					return 1; //after ascii
				if ((p2[i] > 127) && (p1[i] < 128))
					return -1;
			}
		}
		// A name that is a proper prefix of the other sorts first.
		if (p1.length < p2.length)
			return -1;
		return 0; //match!
	}
	public final void onItemFocused(UiItem item) {
		int rec;
		boolean editReady;
		// Picking from the list moves the slider, so both are handled by the slider branch.
		if (item == profileList) {
			profileSlider.setPage(profileList.selectedEntry + 1);
			item = profileSlider;
		}
		if (item == profileSlider) {
			rec = profileSlider.currentPage - 1;
			// In mode 1, OK, Edit and Delete are removed on reaching the profile at nowIndex and
			// restored on leaving it. currentIndex still holds the previous profile at this point.
			if (mode == 1) {
				if (rec == nowIndex) {
					canvas.removeCommand(NAM_Midlet.c_ok);
					canvas.removeCommand(deleteCommand);
					canvas.removeCommand(editCommand);
				} else if (currentIndex == nowIndex) {
					canvas.addCommand(NAM_Midlet.c_ok);
					canvas.addCommand(deleteCommand);
					canvas.addCommand(editCommand);
				}
			}
			selectProfile((short)rec);
			editReady = false;
			// Delete and the name field apply to every profile but 'Now'. In mode 1 the profile at
			// nowIndex keeps Delete removed.
			if (currentIndex != 0) {
				editReady = true;
				if (mode != 1 || currentIndex != nowIndex)
					canvas.addCommand(deleteCommand);
			} else
				canvas.removeCommand(deleteCommand);
			nameField.setActive(editReady);
			birthdateLabel.setEnabled(editReady);
			timezoneField.setEnabled(!editReady);
		}
	}


	public final void onNavigate(ItemList panel, int destination) {
		//called on return from the place search or a message
		if (panel == placeSearch) {
			// Destination 0 is OK: the chosen place fills the coordinates, both hemisphere
			// choices, the location and the timezone.
			if (destination == 0) {
				//OK
				int value = SourceSelectScreen.getSelectedLongitude();
				longitudeField.setValue(value);
				eastWestField.selected = (value == 0) || ((value & 0x80) != 0);
				value = SourceSelectScreen.getSelectedLatitude();
				latitudeField.setValue(value);
				northSouthField.selected = (value & 0x80) == 0;
				locationField.setContent(SourceSelectScreen.getSelectedText(), (short)40, 0);
				timezoneField.setFlags(SourceSelectScreen.getSelectedType());
			}
			canvas.setPanel(this);
			return;
		}

		// In search mode, a returned message is the progress screen being dismissed, which stops
		// the search loop.
		if (mode == 5) {
			searchCancelled = true;
			return;
		}

		if (mode == 4) {
			if (destination == 0) {
				//OK
				NAM_Midlet.deleteRecord(NAM_Midlet.defaultStore, recordIds[currentIndex]);
				for (int r = currentIndex + 1; r < profileCount; r++) {
					profileNames[r - 1] = profileNames[r];
					recordIds[r - 1] = recordIds[r];
				}
				// Deleting the selected profile moves nowIndex to the entry before it and
				// withdraws Cancel. Later entries shift down by one.
				if (nowIndex == currentIndex) {
					nowIndex--;
					cancelAllowed = false;
				} else if (nowIndex > currentIndex)
					nowIndex--;
				profileCount--;
				// Deleting the last entry shows the one before it.
				if (currentIndex >= profileCount)
					currentIndex--;
				selectProfile(currentIndex);
				saveProfiles();
				profileSlider.setPageAndCount(currentIndex + 1, profileCount);
			}
			setMode(previousMode);
			return;
		}
		if (mode == 6) {
			//error occurred; restore previous mode
			setMode(previousMode);
			return;
		}
	}
	/**
	 * Shows the help screen.
	 */
	private final void showHelp() {
		// The title is "Profiles help - " plus the mode name. The text is the base help (0 for
		// selecting, 1 for add and edit), then the place search text when a search is available,
		// then the mode's extra text. An extraTextIndex of -1 means no extra text.
		int textIndex = 0;
		int titleIndex;
		int extraTextIndex;
		//add the mode to the base text
		switch (mode) {
			case 1:
				titleIndex = 1;
				extraTextIndex = 4;
				break;
			case 2:
				titleIndex = 2;
				textIndex = 1;
				extraTextIndex = 2;
				break;
			case 3:
				titleIndex = 3;
				textIndex = 1;
				extraTextIndex = 3;
				break;
			default:
				titleIndex = 1;
				extraTextIndex = -1;
				break;
		}
		//this code combines the base help with the mode's text
		int len = modeTitles[0].length;
		char[] title = new char[len + modeTitles[titleIndex].length];
		System.arraycopy(modeTitles[0], 0, title, 0, modeTitles[0].length);
		System.arraycopy(modeTitles[titleIndex], 0, title, modeTitles[0].length, modeTitles[titleIndex].length);
		len = helpTexts[textIndex].length;
		if (extraTextIndex > 0)
			len += helpTexts[extraTextIndex].length;
		// placeSearch is set only when a place search is available.
		if ((textIndex == 1) && placeSearch != null && placeSearch.placeSearchAvailable)
			len += helpTexts[5].length; //geonames
		char[] text = new char[len];
		System.arraycopy(helpTexts[textIndex], 0, text, 0, helpTexts[textIndex].length);
		int destIndex = helpTexts[textIndex].length;
		if ((textIndex == 1) && placeSearch != null && placeSearch.placeSearchAvailable) {
			System.arraycopy(helpTexts[5], 0, text, helpTexts[textIndex].length, helpTexts[5].length);
			destIndex += helpTexts[5].length;
		}
		if (extraTextIndex > 0)
			System.arraycopy(helpTexts[extraTextIndex], 0, text, destIndex, helpTexts[extraTextIndex].length);
		NAM_Midlet.msger.showWarning(this, title, text);
		System.gc();
	}
	/** Returns a copy of the profile name of the now / pending record. */
	public static char[] getProfileName(boolean now) {
		char[] source;
		if (now)
			source = profileNames[nowIndex];
		else
			source = profileNames[pendingIndex];
		char[] name = new char[source.length];
		System.arraycopy(source, 0, name, 0, source.length);
		return name;
	}
	/**
	 * Returns the stored time of the current profile, or, for the 'Now' profile or when 'now' is requested,
	 * the clock time adjusted by the timezone.
	 */
	public static long getTimeMillis(boolean now) {
		long millis;
		// For any profile but 'Now' this returns the stored time of the profile currently shown,
		// not that of the profile at nowIndex.
		if ((currentIndex != 0) && !now)
			return timeMillis;
		// Same decoding as readFields: a non-negative code is subtracted from the clock and a
		// negative one added, so both paths give the same 'now' time.
		long offset = timezoneCode & 0xf;
		millis = offset * 3600000L;
		if ((timezoneCode & 0x10) != 0)
			millis += 1800000L;
		else if ((timezoneCode & 0x20) != 0)
			millis += 2700000L;
		if (timezoneCode < 0)
			millis = -millis;
		return System.currentTimeMillis() - millis;
	}
	/** Returns the index of 'now' or pending record, depending on whether 'true' or 'false' requested. */
	public static int getIndex(boolean now) {
		if (now)
			return nowIndex;
		return pendingIndex;
	}
	/** Returns the current latitude. */
	public static int getLatitudeValue() {
		return latitudeValue;
	}
	/** Returns the current longitude. */
	public static int getLongitudeValue() {
		return longitudeValue;
	}
	/** Shows the search screen. */
	private void showSearch() {
		String text = null;
		if (searchChars != null)
			text = new String(searchChars);
		// The search text is limited to 20 chars and starts with the previous search.
		searchBox = new TextBox("Enter search text", text, 20, 0);
		previousMode = mode;
		mode = 5;
		searchBox.addCommand(NAM_Midlet.c_ok);
		searchBox.addCommand(NAM_Midlet.c_can);
		searchBox.setCommandListener(this);
		MainCanvas.getDisplay().setCurrent(searchBox);
	}
	/**
	 * Runs on its own thread so the progress message can show while names are scanned. Dismissing
	 * the message reaches onNavigate in mode 5, which sets searchCancelled. Either way the mode
	 * returns to previousMode and Cancel is offered again; a scan that ends without Cancel brings
	 * this screen back itself, on the found profile or unchanged.
	 */
	public final void run() {
		searchCancelled = false;
		NAM_Midlet.msger.showDetails(this, null, "Searching...".toCharArray(), null, true);
		// With 'Find' searchStart is -1, so the scan starts at 0 and stops on returning to 0,
		// checking every profile once. With 'Find Next' it starts after the current profile, wraps
		// at profileCount and stops on reaching it again, so with 4 profiles and current 2 it
		// checks 3, 0, 1.
		short i = searchStart;
		if (searchStart < 0)
			searchStart = 0;
		i++;
		do {
			if (i == profileCount)
				i = 0;
			if (MainCanvas.containsSequence(searchChars, profileNames[i])) {
				selectProfile(i);
				mode = previousMode;
				allowCancel();
				if (!searchCancelled) activate();
				return;
			}
			i++;
		} while (!searchCancelled && (i != searchStart));
		mode = previousMode;
		allowCancel();
		if (!searchCancelled) activate();
	}
	/** Cleans up, ready for garbage collection. */
	public final void clearItems() {
		super.clearItems();
		// The static arrays are released; a new screen reloads them from the store.
		recordIds = null;
		if (profileNames != null) {
			for (int i = 0; i < profileNames.length; i++)
				profileNames[i] = null;
			profileNames = null;
		}
		placeSearch = null;
	}
}
