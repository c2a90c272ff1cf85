/*
 * Edits a signed timezone offset with an optional daylight-saving mode, all packed into one flags
 * byte, and lays it out as a label followed by sign, two-digit zone and mode fields. setFlags, and
 * each up or down key on a field, rewrite the byte, recompute how many fields are reachable and
 * call updateLayout, which sets width and height and marks the owner dirty when the height
 * changes. In editable items normalizeFlags and adjustMode keep the byte to a table of allowed
 * zone and mode pairs; otherwise adjustField changes each field freely. paint draws from the
 * current flags, selectedIndex and the stored layout.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TimezoneItem extends UiItem {

    public TimezoneItem() {
        // Starts at flags 0 and not editable, so setFlags skips normalization and leaves all four
        // fields reachable.
        this((byte) 0, false);
    }

    public static final char[] LABEL = {'T', 'i', 'm', 'e', 'z', 'o', 'n', 'e'};

    /**
     * item flags <br>
     * sign (bit 7) <br>
     * daylight mode (bits 4-6) <br>
     * timezone (bits 0-3)
     */
    public byte flags;

    /**
     * editable
     */
    public boolean editable;

    /**
     * The label is wrapped once here, and updateLayout and paint both treat the last textMetrics
     * entry as the label width.
     */
    private TimezoneItem(byte flags, boolean editable) {
        itemCount = 4;
        active = true;
        type = 6;
        this.editable = editable;

        // layout
        text = LABEL;
        textMetrics = MainCanvas.wrapText(text, NAM_Midlet.DEF_FONT, -1, 0, text.length);

        setFlags(flags);
    }

    /**
     * Sums the one-line width: three widths of '8' for sign and two digits, one 'M' when a mode is
     * set or the mode field is focused, then the label and a space, less one. If that reaches
     * contentWidth - 4, the fields wrap under the label, the height doubles and width falls back
     * to the label plus a space.
     */
    private final void updateLayout() {
        int prevheight = height;

        int tmp = NAM_Midlet.DEF_FONT.charWidth('8') * 3; // sign and two digits
        if ((flags & 0x70) != 0 || selectedIndex == 3) {
            tmp += NAM_Midlet.DEF_FONT.charWidth('M'); // daylight saving field
        }
        tmp += textMetrics[textMetrics.length - 1] + NAM_Midlet.DEF_FONT.charWidth(' '); // label
        --tmp;

        // Example: with a label 50 wide, a space 3 and an '8' 6 wide and no mode, the width is 18
        // + 53 - 1 = 70, which wraps only when contentWidth is 74 or less.
        if (tmp >= MainCanvas.contentWidth - 4) {
            height = (NAM_Midlet.DEF_FONT.getHeight() << 1) + padding;
            tmp = textMetrics[textMetrics.length - 1] + NAM_Midlet.DEF_FONT.charWidth(' ');
        } else {
            height = (NAM_Midlet.DEF_FONT.getHeight() + padding);
        }

        width = tmp;

        // inform the owner that our height changed
        if (prevheight != height) {
            if (owner != null) {
                owner.dirty = true;
            }
        }
    }

    /**
     * When editable, the byte is normalized and itemCount is 4 only for zones with a mode field: 3
     * and 9 of either sign, 4, 5, 6, 8 and 10 to 13 when positive, and 2 when negative. A focused
     * index past the last field is pulled back to it. Items that are not editable always keep four
     * fields.
     */
    public final void setFlags(byte flags) {
        this.flags = flags;
        if (editable) {
            normalizeFlags();

            byte tmp;
            // these zones have a daylight saving field
            if ((tmp = (byte) (this.flags & 0x0f)) == 3 || tmp == 9 || (((tmp == 4) || (tmp == 5) || (tmp == 6) || (tmp == 8) || (tmp == 10) || (tmp == 11) || (tmp == 12) || (tmp == 13)) && (this.flags >= 0))
                    || (tmp == 2 && this.flags < 0)) {
                itemCount = 4;
            } else {
                itemCount = 3;
            }

            if (selectedIndex >= itemCount) {
                selectedIndex = (byte) (itemCount - 1);
            }
        } else {
            itemCount = 4;
        }

        updateLayout();
    }

    /**
     * A mode of 0x30, or a zone out of range (above 12 when negative, above 13 when positive),
     * becomes 0, and a mode the zone does not support is dropped. Bit 6 is never copied back. For
     * example 0x98 (negative zone 8, mode 0x10) becomes 0x88, since negative zones take a mode
     * only at 2, 3 and 9.
     */
    private final void normalizeFlags() {
        // setFlags overwrites this right after the call returns.
        itemCount = 3;

        int dayLight = flags & 0x30;
        int timezone = flags & 0x0f;

        if (dayLight == 0x30) {
            dayLight = 0;
        }

        // negative zones
        if (flags < 0) {
            if (timezone > 12) {
                // error
                timezone = 0;
            }

            if (dayLight != 0) {
                if ((timezone == 2) || (timezone == 3) || (timezone == 9)) {
                    // Any mode on an allowed negative zone is forced to 0x10, so 0x20 on zone 3
                    // becomes 0x10.
                    dayLight = 0x10;
                } else {
                    dayLight = 0; // no daylight saving for this zone
                }
            }

            timezone |= 0x80;

        } else {
            if (timezone > 13) {
                // error
                timezone = 0;
            }

            // On positive zones, mode 0x10 survives on 3, 4, 5, 6, 9, 10 and 11, and mode 0x20
            // survives on 5, 8, 12 and 13.
            if (dayLight != 0) {
                if (dayLight == 0x10) {
                    if ((timezone != 3) && (timezone != 4) && (timezone != 5) && (timezone != 6)
                            && (timezone != 9) && (timezone != 10) && (timezone != 11)) {
                        dayLight = 0; // mode not available for this zone
                    }

                } else {
                    if ((dayLight == 0x20)) {
                        if ((timezone != 5) && (timezone != 8) && (timezone != 12) && (timezone != 13)) {
                            dayLight = 0; // mode not available for this zone
                        }
                    }
                }
            }
        }

        // On the negative path the sign bit travels inside timezone; on the positive path it is
        // written as clear.
        flags = (byte) (dayLight | timezone);
    }

    /**
     * Draws the label, then the sign centred in a digit-wide cell, the two-digit zone and, when a
     * mode is set, its glyph centred in an 'M'-wide cell. beginHighlight is called for the sign
     * cell with index 0, and for the mode cell only while selectedIndex is 3.
     */
    public final void paint(Graphics g, int y, int x) {
        int xTmp, yTmp; // reusable vars

        // label
        MainCanvas.drawWrappedText(g, (byte) 1, x, y, text, textMetrics, 0);

        // fields go below the label on a two-line layout, else beside it
        if (height > NAM_Midlet.DEF_FONT.getHeight()) {
            y += NAM_Midlet.DEF_FONT.getHeight();
        } else {
            x += textMetrics[textMetrics.length - 1] + NAM_Midlet.DEF_FONT.charWidth(' ');
        }

        yTmp = y;

        // sign field
        beginHighlight(g, x, yTmp, NAM_Midlet.DEF_FONT.charWidth('8'), NAM_Midlet.DEF_FONT.getHeight(), 0);

        if (flags < 0) {
            // Example: with '8' 6 wide and '-' 4 wide, the sign is drawn (6 - 4) >> 1 = 1 pixel
            // in.
            g.drawChar('-',
                    x + ((NAM_Midlet.DEF_FONT.charWidth('8') - NAM_Midlet.DEF_FONT.charWidth('-')) >> 1),
                    yTmp, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawChar('+',
                    x + ((NAM_Midlet.DEF_FONT.charWidth('8') - NAM_Midlet.DEF_FONT.charWidth('+')) >> 1),
                    yTmp, Graphics.TOP | Graphics.LEFT);
        }

        // timezone field
        x += NAM_Midlet.DEF_FONT.charWidth('8');
        // The value paintNumber returns is added to x, so the mode cell starts right after the
        // digits.
        x += paintNumber(g, x, yTmp, (flags & 0x0f), 2, 1);

        // daylight saving field
        if (selectedIndex == 3) {
            beginHighlight(g, x, y, NAM_Midlet.DEF_FONT.charWidth('M'), NAM_Midlet.DEF_FONT.getHeight(), 3);
        }

        // if daylight is set
        if ((flags & 0x70) != 0) {
            // Each mode picks one of three character codes; modes other than 0x10 and 0x20 keep
            // the first.
            xTmp = 188;
            if ((flags & 0x70) == 0x10) {
                xTmp = 189;
            } else if ((flags & 0x70) == 0x20) {
                xTmp = 190;
            }

            g.drawChar((char) xTmp,
                    x + ((NAM_Midlet.DEF_FONT.charWidth('M') - NAM_Midlet.DEF_FONT.charWidth((char) xTmp)) >> 1),
                    y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns true when the key was used. Keys the base class takes are followed by updateLayout,
     * since selectedIndex 3 widens the layout. Up or down on a selected field changes flags,
     * through adjustMode when editable and adjustField otherwise.
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        if (super.handleKey(keyCode, gameAction)) {
            // fields are changed
            updateLayout();
            return true;
        }

        /*
         * the item has fields & focused field & key for change
         */
        if ((selectedIndex >= 0) && ((gameAction == Canvas.UP) || (gameAction == Canvas.DOWN))) {

            byte prevFlags = flags;
            if (editable) {
                adjustMode(gameAction == Canvas.UP);

                // Same reachable-field rule as setFlags, recomputed because a zone or mode change
                // can remove or restore the mode field.
                byte tmp;
                // these zones have a daylight saving field
                if ((tmp = (byte) (flags & 0x0f)) == 3 || tmp == 9 || (((tmp == 4) || (tmp == 5) || (tmp == 6) || (tmp == 8) || (tmp == 10) || (tmp == 11) || (tmp == 12) || (tmp == 13)) && (flags >= 0))
                        || (tmp == 2 && (flags < 0))) {
                    itemCount = 4;
                } else {
                    itemCount = 3;
                }

                if (selectedIndex >= itemCount) {
                    selectedIndex = (byte) (itemCount - 1);
                }

            } else {
                adjustField(gameAction == Canvas.UP);
            }

            // fields are changed
            if ((flags & 0x70) != (prevFlags & 0x70)) {
                updateLayout();
            }

            // onItemFocused is called only when the byte actually changed.
            if (owner != null) {
                if (prevFlags != flags) {
                    owner.onItemFocused(this);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Free edit with no zone table: field 0 flips bit 7 only, fields 1 and 2 pass the low nibble
     * to adjustDigit with digit index selectedIndex - 1 and keep the upper bits, and field 3 steps
     * the mode.
     */
    private final void adjustField(boolean increment) {

        if (selectedIndex == 0) {
            // toggle the sign
            if (flags < 0) {
                flags &= 0x7f;
            } else {
                flags |= 0x80;
            }
            return;
        } else if (selectedIndex < 3) {
            flags = (byte) (((flags) & 0xf0) | adjustDigit(0xf, 0x0, (flags & 0x0f), (byte) 2, (byte) (selectedIndex - 1), increment));
        } else {
            byte dayLight = (byte) (flags & 0x30);
            flags &= 0x8f;

            int res = 0;

            // Going up cycles 0, 3, 1, 2 and back to 0; going down runs the same cycle backwards.
            if (increment) {
                if (dayLight == 0) {
                    res = 3;
                } else if (dayLight == 0x30) {
                    res = 1;
                } else if (dayLight == 0x10) {
                    res = 2;
                }
            } else {
                if (dayLight == 0) {
                    res = 2;
                } else if (dayLight == 0x20) {
                    res = 1;
                } else if (dayLight == 0x10) {
                    res = 3;
                }
            }

            // Example: mode 0x30 going up gives res 1, so bits 4 to 6 become 0x10; going down from
            // 0x30 matches no case and leaves res 0.
            flags |= res << 4;
        }

    }

    /**
     * Constrained edit used by editable items. A sign or digit change clears the mode, so a
     * changed zone never keeps a mode it may not support.
     */
    private final void adjustMode(boolean increment) {

        if (selectedIndex == 0) {
            if (flags < 0) {
                flags &= 0x7f;
            } else {
                flags |= 0x80;
            }

            if (flags < 0) {
                if ((flags & 0x0f) > 12) {
                    // Flipping +13 to negative gives zone 13, past the negative limit, so it is
                    // clamped to -12 (0x8c).
                    flags = (byte) 0x8c;
                }
            }

            flags &= 0x8f;

            return;
        } else if (selectedIndex < 3) {
            int tmp;

            if (flags < 0) {
                // adjustDigit is passed 0xc for negative zones and 0xd for positive, matching the
                // ranges normalizeFlags allows; the sign bit is then restored and the mode bits
                // are masked off.
                tmp = adjustDigit(0xc, 0x0, (flags & 0x0f), (byte) 2, (byte) (selectedIndex - 1), increment);
            } else {
                tmp = adjustDigit(0xd, 0x0, (flags & 0x0f), (byte) 2, (byte) (selectedIndex - 1), increment);
            }

            if (flags < 0) {
                tmp |= 0x80;
            }
            flags = (byte) (tmp & 0x8f);

            return;
        } else {
            int dayLight = flags & 0x30;
            int res = 0;

            // Negative zones have only mode 0x10, so this field toggles it.
            if (flags < 0) {
                if (dayLight == 0) {
                    // not set -> set
                    flags |= 0x10;
                } else {
                    // set -> not set
                    flags &= 0x8f;
                }
                return;
            } else {
                dayLight >>= 4;

                // cycle through 0-2
                if (((flags & 0x0f) == 5)) {
                    if (increment) {
                        res = dayLight + 1;
                    } else {
                        res = dayLight - 1;
                    }

                    if (res > 2) {
                        res = 0;
                    }

                    if (res < 0) {
                        res = 2;
                    }

                } else {
                    // toggle between 0-2
                    if (((flags & 0x0f) == 8) || (flags & 0x0f) == 12 || (flags & 0x0f) == 13) {
                        if (dayLight == 0) {
                            res = 2;
                        } else {
                            res = 0;
                        }
                    } else {
                        // toggle between 0-1
                        if (dayLight == 0) {
                            res = 1;
                        } else {
                            res = 0;
                        }
                    }

                }

                flags = (byte) ((flags & 0x8f) | (res << 4));
            }
        }
    }
}
