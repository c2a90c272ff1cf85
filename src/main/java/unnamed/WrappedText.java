/*
 * Shows one record at a time from a byte buffer of length-prefixed records between start and end,
 * wrapped by MainCanvas.wrapText to the content width, and lets keys step through the records.
 * decodeAt copies the record's bytes into text, wraps it and resizes the item, marking the owner
 * list dirty when the height changes; paint draws the wrapped lines from textMetrics, highlighting
 * the character at selectedIndex. With no character selected, LEFT and RIGHT step to neighbouring
 * records; with one selected, UP and DOWN jump between records that share the characters before
 * it. nextOffset and prevOffset walk the buffer cyclically.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class WrappedText extends UiItem
{
    /**
     * Record layout the offset arithmetic relies on: a count byte n, n single-byte characters, a
     * byte repeating n, then headerSize further bytes. currentOffset is the offset of the record
     * shown, -1 before the first decode.
     */
    private byte[] data;
    public int start;
    private int end;
    private int headerSize;
    public int currentOffset;

    public WrappedText(byte[] buf, int startOffset, int endOffset, int headerBytes)
    {
        data = buf;
        start = startOffset;
        end = endOffset;
        headerSize = headerBytes;
        type = 14;
        currentOffset = -1;
        // A buffer with no record at startOffset leaves the item disabled, inactive and
        // zero-sized, so layout gives it no space.
        if (!decodeAt(startOffset))
        {
            enabled = false;
            active = false;
            itemCount = 0;
            width = 0;
            height = 0;
        }
        else
            active = true;
    }

    public final boolean setSource(byte[] buf, int startOffset, int endOffset, int headerBytes)
    {
        data = buf;
        start = startOffset;
        end = endOffset;
        headerSize = headerBytes;
        // The new buffer is decoded even at the offset shown from the old one.
        currentOffset = -1;
        if (!decodeAt(startOffset))
        {
            enabled = false;
            active = false;
            itemCount = 0;
            width = 0;
            height = 0;
            return false;
        }
        else
        {
            active = true;
            return true;
        }
    }

    /**
     * Returns false for offsets outside [start, end) without changing anything, and skips
     * re-decoding the current offset. itemCount holds the character count; text is reallocated
     * only when it cannot hold the count plus one, and bytes are widened with & 0xff so values
     * above 127 become chars 128 to 255.
     */
    public final boolean decodeAt(int offset)
    {
        if (data != null && offset >= start && offset < end)
        {
            if (offset == currentOffset)
                return true;
            currentOffset = offset;
            itemCount = data[currentOffset];
            if (text == null || text.length <= itemCount)
                text = new char [itemCount + 1];
            int i = 0;
            for (; i < itemCount; i++)
                text[i] = (char) (data[currentOffset + 1 + i] & 0xff);
    
            textMetrics = MainCanvas.wrapText(text, NAM_Midlet.DEF_FONT, MainCanvas.contentWidth, 0, itemCount);
            int oldHeight = height;
            // Height is textMetrics[3] lines of the default font plus padding, and a change in it
            // marks the owner dirty so its next layout restacks the rows below.
            height = NAM_Midlet.DEF_FONT.getHeight()
                      * textMetrics[3];
            height += padding;
            width = textMetrics[5];
            if (oldHeight != height && owner != null)
                owner.dirty = true;
            return true;
        }
        else
            return false;
    }

    /**
     * Line i's character count is read from textMetrics[7 + 3i]; the first line starts at
     * textMetrics[0] and each later one at textMetrics[6 + 3i]. Drawing stops at a negative count,
     * at table index 3 + textMetrics[2], or when a start reaches textMetrics[0] + textMetrics[1].
     * textPos counts drawn characters, and the one equal to selectedIndex gets the highlight paper
     * and pen.
     */
    public final void paint(Graphics g, int y, int x)
    {
        if (textMetrics == null || text == null)
            return;
        int textPos = 0;
        int idx = 6;
        short line = textMetrics[0];
        int textEnd = line + textMetrics[1];
        int tableEnd = 3 + textMetrics[2];
        while (line < textEnd)
        {
            int ypos = y;
            short width = textMetrics[idx + 1];
            if (width < 0)
                return;
            if (width > 0)
            {
                int tx = x;
                for (int i = 0; i < width; i++)
                {
                    if (textPos == selectedIndex)
                    {
                        g.setColor(NAM_Midlet.DEF_HLPAPER);
                        g.fillRect(tx - 1,
                                   ypos,
                                   NAM_Midlet.DEF_FONT.charWidth(text[line + i]) + 1,
                                   NAM_Midlet.DEF_FONT.getHeight());
                        g.setColor(NAM_Midlet.DEF_HLPEN);
                        g.drawChar(text[line + i],
                                   tx,
                                   ypos,
                                   Graphics.TOP | Graphics.LEFT);
                        g.setColor(NAM_Midlet.DEF_PEN);
                    }
                    else
                    {
                        g.drawChar(text[line + i],
                                   tx,
                                   ypos,
                                   Graphics.TOP | Graphics.LEFT);
                    }
                    tx += NAM_Midlet.DEF_FONT.charWidth(text[line + i]);
                    textPos++;
                }
    
            }
            idx += 3;
            y += NAM_Midlet.DEF_FONT.getHeight();
            if (idx >= tableEnd)
                return;
            line = textMetrics [idx];
        }
    }

    /**
     * The superclass gets the key first; otherwise record navigation runs, and the owner is told
     * of focus only when a different record is now shown.
     */
    public final boolean handleKey(int keyCode, int gameAction)
    {
        if (super.handleKey(keyCode, gameAction))
            return true;
        int oldOffset = currentOffset;
        if (handleNav(gameAction) && owner != null)
        {
            if (oldOffset != currentOffset)
                owner.onItemFocused(this);
            return true;
        }    
        else
            return false;
    }

    private boolean handleNav(int code)
    {
        int matchOffset = currentOffset;
        // With no character selected, RIGHT and LEFT step to the next or previous record; with one
        // selected, only UP and DOWN move.
        if (selectedIndex < 0)
        {
            if (code == Canvas.RIGHT)
            {
                selectNext();
                return true;
            }
            if (code == Canvas.LEFT)
            {
                selectPrev();
                return true;
            }
            return false;
        }
        if (code != Canvas.UP && code != Canvas.DOWN)
            return false;
        boolean searching;
        int blockEnd;
        int runStart;

        // At index 0, records are grouped by their first character. DOWN passes the current
        // group, walks back over the previous one, then steps forward to its first record. UP
        // moves to the first record with a different first character.
        if (selectedIndex == 0)
        {
            if (code == Canvas.DOWN)
            {
	            do
	            {
	                matchOffset = prevOffset(matchOffset);
	                if (matchOffset == currentOffset)
	                    break;
	            } while (data[matchOffset + 1] == data[currentOffset + 1]);

                // lastMatch is the last record of the previous group; the second walk goes back to
                // the record before that group, stopping if it wraps round to lastMatch.
                int lastMatch = matchOffset;

                do
                {
                   matchOffset = prevOffset(matchOffset);
                   if (matchOffset == lastMatch)
                       break;
                } while (data[matchOffset + 1] == data[lastMatch + 1]);

                matchOffset = nextOffset(matchOffset);
            }
            if (code == Canvas.UP)
            {
	            do
	            {
	                matchOffset = nextOffset(matchOffset);
	                if (matchOffset == currentOffset)
	                    break;
	            } while (data[matchOffset + 1] == data[currentOffset + 1]);
            }
            // Both branches report the key as used, even when no other group exists and the record
            // is unchanged.
            if (matchOffset != currentOffset)
            {
                decodeAt(matchOffset);
                return true;
            }
            else
                return true;
        }
        else
        {
            // searching stays true when the walk leaves the current group, which triggers a wrap-around
            searching = true;
            // DOWN seeks the start of the previous group within the prefix block; if searching is
            // still true, the search restarts from the block's last record.
            if (code == Canvas.DOWN)
            {
	            do
	            {
	                matchOffset = prevOffset(matchOffset);
	                if (!matchesAt(matchOffset, currentOffset))
	                    break;
                    // A record that keeps the prefix but differs at selectedIndex starts the inner
                    // walk back to the first record of its run.
                    if (data[matchOffset + selectedIndex + 1] !=
                        data[currentOffset + selectedIndex + 1])
                    {
                        runStart = matchOffset;
                        do
                        {
                            runStart = prevOffset(runStart);
                            if (!matchesAt(matchOffset, currentOffset))
                                searching = false;
                            if (data[matchOffset + selectedIndex + 1] !=
                                data[runStart + selectedIndex + 1])
                            {
                                matchOffset = nextOffset(runStart);
                                searching = false;
                            }
                        } while (searching);
                    }
                    if (matchOffset == currentOffset)
                        searching = false;
                } while (searching);
                if (searching)
                {
		            // Wrap case: blockEnd steps forward to the first record after the prefix
		            // block, so prevOffset(blockEnd) is the block's last record, and the run it
		            // belongs to is walked back to its first record.
		            blockEnd = currentOffset;
		            do
		                blockEnd = nextOffset(blockEnd);
		            while (matchesAt(blockEnd, currentOffset));
		            matchOffset = prevOffset(blockEnd);
	                runStart = matchOffset;
	                do
	                {
	                    runStart = prevOffset(runStart);
	                    if (!matchesAt(matchOffset, currentOffset))
	                        searching = false;
	                    if (data[matchOffset + selectedIndex + 1] !=
	                        data[runStart + selectedIndex + 1])
	                    {
	                        matchOffset = nextOffset(runStart);
	                        searching = false;
	                    }
	                } while (searching);
                }
            }
            // UP moves to the next record with the same prefix but a different character at
            // selectedIndex; leaving the prefix block wraps to its first record.
            if (code == Canvas.UP)
            {
	            do
	            {
	                matchOffset = nextOffset(matchOffset);
	                if (!matchesAt(matchOffset, currentOffset))
	                    break;
                    if (data[matchOffset + selectedIndex + 1] ==
                        data[currentOffset + selectedIndex + 1])
                        if (matchOffset != currentOffset)
                            continue;
                    searching = false;
	            } while (searching);
	            if (searching)
	            {
	                runStart = currentOffset;
	                do
	                    runStart = prevOffset(runStart);
	                while (matchesAt(runStart, currentOffset));
	                matchOffset = nextOffset(runStart);
	            }
            }
            if (matchOffset != currentOffset)
            {
                decodeAt(matchOffset);
                return true;
            }
            else
                return true;
        }
    }

    // True if the record at pos is longer than selectedIndex and shares its first selectedIndex bytes with the record at reference
    private boolean matchesAt(int pos, int reference)
    {
        // data[pos] is the record's character count, so a record with no character at
        // selectedIndex never matches. Example: with selectedIndex 2, records ABX and ABY match
        // each other and AC does not.
        if (data[pos] <= selectedIndex)
            return false;
        for (int i = 1; i <= selectedIndex; i++)
            if (data[pos + i] != data[reference + i])
                return false;
        return true;
    }

    /**
     * Returns the offset of the record after pos, treating an out-of-range pos as start and
     * wrapping past the last record back to start; returns 0 when there is no buffer or the range
     * is empty. Example: with headerSize 2, a 3-character record at 10 is followed by one at 10 +
     * 3 + 2 + 2 = 17.
     */
    public final int nextOffset(int pos)
    {
        if (data == null || start == end)
            return 0;
        if (pos < start || pos >= end)
            pos = start;
        int next = headerSize + data[pos];
        int nextPos = next + pos + 2;
        if (nextPos >= end)
            nextPos = start;
        return nextPos;
    }

    private void selectNext()
    {
        decodeAt(nextOffset(currentOffset));
    }

    /**
     * Finds the record ending just before pos by reading the repeated count byte headerSize + 1
     * bytes before pos; a pos at or before start wraps to the last record by measuring back from
     * end. Example: with headerSize 2, pos 17 reads data[14] = 3 and returns 17 - (2 + 1 + 3 + 1)
     * = 10.
     */
    private int prevOffset(int pos)
    {
        if (data == null || start == end)
            return 0;
        if (pos > end)
            pos = end;
        int stop;
        if (pos <= start)
            stop = end;
        else
            stop = pos;    
        return stop - (headerSize + 1 + (data[stop - (headerSize + 1)] + 1));
    }

    private void selectPrev()
    {
        decodeAt(prevOffset(currentOffset));
    }
}
