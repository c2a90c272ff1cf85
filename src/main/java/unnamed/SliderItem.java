/*
 * Shows a wrapped label followed by a non-negative number that the user edits digit by digit
 * within a range. setRange fixes the range and lays out the label and number, paint draws them,
 * and handleKey changes the selected digit.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SliderItem extends UiItem {
	private int valueOffset, minValue, maxValue;
	public int value;

	public SliderItem(char[] label, int lowerBound, int upperBound, int prefVal)  {
		this.active = true;
		this.type = 8;
		this.text = label;
		this.textMetrics = MainCanvas.wrapText(this.text, NAM_Midlet.DEF_FONT, MainCanvas.contentWidth, 0, this.text.length);
		setRange(lowerBound, upperBound, prefVal);
	}

	public final void setRange(int lowerLimit, int upperLimit, int preferredVal) {
		int oldHeight = height;
		int rowWidth = 0;
		// Negative bounds are made positive and an upper bound below the lower one is raised to
		// it, e.g. (-5, 3, 9) gives the range 5..5 and the value 5.
		if (upperLimit < 0) upperLimit = -upperLimit;
		if (lowerLimit < 0)lowerLimit = -lowerLimit;
		if (upperLimit < lowerLimit){
			upperLimit = lowerLimit;
		}
		if (preferredVal < lowerLimit) preferredVal = lowerLimit;
		if (preferredVal > upperLimit) preferredVal = upperLimit;

		minValue = lowerLimit;
		maxValue = upperLimit;
		value = preferredVal;
		itemCount = 1;

		// number of decimal digits of the upper limit
		while (upperLimit >= 10) {
			upperLimit /= 10;
			itemCount++;
		}
		// Width needed to put the number on the label's last line: that line's width (last entry
		// of textMetrics), one '8' per digit and a space.
		rowWidth = textMetrics[textMetrics.length -1] + NAM_Midlet.DEF_FONT.charWidth('8')*itemCount + NAM_Midlet.DEF_FONT.charWidth(' ');
		height = textMetrics[3];
		width = textMetrics[5];
		// If that row is too wide, the number moves to a row of its own at x offset 0, adding one
		// line to the height.
		if (rowWidth > MainCanvas.contentWidth) {
			valueOffset = 0;
			height++;
		} else {
			valueOffset = textMetrics[textMetrics.length -1] + NAM_Midlet.DEF_FONT.charWidth(' ');
			if (rowWidth > width) width = rowWidth;
		}
		height *= NAM_Midlet.DEF_FONT.getHeight();
		height += padding;
		if (oldHeight != height && owner != null) owner.dirty = true;
	}

	public final void paint(Graphics g, int yOffset, int xOffset) {
		MainCanvas.drawWrappedText(g, (byte) 0, xOffset, yOffset, text, textMetrics, 0);
		// Moves down to the item's last line, where the number sits either after the label or on
		// its own row.
		yOffset += (height -(NAM_Midlet.DEF_FONT.getHeight() + padding));
		xOffset += valueOffset;
		paintNumber(g, xOffset, yOffset, value, itemCount, 0);
	}

	public final boolean handleKey(int keyCode, int gameAction) {
	    if (super.handleKey(keyCode, gameAction)) return true;
	    // UP increments the selected digit and DOWN decrements it, clamped to minValue and
	    // maxValue.
	    if (selectedIndex >= 0 && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
	        value = adjustDigit(maxValue, minValue, value, (byte) itemCount, (byte) selectedIndex, gameAction == Canvas.UP);
	        return true;
	    }
	    return false;
	}
}
