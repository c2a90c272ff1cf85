/*
 * A list item that shows trimmed, wrapped text and edits it in a TextBox. On fire, handleKey opens
 * the TextBox holding the current text. OK stores the new text through setContent, while any other
 * command drops the edit, and both return to canvas. setContent recomputes the item size and marks
 * the owner dirty so the list is laid out again.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextInputItem extends UiItem implements CommandListener {
	public int constraints;
	public short maxSize;
	public TextBox textBox;

	public TextInputItem ( char[] text, final short maxSize, final int constraints ) {
		type = 12;
		active = true;
		setContent( text, maxSize, constraints );
	}

	public final void setContent ( final char[] c, final short mx, final int cn ) {
		// Null or all-whitespace input leaves text null. The item then gets one line of height and
		// the width of ten spaces.
		text = trimText( c );
		if (text != null) {
			textMetrics = MainCanvas.wrapText( text,
			 NAM_Midlet.DEF_FONT, MainCanvas.contentWidth, 0, text.length );
			height = ( textMetrics[3] *
			 NAM_Midlet.DEF_FONT.getHeight() ) + padding;
			width = textMetrics[5];
		} else {
			height = NAM_Midlet.DEF_FONT.getHeight() + padding;
			width = NAM_Midlet.DEF_FONT.charWidth( ' ') * 10;
		}
		maxSize = mx;
		constraints = cn;
		// A new size needs the owning list to redo its layout.
		if (owner != null) owner.dirty = true;
	}

	/*
	 * Implementation cannot modify the original array!
	 */
	private static char[] trimText ( final char[] x ) {
		// Any char at or below space counts as whitespace. For example, "  ab " gives j = 2 and p
		// = 3, and a new two-char array "ab" is returned.
		if (x == null) return null;
		int j = 0;
		for ( ;; ) { // step forward until first non-whitespace
			if (x[j] > ' ' ) break;
			if (++j == x.length ) return null;
		}
		int p = x.length - 1;
		for ( ;; ) { // step backwards until first non-whitespace
			if (x[p] > ' ' ) break;
			if (--p < 0 || p < j ) return null;
		}
		// here j <= p
		final char[] y = new char[p - j + 1];
		int k = 0;
		while ( j <= p ) y[k++] = x[j++];
		return y;
	}

	public final char[] getText () {
		if (text == null) return null;
		return text;
	}

	public final void paint ( final Graphics g, final int y, final int x ) {
		if (text != null) MainCanvas.drawWrappedText( g, (byte) 0, x, y, text,
		  textMetrics, 0 );
	}

	public final boolean handleKey ( final int keyCode, final int gameAction ) {
		// Keys are handled only when the item is active, focused and enabled. Returning false
		// passes the key on.
		if (!active || !focused || !enabled) return false;
		if (gameAction == Canvas.FIRE) { // fire / select
			final String sText = (text != null) ? new String( text ) : null;
			textBox = new TextBox( "Enter information", sText, maxSize, constraints );
			textBox.addCommand( NAM_Midlet.c_ok );
			textBox.addCommand( NAM_Midlet.c_can );
			textBox.setCommandListener( this );
			if (text != null ) textBox.setChars( text, 0, text.length );
			else textBox.setChars ( null, 0, 0 );
			MainCanvas.getDisplay().setCurrent( textBox );
			return true;
		}
		return false;
	}

	public final void commandAction ( final Command c, final Displayable d ) {
		if (c == NAM_Midlet.c_ok) {
			char[] n = null;
			// An empty TextBox gives null, so setContent treats it like all-whitespace text.
			if (textBox.size() != 0) {
				n = new char[textBox.size()];
				textBox.getChars( n );
			}
			setContent( n, maxSize, constraints );
			if (owner != null) owner.onItemFocused ( this );
		}
		// The TextBox is dropped after either command, so a later fire builds a fresh one from the
		// stored text.
		textBox = null;
		MainCanvas.getDisplay().setCurrent( canvas );
		canvas.repaint();
	}
}
