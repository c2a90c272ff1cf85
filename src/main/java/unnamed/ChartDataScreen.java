/*
 * Shows a paged "Birthchart data" screen built from the chart values held in AstroloPhone. The
 * pager's page number picks one of six layouts: planet positions, house cusps, major aspects,
 * minor aspects, house placements and additional information. Each layout reuses the same fixed
 * set of glyph and text items, enabling some and disabling others. All text is assembled in one
 * shared StringBuffer, copied out to a char array and cleared. activate() resets the pager and
 * renders. Any focus change renders again, and show()/hide() attach and detach the OK and help
 * commands.
 */
package unnamed;

import Midlet.AstroloPhone;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** "Birthchart data" screen. */

public final class ChartDataScreen extends ItemList implements CommandListener {
  public static final char[] hintText = "Use 'left' and 'right' to view each page.".toCharArray();
  public static final char[] helpTitle  = { 'B', 'i', 'r', 't', 'h', 'c', 'h', 'a', 'r', 't', ' ', 'd', 'a', 't', 'a', ' ', 'h', 'e', 'l', 'p' };
  /** Frequently used UI text fragments. */
  public static final char[][] headings={
    { 'P', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', 'd', 'a', 't', 'a', ' ', 'f', 'o', 'r', ' ' },
    { ' ', 'h', 'o', 'u', 's', 'e', ' ', 'c', 'u', 's', 'p', 's', ' ', 'f', 'o', 'r', ' ' },
    { 'M', 'a', 'j', 'o', 'r', ' ', 'A', 's', 'p', 'e', 'c', 't', 's', ' ', 'f', 'o', 'r', ' ' },
    { 'M', 'i', 'n', 'o', 'r', ' ', 'A', 's', 'p', 'e', 'c', 't', 's', ' ', 'f', 'o', 'r', ' ' },
    { 'H', 'o', 'u', 's', 'e', ' ', 'p', 'l', 'a', 'c', 'e', 'm', 'e', 'n', 't', 's', ' ', 'f', 'o', 'r', ' ' },
    { 'A', 'd', 'd', 'i', 't', 'i', 'o', 'n', 'a', 'l', ' ', 'i', 'n', 'f', 'o', 'r', 'm', 'a', 't', 'i', 'o', 'n', ' ', 'f', 'o', 'r', ' ' },
    { 'M', 'o', 'o', 'n', ' ', 'p', 'h', 'a', 's', 'e' },
    { 'S', 'i', 'g', 'n', ' ', 's', 'p', 'r', 'e', 'a', 'd' },
    { 'S', 'i', 'g', 'n', ' ', 'E', 'l', 'e', 'm', 'e', 'n', 't', ' ', 's', 'p', 'r', 'e', 'a', 'd' },
    { 'S', 'i', 'g', 'n', ' ', 'Q', 'u', 'a', 'l', 'i', 't', 'y', ' ', 's', 'p', 'r', 'e', 'a', 'd' } };
  /** Frequently used UI text fragments. */
  public static final char[][] labelParts={
    { ' ', 'i', 'n', ' ' },
    { 's', 't' },
    { 'n', 'd' },
    { 'r', 'd' },
    { 't', 'h' },
    { ' ', 'H', 'o', 'u', 's', 'e', ' ' },
    { ' ', '-', ' ' },
    { 'N', 'o', 'n', 'e', '\n' },
    { '\n' },
    };
  
  /**
   * Scratch buffer shared by render() and aspectsText(). Each piece of text is copied out and the
   * buffer is emptied straight away, so it must be empty whenever a new piece starts.
   */
  private final StringBuffer buffer = new StringBuffer(2048);
  /**
   * Set when a render takes 1000 ms or more, so the next render shows a "working" message first.
   */
  private boolean slow = false;
  
  public final TextItem titleLabel = new TextItem(headings[0], true);
  public final TextItem separator;
  public final TextItem[] rows;
  public final PageItem pager;
  public final ImageLabel[] glyphs;
  
  /**
   * Items are added in display order: title, pager, glyphs 0 to 9, the separator, glyphs 10 and
   * 11, then the twelve rows in pairs. Only the first 12 glyph slots are filled. Even rows get
   * fixed colours and serve as headings over the odd row that follows.
   */
  public ChartDataScreen() {
    addItem(titleLabel);
    pager = new PageItem(5);
    addItem(pager);
    glyphs = new ImageLabel[14];
    separator = new TextItem(labelParts[8],false);

    for (int i=0; i<12; i++) {
      glyphs[i] = new ImageLabel(labelParts[3], AstroloPhone.icons, 8, 8, 0, 0, 0, 0);
      addItem(glyphs[i]);
      if (i==9) addItem(separator);
    }

    rows = new TextItem[12];
    for (int i = 0; i<12; i+=2) {
      rows[i] = new TextItem(labelParts[3], true);
      rows[i+1] = new TextItem(labelParts[3], false);
      addItem(rows[i]);
      addItem(rows[i+1]);
    }
    rows[0].color = AstroloPhone.PEN_BLUE;
    rows[2].color = AstroloPhone.PEN_RED;
    rows[4].color = AstroloPhone.PEN_GREEN;
    rows[6].color = AstroloPhone.PEN_YELLOW;
    rows[8].color = AstroloPhone.PEN_CYAN;
    rows[10].color = AstroloPhone.PEN_PINK;
  }
  
  /** Looks at [[currentPage]] and refreshes display. */
  private void render() {
    final long t = System.currentTimeMillis();
    if (slow) NAM_Midlet.msger.showDetails(this, null, AstroloPhone.working, null, false);
    // The pager counts from 1. Without minor aspects it has 5 pages, and page 3 is skipped by
    // bumping the index. For example, page 4 maps to 3, then to 4 (house placements).
    int pageNumber = pager.currentPage-1;
    if (!AstroloPhone.useMinorAspects && pageNumber>=3) pageNumber++;
    // On the house-cusp page the heading is prefixed with a house-system label.
    // SettingsScreen.labels[9] replaces the chosen system when the latitude is outside its limit.
    if (pageNumber==1) {
      if (!PlanetPositions.isWithinLimit(AstroloPhone.lat1, AstroloPhone.houseSyst)) buffer.append(SettingsScreen.labels[9]);
      else buffer.append(SettingsScreen.labels[9+AstroloPhone.houseSyst]);
    }
    buffer.append(headings[pageNumber]); // Append heading.
    buffer.append(AstroloPhone.name1);
    if (pageNumber==1 && !PlanetPositions.isWithinLimit(AstroloPhone.lat1, AstroloPhone.houseSyst)) {
      buffer.append("\n(Latitude is beyond polar circles, so ");
      buffer.append(SettingsScreen.labels[9+AstroloPhone.houseSyst]);
      buffer.append(" cannot be used)");
    }
    // Copies the finished heading out and empties the buffer before the page content reuses it.
    final char[] ca = new char[buffer.length()];
    buffer.getChars(0, buffer.length(), ca, 0);
    buffer.delete(0, buffer.length());
    titleLabel.setText(ca); // Commit heading.
    switch(pageNumber) {
    case 0: // Display planet positions.
      // One glyph per body 0 to 11. The sign index returned by formatDms selects both the sign
      // name and the glyph's last setContent argument. Text rows are hidden on this page.
      for (byte i = 0; i<12; i++) {
        buffer.append(PlanetPositions.bodyNames[i]);
        buffer.append(' ');
        final int s = PlanetPositions.formatDms(AstroloPhone.lons1[i], buffer);
        buffer.append(' ');
        buffer.append(PlanetPositions.signNames[s]);
        final char[] ca2 = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), ca2, 0);
        buffer.delete(0, buffer.length());
        glyphs[i].onUpdate(-1);
        glyphs[i].setContent(ca2, 1, i, 0, s);
        glyphs[i].color = NAM_Midlet.DEF_PEN1;
        rows[i].setEnabled(false);
        glyphs[i].setEnabled(true);
        }
      // Bodies 10 and 11 are drawn in yellow; the house page also shows them on cusps 1 and 10.
      glyphs[10].color = AstroloPhone.PEN_YELLOW;
      glyphs[11].color = AstroloPhone.PEN_YELLOW;
      separator.setEnabled(true);
      alignGroup(16);
      break;
    case 1: // Display house positions.
      for (byte i=0; i<12; i++) {
        boolean handled = false;
        glyphs[i].color = NAM_Midlet.DEF_PEN1;
        // Cusp 1 is always labelled with body 10. Cusp 10 is labelled with body 11 only when their
        // values are equal. Cusps 4 and 7 are labelled only when they lie exactly opposite bodies
        // 11 and 10. Any other cusp falls through to an ordinal "Nth House" label.
        if (i==0) { buffer.append(PlanetPositions.bodyNames[10]); buffer.append(' '); glyphs[0].color = AstroloPhone.PEN_YELLOW; handled = true; }
        else if (i==9 && AstroloPhone.house1[9]==AstroloPhone.lons1[11]) { buffer.append(PlanetPositions.bodyNames[11]); buffer.append(' '); glyphs[9].color = AstroloPhone.PEN_YELLOW; handled = true; }
        else if (i==3) { long l = AstroloPhone.lons1[11]+0xB400000000L; if (l>0x16800000000L) l-=0x16800000000L;
          if (l==AstroloPhone.house1[3]) { buffer.append("   "); buffer.append(PlanetPositions.bodyNames[13]); buffer.append(' '); glyphs[3].color = AstroloPhone.PEN_CYAN; handled = true; } }
        else if (i==6) { long l = AstroloPhone.lons1[10]+0xB400000000L; if (l>0x16800000000L) l-=0x16800000000L;
          if (l==AstroloPhone.house1[6]) { buffer.append(PlanetPositions.bodyNames[12]); buffer.append(' '); glyphs[6].color = AstroloPhone.PEN_CYAN; handled = true; } }
        // Cusp 1 is always handled, so "st" is never needed here. For example, i=1 gives "2nd
        // House " and i=4 gives "5th House ".
        if (!handled) { buffer.append(i+1); if (i==1) buffer.append(labelParts[2]); else if (i==2) buffer.append(labelParts[3]); else buffer.append(labelParts[4]); buffer.append(labelParts[5]); }
        final int s = PlanetPositions.formatDms(AstroloPhone.house1[i], buffer);
        buffer.append(' ');
        buffer.append(PlanetPositions.signNames[s]);
        final char[] ca2 = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), ca2, 0);
        buffer.delete(0, buffer.length());
        glyphs[i].onUpdate(-1);
        glyphs[i].setContent(ca2, -1, -1, 0, s);
        glyphs[i].setEnabled(true);
        rows[i].setEnabled(false);
        }
      separator.setEnabled(false);
      alignGroup(16);
      break;
    case 2: // Display major aspects.
      // Colours and right alignment are restored here because the additional-information and
      // placement pages change them. Rows 0 to 9 hold aspect types 0 to 4 as heading and list
      // pairs, and rows 10 and 11 are hidden.
      rows[0].color = AstroloPhone.PEN_BLUE;
      rows[2].color = AstroloPhone.PEN_RED;
      rows[4].color = AstroloPhone.PEN_GREEN;
      rows[6].color = AstroloPhone.PEN_YELLOW;
      rows[1].setAlignment((byte)1);
      rows[3].setAlignment((byte)1);
      rows[5].setAlignment((byte)1);
      rows[7].setAlignment((byte)1);
      rows[11].setAlignment((byte)1);
      for (int i = 0; i<12; i++) {
        glyphs[i].setEnabled(false);
        if (i>9) rows[i].setEnabled(false);
        else {
          rows[i].setEnabled(true);
          if ((i&1)==0) { rows[i].setText(PlanetPositions.aspectNames[i>>1]); rows[i+1].setText(aspectsText(i>>1)); }
          }
        }
      separator.setEnabled(false);
      break;
    case 3: // Display minor aspects.
      rows[0].color = AstroloPhone.PEN_BLUE;
      rows[2].color = AstroloPhone.PEN_RED;
      rows[4].color = AstroloPhone.PEN_GREEN;
      rows[6].color = AstroloPhone.PEN_YELLOW;
      rows[1].setAlignment((byte)1);
      rows[3].setAlignment((byte)1);
      rows[5].setAlignment((byte)1);
      rows[7].setAlignment((byte)1);
      rows[11].setAlignment((byte)1);
      for (int i = 0; i<12; i++) {
        glyphs[i].setEnabled(false);
        rows[i].setEnabled(true);
        // Minor aspects use all 12 rows, so row pair i covers type (i>>1)+5. For example, i=10
        // gives type 10.
        if ((i&1)==0) { rows[i].setText(PlanetPositions.aspectNames[(i>>1)+5]); rows[i+1].setText(aspectsText((i>>1)+5)); }
        }
      separator.setEnabled(false);
      break;
    case 4: // Display house placements.
      for (int i=0; i<10; i++) {
        // findSectorIndex gives a 0-based house, hence the +1. Only bodies 0 to 9 are placed.
        int house = PlanetPositions.findSectorIndex(AstroloPhone.house1, AstroloPhone.lons1[i])+1;
        buffer.append(PlanetPositions.bodyNames[i]);
        buffer.append(labelParts[0]);
        buffer.append(house);
        if (house==1) buffer.append(labelParts[1]);
        else if (house==2) buffer.append(labelParts[2]);
        else if (house==3) buffer.append(labelParts[3]);
        else buffer.append(labelParts[4]);
        buffer.append(labelParts[5]);
        // Skipping the newline after the tenth line stops the combined text from ending with a
        // blank line.
        if (i!=9) buffer.append('\n');
        glyphs[i].setEnabled(false);
        rows[i].setEnabled(false);
        }
      glyphs[10].setEnabled(false);
      glyphs[11].setEnabled(false);
      rows[10].setEnabled(false);
      rows[11].setEnabled(false);
      final char[] placements = new char[buffer.length()];
      buffer.getChars(0, buffer.length(), placements, 0);
      buffer.delete(0, buffer.length());
      // All ten placement lines go into a single left-aligned item, rows[9], while every other row
      // and glyph is hidden.
      rows[9].setText(placements);
      rows[9].setEnabled(true);
      rows[9].setAlignment((byte)0);
      separator.setEnabled(false);
      break;
      
    case 5: // Display additional info.
      // Heading rows switch to the default pen here, and case 2 or 3 puts the coloured pens back.
      rows[0].color = NAM_Midlet.DEF_PEN1;
      rows[2].color = NAM_Midlet.DEF_PEN1;
      rows[4].color = NAM_Midlet.DEF_PEN1;
      rows[6].color = NAM_Midlet.DEF_PEN1;
      
      rows[1].setAlignment((byte)0);
      rows[3].setAlignment((byte)0);
      rows[5].setAlignment((byte)0);
      rows[7].setAlignment((byte)0);
      rows[0].setText(headings[6]);
      rows[2].setText(headings[7]);
      rows[4].setText(headings[8]);
      rows[6].setText(headings[9]);
      rows[0].setEnabled(true);
      rows[2].setEnabled(true);
      rows[4].setEnabled(true);
      rows[6].setEnabled(true);
      
      // Additional info: Moon. lons1[13] is the phase angle in degrees; 0xB400000000 is 180.
      if (AstroloPhone.lons1[14]==0) buffer.append("New Moon");
      else if (AstroloPhone.lons1[14]==100) buffer.append("Full Moon");
      else if (AstroloPhone.lons1[14]==50) { if (AstroloPhone.lons1[13]>0xB400000000L) buffer.append("Last"); else buffer.append("First"); buffer.append(" quarter Moon"); }
      else {
        if (AstroloPhone.lons1[13]>0xB400000000L) buffer.append("Waning "); else buffer.append("Waxing ");
        if (AstroloPhone.lons1[14]>=50) buffer.append("gibbous with "); else buffer.append("crescent with ");
        buffer.append(AstroloPhone.lons1[14]);
        buffer.append("% illuminated");
        }
      final char[] ca1 = new char[buffer.length()];
      buffer.getChars(0, buffer.length(), ca1, 0);
      buffer.delete(0, buffer.length());
      rows[1].setText(ca1);
      rows[1].setEnabled(true);
      // Additional info: Signs.
      final short[] counter = new short[12];
      for (int i = 0; i<10; i++) {
        // Dividing the fixed-point longitude by 30 and keeping the integer degrees gives the sign
        // index 0 to 11. For example, 95 degrees gives 3.
        final int s = (int)(AstroloPhone.lons1[i]/30>>32);
        counter[s]++;
        // Each short packs two counts: the low byte counts bodies per sign, and the high byte of
        // entries 0 to 3 and 4 to 6 counts elements (s%4) and modalities (s%3). For example, s=5
        // adds 1 to counter[5] and 256 to counter[1] and counter[6]. With only ten bodies, no byte
        // overflows.
        counter[s%4] += 256;
        counter[(s%3)+4] += 256;
        }
      // The loop also hides all twelve glyphs, since this page shows text rows only.
      for (int i = 0; i<12; i++) { glyphs[i].setEnabled(false); if (i!=0) buffer.append('\n'); buffer.append(PlanetPositions.signNames[i]); buffer.append(": "); buffer.append(counter[i]&0xff); }
      final char[] ca2 = new char[buffer.length()];
      buffer.getChars(0, buffer.length(), ca2, 0);
      buffer.delete(0, buffer.length());
      rows[3].setText(ca2);
      rows[3].setEnabled(true);
      // Additional info: Elements.
      for (int i = 0; i<4; i++) { if (i!=0) buffer.append('\n'); buffer.append(PlanetPositions.elementNames[i]); buffer.append(": "); buffer.append((counter[i]>>8)&0xff); }
      final char[] ca3 = new char[buffer.length()];
      buffer.getChars(0, buffer.length(), ca3, 0);
      buffer.delete(0, buffer.length());
      rows[5].setText(ca3);
      rows[5].setEnabled(true);
      // Additional info: Modalities.
      for (int i = 0; i<3; i++) { if (i!=0) buffer.append('\n'); buffer.append(PlanetPositions.modalityNames[i]); buffer.append(": "); buffer.append((counter[i+4]>>8)&0xff); }
      final char[] ca4 = new char[buffer.length()];
      buffer.getChars(0, buffer.length(), ca4, 0);
      buffer.delete(0, buffer.length());
      rows[7].setText(ca4);
      rows[7].setEnabled(true);
      
      rows[8].setEnabled(false);
      rows[9].setEnabled(false);
      rows[10].setEnabled(false);
      rows[11].setEnabled(false);
      separator.setEnabled(false);
      break;
      }
    // When the previous render was slow and this one finished in under a second, it waits out the
    // rest of the second before clearing the flag. For example, t1=300 waits 700 ms. A slow render
    // that is not already in slow mode just sets the flag for the next call.
    final long t1 = System.currentTimeMillis()-t;
    if (slow) {
      if (t1<1000L) {
        synchronized(this) { try {this.wait(1000-t1);} catch(final Exception ex){}; }
        slow = false;
      }
    } else {
      if (t1>=1000) slow = true;
    }
    // Repaints only when this screen is the visible panel.
    if (MainCanvas.getCurrentPanel()==this) canvas.repaint();
    System.gc();
  }
  
  /** Sets [[currentPage]] to 1 and the page count, then calls [[render]]. */
  public final void activate() {
    // The page count matches the mapping in render(): 6 pages with minor aspects, otherwise 5.
    pager.setPageAndCount(1, AstroloPhone.useMinorAspects?6:5);
    render();
    super.activate();
  }
  
  /** Formats aspect data. */
  private char[] aspectsText(final int type) {
    // Tests each unordered pair of bodies 0 to 11 (66 pairs) against the orb for this aspect type.
    // Each hit adds a line "A - B" ending in a newline. When nothing matches, the result is the
    // "None" text, which also ends in a newline.
    boolean found = false;
    final long orb = AstroloPhone.getOrb(type);
    for (int i=0; i<12; i++) {
      for (int j=i+1; j<12; j++)
        if (PlanetPositions.isAspect(AstroloPhone.lons1[i], AstroloPhone.lons1[j], type, orb)) {
          found = true;
          buffer.append(PlanetPositions.bodyNames[i]); buffer.append(labelParts[6]); buffer.append(PlanetPositions.bodyNames[j]);
          buffer.append('\n');
          }
      }
    if (!found) buffer.append(labelParts[7]);
    final char[] ca = new char[buffer.length()];
    buffer.getChars(0, buffer.length(), ca, 0);
    buffer.delete(0, buffer.length());
    return ca;
    }
  
  // UI stuff.
  
  public final void show() {
    // show() and hide() are a pair: whatever is added here must be removed there, including the
    // listener.
    canvas.addCommand(NAM_Midlet.c_ok);
    canvas.addCommand(NAM_Midlet.c_hlp);
    canvas.setCommandListener(this);
    }
  
  public final void hide() {
    canvas.removeCommand(NAM_Midlet.c_ok);
    canvas.removeCommand(NAM_Midlet.c_hlp);
    canvas.setCommandListener(null);
  }
  
  /**
   * The whole current page is rebuilt every time any item reports focus.
   */
  public final void onItemFocused(final UiItem item) {
    render();
    }
  
  public final void commandAction(final Command c, final Displayable d) {
    // Help shows the hint text. Any other command reports back to the midlet with code 0.
    if (c==NAM_Midlet.c_hlp) NAM_Midlet.msger.showWarning(this, helpTitle, hintText);
    else midlet.screenCallback(this, 0);
    }
  
  }
