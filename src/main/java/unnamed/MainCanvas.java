package unnamed;

import TALRODEX.NAM_Midlet;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: draws the current panel together with its scroll bars,
 * turns key and pointer input into panel events or scrolling, and
 * provides text-wrapping and date-formatting helpers.
 */
public final class MainCanvas extends Canvas {
	
	/** 
	 * The MIDlet that owns this canvas
	 */
	public static NAM_Midlet midlet;
	
	/**
	 * Three-letter month names
	 */
	public final static char[] MONTH_NAMES = {
		'J','a','n','F','e','b','M','a','r',
		'A','p','r','M','a','y','J','u','n',
		'J','u','l','A','u','g','S','e','p',
		'O','c','t','N','o','v','D','e','c' };
	
	// Used by the text-wrap algorithm, both for storing the wrapping context
	// and return values.
	private volatile static short textStart, textEnd, scanIndex, lineLength, lineStart;
	private volatile static Font font;
	
	 // Layout, scrolling and input state
	 private static Image image;
	 private static int imageY, imageX;
	 private static boolean showImage;
	 public  static short height, contentWidth, gutterWidth;
	 public  static boolean 
		compact, colorDisplay, needsLayout;
	 private static boolean
		verticalScroll, horizontalScroll;
	 private static short
		maxScrollY, maxScrollX, scrollY, scrollX,
		verticalThumbLength, horizontalThumbLength,
		verticalThumbPos, horizontalThumbPos;
	 private static int 
	 	vertStep, horzStep, lastKeyCode, keyRepeatCount,
	 	verticalScrollRatio, horizontalScrollRatio;
	 private static long lastKeyTime;
	 
	 public  static short scrollBarSize, maxMonthWidth;
	 public  static int historyDepth;

	 /**
	  * Scratch object for date and time conversions
	  */
	 public  static Calendar calendar;
	 private static ItemList currentPanel;
	 public  boolean redirecting;
	 public  static int pointerX, pointerY;
	 public  static boolean dragging;

	/**
	 * Constructor
	 *
	 */
	public MainCanvas(final NAM_Midlet midlet, Image img) {

		 super();
		 MainCanvas.midlet = midlet;
		 MainCanvas.needsLayout = true;

		 // Set up the GMT calendar and find the widest month name
		 MainCanvas.calendar = Calendar.getInstance();
		 // All date packing and formatting in this class uses this GMT calendar.
		 MainCanvas.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		 MainCanvas.maxMonthWidth = 0;
		 for (int i=0; i<12; i++) {
			 final short mwidth;
			 if ((mwidth = (short) NAM_Midlet.DEF_FONT.charsWidth(MONTH_NAMES, i * 3, 3)) > maxMonthWidth)
				 maxMonthWidth = mwidth;
		 }

		 // Keep the background image, if any
		 if (img != null)
			 image = img;
		 else
			image = null;

		 layout ();
		 // Set again so paint redoes the layout once the canvas is current.
		 needsLayout = true;

	}

	/**
	 * Sets up the canvas' drawable area and its scroll bar,
	 * as well as scrolling indexes (in pixels)
	 */
	private void layout() {

		// Clear flag
		colorDisplay = Display.getDisplay(midlet).isColor();
		Display.getDisplay(midlet).numColors();
		needsLayout = false;

		// Taller screens get wider scroll bars
		if ((MainCanvas.height = (short) getHeight()) > 90) {
			// Screens taller than 90 pixels get a 6-pixel bar, others a 4-pixel one. The gutter is
			// one pixel wider than the bar.
			MainCanvas.compact = false;
			MainCanvas.scrollBarSize = 6;
		} else {
			MainCanvas.compact = true;
			MainCanvas.scrollBarSize = 4;
		}
		MainCanvas.gutterWidth = (short) (scrollBarSize + 1);
		MainCanvas.contentWidth  = (short) (getWidth() - gutterWidth);
		MainCanvas.horzStep = 15;
		MainCanvas.vertStep = 15;
		MainCanvas.showImage = false;
		MainCanvas.imageX = (MainCanvas.contentWidth + MainCanvas.gutterWidth) >> 1;
		if (image != null) {
			// Centres the image vertically; an image taller than the screen gets a negative
			// offset.
			MainCanvas.imageY = (MainCanvas.height - image.getHeight()) >> 1;
			if (MainCanvas.colorDisplay) // draw image only in colour displays
				MainCanvas.showImage = true;
		}

	} // end layout

	/**
	 * Draws the horizontal scroll bar and tracker
	 *
	 * @param g
	 */
	 private final static void drawHorizontalScrollBar(final Graphics g) {

		if (g == null)
			return;

		final int barWidth;
		barWidth = contentWidth + (verticalScroll? 1 : scrollBarSize);

		g.setColor(NAM_Midlet.DEF_PEN3);
		g.fillRect(1, height + 1 - scrollBarSize, barWidth - 1, scrollBarSize - 2);
		g.setColor(NAM_Midlet.DEF_HLPAPER);
		g.fillRect(1 + horizontalThumbPos, height + 1 - scrollBarSize, horizontalThumbLength, scrollBarSize - 2);
		g.setColor(NAM_Midlet.DEF_PEN1);
		g.drawRect(0, height - scrollBarSize, barWidth, scrollBarSize - 1);

	} // end drawHorizontalScrollBar

	/**
	 * As above
	 *
	 * @param g
	 */
	 private final static void drawVerticalScrollBar(final Graphics g) {

		 if (g == null)
			 return;

		g.setColor(NAM_Midlet.DEF_PEN3);
		g.fillRect(contentWidth + 2, 1, scrollBarSize - 2, height - 2);
		g.setColor(NAM_Midlet.DEF_HLPAPER);
		g.fillRect(contentWidth + 2, verticalThumbPos + 1, scrollBarSize - 2, verticalThumbLength);
		g.setColor(NAM_Midlet.DEF_PEN1);
		g.drawRect(contentWidth + 1, 0, scrollBarSize - 1, height - 1);

	} // end drawVerticalScrollBar

	/**
	 * Return a handle to the currently displayed panel
	 *
	 * @return
	 */
	 public final static ItemList getCurrentPanel() {
		 return currentPanel;
	 }

	/**
	 * Convenience accessor method of MainCanvas' own display
	 *
	 */
	public static Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	/**
	 * Enables the scroll bars needed for content of the given size
	 * and recalculates both scroll ranges
	 *
	 * @param contentWidth
	 * @param contentHeight
	 */
	public final static void ensureVisible(int contentWidth, int contentHeight) {

		// Display scroll bars based on panel dimensions
		if (contentWidth >= MainCanvas.contentWidth + scrollBarSize) {

			// Horizontal bar takes up room at the bottom
			horizontalScroll = true;
			// The parameters shadow the fields; the MainCanvas prefix names the fields. A
			// horizontal bar takes scrollBarSize pixels at the bottom, so the content needs that
			// much more height.
			contentHeight += scrollBarSize;
			
		}
		if (contentHeight >= height) {

			// Vertical bar narrows the area, which may need a horizontal bar too
			verticalScroll = true;
			// The vertical bar takes the gutter, so content at least contentWidth wide now needs a
			// horizontal bar too.
			if (!horizontalScroll && contentWidth >= MainCanvas.contentWidth) {
				horizontalScroll = true;
				contentHeight += scrollBarSize;
			}

		}	
		updateVerticalScroll((short) contentHeight, (short) 0);
		updateHorizontalScroll((short) contentWidth, (short) 0);

	} // end ensureVisible

	/**
	 * Update vertical scroll after a repaint occurs or the content changes.
	 *
	 * @param contentHeight
	 * @param scrollPos
	 */
	private final static void updateVerticalScroll(final short contentHeight, final short scrollPos) {

		if (MainCanvas.height >= contentHeight) {
			verticalScroll = false;
			MainCanvas.imageX = (MainCanvas.contentWidth + MainCanvas.gutterWidth) >> 1;
			MainCanvas.maxScrollY = (short) (MainCanvas.height - contentHeight);
			// Ratios are 16.16 fixed point. When content fits, maxScrollY holds the free space and
			// scrollY is set to half of it, which adjustScrollY turns into a vertical centring
			// offset.
			verticalScrollRatio = ((MainCanvas.height - 2) << 16) / MainCanvas.height;
			verticalThumbLength = (short)(1 + ((verticalScrollRatio * contentHeight) >> 16));
			setScrollY((short) (maxScrollY >> 1));
			return;
		}

		verticalScroll = true;
		MainCanvas.imageX = MainCanvas.contentWidth >> 1;
		MainCanvas.maxScrollY = (short) (contentHeight - MainCanvas.height);
		// Height 100 and content 300 give ratio (98 << 16) / 300 = 21408, thumb length 1 + (21408
		// * 100 >> 16) = 33 and maxScrollY 200. At the bottom the thumb sits at 65 and ends at 98,
		// the track end.
		verticalScrollRatio = ((MainCanvas.height - 2) << 16) / contentHeight;
		verticalThumbLength = (short)(1 + ((verticalScrollRatio * MainCanvas.height) >> 16));
		// The first call clips the thumb length so it fits at the far end; the second sets the
		// requested position.
		setScrollY(maxScrollY);
		setScrollY(scrollPos);

	}
	
	/**
	 * Sets scrolly value and recalculates position of scroll thumb, bound to height
	 *
	 * @param val
	 */
	public final static void setScrollY(final short val) {
		
		MainCanvas.scrollY = ((val < MainCanvas.maxScrollY)? 
				((val < 0)? (short) 0 : val) : MainCanvas.maxScrollY);
		MainCanvas.verticalThumbPos = (short)(MainCanvas.scrollY * verticalScrollRatio >> 16);
		final int scrollableHeight = height - 2;
		// The track is height - 2 pixels inside the border. A thumb shortened here stays short
		// until the next update.
		if (verticalThumbPos >= scrollableHeight)
			verticalThumbPos = (short)(scrollableHeight - 1);
		if (verticalThumbPos + verticalThumbLength > scrollableHeight)
			verticalThumbLength = (short)(verticalThumbLength - 
					((verticalThumbPos + verticalThumbLength) - scrollableHeight));
		
	} // end setScrollY
	
	/**
	 * As above, but to update horizontal scroll
	 *
	 * @param contentWidth
	 * @param scrollPos
	 */
	private final static void updateHorizontalScroll(final short contentWidth, final short scrollPos) {

		// With a vertical bar the horizontal track stops one pixel into the gutter; otherwise it
		// spans the gutter as well, matching drawHorizontalScrollBar.
		final short trackWidth = (short)(MainCanvas.contentWidth + 
				((verticalScroll)? 1 : scrollBarSize));
		if (trackWidth >= contentWidth) {
			horizontalScroll = false;
			MainCanvas.maxScrollX = (short) (trackWidth - contentWidth);
			horizontalScrollRatio = ((trackWidth - 2) << 16) / trackWidth;
			horizontalThumbLength = (short)(1 + ((horizontalScrollRatio * contentWidth) >> 16));
			setScrollX((short) (maxScrollX >> 1));
			return;
		}
		
		horizontalScroll = true;
		MainCanvas.maxScrollX = (short) (contentWidth - trackWidth);
		horizontalScrollRatio = ((trackWidth - 2) << 16) / contentWidth;
		horizontalThumbLength = (short)(1 + ((horizontalScrollRatio * trackWidth) >> 16));
		setScrollX(maxScrollX);
		setScrollX(scrollPos);

	} // end updateHorizontalScroll
	
	/**
	 * Sets scrollx value and recalculates position of scroll thumb, bound to width
	 *
	 * @param val
	 */
	public final static void setScrollX(final short val) {
		
		final short scrollableWidth = (short)(contentWidth + ((verticalScroll)? 1 : scrollBarSize));
		MainCanvas.scrollX = ((val < MainCanvas.maxScrollX)? 
				((val < 0)? (short) 0 : val) : MainCanvas.maxScrollX);
		MainCanvas.horizontalThumbPos = (short)(MainCanvas.scrollX * horizontalScrollRatio >> 16);
		final int trackWidth = scrollableWidth - 2;
		if (horizontalThumbPos >= trackWidth)
			horizontalThumbPos = (short)(trackWidth - 1);
		if (horizontalThumbPos + horizontalThumbLength > trackWidth)
			horizontalThumbLength = (short)(horizontalThumbLength - 
					((horizontalThumbPos + horizontalThumbLength) - trackWidth));
		
	}
	
	/**
	 * Convenience method to set both x and y scroll values simultaneously
	 *
	 * @param x
	 * @param y
	 */
	public static final void setScroll(final short x, final short y) {
		setScrollX(x);
		setScrollY(y);
	} // end setScroll
	
	 /**
	  * Displays a new panel. Ordinary panels are first routed through
	  * the messenger panel unless the call is already such a redirect
	  *
	  * @param panel
	  */
	 public final void setPanel(final ItemList panel) {

		 // Save state of and hide the current panel
		 if (currentPanel != null) {
			 // The messenger panel's state is never saved.
			 if (currentPanel != NAM_Midlet.msger)
				 currentPanel.saveState();
			 currentPanel.hide();
		 }

		 // If the panel is not a processing screen
		 if ((panel != NAM_Midlet.loadingScreen) && (panel != NAM_Midlet.msger) && (panel != NAM_Midlet.rger)) { 
			 // The first call for an ordinary panel goes through msger.showNotice. The call that
			 // comes back with redirecting set falls through and shows the panel. At a history
			 // depth of 30 or more, or for the panel already shown, there is no redirect.
			 if (!redirecting && (historyDepth < 30) && panel != currentPanel) {
				 redirecting = true; // rerouted call from our own msger
				 NAM_Midlet.msger.showNotice(panel);
				 return;
			 } else redirecting = false; // reset flag          
		 }

		 // Scroll ranges are set from the panel size before it is shown.
		 ensureVisible(panel.maxItemExtent, panel.totalHeight);
		 // State is restored only when coming back from msger or rger.
		 if (panel != NAM_Midlet.msger && (currentPanel == NAM_Midlet.msger || currentPanel == NAM_Midlet.rger))
			 panel.restoreState();
		 currentPanel = panel;
		 currentPanel.show();
		 
		 // Synchronously redraw the canvas and the new panel
		 repaint();
		 serviceRepaints();

	 } // end setPanel


	/**
	 * Redoes the layout when needed, then draws background,
	 * image, current panel and scroll bars
	 *
	 * @param g
	 */
	public final void paint(final Graphics g) {

		// Lay out again on first display or after a height change
		if (needsLayout && Display.getDisplay(midlet).getCurrent() == this)
			layout();
		else if (height != getHeight()) {
			// A height change redoes the layout but keeps the current image visibility and marks
			// the panel dirty.
			final boolean previousShowImage = showImage;
			layout();
			showImage = previousShowImage;
			if (currentPanel != null) 
				currentPanel.dirty = true;
		}
		
		g.setColor(NAM_Midlet.DEF_PAPER); 

		// Fill main region
		g.fillRect(0, 0, contentWidth + gutterWidth, height);

		// Draw the background image
		if (MainCanvas.showImage)
			g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.HCENTER);

		// Pass my graphics object to the current screen so
		// it can draw its own stuff on this canvas
		if (currentPanel != null) {
			currentPanel.paint(g);
		}

		// Draw vertical/horizontal scroll bar
		// if necessary for the current panel
		if (verticalScroll)
			drawVerticalScrollBar(g);
		if (horizontalScroll)
			drawHorizontalScrollBar(g);

	} // end paint

	/**
	 * Returns a left-aligned rectangle horizontally centered
	 * within the body area if desired
	 *
	 * @param itemWidth width of object to be drawn
	 */
	public final static int getCenteredX(final int itemWidth) {

		final int offset;
		if (!verticalScroll)
			offset = (contentWidth + gutterWidth - itemWidth) >> 1;
		else
			offset = (contentWidth - itemWidth) >> 1;
		if (horizontalScroll)
			return offset - scrollX;
		else
			return offset;  

	}
	
	/**
	 * Returns always-vertically-centered Y position, decreased
	 * by the current vertical scroll if non-zero.
	 *
	 */
	public final static int adjustScrollY(final int yPos) {

		if (!verticalScroll) {
			scrollY = 0;
			// Without vertical scrolling, scrollY is forced to 0 and the position is offset by
			// half the free height. Height 100 and content 60 give maxScrollY 40 and an offset of
			// 20.
			return (maxScrollY >> 1) + yPos;
		} else { 
			return yPos - scrollY;
		}

	}

	/**
	 * @param millis
	 */
	public final static long millisToPackedDate(final long millis) {
		 final long t = millis - 946728000000L; // milliseconds since 01/01/2000 12:00
		 // Returns whole days since the offset in the high 32 bits and the fraction of the day,
		 // scaled to 2^32, in the low 32 bits. For 1.5 days past the offset, t is 129600000, the
		 // whole days are 1 and the low part is (43200000 << 32) / 86400000 = 2^31. Before the
		 // offset both parts come out negative, because Java division truncates toward zero.
		 return ((t / 86400000L) << 32) + 
		 (((t % 86400000L) << 32) / 86400000L);
	}

	/**
	*
	* @param millis
	*/
	public final static long millisToPackedTime(final long millis){
		// The result has the layout packedToMillis reads: date in bits 0-31, minute in 32-39 and
		// hour in 40-47. Seconds are zero because millisToPacked is asked for none.
		final long currentTime;
		// Keeps the date in the low 32 bits and moves hour and minute down one byte
		return (((currentTime = millisToPacked(millis, false)) & 0x000000ffffffffL) +
			((currentTime & 0x00ffff0000000000L) >> 8));
	}

	/**
	 * Packs year (bits 0-15), month (16-23), day (24-31), optional
	 * seconds (32-39), minute (40-47) and hour (48-55)
	 *
	 * @param millis
	 * @return
	 */
	private static long millisToPacked(long millis, final boolean seconds){

		final long year;
		if (millis < -62135769600000L) { // Very early dates are shifted by four years and stored with year 0
			final long corrected = millis + 126230400000L;
			calendar.setTime(new Date(corrected));
			// Round to the nearest minute unless seconds are wanted
			if (!seconds && calendar.get(Calendar.SECOND) >= 30)
				calendar.setTime(new Date(corrected + 30000));
			year = 0;
		} else {
			calendar.setTime(new Date(millis));
			// Round to the nearest minute unless seconds are wanted
			if (!seconds && calendar.get(Calendar.SECOND) >= 30)
				calendar.setTime(new Date(millis + 30000));
			// The year is read after rounding, so a carry into the next year is included.
			year = calendar.get(Calendar.YEAR) & 0x000000000000ffffL;
		}

		// Calendar.MONTH is zero based, so the month byte is 0-11 and indexes MONTH_NAMES
		// directly. Day of month is at most 31, so the int shift by 24 stays positive.
		millis = year | ((calendar.get(Calendar.DAY_OF_MONTH) << 24) | 
		(calendar.get(Calendar.MONTH) << 16));
		// The cast to long must come before the 40-bit shift. An int shifted by 40 only moves by 8
		// bits.
		millis |= ((long)((calendar.get(Calendar.HOUR_OF_DAY) << 8) | 
		calendar.get(Calendar.MINUTE))) << 40;
		if (seconds)
			millis |= ((long)calendar.get(Calendar.SECOND)) << 32;
		return millis;

	}

   /**
	 * @param t packed time: year (bits 0-15), month (16-23), day (24-31),
	 * minute (32-39) and hour (40-47)
	 */
	public final static long packedToMillis(final long t) {

		final short Y;

		// A year field of 0 marks a moment that was shifted forward by four years (126230400000
		// ms, 1461 days) when packed. It is rebuilt in year 4 and shifted back below.
		if ((Y = (short)(t & 0x000000000000ffffL)) ==  0)
			calendar.set(calendar.YEAR, 4);
		else {
			calendar.set(calendar.YEAR, Y);
		}
		calendar.set(calendar.MONTH, (int)((t & 0x0000000000ff0000L) >> 16));
		calendar.set(calendar.DAY_OF_MONTH, (int)((t & 0x00000000ff000000L) >> 24));
		// Hour and minute are read one byte lower than millisToPacked writes them, so this expects
		// the layout built by millisToPackedTime.
		calendar.set(calendar.HOUR_OF_DAY, (int)((t >> 40) & 0x00000000000000ffL));
		calendar.set(calendar.MINUTE, (int)((t >> 32) & 0x00000000000000ffL));
		calendar.set(calendar.SECOND, 0);
		calendar.set(calendar.MILLISECOND, 0);
		if (Y > 0)
			return calendar.getTime().getTime();
		else
			return calendar.getTime().getTime() - 126230400000L; // Year 0 was stored shifted by four years

	} // end packedToMillis

	/**
	 * Append a D MMM YYYY string
	 *
	 * @param buf
	 * @param packedDate
	 */
	private static void appendDate(final StringBuffer buf, long packedDate) {
		buf.append((packedDate >> 24) & 0x00000000000000ffL);
		buf.append(" ");
		// The month index times three is the offset of its three letters.
		buf.append(MONTH_NAMES, ((short)(packedDate >> 16) & 0x00ff) * 3, 3);
		buf.append(" ");
		buf.append((packedDate & 0x000000000000ffffL));
	} // end appendDate

	/**
	 * Appends HH:MM(.SSs) string to a buffer
	 *
	 * @param buf
	 * @param packedTime
	 */
	private static void appendTime(final StringBuffer buf, long packedTime, final boolean seconds) {
		// Keeps only hour (bits 48-55) and minute (40-47), so the tests below ignore the date.
		if (!seconds)
			packedTime &= 0x00ffff0000000000L;
		// Without seconds the date bits are cleared, so zero means 00:00. With seconds the day
		// byte is at least 1, so "Midnight" is never printed. Midday is 12 << 8 = 3072 once the
		// minute is shifted down to bit 0.
		if (packedTime == 0) // midnight
			buf.append("Midnight");
		else if ((packedTime >> 40) == 3072) // midday
			buf.append("Midday");
		else {
			if ((packedTime >> 48 & 0x00000000000000ffL) < 10)
				buf.append('0');
			buf.append(packedTime >> 48 & 0x00000000000000ffL);
			buf.append(":");
			if ((packedTime >> 40 & 0x00000000000000ffL) < 10)
				buf.append('0');
			buf.append(packedTime >> 40 & 0x00000000000000ffL);
			if (seconds) {
				buf.append(".");
				if ((packedTime >> 32 & 0x00000000000000ffL) < 10)
					buf.append('0');
				buf.append(packedTime >> 32 & 0x00000000000000ffL);
				buf.append("s");
			}
		}
	} // end appendTime

	/**
	 * Appends the date, a comma and the time of the given moment
	 * to a buffer, optionally followed by " GMT"
	 *
	 * @param buf
	 * @param millis
	 * @param printDate
	 * @param seconds
	 * @param appendGMT
	 */
	public final static void appendDateTime(final StringBuffer buf, final long millis, final boolean printDate, final boolean seconds, final boolean appendGMT) {

		// Compound date and time
		final long packedTime;
		packedTime = millisToPacked(millis, seconds);
		if (printDate) {
			appendDate(buf, packedTime);
			buf.append(", ");
		}
		appendTime(buf, packedTime, seconds);
		if (appendGMT)
			buf.append(" GMT");

	} // end appendDateTime

	/**
	 * Wrap long string at word boundaries and store the resulting
	 * line boundaries in a short array: a header of six values
	 * followed by start, length and width of every line
	 *    
	 * @param chars
	 * @param f
	 * @param width
	 * @param start
	 * @param end
	 */
	public final static synchronized short[] wrapText(final char[] chars, final Font f, int width, final int start, final int end) {

		// The wrap state lives in static fields shared with measureLine and trimLine, so the
		// method is synchronized. The font stays set for drawWrappedText afterwards.
		font = f; textStart = (short) start; textEnd = (short) end;
		// A negative width means the full content width.
		if (width < 0)
			width = contentWidth;

		// Special smart case for very small rects
		if (chars != null && width < font.charWidth('M')) {
			final short[] best;
			(best = new short[9])[0] = (short) start;
			best[1] = (short)(end - start);
			best[2] = 6; best[3] = 1;
			best[4] = textEnd;
			best[5] = (short) font.charsWidth(chars, 0, textEnd);
			best[6] = textStart; best[7] = (short)(textEnd - textStart);
			best[8] = best[4];
			return best;
		}

		// Nearly as smart
		if (chars == null || chars[0] == '\0') {
			final short[] info;
			(info = new short[9])[0] = (short) start;
			info[1] = (short)(end - start);
			info[2] = 6; info[3] = 1;
			info[4] = 0;
			info[5] = -1;
			info[6] = 0;
			info[7] = -1;
			info[8] = 0;
			return info;
		}

		// Result layout: [0] first index, [1] range length, [2] index of the last line's triple,
		// [3] line count, [4] total characters, [5] widest line. From index 6 there is one triple
		// per line: start, length and pixel width minus one. Initial room is 18 lines.
		short[] carriageReturns; (carriageReturns = new short[60])[0] = (short) start;
		carriageReturns[1] = (short)(end - start);
		short len = 0, prevLine = 6, totalLen = 0, maxLen = 0;
		lineStart = lineLength = scanIndex = textStart;
		// measureLine may pull textEnd back to the first '\0'.
		while (scanIndex < textEnd && chars[scanIndex] != '\0') {
			final short lineLen = (short) measureLine(chars, width);
			carriageReturns[prevLine++] = lineStart; carriageReturns[prevLine++] = lineLength;         
			totalLen += lineLength;
			if (lineLen == 0)
				carriageReturns[prevLine++] = 0;
			else
				carriageReturns[prevLine++] = (short)(lineLen - 1);
			if (carriageReturns[prevLine - 1] > maxLen)
				maxLen = carriageReturns[prevLine - 1];
			len++;
			// Grows by half, e.g. 60 to 90, whenever three or fewer slots remain, so the next
			// triple always fits.
			if (prevLine > carriageReturns.length - 4) {
				final short[] nextArray;
				System.arraycopy(carriageReturns, 0, 
						nextArray = new short[carriageReturns.length + (carriageReturns.length >> 1)], 0, 
						carriageReturns.length);
				carriageReturns = nextArray;
			}
		}  
		// drawWrappedText adds 3 to this to find the end of the table.
		carriageReturns[2] = (short)(prevLine - 3);
		final short[] trimmedArray;
		System.arraycopy(carriageReturns, 0, (trimmedArray = new short[prevLine]), 0, prevLine);
		trimmedArray[3] = len;
		trimmedArray[4] = totalLen;
		trimmedArray[5] = maxLen;
		return trimmedArray;

	} // end wrapText

	/**
	 * Trim String line to a given maximum pixel width and store its
	 * actual bounding indexes in two shared variables
	 *
	 * @param chars
	 * @param width
	 */
	private final static int measureLine(final char[] chars, final int width) {

		// Finish if we are at the end of the string
		if (scanIndex == textEnd)
			return 0;

		// Skip leading blanks
		while (chars[scanIndex] == ' ') {
			// A '\0' among leading blanks ends the text there.
			scanIndex++;
			if (scanIndex < textEnd && chars[scanIndex] == '\0')
				textEnd = scanIndex;
			if (scanIndex == textEnd)
				return 0;
		}

		short extent = 0, lastExtent = 0;
		lineStart = scanIndex;
		short lastSeparator = scanIndex;

		// For each character
		while (scanIndex < textEnd) {

			// Acquire the next character
			char c;
			// A '\0' ends the text: textEnd is cut to just past it and the character is handled as
			// a newline.
			if ((c = chars[scanIndex++]) == '\0') {

				// End of text reached: stop here and
				// treat it as the end of the line
				textEnd = scanIndex;
				c = '\n';
			}

			// If line break needed, act accordingly
			if (c == '\n') {
				// Steps back so trimLine sees the line ending before the newline, then past it so
				// the next line starts after it.
				scanIndex--;
				final short lineExtent = trimLine(chars, extent);
				scanIndex++;
				return lineExtent;
			}

			// Get the character's width
			final int cwidth = font.charWidth(c);

			// Accumulate or reset and break the line
			if (extent + cwidth >= width) {

				// Make sure we always have something to draw
				if (c != ' ') { // not space
					// Breaks at the last separator if there is one; otherwise the overflowing
					// character moves to the next line. An overflowing space is consumed, as
					// scanIndex is already past it.
					if (lastSeparator != lineStart) {
						scanIndex = lastSeparator;
						extent = lastExtent;
					} else
						scanIndex--;
				}
				final short lineExtent = trimLine(chars, extent);

				// Skip a newline that directly follows the break
				if (scanIndex < textEnd - 1 && chars[scanIndex + 1] == '\n')
					scanIndex++;
				return lineExtent;
			}
			// '.', '@' and '-' allow a break just after themselves, but they do not replace an
			// earlier space on the line as the break point.
			if (c == '.' || c == '@' || c == '-') {
				if (lastSeparator == lineStart) {
					lastExtent = (short)(extent + cwidth);
					lastSeparator = scanIndex;
				} else if (chars[lastSeparator] != ' ') {
					lastExtent = extent;
					lastSeparator = scanIndex;
				}
			} else if (c == ' ') {
				// A space breaks before itself, so lastExtent excludes its width.
				lastExtent = extent;
				lastSeparator = (short)(scanIndex - 1);
			}
			extent += cwidth;
		}
		return trimLine(chars, extent);      

	} // end measureLine

	/**
	 * Drops trailing spaces from the line that ends before scanIndex,
	 * stores its length in lineLength and returns its pixel width
	 *
	 * @param chars
	 * @param extent
	 */
	private static final short trimLine(final char chars[], short extent) {

		// An empty line counts as one character
		short last;
		if ((last = (short)(scanIndex - 1)) < lineStart) {
			lineLength = 1;
			return extent;
		}
		final int spaceWidth = font.charWidth(' ');
		// Stops at lineStart, so a line of blanks keeps its first character. Each dropped blank
		// takes one space width off extent.
		while (chars[last] == ' ' && last > lineStart) {
			last--;
			extent -= spaceWidth;
		}
		short end;
		// The line never reaches past textEnd.
		if ((end = (short)(last + 1)) >= textEnd)
			end = textEnd;
		lineLength = (short)(end - lineStart);
		return extent;

	} // end trimLine

	/**
	 * Draws the contents of an array of words broken onto paragraphs
	 * (requires an array returned by {@link wrapText}) and returns
	 * the height used
	 * 
	 * @param g
	 * @param alignment 0 left, 1 centered, 2 right
	 * @param x
	 * @param y
	 * @param words
	 * @param endWords
	 * @param index
	 */
	public final static short drawWrappedText(final Graphics g, final byte alignment, final int x, final int y, final char[] words, final short[] endWords, final int index) {

		// Nothing to draw
		if (words == null || endWords == null)
			return 0;

		// index is where the header starts in endWords; the line triples start six entries later.
		int wordIndex = index + 6;
		final short firstStart = endWords[wordIndex];
		final int textLimit = endWords[index + 1] + firstStart;
		final int tableEnd = endWords[index + 2] + index + 3;
		int xpos = x;
		int ypos = y;
		for (short lineBegin = firstStart; lineBegin < textLimit; lineBegin = endWords[wordIndex]) {
			final short lineChars;
			if ((lineChars = endWords[wordIndex + 1]) < 0) 
				return (short) (ypos - y);
			// Uses the font last passed to wrapText. Lines outside 0..height, and empty lines, are
			// not drawn but still take up a line height.
			if (lineChars > 0 && ypos + font.getHeight() >= 0 && ypos <= height) {
				if (alignment == 1) {
					// Entry index + 5 is the widest line, so centring shifts by half the
					// difference in widths.
					xpos = x + ((endWords[index + 5] - endWords[wordIndex + 2]) >> 1);
				} else if (alignment == 2) {
					xpos = x + (endWords[index + 5] - endWords[wordIndex + 2]);
				} // otherwise do nothing...
				if (lineChars == 1) {
					// A one-character line holding a control character is not drawn.
					if (words[lineBegin] > 31)
						g.drawChar(words[lineBegin], xpos, ypos, Graphics.TOP | Graphics.LEFT);
				} else
					g.drawChars(words, lineBegin, lineChars, xpos, ypos, Graphics.TOP | Graphics.LEFT);
			}
			wordIndex += 3;
			ypos += font.getHeight();
			if (wordIndex >= tableEnd)
				return (short) (ypos - y);
		}
		return (short) (ypos - y);

	} // end drawWrappedText

	/**
	 * Treats repeated keys as presses
	 */
	public final void keyRepeated(final int keyCode) {
		 
		 keyPressed(keyCode);
		 
	}
	
	/**
	 * @see {@link pointerDragged}
	 */
	public final void pointerPressed(final int x, final int y) {
		pointerX = x; pointerY = y;		
	}

	public final void pointerReleased(final int x, final int y) {
		// A release that ends a drag only clears the flag; otherwise it is handled like a final
		// drag step.
		if (dragging)
			dragging = false;
		else
			pointerDragged(x, y);
	}
	
	/**
	 * A tap goes to the current panel; dragging with the stylus
	 * generates synthetic key presses
	 * 
	 * @param x
	 * @param y
	 */
	public final void pointerDragged(final int x, final int y) {
		
		if (currentPanel == null)
			return;
	
		int dx, dy;
		final int xdir, ydir;
		
		xdir = (dx = x - pointerX) > 0? 1 : 0;
		if (xdir == 0)
			dx = -dx;
		ydir = (dy = y - pointerY) > 0? 1 : 0;
		if (ydir == 0)
			dy = -dy;
		// A release at the press point arrives here with no movement and counts as a tap. The
		// panel gets only y.
		if (dx == 0 && dy == 0 && !dragging) {
			currentPanel.handlePointer(y);
			return;
		} else if (dx > dy) {
			dragging = true;
			pointerY = y;
			int inc;
			// One synthetic key press per default font height dragged. Smaller moves return
			// without moving the origin, so they add up.
			if ((inc = dx / NAM_Midlet.DEF_FONT.getHeight()) == 0)
				return;
			for (; inc > 0; inc--) 
				keyPressed(xdir != 0? KEY_NUM6 : KEY_NUM4);
		} else {
			dragging = true;
			pointerX = x;
			int inc;
			if ((inc = dy / NAM_Midlet.DEF_FONT.getHeight()) == 0)
				return;
			for (; inc > 0; inc--) 
				keyPressed(ydir != 0? KEY_NUM8 : KEY_NUM2);
			dragging = true;
		}
		pointerX = x;
		pointerY = y;
	}
	
	
	/**
	 * Passes keys to the current panel, or scrolls if it does not use them
	 *
	 */
	 public final void keyPressed(final int keyCode) {

 		// A repeat of the same key is dropped within 200 ms of the last handled press, and later
 		// repeats within 100 ms. Another key resets the count.
 		if (keyCode != lastKeyCode) {
			lastKeyCode = keyCode;
			keyRepeatCount = 0;
		} else {
			if (System.currentTimeMillis() - lastKeyTime <
					((keyRepeatCount == 0)? 200 : 100))
				return;
			keyRepeatCount++;
		}
		 
	   if (currentPanel == null)
		 return;   
	   lastKeyTime = System.currentTimeMillis();

		int gameKeyCode = 0;
		try {
			gameKeyCode = getGameAction(keyCode);
		} catch (IllegalArgumentException iae) {
			// Not a valid key code
			return;
		}

		// KEY_NUM2, 8, 4, 6 and 5 always act as UP, DOWN, LEFT, RIGHT and FIRE, whatever the
		// device maps.
		if (keyCode == KEY_NUM2 &&
                  gameKeyCode != UP)
			gameKeyCode = UP;
		if (keyCode == KEY_NUM8 &&
                  gameKeyCode != DOWN)
			gameKeyCode = DOWN;
		if (keyCode == KEY_NUM4 &&
                  gameKeyCode != LEFT)
			gameKeyCode = LEFT;
		if (keyCode == KEY_NUM6 &&
                  gameKeyCode != RIGHT)
			gameKeyCode = RIGHT;        
		if (keyCode == KEY_NUM5 &&
                  gameKeyCode != FIRE)
			gameKeyCode = FIRE;
		
		// Keys the panel does not use scroll the view by 15 pixels when a scroll bar is shown.
		if (currentPanel.handleKey(keyCode, gameKeyCode))
			repaint();
		else if (verticalScroll || horizontalScroll) {
			if (gameKeyCode == Canvas.UP)
				setScrollY((short)(scrollY - vertStep));
			else if (gameKeyCode == Canvas.DOWN)
				setScrollY((short)(scrollY + vertStep));
			else if (gameKeyCode == Canvas.LEFT)
				setScrollX((short)(scrollX - horzStep));
			else if (gameKeyCode == Canvas.RIGHT)
				setScrollX((short)(scrollX + horzStep));
			repaint();
		}

	 } // end keyPressed

    /**
	 * Maps an accented Latin-1 letter to its unaccented base letter.
	 *
	 * @param C
	 */
	public final static char toBaseLetter(char C) {

		// Only 192-255 change; from 224 up the result is lowercase.
		if (C < (char)192)
			return C;
		if ((C > (char)191) && (C < (char)199))
			return 'A';
		if (C == (char)199)
			return 'C';
		if ((C > (char)199) && (C < (char)204))
			return 'E';
		if ((C > (char)203) && (C < (char)208))
			return 'I';
		if (C == (char)208)           
			return 'D';
		if (C ==(char)209)            
			return 'N';
		if ((C > (char)209) && (C < (char)217))
			return 'O';
		if ((C > (char)216) && (C < (char)221))
			return 'U';
		if ((C > (char)220) && (C < (char)223))
			return 'Y';
		if (C == (char)223)           
			return 'B';
		if ((C > (char)223) && (C < (char)231))
			return 'a';
		if (C == (char)231)           
			return 'c';
		if ((C > (char)231) && (C < (char)236))
			return 'e';
		if ((C > (char)235) && (C < (char)240))
			return 'i';
		if (C == (char)240)           
			return 'd';
		if (C == (char)241)           
			return 'n';
		if ((C > (char)241) && (C < (char)249))
			return 'o';
		if ((C > (char)248) && (C < (char)253))
			return 'u';
		if (C > (char)252)           
			return 'y';
		return C;

	} // end toBaseLetter

	/**
	 * Returns whether probe occurs as a contiguous, case-sensitive
	 * sequence within str
	 *
	 * @param probe
	 * @param str
	 */
	public final static boolean containsSequence(final char[] probe, final char[] str) {

		int i = 0, j = 0;
		for (int pos = 0; i < probe.length && i < str.length && pos < str.length; pos++) 
			if (str[pos] != probe[i]) {
				// Restart one past where the partial match began
				if (i != 0) {
					i = 0;
					pos = j;
				}
			} else {
				if (i == 0)
					j = pos;
				i++;
			}
		// An empty probe returns true.
		if (i == probe.length)
			return true;
		return false;

	} // end containsSequence

	/**
	 * Compares two character arrays by their base letters; returns a
	 * negative, zero or positive value whose size is one past the
	 * position where they differ
	 *
	 * @param probe
	 * @param str
	 * @param ignoreCase
	 */
	public final static int compareStrings(final char[] probe, final char[] str, final boolean ignoreCase) {

		int k = 0;
		if (str == null || probe == null)
			return - 1;
		for (k = 0; k < probe.length; k++) {
			// If str is a prefix of probe the result is positive: probe "abc" and str "ab" give 3.
			if (k == str.length)
				return k + 1;
			char c, cost;
			// Only the low byte of each char is compared.
			c = toBaseLetter((char)(probe[k] & 0xFF));
			cost = toBaseLetter((char)(str[k] & 0xFF));
			if (ignoreCase) {
				if (c > 96 && c < 123)
					c = (char) (c - 32);
				if (cost > 96 && cost < 123)
					cost = (char) (cost - 32);
			}
			if (c < cost) 
				return -(k + 1);
			if (c > cost)
				return k + 1;
		}
		// If probe is a prefix of str the result is negative: probe "ab" and str "abc" give -3.
		if (str.length != probe.length) 
			return -(k + 1);
		return 0; 

	} // end compareStrings

	public final static boolean isVerticalScroll() {
		return verticalScroll;
	}

	public static final short getMaxScrollY() {
		return maxScrollY;
	}

	public final static short getScrollY() {
		return scrollY;
	}

	public final static boolean isHorizontalScroll() {
		return horizontalScroll;
	}

	public final static short getScrollX() {
		return scrollX;
	}

	public final static void release() {
		image = null;
		calendar = null;
		currentPanel = null;
		midlet = null;
	}

}
