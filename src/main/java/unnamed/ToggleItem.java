/*
 * A check box, or a round option when radio is set, with a wrapped label. Pressing FIRE on the
 * enabled, focused item flips checked and tells the owner through onItemFocused.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends UiItem {
	public boolean checked;
	
	public boolean radio=false;
	
	public ToggleItem(final char [] text) {
		active =true; checked=true;
    this.text = text; itemCount = 0;
    type = 7;
    // Wraps the text to the content width minus the 8-pixel mark.
    textMetrics = MainCanvas.wrapText(this.text, NAM_Midlet.DEF_FONT, MainCanvas.contentWidth-8, 0, this.text.length);
   	height = NAM_Midlet.DEF_FONT.getHeight()*textMetrics[3]+padding;
    width = textMetrics[5]+NAM_Midlet.DEF_FONT.charWidth(' ')+8;
	} 
	

	public final void paint(final Graphics g, int y, int x) {
		// Offset that centres the 8-pixel mark vertically on the font height.
		final int offset = (NAM_Midlet.DEF_FONT.getHeight()-8)>>1; //centred
	if(radio){
    g.drawArc(x, y+offset, 8, 8, 0, 360);
		if(checked) g.fillArc(x, y+offset, 8, 8, 0, 360);
	}
	else{
    g.drawRect(x, y+offset, 8, 8);
		if(checked) {
		  // A checked box is drawn as an X across the square.
		  g.drawLine(x, y+offset, x+8, y+8+offset);
		  g.drawLine(x+8, y+offset, x, y+8+offset);
		}
	}
  
    MainCanvas.drawWrappedText(g, (byte)0,
      x+NAM_Midlet.DEF_FONT.charWidth(' ')+8, y,  this.text, 
      this.textMetrics,0);
	} //paint
	
	public final boolean handleKey(int keyCode, final int gameAction){
    if(!enabled || !focused || gameAction != Canvas.FIRE) return false;
    checked = !checked;
    if(owner != null) owner.onItemFocused(this);
    return true;
  } //handleKey

} //ToggleItem
