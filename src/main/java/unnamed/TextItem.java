/*
 * Displays wrapped text as a plain non-focusable label, a header in the title font, or a raised,
 * focusable box with a frame. setText wraps the text into textMetrics and derives width and height
 * from it. setFont, onUpdate and the constructor re-run it so the layout follows the current font
 * and maximum width.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends UiItem {
	private boolean header;
	private Font font;
	private int maxWidth = -1;
	private byte alignment;
	public int color;
	
	public TextItem(char[] text, int color) {
		this(text, false, false);
		this.color = color;
	}

	public TextItem(char[] text, boolean isHeader) {
		this(text, isHeader, false);
	}

	public TextItem(char[] text, boolean isHeader, boolean raised) {
		header = isHeader;
		alignment = 1;

		if (raised) {
			type = 3;
			padding = MainCanvas.compact? 1 : 2;
			active = true;
		} else {
			type = 2;
			active = false;
		}

		this.text = text;

		// A raised header keeps type 3 but takes the header padding.
		if (isHeader) {
			padding = MainCanvas.compact? 2 : 4;
			color = NAM_Midlet.DEF_PEN2;
			setFont(NAM_Midlet.DEF_TITLE);
		} else {
			color = NAM_Midlet.DEF_PEN;
			setFont(NAM_Midlet.DEF_FONT);
		}
	}

	public final void setFont(Font font) {
		if (font == this.font){
			return;
		}
		if (font == null){
			this.font = NAM_Midlet.DEF_FONT;
		}else {
			this.font = font;
		}
		setText(text);	//reformat text with different font
	}

	public final void setText(char[] text) {
		int oldHeight = height;
		height = 0;
		width = 0;
		if (text == null) {
			this.text = null;
			textMetrics = null;
			enabled = false;
		} else {
			this.text = text;

			// Raised text is wrapped 6 pixels narrower than the available width, leaving 3 on each
			// side for the frame drawn in paint, and its height gains 3 or 4 pixels for that
			// frame.
			if (type == 3) {
				if (maxWidth + 6 > MainCanvas.contentWidth) {
					maxWidth = MainCanvas.contentWidth - 6;
				}

				this.textMetrics = MainCanvas.wrapText(
						text,
						this.font,
						maxWidth < 0? MainCanvas.contentWidth - 6 : maxWidth,
						0, text.length);

				height = MainCanvas.compact? 3 : 4;
			} else {
				this.textMetrics = MainCanvas.wrapText(text, font, maxWidth, 0, text.length);
			}

			height += (font.getHeight() * textMetrics[3]);
			height += padding;

			if (maxWidth < 0) {
				width = textMetrics[5];
			} else {
				width = maxWidth;
			}

			if (oldHeight != height && owner != null) {
				owner.dirty = true;
			}
		}
	}

	public final void paint(Graphics g, int yOffset, int xOffset) {

		if (textMetrics == null || text == null){
		    return;
		}

		g.setFont(this.font);

		if (this.type == 3) {
			// raised frame around the text
			g.setColor(focused? NAM_Midlet.DEF_PEN3 : NAM_Midlet.DEF_PEN1);
			// The frame starts 3 pixels left of the text; right and bottom edges use one color and
			// top and left the other, swapped when focused so the box looks pressed.
			xOffset -= 3;
			int max = xOffset + width + 6,
			ymax = yOffset + (height - padding);

			g.drawLine(max, yOffset, max, ymax - 1);
			g.drawLine(xOffset, ymax, max, ymax);
			g.setColor(focused? NAM_Midlet.DEF_PEN1 : NAM_Midlet.DEF_PEN3);
			g.drawLine(xOffset, yOffset, xOffset, ymax - 1);
			g.drawLine(xOffset, yOffset, max, yOffset);
			g.setColor(focused? NAM_Midlet.DEF_HLPEN : color);
			yOffset += MainCanvas.compact? 1 : 2;
			xOffset = MainCanvas.getCenteredX(textMetrics[5]);
		} else {
			g.setColor(color);
		}
		MainCanvas.drawWrappedText(g, alignment, xOffset, yOffset, text, textMetrics, 0);
	}

	public final void setAlignment(byte alignment) {
		// Values are reduced modulo 3, e.g. 4 becomes 1.
		this.alignment = (byte) (alignment%3);
	}

	public final void onUpdate(int width) {
		if (type == 2 && header){
			return;
		}	
		// Widths under 12 become -1, meaning no maximum; plain headers ignore this call.
		if (width < 12){
			width = -1;
		}	
		maxWidth = width;
		if (this.maxWidth <= 0 || textMetrics == null){
			return;
		}

		// When the widest line already fits, only the width is widened to maxWidth and the text is
		// not re-wrapped.
		if ((type == 3 && textMetrics[5] <= maxWidth - 6)
				|| textMetrics[5] <= maxWidth) {
			this.width = maxWidth;
			return;
		}

		setText(text);
	}

	public final Font getFont() {
		return this.font;
	}
}
