package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * GUI Radio Item
 */
public final class RadioItem extends UiItem
{
	private char[] leftText;
	private char[] rightText;
	private short[] leftLayout;
	private short[] rightLayout;
	public boolean selected;
	private boolean sideBySide;

	/*
	 * 0 = True, 1 = False
	 */
	private final char[][] defaultTexts =
	{
		{'T','r','u','e'},
		{'F','a','l','s','e'}
	};

	/**
	 * Either label being null replaces both with the built-in True/False pair.
	 */
	public RadioItem(char[] text1, char[] text2, boolean checked)
	{
		active = true;
		type = 11;

		if (text1 == null || text2 == null)
		{
			leftText = defaultTexts[0];
			rightText = defaultTexts[1];
		}
		else
		{
			leftText = text1;
			rightText = text2;
		}

		selected = checked;

		// Each button takes the 8-pixel circle plus one space; that spare space also separates the
		// pair when they sit side by side.
		int radioButtonWidth = 8 + NAM_Midlet.DEF_FONT.charWidth(' ');

		// Wrap each label to the content width left beside its button
		leftLayout = MainCanvas.wrapText(leftText, NAM_Midlet.DEF_FONT, MainCanvas.contentWidth - radioButtonWidth, 0, leftText.length);
		rightLayout = MainCanvas.wrapText(rightText, NAM_Midlet.DEF_FONT, MainCanvas.contentWidth - radioButtonWidth, 0, rightText.length);

		height = leftLayout[3] + rightLayout[3];
		// First check if both will fit side by side
		int leftWidth = leftLayout[5] + radioButtonWidth;
		int rightWidth = rightLayout[5] + radioButtonWidth;

		// Side by side only if both labels, both buttons and the one-space gap are strictly
		// narrower than the content width.
		if (leftWidth + rightWidth + (radioButtonWidth - 8) < MainCanvas.contentWidth)
		{
			// Side by side - easy for the layout
			sideBySide = true;
			// Height counts text lines here and is scaled to pixels below.
			height = 1;
			width = leftWidth + rightWidth + (radioButtonWidth - 8);
		}
		else
		{
			// Stacked one above the other
			sideBySide = false;
			height = leftLayout[3] + rightLayout[3];
			if (leftWidth > rightWidth)
				width = leftWidth;
			else
				width = rightWidth;
		}

		// For example, 3 lines with a 12-pixel font give 36, plus padding.
		height *= NAM_Midlet.DEF_FONT.getHeight();
		height += padding;
	}

    public final void paint(Graphics g, int y, int x)
    {
        // Determine the spacing needed for each button and label
        int radioButtonWidth = 8 + NAM_Midlet.DEF_FONT.charWidth(' ');
        int ascent = NAM_Midlet.DEF_FONT.getHeight();

        // Paint the first button
        int offX = x;

        // If selected, fill
        if (selected)
            g.fillArc(x, y + ((ascent - 8) >> 1), 8, 8, 0, 360);

        // (ascent - 8) >> 1 centres the circle on the first text line; a 14-pixel font puts it 3
        // pixels down.
        g.drawArc(x, y + ((ascent - 8) >> 1), 8, 8, 0, 360);

        x += radioButtonWidth;

        // Draw the text
        MainCanvas.drawWrappedText(g, (byte) 0, x, y,
			leftText, leftLayout, 0);

        if (sideBySide)
        {
			// Move to the right of the text
			x += leftLayout[5] + (radioButtonWidth - 8);
        }
        else
        {
			// Move the draw point back to the
			// start, below the first label
			x = offX;
			// Index 3 of a layout is its line count, so this drops below every wrapped line of the
			// left label.
			y += leftLayout[3] * ascent;
        }

        // The right button is filled when selected is false, so exactly one of the pair is ever
        // drawn filled.
        if (!selected)
            g.fillArc(x, y + ((ascent - 8) >> 1), 8, 8, 0, 360);

        g.drawArc(x, y + ((ascent - 8) >> 1), 8, 8, 0, 360);

        x += radioButtonWidth;

        // Draw the right text
        MainCanvas.drawWrappedText(g, (byte) 0, x, y,
			rightText, rightLayout, 0);
    }

	public final boolean handleKey(int keyCode, int gameAction)
	{
		if (gameAction != Canvas.FIRE &&
			gameAction != Canvas.LEFT &&
				gameAction != Canvas.RIGHT)
			return false;

		if (!active || !focused || !enabled)
			return false;

		// FIRE, LEFT and RIGHT all toggle; neither direction picks a particular side.
		selected = !selected;

		if (owner != null)
			owner.onItemFocused(this);

		return true;
	}
}
