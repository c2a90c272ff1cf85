/*
 * Edits a date as seven selectable positions: two day digits (indices 0 and 1), the month name
 * (index 2) and four year digits (indices 3 to 6), which matches the start indices given to
 * paintNumber and the selectedIndex - 3 offset for the year. day, month and year are filled from
 * milliseconds and read back through MainCanvas's packed form. UP and DOWN step the selected part,
 * fitting the day to the month and the year to 0..maxYear, and the owner is told only when the
 * date really changed.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DateField extends UiItem {

	/**
	 * month is zero-based: 1 is February, and 3, 5, 8 and 10 are the 30-day months.
	 */
	public	byte	day;
	public	byte	month;
	public	short	year;

	public	short	maxYear;

	public	DateField() {
		this(0);
	}

	public	DateField(long date) {
		// Room for six digits (two for the day, four for the year), two '-' separators, and a
		// month slot as wide as the widest name.
		width = NAM_Midlet.DEF_FONT.charWidth('8') * 6 + (NAM_Midlet.DEF_FONT.charWidth('-') << 1);
		width += MainCanvas.maxMonthWidth;
		height = NAM_Midlet.DEF_FONT.getHeight() + padding;
		itemCount = 7;
		active = true;
		type = 4;
		maxYear = 4000;
		setDate(date);
	}

	public	final void setDate(long date) {
		// Packed layout: day in the top byte, month in the next byte, year in the low 16 bits;
		// getDate rebuilds the same layout.
		int pdate = (int)(MainCanvas.millisToPackedTime(date) & 0xFFFFFFFF);
		day = (byte)((pdate >> 24) & 0xFF);
		month = (byte)((pdate >> 16) & 0xFF);
		year = (short)(pdate & 0xFFFF);
	}

	public	final long getDate() {
		return MainCanvas.packedToMillis((day << 24) | (month << 16) | year);
	}

	public	final void paint(Graphics g, int y, int x) {
		x += paintNumber(g, x, y, day, 2, 0);
		x += paintSeparator(g, x, y);
		int mw = NAM_Midlet.DEF_FONT.charsWidth(MainCanvas.MONTH_NAMES, month * 3, 3);
		// month name centred in a slot as wide as the widest name
		int mx = x + ((MainCanvas.maxMonthWidth - mw) >> 1);
		beginHighlight(g, mx, y, mw, NAM_Midlet.DEF_FONT.getHeight(), 2);
		g.drawChars(MainCanvas.MONTH_NAMES, month * 3, 3, mx, y, Graphics.TOP | Graphics.LEFT);
		x += MainCanvas.maxMonthWidth;
		x += paintSeparator(g, x, y);
		paintNumber(g, x, y, year, 4, 3);
	}

	private final int paintSeparator(Graphics g, int x, int y) {
		g.setColor((selectedIndex == 0 && focused) ? NAM_Midlet.DEF_HLPEN : NAM_Midlet.DEF_PEN);
		g.drawChar('-', x, y, Graphics.TOP | Graphics.LEFT);
		return NAM_Midlet.DEF_FONT.charWidth('-');
	}

	public	final boolean handleKey(int keyCode, int gameAction) {
		if (super.handleKey(keyCode, gameAction))
			return true;
		if (selectedIndex < 0 || (gameAction != Canvas.UP && gameAction != Canvas.DOWN))
			return false;
		byte prevDay, prevMonth;
		short prevYear;
		prevDay = day;
		prevMonth = month;
		prevYear = year;
		adjustField(gameAction == Canvas.UP);
		// Comparing with the saved values stops a key press that clamps back to the same date from
		// notifying the owner.
		if (owner != null && (prevDay != day || prevMonth != month || prevYear != year))
			owner.onItemFocused(this);
		return true;
	}

	private final void adjustField(boolean forward) {
		if (selectedIndex == 2) {
			if (forward) {
				month++;
				if (month > 11)
					month = 0;
			} else {
				month--;
				if (month < 0)
					month = 11;
			}
			if (month == 1) {
				// Julian leap rule before 1582, Gregorian after: 1500 and 2000 are leap years,
				// 1900 is not. Stepping the month pulls the day down to fit, so 31 March stepped
				// back in 2000 becomes 29 February.
				if (year % 4 == 0 && (year < 1582 || year % 100 != 0 || year % 400 == 0)) {
					if (day > 29)
						day = 29;
				} else {
					if (day > 28)
						day = 28;
				}
			} else if (day == 31 && (month == 3 || month == 5 || month == 8 || month == 10)) {
				day = 30;
			}
			return;
		}
		if (selectedIndex < 2) {
			if (month == 1) {
				if (year % 4 == 0 && (year < 1582 || year % 100 != 0 || year % 400 == 0)) {
					// The month's length is the day's upper bound and 1 its lower bound.
					day = (byte)adjustDigit(29, 1, day, (byte)2, selectedIndex, forward);
				} else {
					day = (byte)adjustDigit(28, 1, day, (byte)2, selectedIndex, forward);
				}
			} else if (month == 3 || month == 5 || month == 8 || month == 10) {
				day = (byte)adjustDigit(30, 1, day, (byte)2, selectedIndex, forward);
			} else {
				day = (byte)adjustDigit(31, 1, day, (byte)2, selectedIndex, forward);
			}
		} else {
			// Years range 0 to maxYear, and a 29 February falls back to 28 when the new year is
			// not a leap year.
			year = (short)adjustDigit(maxYear, 0, year, (byte)4, (byte)(selectedIndex - 3), forward);
			if (month == 1 && day == 29 && !(year % 4 == 0 && (year < 1582 || year % 100 != 0 || year % 400 == 0)))
				day = 28;
		}
	}

}
