/*
 * Shows a time of day as HH:MM with four editable digit positions, keeping only the hour and
 * minute; setMillis and getMillis convert to and from milliseconds, and up/down keys change the
 * selected digit.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * GUI Time Item
 */
public final class TimeItem extends UiItem
{
	private byte h;
	private byte m;

	public TimeItem()
	{
		this(0);
	}

	public TimeItem(long ms)
	{
		// Room for four digits (charWidth of '8' shifted left by 2, so times four) plus the colon.
		width = (NAM_Midlet.DEF_FONT.charWidth('8') << 2) + NAM_Midlet.DEF_FONT.charWidth(':');
		height = NAM_Midlet.DEF_FONT.getHeight() + padding;
		itemCount = 4;
		active = true;
		type = 5;
		setMillis(ms);
	}

	public final void setMillis(long ms)
	{
		// Bits 32 to 47 of the packed time hold the hour in the high byte and the minute in the
		// low byte; for example, t = 0x0E1E gives h = 14 and m = 30.
		int t = (int) ((MainCanvas.millisToPackedTime(ms) >> 32) & 0x0ffff);
		h = (byte) ((t >> 8) & 0x0ff);
		m = (byte) (t & 0x0ff);
	}

	public final long getMillis()
	{
		// Seconds are dropped, so h = 14 and m = 30 give 50,400,000 + 1,800,000 = 52,200,000.
		return (h * 60 * 60 * 1000) + (m * 60 * 1000);
	}

	public final void paint(Graphics g, int y, int x)
	{
		x += paintNumber(g, x, y, h, /*width*/ 2, 0);
		g.drawChar(':', x, y, Graphics.TOP | Graphics.LEFT);
		x += NAM_Midlet.DEF_FONT.charWidth(':');
		paintNumber(g, x, y, m, /*width*/ 2, 2);
	}

	public final boolean handleKey(int keyCode, int gameAction)
	{
		if (super.handleKey(keyCode, gameAction))
			return true;

		if (selectedIndex >= 0)
		{
			if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
			{
				byte h1 = h;
				byte m1 = m;

				// Positions 0 and 1 are hour digits with bounds 23 and 0; positions 2 and 3 are
				// minute digits with bounds 59 and 0, rebased to 0 and 1.
				if (selectedIndex < 2)
					h = (byte) adjustDigit(23, 0, h, (byte) 2, selectedIndex, gameAction == Canvas.UP);
				else
					m = (byte) adjustDigit(59, 0, m, (byte) 2, (byte) (selectedIndex - 2), gameAction == Canvas.UP);

				// The owner is told only when a value actually changed.
				if (owner != null && (h1 != h || m1 != m))
					owner.onItemFocused(this);

				return true;
			}
		}

		return false;
	}
}
