/*
 * Edits an angle packed into one int as degrees, minutes and seconds, one decimal digit at a time.
 * setValue clamps the packed fields, and handleKey turns UP or DOWN on the selected digit into a
 * new value through computeValue. paint draws the fields with their signs, using the same digit
 * numbering as selectedIndex: 0 to 6 for longitude (3+2+2 digits) and 0 to 5 for latitude (2+2+2).
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 *	Input item for a latitude or longitude in degrees, minutes and seconds.
 */
public final class CoordinateItem extends UiItem {
	/**
	 * Degrees in bits 16 to 23, minutes in bits 8 to 15, seconds in the low bits; e.g. 12°34'56"
	 * is (12 << 16) | (34 << 8) | 56.
	 */
	public int packedValue;//deg_mins_secs aka dms
	private boolean longitude;

	public CoordinateItem(int dms, boolean longitude) {
		this.active = true;
		this.type = 10;
		this.longitude = longitude;
		height = NAM_Midlet.DEF_FONT.getHeight() + padding;
		width = NAM_Midlet.DEF_FONT.charWidth('8');
		// itemCount is the number of editable digits, which also sets the width, one '8' per
		// digit.
		width *= itemCount = (byte) (longitude? 7 : 6);
		width += (NAM_Midlet.DEF_FONT.charWidth('°')
				+ NAM_Midlet.DEF_FONT.charWidth('\'')
				+ NAM_Midlet.DEF_FONT.charWidth('"') - 1);
		setValue(dms);
		if (owner != null) {
			owner.dirty = true;
		}
	}

	public final void setValue(int dms) {
		// Fields are clamped rather than rejected: degrees to 180 or 90, minutes and seconds to
		// 59; e.g. a minute byte of 75 becomes 59.
		int part = (dms >> 16) & 255;

		if ( longitude ) {
			if (part > 180) {
				part = 180;
			}
		} else if (part > 90) {
			part = 90;
		}
		
		this.packedValue = (part << 16);
		if ((part = (dms >> 8) & 255) >= 60){
			part = 59;
		}
		
		this.packedValue |= (part << 8);
		if ((part = dms & 127) >= 60){
			part = 59;
		}
		this.packedValue |= part;
	}

	private final int computeValue(boolean increment) {
		int _dms;
		if (longitude) {
			if (selectedIndex < 3) {
				// The degree limit is 180 only while minutes and seconds are zero, otherwise 179,
				// so the angle cannot pass 180°00'00"; the mask 65535 keeps minutes and seconds.
				_dms = adjustDigit((packedValue & 65535) == 0 ? 180 : 179, 0, packedValue >> 16,
						(byte) 3, (byte) selectedIndex, increment) << 16
						| (packedValue & 65535);
				
			} else if (selectedIndex < 5) {
				// At the degree limit the minute and second limit drops to 0; the mask 16711935
				// keeps degrees and seconds, and 16776960 further down keeps degrees and minutes.
				_dms = adjustDigit(((packedValue >> 16) & 255) == 180? 0 : 59, 0, (packedValue >> 8) & 255,
						(byte) 2, (byte) (selectedIndex - 3), increment) << 8 | (packedValue & 16711935);
					
			} else {
				_dms = adjustDigit(((packedValue >> 16) & 255) == 180? 0 : 59, 0, packedValue & 255,
						(byte) 2, (byte) (selectedIndex - 5), increment) | (packedValue & 16776960);
			}
			
		} else {
			if (selectedIndex < 2) {
				_dms = (adjustDigit((packedValue & 65535) == 0? 90 : 89, 0, packedValue >> 16,
						(byte) 2, (byte) selectedIndex, increment) << 16)
						| (packedValue & 65535);
			} else if (selectedIndex < 4) {
				_dms = adjustDigit(((packedValue >> 16) & 255) == 90? 0 : 59, 0, (packedValue >> 8) & 255,
						(byte) 2, (byte) (selectedIndex - 2), increment) << 8 | (packedValue & 16711935);
				
			} else {
				_dms = adjustDigit(((packedValue >> 16) & 255) == 90? 0 : 59, 0, packedValue & 255,
						(byte) 2, (byte) (selectedIndex - 4), increment) | (packedValue & 16776960);
			}
		}
		return _dms;
	}

	public final boolean handleKey(int keyCode, int gameAction) {
		if (super.handleKey(keyCode, gameAction)) {
			return true;
		}
		
		if (selectedIndex >= 0 && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
			int _dms;
			// An unchanged value, e.g. UP on a digit already at its limit, returns false so the
			// key is not reported as handled.
			if ((_dms = computeValue(gameAction == Canvas.UP)) == packedValue){
				return false;
			}			
			packedValue = _dms;
			if (owner != null) {
				owner.onItemFocused(this);
			}			
			return true;
		}
		return false;
	}

	public final void paint(Graphics g, int offY, int offX) {
		int off = paintNumber(g, offX, offY, (packedValue >> 16) & 255, longitude? 3 : 2, 0);
		g.drawChar('°', off + offX, offY, Graphics.TOP | Graphics.LEFT);
		off += (offX + NAM_Midlet.DEF_FONT.charWidth('°'));
		off += paintNumber(g, off, offY, (packedValue >> 8) & 255, 2, longitude? 3 : 2);
		g.drawChar('\'', off, offY, Graphics.TOP | Graphics.LEFT);
		off += NAM_Midlet.DEF_FONT.charWidth('\'');
		off += paintNumber(g, off, offY, (packedValue) & 255, 2, longitude? 5 : 4);
		g.drawChar('"', off, offY, Graphics.TOP | Graphics.LEFT);
	}
}
