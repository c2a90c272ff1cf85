package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * GUI Predictive Text Item
 */
public final class PredictiveTextItem extends UiItem
{
	private byte[] table;
	private int start;
	private int end;
	private int keyPos;
	public int entryPos;
	private int ppEnd;
	private char[] dftWord;
	private char[] lastMatch;
	private int lastPos;
	private int lastPPEnd;
	private int lastLength;

	/**
	 * Each entry holds its own-char count, then how many leading chars it inherits from earlier
	 * entries, then its own chars, then keyPos + 1 more bytes.
	 */
	public PredictiveTextItem(byte[] table, int start, int end, int keyPos, char[] defaultWord)
	{
		this.table = table;
		this.start = start;
		this.end = end;
		this.keyPos = keyPos;
		dftWord = defaultWord;
		type = 17;
		// -2 matches no position, so the first selectEntry, even for -1, is not skipped as already
		// shown.
		entryPos = -2;
		boolean loaded;

		if (dftWord != null)
			loaded = selectEntry(-1);
		else
			loaded = selectEntry(start);

		if (!loaded) {
			// No data to render
			enabled = false;
			active = false;
			itemCount = 0;
			width = 0;
			height = 0;
			return;
		}

		active = true;
	}

	private boolean selectEntry(int pos)
	{
		if (pos == entryPos)
			return true;

		if (table == null)
			return false;

		if (pos >= start && pos < end) {

			entryPos = pos;
			ppEnd = table[entryPos + 1];
			// Word length is the inherited prefix plus own chars; a prefix of 2 and 3 own chars
			// give 5, filled at text[2..4]. The byte cast limits words to 127 chars.
			itemCount = (byte) (table[entryPos] + ppEnd);

			if (text == null || text.length <= itemCount)
				text = new char[itemCount + 1];

			int fillPos = pos + 2;

			for (int fillEnd = ppEnd; fillEnd < itemCount; fillEnd++)
				text[fillEnd] = (char) (table[fillPos++] & 0x0ff);

			if (ppEnd != 0) {
				// The shared prefix is stored in earlier entries
				int prevPPEnd = ppEnd;
				int backPPEnd;

				// Walks back with wrapping; each entry with a shorter prefix supplies chars up to
				// the previous prefix length. It stops only at a prefix of 0, so one must exist in
				// the range.
				do {
					pos = backwardEntry(pos, false);
					backPPEnd = table[pos + 1];

					if (backPPEnd < prevPPEnd) {
						fillPos = pos + 2;

						for (int fillEnd = backPPEnd; fillEnd < prevPPEnd; fillEnd++)
							text[fillEnd] = (char) (table[fillPos++] & 0x0ff);

						prevPPEnd = backPPEnd;
					}
				} while (backPPEnd != 0);
			}
		}
		else {

			// Positions outside the range, including -1, show the default word; without one the
			// state is kept and false returned.
			if (dftWord == null)
				// No default word to render
				return false;

			entryPos = -1;
			itemCount = (byte) dftWord.length;
			ppEnd = 0;

			if (text == null || text.length <= itemCount)
				text = new char[itemCount + 1];

			for (int w = 0; w < itemCount; w++)
				text[w] = dftWord[w];
		}

		// Lay out the new text
		textMetrics = MainCanvas.wrapText(text, NAM_Midlet.DEF_FONT, MainCanvas.contentWidth, 0, itemCount);

		int lastHeight = height;
		height = NAM_Midlet.DEF_FONT.getHeight() * textMetrics[3];
		height += padding;
		width = textMetrics[5];

		// A height change marks the owner dirty so items are laid out again.
		if (lastHeight != height && owner != null)
			owner.dirty = true;

		return true;
	}

	public final void paint(Graphics g, int y, int x)
	{
		if (textMetrics == null || text == null)
			return;

		int offX = x;
		int offY = y;

		short startParse = textMetrics[0];
		int endParse = startParse + textMetrics[1];

		int r = 6; // lines

		int maxR = textMetrics[2] + 3;
		int fullIdx = 0;

		while (startParse < endParse)
		{
			if (textMetrics[r + 1] < 0)
				break;

			if (textMetrics[r + 1] > 0)
			{
				for (int i = 0; i < textMetrics[r + 1]; i++)
				{
					// fullIdx counts chars across all lines so the one at selectedIndex is
					// highlighted; the pen is reset afterwards.
					if (fullIdx == selectedIndex)
					{
						g.setColor(NAM_Midlet.DEF_HLPAPER);
						g.fillRect(offX - 1, offY, NAM_Midlet.DEF_FONT.charWidth(text[startParse + i]) + 1, NAM_Midlet.DEF_FONT.getHeight());
						g.setColor(NAM_Midlet.DEF_HLPEN);
						g.drawChar(text[startParse + i], offX, offY, Graphics.TOP | Graphics.LEFT);
						g.setColor(NAM_Midlet.DEF_PEN);
					}
					else
						g.drawChar(text[startParse + i], offX, offY, Graphics.TOP | Graphics.LEFT);

					offX += NAM_Midlet.DEF_FONT.charWidth(text[startParse + i]);
					fullIdx++;
				}
			}

			r += 3;
			offY += NAM_Midlet.DEF_FONT.getHeight();

			if (r >= maxR)
				break;

			startParse = textMetrics[r];

			offX = x;
		}
	}

	public final boolean handleKey(int keyCode, int gameAction)
	{
		if (super.handleKey(keyCode, gameAction))
			return true;

		int oldPos = entryPos;

		if (navigateKey(gameAction)) {

			// Without an owner the entry still moves but the key is reported unhandled.
			if (owner != null) {
				// Notify when the entry changed
				if (oldPos != entryPos)
					owner.onItemFocused(this);

				return true;
			}
		}

		return false;
	}

	private final boolean navigateKey(int key)
	{
		int lastEntryPos = entryPos;

		if (selectedIndex < 0) {

			// With a default word, stepping past either end lands on -1 and shows it; otherwise
			// the list wraps.
			if (key == Canvas.RIGHT) {
				stepForward(dftWord != null);
				return true;
			}
			else if (key == Canvas.LEFT) {
				stepBackward(dftWord != null);
				return true;
			}
			else
				// Ignore other keys
				return false;
		}
		else if (selectedIndex >= 0 && (key == Canvas.UP || key == Canvas.DOWN)) {
			// Continue navigation

			boolean up = (key == Canvas.UP);

			if (entryPos < 0) {
				// No table entry shown yet
				moveEntry(up, false);
				return true;
			}

			int tempPos = seekEntry(up, lastEntryPos, false);

			// When the cursor sits after the whole word and the next entry inherits all of it,
			// that entry extends the word and the cursor moves on. Only a following entry inherits
			// from this one, so this holds going up alone.
			if (up && table[tempPos + 1] == itemCount && selectedIndex == itemCount) {
				// Next entry extends the whole current word
				selectEntry(tempPos);

				if (selectedIndex < itemCount)
					selectedIndex++;
				else
					// Clamp to the end
					selectedIndex = itemCount;

				return true;
			}

			// We need to find the next entry that matches the current word
			boolean searching = true;
			tempPos = lastEntryPos;

			// Stops on leaving the entries sharing the first selectedIndex letters, on a different
			// letter at the cursor, or on returning to the start.
			do {
				tempPos = seekEntry(up, tempPos, false);
				loadEntryAt(tempPos);

				if (!matchesPrefix())
					// Left the block of entries sharing the prefix
					break;

				if (MainCanvas.toBaseLetter(text[selectedIndex]) != MainCanvas.toBaseLetter(lastMatch[selectedIndex]) || lastPos == lastEntryPos) {
					// Selected char changed, or back at the start
					searching = false;
				}
			} while (searching);

			// No different letter was found this way, so restart from the other edge of the
			// shared-prefix block.
			if (searching && selectedIndex > 0) {
				// Wrap around to the other end of the
				// block of entries sharing the prefix
				int seekPos = lastEntryPos;
				loadEntryAt(seekPos);

				do {
					seekPos = seekEntry(!up, seekPos, false);
					loadEntryAt(seekPos);
				} while (matchesPrefix());

				// Step forward once more
				tempPos = seekEntry(up, seekPos, false);
				loadEntryAt(tempPos);
			}

			if (lastEntryPos == tempPos) {
				// Selected same one (on limit)
				return true;
			}

			selectEntry(tempPos);
			return true;
		}

		return false;
	}

	/**
	 * Decodes an entry into lastMatch as selectEntry does, leaving the shown text untouched.
	 */
	private final void loadEntryAt(int pos)
	{
		int p = 0;
		lastPPEnd = table[pos + 1];
		lastLength = (byte) (table[pos] + lastPPEnd);

		if (lastMatch == null || lastLength >= lastMatch.length)
			lastMatch = new char[lastLength + 1];

		int fillPos = pos + 2;

		for (p = lastPPEnd; p < lastLength; p++)
			lastMatch[p] = (char) (table[fillPos++] & 0x0ff);

		if (lastPPEnd != 0) {
			// The shared prefix is stored in earlier entries
			int prevPPEnd = lastPPEnd;
			int backPos = pos;
			int backPPEnd;

			do {
				backPos = backwardEntry(backPos, false);
				backPPEnd = table[backPos + 1];

				if (backPPEnd < prevPPEnd) {
					fillPos = backPos + 2;

					for (int s = backPPEnd; s < prevPPEnd; s++)
						lastMatch[s] = (char) (table[fillPos++] & 0x0ff);

					prevPPEnd = backPPEnd;
				}
			} while (backPPEnd != 0);
		}

		// Remember which entry was loaded
		lastPos = pos;
	}

	private boolean matchesPrefix()
	{
		if (selectedIndex > lastLength)
			// Entry shorter than the prefix
			return false;

		for (int i = 0; i < selectedIndex; i++) {
			// Determine if perfect match
			if (MainCanvas.toBaseLetter(lastMatch[i]) != MainCanvas.toBaseLetter(text[i]))
				return false;
		}

		return true;
	}

	private int seekEntry(boolean ascending, int pos, boolean allowLimit)
	{
		if (ascending)
			pos = forwardEntry(pos, allowLimit);
		else
			pos = backwardEntry(pos, allowLimit);

		return pos;
	}

	private int forwardEntry(int pos, boolean allowLimit)
	{
		// Returns 0, not -1, when the range is empty.
		if (table == null || start == end)
			// No entries for this key
			return 0;

		int newPos;

		if (pos < start)
			// Start with first entry
			newPos = start;
		else
		{
			// Continue to next element
			newPos = pos + (keyPos + 3 + table[pos]);
		}

		// Is the pos at the end yet?
		if (newPos >= end)
		{
			if (allowLimit)
				// Limit only say ''I'm at the end''
				return -1;
			else
				// Just loop around
				newPos = start;
		}

		return newPos;
	}

	private void moveEntry(boolean ascending, boolean allowLimit)
	{
		int pos;

		if (ascending) {
			// Ascending
			pos = forwardEntry(entryPos, allowLimit);
		}
		else {
			// Descending
			pos = backwardEntry(entryPos, allowLimit);
		}

		selectEntry(pos);
	}

	private void stepForward(boolean allowLimit)
	{
		// Move forward to the next one
		int pos = forwardEntry(entryPos, allowLimit);
		selectEntry(pos);
	}

	private int backwardEntry(int pos, boolean allowLimit)
	{
		if (table == null || start == end)
			// No entries for this key
			return 0;

		int newPos;

		if (pos < start)
			// Start with last entry
			newPos = end + 1;
		else {
			// Start with previous
			if (pos == start)
			{
				// Start of range - limit
				if (allowLimit)
					return -1;
				else
					// Continue loop to end
					newPos = end + 1;
			}
			else
				newPos = pos;
		}

		// Point behind currently named Key
		newPos -= (keyPos + 1);

		// Did we move off start marker yet?
		if (newPos > start) {
			// The byte keyPos + 1 before pos is read as the previous entry's own-char count, then
			// skipped with its 2 header bytes.
			int prevOwnChars = table[newPos];
			// Need to skip over previous
			newPos -= prevOwnChars + 2;
		}

		return newPos;
	}

	private void stepBackward(boolean allowLimit)
	{
		// Retreat one
		int pos = backwardEntry(entryPos, allowLimit);
		selectEntry(pos);
	}
}
