/*
 * Settings screen for six 4-bit aspect orb values, one house system out of four, and a
 * minor-aspects flag, kept as a five-byte record. loadSettings reads the record at construction,
 * or writes defaults as a new record when none comes back; unpackSettings copies the bytes into
 * the items and packSettings copies them back. OK packs and saves, and Cancel reloads the record
 * so edits are dropped. The getters read only settingsData, so they reflect the last load, save or
 * reset, not unsaved slider changes.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SettingsScreen extends ItemList implements CommandListener {

	public static final char[]   helpText  = (
			"Use 'up' and 'down' to highlight a setting, and the 'select' " +
			"key to select it.\n" +
			"The Aspect orbs can be set by using the navigation keys to " +
			"highlight and change the digits.").toCharArray();

	public static final char[] helpTitle =
			{'S','e','t','t','i','n','g','s',' ','h','e','l','p'};

	public static final char[][] labels = {
		{'C','o','n','f','i','g','u','r','e',' ',
		 's','e','t','t','i','n','g','s'},
		{'A','s','p','e','c','t',' ','O','r','b','s'},
		{'C','o','n','j','u','n','c','t','i','o','n',' ','(','0','\u00B0',')'},
		{'O','p','p','o','s','i','t','i','o','n',' ','(','1','8','0','\u00B0',
		 ')'},
		{'T','r','i','n','e',' ','(','1','2','0','\u00B0',')'},
		{'S','q','u','a','r','e',' ','(','9','0','\u00B0',')'},
		{'S','e','x','t','i','l','e',' ','(','6','0','\u00B0',')'},
		{'M','i','n','o','r',' ','A','s','p','e','c','t','s'},
		{'H','o','u','s','e',' ','s','y','s','t','e','m'},
		{'E','q','u','a','l'},
		{'P','o','r','p','h','y','r','y'},
		{'P','l','a','c','i','d','u','s'},
		{'K','o','c','h'},
		{'O','t','h','e','r',' ','s','e','t','t','i','n','g','s'},
		{'S','h','o','w',' ','M','i','n','o','r',' ','A','s','p','e','c','t',
		 's'},
		{'R','e','s','e','t',' ','t','o',' ','d','e','f','a','u','l','t','s'}
	};

	/**
	 * Byte 0 is set to 68, the same value passed to loadRecord; bytes 1 to 3 hold the six slider
	 * values two per byte, high nibble first; byte 4 holds the house system 1 to 4 in its low
	 * nibble and the minor-aspects flag in bit 0x10.
	 */
	private byte[] settingsData;
	private final SliderItem[] digitItems;
	private final ToggleItem[] houseItems;
	private final ToggleItem minorAspectsItem;
	private final TextItem resetItem;
	private int recordId;

	public SettingsScreen() {
		addItem(new TextItem(labels[0], true));
		addItem(new TextItem(labels[1], NAM_Midlet.DEF_PEN1));
		digitItems = new SliderItem[6];
		for (int i = 0; i < 6; i++) {
			// labels 2 to 7 name the sliders, each ranging 0 to 15 so its value fits one nibble.
			digitItems[i] = new SliderItem(labels[i + 2], 0, 15, 4);
			addItem(digitItems[i]);
		}
		addItem(new TextItem(labels[8], NAM_Midlet.DEF_PEN1));
		houseItems = new ToggleItem[4];
		for (int i = 0; i < 4; i++) {
			houseItems[i] = new ToggleItem(labels[i + 9]);
			houseItems[i].radio = true;
			addItem(houseItems[i]);
		}
		// loadSettings below overwrites these flags from the record or the defaults.
		houseItems[1].checked = houseItems[2].checked = houseItems[3].checked = false;
		addItem(new TextItem(labels[13], NAM_Midlet.DEF_PEN1));
		minorAspectsItem = new ToggleItem(labels[14]);
		addItem(minorAspectsItem);
		resetItem = new TextItem(labels[15], false, true);
		addItem(resetItem);
		loadSettings();
	}

	private final void applyDefaults() {
		if (null == settingsData) {
			settingsData = new byte[5];
		}
		settingsData[0] = 68;
		settingsData[1] = (byte)0xa9;
		settingsData[2] = (byte)0x79;
		settingsData[3] = (byte)0x55;
		// 18 is 0x12: house value 2, which checks the second house item, plus the minor-aspects
		// bit.
		settingsData[4] = 18;
		unpackSettings();
	}

	private final void unpackSettings() {
		digitItems[0].setRange(0, 15, (settingsData[1] >> 4) & 0xf);
		digitItems[1].setRange(0, 15, settingsData[1] & 0xf);
		digitItems[2].setRange(0, 15, (settingsData[2] >> 4) & 0xf);
		digitItems[3].setRange(0, 15, settingsData[2] & 0xf);
		digitItems[4].setRange(0, 15, (settingsData[3] >> 4) & 0xf);
		digitItems[5].setRange(0, 15, settingsData[3] & 0xf);
		// A low nibble outside 1 to 4 leaves every house item unchecked.
		houseItems[0].checked = (settingsData[4] & 0xf) == 1;
		houseItems[1].checked = (settingsData[4] & 0xf) == 2;
		houseItems[2].checked = (settingsData[4] & 0xf) == 3;
		houseItems[3].checked = (settingsData[4] & 0xf) == 4;
		minorAspectsItem.checked = (settingsData[4] & 0x10) != 0;
	}

	private final void packSettings() {
		settingsData[1] = (byte)(digitItems[0].value << 4);
		settingsData[1] |= (byte)(digitItems[1].value & 0xf);
		settingsData[2] = (byte)(digitItems[2].value << 4);
		settingsData[2] |= (byte)(digitItems[3].value & 0xf);
		settingsData[3] = (byte)(digitItems[4].value << 4);
		settingsData[3] |= (byte)(digitItems[5].value & 0xf);
		// When no house item is checked, 4 is stored.
		if (houseItems[0].checked) {
			settingsData[4] = 0x01;
		} else if (houseItems[1].checked) {
			settingsData[4] = 0x02;
		} else if (houseItems[2].checked) {
			settingsData[4] = 0x03;
		} else {
			settingsData[4] = 0x04;
		}
		if (minorAspectsItem.checked) {
			settingsData[4] |= 0x10;
		}
	}

	private final void saveSettings() {
		if (null == settingsData) {
			applyDefaults();
		} else {
			packSettings();
		}
		// The id saveRecord returns is the one used by the next save.
		this.recordId = NAM_Midlet.saveRecord(NAM_Midlet.defaultStore, this.recordId, settingsData);
	}

	private final boolean loadSettings() {
		// A null result means there is no record: defaults are written as a new record (id -1) and
		// true is returned; otherwise the record is unpacked and false is returned.
		settingsData = NAM_Midlet.loadRecord(NAM_Midlet.defaultStore, 1, recordId, (byte)68);
		if (null == settingsData) {
			applyDefaults();
			this.recordId = NAM_Midlet.saveRecord(NAM_Midlet.defaultStore, -1, settingsData);
			return true;
		}
		this.recordId = midlet.getLastRecordId();
		unpackSettings();
		return false;
	}

	public final void show() {
		select(firstFocus);
		canvas.setCommandListener(this);
		canvas.addCommand(NAM_Midlet.c_ok);
		canvas.addCommand(NAM_Midlet.c_can);
		canvas.addCommand(NAM_Midlet.c_hlp);
	}

	public final void hide() {
		canvas.setCommandListener(null);
		canvas.removeCommand(NAM_Midlet.c_ok);
		canvas.removeCommand(NAM_Midlet.c_can);
		canvas.removeCommand(NAM_Midlet.c_hlp);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == NAM_Midlet.c_hlp) {
			NAM_Midlet.msger.showWarning(this, helpTitle, helpText);
		} else if (c == NAM_Midlet.c_ok) {
			saveSettings();
			midlet.screenCallback(this, 0);
		} else if (c == NAM_Midlet.c_can) {
			// Reloading discards slider and toggle edits, including a reset not yet confirmed with
			// OK.
			loadSettings();
			midlet.screenCallback(this, 1);
		}
	}

	public final void onItemClicked(final UiItem item) {
		// Whatever item is passed, every value goes back to the defaults at once, in settingsData
		// and on screen; only OK writes them to the record.
		applyDefaults();
	}

	public final void onItemFocused(final UiItem item) {
		// Makes the four house items act as radio buttons: a checked item clears the other three,
		// and an item found unchecked is checked again, so the choice cannot be emptied this way.
		if (item == houseItems[0]) {
			if (houseItems[0].checked) {
				houseItems[1].checked =
					houseItems[2].checked =
						houseItems[3].checked = false;
			} else {
				houseItems[0].checked = true;
			}
		} else if (item == houseItems[1]) {
			if (houseItems[1].checked) {
				houseItems[0].checked =
					houseItems[2].checked =
						houseItems[3].checked = false;
			} else {
				houseItems[1].checked = true;
			}
		} else if (item == houseItems[2]) {
			if (houseItems[2].checked) {
				houseItems[0].checked =
					houseItems[1].checked =
						houseItems[3].checked = false;
			} else {
				houseItems[2].checked = true;
			}
		} else if (item == houseItems[3]) {
			if (houseItems[3].checked) {
				houseItems[0].checked =
					houseItems[1].checked =
						houseItems[2].checked = false;
			} else {
				houseItems[3].checked = true;
			}
		}

	}

	public final byte getHouseSystem() {
		// Maps the stored 1 to 4 onto 0 to 3, the order of houseItems.
		return (byte)((settingsData[4] & 0xf) - 1);
	}

	/**
	 * Six nibbles in slider order, the first slider in the top one; the defaults give 0xA97955.
	 */
	public final int getOrbValue() {
		return ((settingsData[1] & 0xff) << 16) |
			 ((settingsData[2] & 0xff) << 8) |
			  (settingsData[3] & 0xff);
	}

	public final boolean isMinorAspectsEnabled() {
		// Any bit of the upper nibble counts, while packSettings only sets 0x10.
		return (settingsData[4] & 0xf0) != 0;
	}

}
