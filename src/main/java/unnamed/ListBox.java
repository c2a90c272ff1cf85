package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one entry of items at a time. selectedEntry is the entry. The inherited selectedIndex is
 * the highlighted character position, and a negative value means whole entries are stepped.
 */
public final class ListBox extends UiItem
{
    private char[][] items;
    private boolean wrapAround;

    public boolean letterHighlighting;
    public int selectedEntry;

    // number of entries in items
    private int entryCount;

    public ListBox(final char[][] itemArray, final int count)
    {
        type = 15;

        setItems(itemArray, count);

        // -1 stays if selectIndex(0) fails, so later setItems calls also fail to select.
        selectedEntry = -1;
        letterHighlighting = true;

        if (selectIndex(0) == false)
        {
            enabled = false;

            active = false;

            itemCount = 0;
            width = 0;
            height = 0;
        }
        else active = true;
    }

    /**
     * Keeps the current entry when it is still in range, otherwise moves to the last one. An entry
     * that can't be selected disables the box and zeroes its size.
     */
    public final void setItems(char[][] itemArray, int count)
    {
        items = itemArray;

        entryCount = count;

        if ((selectedEntry) < count) count = selectedEntry;
        else count = entryCount - 1;

        if (selectIndex(count) == false)
        {
            enabled = false;

            active = false;

            itemCount = 0;
            width = 0;
            height = 0;
        }
        else active = true;
    }

    // returns true if and only if the index selected the item
    public final boolean selectIndex(final int newIndex)
    {
        // Null, out-of-range and zero-length entries are refused, and the selection is left
        // unchanged.
        if ((items == null) || (newIndex < 0) || (newIndex >= entryCount) ||
            (items[newIndex] == null) || (items[newIndex].length < 1)) return false;

        selectedEntry = newIndex;

        itemCount = (byte) items[selectedEntry].length;
        text = items[selectedEntry];

        textMetrics = MainCanvas.wrapText(text, NAM_Midlet.DEF_FONT, MainCanvas.contentWidth, 0, itemCount);

        // item height
        int oldHeight = height;

        height = NAM_Midlet.DEF_FONT.getHeight() * textMetrics[3];
        height += padding;

        width = textMetrics[5];

        // A height change marks the owner dirty so it lays out again.
        if (oldHeight != height)
        {
            if (owner != null) owner.dirty = true;
        }

        return true;
    }

    public final void paint(final Graphics graphics, int y, final int x)
    {
        int i, j, start, end, lineChars, tableEnd;

        if ((textMetrics == null) || (text == null)) return;

        // Per-line metrics come in threes from index 6. A negative character count stops drawing,
        // and i passing textMetrics[2] + 3 ends it.
        i = 6;

        start = textMetrics[0];
        end = start + textMetrics[1];

        tableEnd = textMetrics[2] + 3;

        // j counts characters so the one at the highlighted position can be marked
        for (j = 0; start < end; start = textMetrics[i])
        {
            lineChars = textMetrics[i + 1];

            if (lineChars < 0) return;

            if (lineChars > 0)
            {
                int xi = x;

                for (int k = 0; k < lineChars; k++)
                {
                    if (j == (selectedIndex))
                    {
                        graphics.setColor(NAM_Midlet.DEF_HLPAPER);
                        graphics.fillRect(xi - 1, y, NAM_Midlet.DEF_FONT.charWidth(text[start + k]) + 1, NAM_Midlet.DEF_FONT.getHeight());
                        graphics.setColor(NAM_Midlet.DEF_HLPEN);
                        graphics.drawChar(text[start + k], xi, y, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(NAM_Midlet.DEF_PEN);
                    }
                    else graphics.drawChar(text[start + k], xi, y, Graphics.TOP | Graphics.LEFT);

                    xi += NAM_Midlet.DEF_FONT.charWidth(text[start + k]);
                    j++;
                }
            }

            i += 3;
            y += NAM_Midlet.DEF_FONT.getHeight();

            if (i >= tableEnd) break;
        }
    }

    public final boolean handleKey(final int keyCode, int gameAction)
    {
        int newIndex;

        // With letterHighlighting false, FIRE acts as RIGHT and skips the inherited handling.
        if ((gameAction == Canvas.FIRE) && (letterHighlighting == false)) gameAction = Canvas.RIGHT;
        else if (super.handleKey(keyCode, gameAction) == true) return true;

        newIndex = selectedEntry;

        if (navigate(gameAction) == true)
        {
            if (owner != null)
            {
                // The owner is only told when the entry actually changed. With no owner the key
                // counts as unhandled.
                if (newIndex != selectedEntry) owner.onItemFocused(this);
            }
            else return false;

            return true;
        }

        return false;
    }

    /**
     * RIGHT or LEFT steps entries when no character is highlighted. UP and DOWN jump between groups
     * when one is. In group mode the key is reported handled even when nothing moved.
     */
    private final boolean navigate(final int key)
    {
        int edge, index, startPos;
        boolean valid;

        index = selectedEntry;

        // can select between different list entries
        if (selectedIndex < 0)
        {
            if (key == Canvas.RIGHT)
            {
                index++;

                if (index >= entryCount) index = 0;

                // A single-entry list wraps back to itself, so the key is left unhandled.
                if (index != selectedEntry)
                {
                    selectIndex(index);
                    return true;
                }
                else return false;
            }
            else if (key == Canvas.LEFT)
            {
                index--;

                if (index < 0) index = entryCount - 1;

                if (index != selectedEntry)
                {
                    selectIndex(index);
                    return true;
                }
                else return false;
            }
            else return false;
        }

        // can select between strings starting with a different character

        if ((key != Canvas.UP) && (key != Canvas.DOWN)) return false;

        // With the first character highlighted, groups are runs of entries sharing that first
        // character.
        if (selectedIndex == 0)
        {
            if (key == Canvas.DOWN)
            {
                // find previous row that don't start with the same character as the current one
                do
                {
                    index = previousIndex(index);
                } while ((index != selectedEntry) && (items[index][0] == items[selectedEntry][0]));

                startPos = index;

                // find the first row of the group starting with the character
                do
                {
                    index = previousIndex(index);
                } while ((index != startPos) && (items[index][0] == items[startPos][0]));

                // Back at startPos, every entry shares the character, so there is no other group.
                if (index != startPos) index = nextIndex(index);
            }

            // find first row of next group
            if (key == Canvas.UP)
            {
                do
                {
                    index = nextIndex(index);
                } while ((index != selectedEntry) && (items[index][0] == items[selectedEntry][0]));
            }

            if (index != selectedEntry) selectIndex(index);

            return true;
        }

        valid = true;

        if (key == Canvas.DOWN)
        {
            do
            {
                index = previousIndex(index);

                if (sameLeadingChars(index, selectedEntry) == false) break;

                // the highlighted character differs: move to the first row of its run
                if (items[index][selectedIndex] != items[selectedEntry][selectedIndex])
                {
                    startPos = index;

                    do
                    {
                        startPos = previousIndex(startPos);

                        if (sameLeadingChars(startPos, selectedEntry) == false) valid = false;

                        if (valid == false || items[index][selectedIndex] != items[startPos][selectedIndex])
                        {
                            index = nextIndex(startPos);
                            valid = false;
                        }
                    } while (valid == true);
                }

                if (index == selectedEntry) valid = false;
            } while (valid == true);

            if (valid == true)
            {
                edge = selectedEntry;

                // wrap round to the last row sharing the leading characters
                do
                {
                    edge = nextIndex(edge);
                } while (sameLeadingChars(edge, selectedEntry) == true);

                index = previousIndex(edge);
                startPos = index;

                do
                {
                    startPos = previousIndex(startPos);

                    if (sameLeadingChars(startPos, selectedEntry) == false) valid = false;

                    if (valid == false || items[index][selectedIndex] != items[startPos][selectedIndex])
                    {
                        index = nextIndex(startPos);
                        valid = false;
                    }
                } while (valid == true);
            }

            if (index != selectedEntry) selectIndex(index);
            return true;
        }

        do
        {
            index = nextIndex(index);

            if (sameLeadingChars(index, selectedEntry) == false) break;

            // stop at a row whose highlighted character differs
            if (items[index][selectedIndex] != items[selectedEntry][selectedIndex]) valid = false;

            if (index == selectedEntry) valid = false;
        } while (valid == true);

        if (valid == true)
        {
            edge = selectedEntry;

            // wrap round to the first row sharing the leading characters
            do
            {
                edge = previousIndex(edge);
            } while (sameLeadingChars(edge, selectedEntry) == true);

            index = nextIndex(edge);
        }

        if (index != selectedEntry) selectIndex(index);

        return true;
    }

    /**
     * False when entry one is too short to hold the highlighted position. Otherwise it compares
     * the positions before selectedIndex.
     */
    private boolean sameLeadingChars(final int one, final int two)
    {
        if (items[one].length <= selectedIndex) return false;

        for (int j = 0; j < selectedIndex; j++)
        {
            if (items[one][j] != items[two][j]) return false;
        }

        return true;
    }

    // step to the next index, wrapping at the end
    private int nextIndex(int index)
    {
        if (items == null) return 0;

        if (index <= 0 ) index = wrapAround ? 1 : 0;

        index++;

        if (index >= entryCount) index = wrapAround ? 1 : 0;

        if (((wrapAround == false) && (index < 0)) ||
            ((wrapAround == true) && (index == 0))) index = entryCount - 1;

        return index;
    }

    /**
     * Input at or past the end steps to the last row. Stepping below row 0 also gives the last
     * row.
     */
    private int previousIndex(int index)
    {
        if (items == null) return 0;

        if (index >= entryCount) index = entryCount;

        index--;

        if (((wrapAround == false) && (index < 0)) ||
            ((wrapAround == true) && (index == 0))) index = entryCount - 1;

        return index;
    }
}
