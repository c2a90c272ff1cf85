package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for UI items that provide standard behaviour and methods for later derivation
 */
public abstract class UiItem
{
    public boolean focused;
    public boolean enabled;
    public boolean active;

    public abstract void paint(Graphics g, int y, int x);
    public byte type;

    public byte selectedIndex;
    public byte itemCount;

    /**
     * returns the height of the UI item
     */
    public final int paintItem(Graphics g, int y)
    {
	// Off-screen items are skipped but still report their height, so the caller's running y stays
	// correct.
	if (y + height < 0 || y > MainCanvas.height)
	    return height;

	final int x = MainCanvas.getCenteredX(width);

	// The whole item gets a highlight fill when it is clickable (type 3) or has no digit selected.
	// Otherwise only the pen colour is set, and digit highlights are drawn by paintNumber or
	// beginHighlight.
	if (focused && active)
	    if (type == 3 || selectedIndex < 0)
	    {
		g.setColor(NAM_Midlet.DEF_HLPAPER);
		// Padding is left out of the highlight, so it stays below the filled area.
		if (type == 3)
		    g.fillRect(x-2, y, width+5, height - padding);
		else
		    g.fillRect(x-2, y, width+3, height - padding);
		g.setColor(NAM_Midlet.DEF_HLPEN);
	    }
	    else
		g.setColor(NAM_Midlet.DEF_PEN);
	else
	    g.setColor(NAM_Midlet.DEF_PEN);

	g.setFont(NAM_Midlet.DEF_FONT);

	paint(g, y, x);

	return height;
    }

    /**
     * Renders the given number as an UI component, marking the digit at selectedIndex - offset as highlighted
     */
    public final int paintNumber(Graphics g, int x, int y, int value, int fieldSize, int offset)
    {
	int colWidth = NAM_Midlet.DEF_FONT.charWidth('8');

	char part, digit;

	// pivot starts at 10^(fieldSize-1). Example: fieldSize 3, value 42 gives pivot 100 and draws
	// "042", with leading zeros kept.
	int pivot = 1;

	for (int i = 1; i < fieldSize; i++)
	    pivot *= 10;

	g.setColor(NAM_Midlet.DEF_PEN);

	for (int i = 0; i < fieldSize; i++)
	{
	    part = (char) (value / pivot);

	    value -= part * pivot;

	    digit = (char) (part + 48);

	    if (selectedIndex == i + offset)
	    {
		g.setColor(NAM_Midlet.DEF_HLPAPER);
		g.fillRect(x - 1, y, colWidth + 1, NAM_Midlet.DEF_FONT.getHeight());
		g.setColor(NAM_Midlet.DEF_HLPEN);
	    }

	    // Each digit is centred in a column as wide as '8', so proportional digits line up.
	    g.drawChar(digit, x + ((colWidth - NAM_Midlet.DEF_FONT.charWidth(digit)) >> 1), y, Graphics.TOP | Graphics.LEFT);

	    if (selectedIndex == i + offset)
		g.setColor(NAM_Midlet.DEF_PEN);

	    x += colWidth;
	    pivot /= 10;
	}

	return (colWidth * fieldSize);
    }

    public char[] text;

    /**
     * draws solid highlight bg around the given coordinate, if the visual focus is on it
     * emits corresponding color otherwise
     * returns true if highlight was drawn (so text should be drawn in inverse colors)
     */
    public final boolean beginHighlight(Graphics g, int x, int y, int w, int h, int selfIndex)
    {
	// With no sub-selection only the inverse pen is set, because paintItem has already filled the
	// background.
	if (selectedIndex < 0 &&
	    focused && active)
	{
	    g.setColor(NAM_Midlet.DEF_HLPEN);
	    return true;
	}
	else if (selectedIndex == selfIndex &&
	    focused && active)
	{
	    g.setColor(NAM_Midlet.DEF_HLPAPER);
	    g.fillRect(x - 1, y, w + 2, h);
	    g.setColor(NAM_Midlet.DEF_HLPEN);
	    return true;
	}

	g.setColor(NAM_Midlet.DEF_PEN);
	return false;
    }

    public int top;
    public int padding;

    /**
     * height always includes padding, so the old padding is swapped for the new one and the owner
     * is marked for relayout.
     */
    public final void setPadding(final int padding)
    {
	height -= this.padding;
	height += padding;
	this.padding = padding;
	if (owner != null)
	    owner.dirty = true;
    }

    public static final void bindCanvas()
    {
	canvas = NAM_Midlet.mainCanvas;
    }

    public ItemList owner;
    public static MainCanvas canvas;
    public int height, width;

    public void release()
    {
	text = null;
	textMetrics = null;
    }

    public void onUpdate(int maxWidth)
    {
    }

    public UiItem()
    {
	type = -1;
	selectedIndex = -1;
	itemCount = 0;
	padding = height = width = 0;
	enabled = true;
    }

    public final void setActive(final boolean flag)
    {
	active = flag;

	if (!active)
	{
	    selectedIndex = -1;
	    focused = false;
	}

	if (owner != null)
	    owner.focusItem(this, flag);
    }

    public final void setFocused(final boolean flag)
    {
	// Selection is reset on every call, even when the focus does not change.
	selectedIndex = -1;

	if (focused != flag)
	{
	    focused = flag;

	    // && binds tighter than ||, so type 2 gets index 0 on any focus change, including losing
	    // focus.
	    if (focused && type == 3 || type == 2)
		selectedIndex = 0;
	}
    }

    public final boolean isCursorVisible()
    {
	if (focused && type != 3 && selectedIndex >= 0)
	    return true;
	return false;
    }

    public final void setEnabled(final boolean flag)
    {
	if (enabled == flag)
	    return;

	enabled = flag;

	if (!enabled)
	{
	    selectedIndex = -1;
	    focused = false;
	}

	if (owner != null)
	    owner.dirty = true;
    }

    public Font getFont()
    {
	return NAM_Midlet.DEF_FONT;
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
	if (active && focused && enabled)
	{
	    // FIRE clicks a type-3 item. On other items it toggles between no selection (-1) and
	    // editing from index 0.
	    if (gameAction == Canvas.FIRE)
	    {
		if (type == 3) // clickable
		{
		    if (owner != null)
			owner.onItemClicked(this);
		    return true;
		}
		else if (selectedIndex >= 0)
		{
		    selectedIndex = -1;
		    return true;
		}

		selectedIndex = 0;
		return true;
	    }

	    if (itemCount == 0 || selectedIndex < 0)
		return false;

	    // LEFT and RIGHT wrap around within itemCount, and only while a sub-item is selected.
	    if (gameAction == Canvas.LEFT)
	    {
		selectedIndex--;
		if (selectedIndex < 0)
		    selectedIndex = (byte) (itemCount - 1);
		return true;
	    }
	    else if (gameAction == Canvas.RIGHT)
	    {
		selectedIndex++;
		if (selectedIndex == itemCount)
		    selectedIndex = 0;
		return true;
	    }
	}

	return false;
    }

    public short[] textMetrics;

    /**
     * Increases/decreases the digit @ offset of inVal by 1, preserving valid range [rangeMin, rangeMax] and overflows.
     * returns the new value.
     */
    public static int adjustDigit(final int rangeMax, final int rangeMin, final int inVal, byte digits, byte offset, boolean inc)
    {
	// pivot is 10^(digits-1-offset), so offset counts places from the leftmost digit. Example:
	// inVal 359, digits 3, offset 1 gives pivot 10, comp 5, mask 309. Incrementing gives 369. With
	// rangeMax 365 the leading digits 36 still fit, so the lower digits are taken from rangeMax,
	// giving 365.
	int pivot = 1;
	int a;

	for (int p = digits - 1; p > offset; p--)
	    pivot *= 10;

	int comp = (inVal / pivot) % 10;
	int mask = inVal - comp * pivot;

	if (inc)
	{
	    comp++;
	    
	    if (comp > 9)
		comp = 0;

	    // On the last digit, an out-of-range result resets that digit to the smallest value that
	    // reaches rangeMin.
	    if (pivot == 1 && (mask + comp > rangeMax || mask + comp < rangeMin))
	    {
		// handle 'preserve valid range [rangeMin, rangeMax] when inserting new digit' edge case
		comp = 0;
		while (mask + comp < rangeMin)
		    comp++;
		return comp + mask;
	    }

	    a = mask + comp * pivot;

	    if (a <= rangeMax && a >= rangeMin)
		return a;

	    if (a / pivot <= rangeMax / pivot && a / pivot >= rangeMin / pivot)
	    {
		// leading digits fit: take the lower digits from rangeMax until the value fits
		int pivot2 = pivot / 10;

		do
		    a = a - (a / pivot2) % 10 * pivot2 + (rangeMax / pivot2) % 10 * pivot2;
		while ((pivot2 /= 10) > 0 && a > rangeMax);

		return a;
	    }

	    // If the leading digits no longer fit, the digit wraps to 0. When the result is then below
	    // rangeMin, rangeMin's digits are copied from this place downward until it fits.
	    a -= comp * pivot;

	    if (a >= rangeMin)
		return a;

	    do
		a = a - (a / pivot) % 10 * pivot + (rangeMin / pivot) % 10 * pivot;
	    while ((pivot /= 10) > 0 && a < rangeMin);

	    return a;
	}

	// Decrement mirrors increment: 0 wraps to 9, and the bound that is crossed supplies the
	// replacement digits.
	comp--;

	if (comp < 0)
	    comp = 9;

	if (pivot == 1 && (mask + comp < rangeMin || mask + comp > rangeMax))
	{
	    comp = 9;
	    while (mask + comp > rangeMax)
		comp--;
	    return mask + comp * pivot;
	}

	a = mask + comp * pivot;

	if (a >= rangeMin && a <= rangeMax)
	    return a;

	if (a / pivot >= rangeMin / pivot && a <= rangeMax)
	{
	    // leading digits fit: take the lower digits from rangeMin until the value fits
	    int pivot2 = pivot / 10;

	    do
		a = a - (a / pivot2) % 10 * pivot2 + (rangeMin / pivot2) % 10 * pivot2;
	    while ((pivot2 /= 10) > 0 && a < rangeMin);

	    return a;
	}

	do
	    a = a - (a / pivot) % 10 * pivot + (rangeMax / pivot) % 10 * pivot;
	while ((pivot /= 10) > 0 && a > rangeMax);

	return a;
    }
}
