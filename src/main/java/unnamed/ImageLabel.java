/*
 * Draws wrapped text with up to two icons cut from a single image of cellWidth by cellHeight
 * cells, one at each edge of the item. A row or column below 0 means that icon is absent, and a
 * null image forces both icons absent. setContent rewraps the text into the width left after the
 * icon slots and recomputes height and width, while onUpdate passes in a new width limit. paint
 * centres the icons and the text vertically within height minus padding, and clips each icon to
 * its own cell.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides an UI component that renders a specified text and 2 icons from a big image, aligned to the text
 */
public final class ImageLabel extends UiItem
{
    private Image iconImage;

    private byte alignment;

    /**
     * The row and column fields address cells in iconImage, and maxWidth is a fixed width, with 0
     * or less meaning the width follows the text.
     */
    private int leftRow, leftColumn, rightRow, rightColumn,
	maxWidth, cellWidth, cellHeight;

    public int color;

    public final void release()
    {
	super.release();

	iconImage = null;

	leftRow = leftColumn = rightRow = rightColumn = -1;
    }

    public final void onUpdate(int maxWidth)
    {
	int offs = 0;

	// Each icon that is shown reserves its cell width plus one space.
	if (leftRow >= 0 && leftColumn >= 0)
	    offs += (cellWidth + NAM_Midlet.DEF_FONT.charWidth(' '));

	if (rightRow >= 0 && rightColumn >= 0)
	    offs += (cellWidth + NAM_Midlet.DEF_FONT.charWidth(' '));

	// With fewer than 12 pixels left for text, the limit is dropped, so setContent falls back to
	// MainCanvas.contentWidth.
	if (maxWidth < offs + 12)
	    maxWidth = -1;

	this.maxWidth = maxWidth;

	// A wider limit just widens the item without rewrapping. For example, width 80 and limit 100
	// give width 100, while limit 60 rewraps the text to 60.
	if (this.maxWidth >= width)
	    width = this.maxWidth;
	else
	    setContent(text, leftRow, leftColumn, rightRow, rightColumn);
    }

    public final void paint(Graphics g, int y, int x)
    {
	int y1 = y;

	if (height - padding > cellHeight)
	{
	    y1 += ((height - padding - cellHeight) >> 1);

	    // An odd half-gap adds one more pixel. A gap of 10 gives half 5, which is odd, so y1 moves
	    // 6 pixels.
	    if ((((height - padding - cellHeight) >> 1) & 1) == 1)
		y1++;
	}

	if (rightRow >= 0 && rightColumn >= 0)
	{
	    g.setClip(x + width - cellWidth, y1, cellWidth, cellHeight);
	    // The image is shifted so the chosen cell lands in the clip. For example, column 2 with
	    // 16-pixel cells draws the image 32 pixels left of the slot.
	    g.drawImage(iconImage, x + width - cellWidth - (rightColumn * cellWidth), y1 - (rightRow * cellHeight),
			Graphics.TOP | Graphics.LEFT);
	}

	if (leftRow >= 0 && leftColumn >= 0)
	{
	    g.setClip(x, y1, cellWidth, cellHeight);
	    g.drawImage(iconImage, x - (leftColumn * cellWidth), y1 - (leftRow * cellHeight), Graphics.TOP | Graphics.LEFT);
	    // textMetrics[5] holds the text width
	    x = MainCanvas.getCenteredX(textMetrics[5]);
	}

	// Resets the clip to the whole canvas so the text is not cut to the last icon cell.
	g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

	g.setColor(color);
	// textMetrics[3] holds the line count
	y += ((height - padding - NAM_Midlet.DEF_FONT.getHeight() * textMetrics[3]) >> 1);

	MainCanvas.drawWrappedText(g, alignment, x, y, text, textMetrics, 0);
    }

    private void setImage(Image img, int width, int height)
    {
	iconImage = img;
	cellWidth = width;
	cellHeight = height;

	if (iconImage == null)
	{
	    rightColumn = rightRow = leftColumn = leftRow = -1;
	    cellHeight = 0;
	    // This makes cellWidth plus the width of a space sum to zero.
	    cellWidth = -NAM_Midlet.DEF_FONT.charWidth(' ');
	}

	setContent(text, leftRow, leftColumn, rightRow, rightColumn);
    }

    public final void setContent(char[] in, int leftRow, int leftColumn, int rightRow, int rightColumn)
    {
	text = in;
	this.leftRow = leftRow;
	this.leftColumn = leftColumn;
	this.rightRow = rightRow;
	this.rightColumn = rightColumn;

	if (iconImage == null)
	    this.rightColumn = this.rightRow = this.leftColumn = this.leftRow = -1;

	int offs = 0;

	if (this.leftRow >= 0 && this.leftColumn >= 0)
	    offs += (cellWidth + NAM_Midlet.DEF_FONT.charWidth(' '));

	if (this.rightRow >= 0 && this.rightColumn >= 0)
	    offs += (cellWidth + NAM_Midlet.DEF_FONT.charWidth(' '));

	int contentWidth;

	// The constructor sets maxWidth to 0, so text first wraps to the canvas content width.
	if (maxWidth > 0)
	    contentWidth = maxWidth;
	else
	    contentWidth = MainCanvas.contentWidth;

	final int oldHeight = height;

	textMetrics = MainCanvas.wrapText(text, NAM_Midlet.DEF_FONT, contentWidth - offs, 0, text.length);

	height = (NAM_Midlet.DEF_FONT.getHeight()) * textMetrics[3];

	if (height < cellHeight)
	    height = cellHeight;

	height += padding;

	if (maxWidth > 0)
	    width = maxWidth;
	else
	    width = textMetrics[5] + offs;

	// The owner is marked dirty only when the height actually changes.
	if (oldHeight != height && owner != null)
	    owner.dirty = true;
    }

    public ImageLabel(char[] text, Image iconImage, int cellWidth, int cellHeight, int leftRow, int leftColumn, int rightRow, int rightColumn)
    {
	type = 16;
	this.text = text;
	this.leftRow = leftRow;
	this.leftColumn = leftColumn;
	this.rightRow = rightRow;
	this.rightColumn = rightColumn;
	color = NAM_Midlet.DEF_PEN1;
	maxWidth = 0;
	// setImage runs last so that setContent sees the icon fields already set.
	setImage(iconImage, cellWidth, cellHeight);
    }
}
