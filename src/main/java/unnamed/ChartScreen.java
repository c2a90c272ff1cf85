/*
 * Shows a round chart, drawn off-screen into a square image, under a caption line. activate either
 * shows a finished chart or puts up a working message and starts a background thread. run calls
 * drawChart, sets the caption to the name, and calls activate again if a display is still waiting.
 * drawChart paints the background, axis ticks, sign icons, house cusps, a mark and aspect lines
 * for each longitude, then two rings, using 32.32 fixed-point sine and cosine. renderThread is
 * shared state: an older render stops at its next check once startRender replaces it.
 */
package unnamed;

import Midlet.AstroloPhone;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChartScreen extends ItemList implements CommandListener, Runnable {
	/**
	 * drawn is true only after a full drawChart pass. rendering is read and written under the lock
	 * in activate and run. repaintPending tells run to call activate once drawing ends, and hide
	 * clears it.
	 */
	private boolean drawn, rendering, repaintPending = false;
	private Image chartImage;
	private Thread renderThread;
	private int center, radius, chartSize;
	private TextItem helpLabel;
	private ImageItem chartItem;
	private final static char[] C_FOR;

	static {
		// help title and text, built but not used
		final char[][] help = {
		  { 'C','h','a','r','t',' ','h','e','l','p' },
		  "The planet positions are marked  on the outside of the chart by their symbol and a small line. The House cusps are marked by longer lines around the outside of the chart. Within the chart are the aspects, with major ones a solid line, and minor ones a dotted line. The colouring is:\nBlue = Conjunct and QuincunxRed = Opposed and Semi-square\nGreen = Trine and Sesquiquadrate\nYellow = Square and Semi-sextile\nCyan = Sextile and Quintile\nPink = Biquintile"
		  .toCharArray() };
		C_FOR = new char[] { 'C','h','a','r','t',' ','f','o','r',' ' };
	}

	public ChartScreen () {
		drawn = rendering = false;
		chartImage = null;
		addItem( helpLabel = new TextItem( C_FOR, true ) );
		// make the size an odd number
		int s = MainCanvas.contentWidth - NAM_Midlet.DEF_FONT.getHeight();
		if (( s & 1 ) == 0) s++;
		chartImage = Image.createImage( s, s );
		addItem( chartItem = new ImageItem( chartImage, false ) );
	}

	public final void activate () {
		if (drawn) { // chart already drawn
			super.activate();
		}
		else {
			// need to wait until chart is ready to display
			NAM_Midlet.msger.showDetails( this, null, AstroloPhone.working,
			  null, false );
			// This is set after startRender, which clears the flag, so that run calls activate
			// again once the chart is finished. The lock keeps run from finishing in between.
			synchronized (this) {
				if (!rendering) startRender();
				repaintPending = true;
			}
		}
	}

	public final void show () {
		canvas.addCommand( NAM_Midlet.c_ok );
		canvas.setCommandListener( this );
	}

	public final void hide () {
		repaintPending = false; // drawing will still complete
		canvas.removeCommand( NAM_Midlet.c_ok );
		canvas.setCommandListener( null );
	}

	public final void commandAction ( Command c, Displayable d ) {
		midlet.screenCallback( this, 0 );
	}

	public final void startRender () {
		rendering = true;
		repaintPending = false;
		( renderThread = new Thread( this ) ).start(); // draw asynchronously
	}

	public final void run () {
		// Only the thread stored by the latest startRender draws. A stale thread returns at once
		// here, and drawChart repeats this check so a replaced render stops partway with drawn
		// still false.
		if (renderThread != Thread.currentThread()) return;
		drawChart();
		StringBuffer txt = new StringBuffer( 50 );
		txt.append( C_FOR );
		txt.append( AstroloPhone.name1 );
		helpLabel.setText( txt.toString().toCharArray() );
		synchronized (this) { rendering = false; }
		// drawn is now true, so this activate call goes straight to super.activate.
		if (repaintPending) activate();
		// draw complete, but if activated need to paint it
	}

	private void drawChart () {
		drawn = false;
		if (chartImage == null) return;
		center = chartImage.getWidth() >> 1;
		chartSize = chartImage.getWidth();
		Graphics g = chartImage.getGraphics();
		g.setColor( NAM_Midlet.DEF_PAPER );
		g.fillRect( 0, 0, chartSize, chartSize );
		// With center 60, radius is 34 and uRadius is 22. The axis and 30-degree ticks then run 12
		// px inward from the outer circle.
		radius = (center - 26);
		final int uRadius = radius - 12;
		g.setColor( NAM_Midlet.DEF_PEN2 );
		g.drawLine ( center, center + uRadius, center, center + radius ); // vertical
		g.drawLine ( center, center - uRadius, center, center - radius );
		g.drawLine ( center + uRadius, center, center + radius, center ); // horizontal
		g.drawLine ( center - uRadius, center, center - radius, center );
		final int cos30u = (int)(( 3719550786L *  uRadius ) >> 32), // uRadius*cos( 30 )
		 sin30u = (int)(( 2147483648L *  uRadius ) >> 32);
		final int cos30o = (int)(( 3719550786L *    radius  ) >> 32), // radius*cos( 30 )
		 sin30o = (int)(( 2147483648L *    radius  ) >> 32);
		g.drawLine(center + sin30u, center - cos30u, center + sin30o, center - cos30o); // NNE
		g.drawLine ( center + cos30u, center - sin30u, center + cos30o, center - sin30o ); // ENE
		g.drawLine ( center + cos30u, center + sin30u, center + cos30o, center + sin30o ); // ESE
		g.drawLine ( center + sin30u, center + cos30u, center + sin30o, center + cos30o ); // SSE
		g.drawLine(center - sin30u, center + cos30u, center - sin30o, center + cos30o); // SSW
		g.drawLine(center - cos30u, center + sin30u, center - cos30o, center + sin30o); // WSW
		g.drawLine(center - cos30u, center - sin30u, center - cos30o, center - sin30o); // WNW
		g.drawLine(center - sin30u, center - cos30u, center - sin30o, center - cos30o); // NNW
		if (AstroloPhone.icons != null) { // have the icons been loaded?
			drawIcons( g );
			// A replaced render stops here and leaves the image part drawn.
			if (renderThread != Thread.currentThread()) return;
        }
		drawHouseCusps( g );
		if (renderThread != Thread.currentThread()) return;
		// pRadius is 4 px and posRadius 12 px outside radius, so longitude marks and icons sit
		// outside the outer ring. aRadius is 16 px inside it, where aspect lines end.
		int pRadius = center - 22, posRadius = center - 14, aRadius = center - 42;
		g.setColor(NAM_Midlet.DEF_PEN1);
		for (int l = 0; l < 12; l++) {
			if ( l == 10 ) {
				posRadius += 10;
				pRadius += 10;
				g.setColor(AstroloPhone.PEN_RED);
			}
			// 74961320 = pi/180 in 32.32 fixed point
			FixedMath.sinCos ( FixedMath.multiply( AstroloPhone.lons1[l], 74961320L ) );
			final long cos = FixedMath.cosValue,
			 sin = FixedMath.sinValue;
			// The cosine moves x to the left and the sine moves y down, so longitude 0 points left
			// and 90 points straight down.
			final int cosP  = (int)(( cos *  pRadius ) >> 32),
			 cosF  = (int)(( cos *   radius  ) >> 32),
			 sinP  = (int)(( sin *  pRadius ) >> 32),
			 sinF  = (int)(( sin *   radius  ) >> 32);
			g.setClip( 0, 0, chartSize, chartSize );
			g.drawLine( center - cosP, center + sinP, center - cosF, center + sinF );
			if ( l > 9 ) g.drawLine(center + cosP, center - sinP, center + cosF, center - sinF);
			// Only the planets, entries 0 to 9, start aspect lines, but each may pair with any later
			// entry up to 11, so every pair with a planet is tested once.
			if ( l < 10 ) { // draw aspect lines for planets
				final int cosA = (int)(( cos *  aRadius ) >> 32),
				 sinA = (int)(( sin *  aRadius ) >> 32);
				int i = AstroloPhone.useMinorAspects ? 10 : 4;
				// Minor aspects are only tried when useMinorAspects is set. Counting down draws
				// the dotted minor lines first so the solid major lines are painted over them.
				for ( ; i >= 0; i-- ) { // major aspects last,
					final long p = setAspectPen( i, g );
					for ( int l2 = l + 1; l2 < 12; l2++ ) {
						if (renderThread != Thread.currentThread()) return;
						// p is the orb from setAspectPen for aspect i, passed on to isAspect for
						// this pair of longitudes.
						if (!PlanetPositions.isAspect( AstroloPhone.lons1[l], AstroloPhone.lons1[l2], i, p ))
							continue;
						FixedMath.sinCos ( FixedMath.multiply( AstroloPhone.lons1[l2], 74961320L ) );
						final int cosA2 = (int)(( FixedMath.cosValue *  aRadius ) >> 32),
						 sinA2 = (int)(( FixedMath.sinValue *  aRadius ) >> 32);
						g.drawLine( center - cosA, center + sinA, center - cosA2, center + sinA2 );
					}
				}
				// setAspectPen may leave the stroke dotted and the colour changed, so both are
				// reset before the icon and later drawing.
				g.setStrokeStyle( Graphics.SOLID );
				g.setColor(NAM_Midlet.DEF_PEN1);
			}
			// draw the icons only if loaded
			final int cosZ = (int)(( cos *  posRadius ) >> 32),
			 sinZ = (int)(( sin *  posRadius ) >> 32);
			// The icons image holds 8-px cells. Shifting it left by l*8 and up by 8 under an 8x8
			// clip shows only cell l of the second row, centred on the mark position.
			g.setClip( center - (cosZ + 4), center + (sinZ - 4), 8, 8 );
			if (AstroloPhone.icons != null) g.drawImage(AstroloPhone.icons, center - (cosZ + 4) - l*8, center + (sinZ - 8 - 4),
			  Graphics.LEFT | Graphics.TOP );
		}
		g.setColor(NAM_Midlet.DEF_PEN2);
		final int r = radius - 12;
		g.setClip( 0, 0, chartSize, chartSize ); // reset clip after icon drawing
		g.drawArc( center - ( r - 1 ), center - ( r - 1 ), (( r << 1 ) - 1), (( r << 1 ) - 1), 0, 360 );
		g.drawArc( center - radius, center - radius, ( radius << 1 ), ( radius << 1 ), 0, 360 );
		drawn = true;
		// The image is always finished, but the canvas is only repainted when this panel is the
		// one on screen.
		if (MainCanvas.getCurrentPanel() == this) { // is it being displayed?
			canvas.repaint();
			canvas.serviceRepaints(); // ensure immediately plotted
		}
		System.gc();
	}

	private static long setAspectPen ( final int aspect, final Graphics g ) {
		// Aspects 0-4 each read their own 4-bit field of orbs (bits 20-23 for aspect 0 down to
		// bits 4-7 for aspect 4). Every minor aspect shares bits 0-3.
		int orb = 0, pen = NAM_Midlet.DEF_PEN;
		switch ( aspect ) {
		case 0:
			pen = AstroloPhone.PEN_BLUE; // conjunct
			orb = AstroloPhone.orbs >> 20;
			break;
		case 1:
			pen = AstroloPhone.PEN_RED; // opposed
			orb = AstroloPhone.orbs >> 16;
			break;
		case 2:
			pen = AstroloPhone.PEN_GREEN; // trine
			orb = AstroloPhone.orbs >> 12;
			break;
		case 3:
			pen = AstroloPhone.PEN_YELLOW; // square
			orb = AstroloPhone.orbs >> 8;
			break;
		case 4:
			pen = AstroloPhone.PEN_CYAN; // sextile
			orb = AstroloPhone.orbs >> 4;
			break;
		case 5:
			pen = AstroloPhone.PEN_BLUE; // quincunx
			break;
		case 6:
			pen = AstroloPhone.PEN_RED; // semi-square
			break;
		case 7:
			pen = AstroloPhone.PEN_GREEN; // sesquiquadrate
			break;
		case 8:
			pen = AstroloPhone.PEN_YELLOW; // semi-sextile
			break;
		case 9:
			pen = AstroloPhone.PEN_CYAN; // quintile
			break;
		case 10:
			pen = AstroloPhone.PEN_PINK; // biquintile
			break;
		}
		if (aspect < 5) g.setStrokeStyle( Graphics.SOLID );
		else {
			g.setStrokeStyle( Graphics.DOTTED );
			orb = AstroloPhone.orbs;
		}
		g.setColor(pen);
		// The result is the 4-bit field as a 32.32 fixed-point whole number. For example, aspect 2
		// with 8 in bits 12-15 gives (orbs >> 12) & 0xf = 8, returned as 8L << 32.
		return (long)( orb & 0xf ) << 32;
	}

	/**
	 * Draws the twelve icons from the first row of the icons cells at fixed 30-degree places
	 * around the chart. Each is chosen by shifting the image left by a multiple of 8 under an 8x8
	 * clip.
	 */
	private void drawIcons ( final Graphics g ) {
		// icons in the top half of chart
		final int iconRadius = radius - 6; // leave some space
		// cos( 15 ) and sin( 15 ) in 32.32 fixed point
		final int dy = (int)(( 4148619834L * iconRadius ) >> 32),
		 dx = (int)(( 1111619334L * iconRadius ) >> 32);
		g.setClip( center + (dx - 4), center - (dy + 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center + (dx - 4) - 64, center - (dy + 4),
		  Graphics.LEFT | Graphics.TOP );
		g.setClip( center + (dy - 4), center - (dx + 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center + (dy - 4) - 48, center - (dx + 4),
		  Graphics.LEFT | Graphics.TOP );
		g.setClip( center - (dx + 4), center - (dy + 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center - (dx + 4) - 72, center - (dy + 4),
		  Graphics.LEFT | Graphics.TOP );
		g.setClip( center - (dy + 4), center - (dx + 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center - (dy + 4) - 88, center - (dx + 4),
		  Graphics.LEFT | Graphics.TOP );
		// icons in the bottom half of chart
		g.setClip( center + (dx - 4), center + (dy - 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center + (dx - 4) - 24, center + (dy - 4),
		  Graphics.LEFT | Graphics.TOP );
		g.setClip( center - (dx + 4), center + (dy - 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center - (dx + 4) - 16, center + (dy - 4),
		  Graphics.LEFT | Graphics.TOP );
		g.setClip( center - (dy + 4), center + (dx - 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center - (dy + 4), center + (dx - 4),
		  Graphics.LEFT | Graphics.TOP );
		g.setClip( center + (dy - 4), center + (dx - 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center + (dy - 4) - 40, center + (dx - 4),
		  Graphics.LEFT | Graphics.TOP );
		// icons on the 45 degree diagonals
		final int diag = (int)(( 3037000499L * iconRadius ) >> 32); // cos( 45 )
		g.setClip( center + (diag - 4), center + (diag - 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center + (diag - 4) - 32, center + (diag - 4),
		  Graphics.LEFT | Graphics.TOP );
		g.setClip( center - (diag + 4), center + (diag - 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center - (diag + 4) - 8, center + (diag - 4),
		  Graphics.LEFT | Graphics.TOP );
		// This icon's clip and image are placed 1 px right and 1 px higher than the matching (diag
		// ± 4) pattern used by the other three diagonal icons.
		g.setClip( center + (diag - 3), center - (diag + 5), 8, 8 );
		g.drawImage(AstroloPhone.icons, center + (diag - 3) - 56, center - (diag + 5),
		  Graphics.LEFT | Graphics.TOP );
		g.setClip( center - (diag + 4), center - (diag + 4), 8, 8 );
		g.drawImage(AstroloPhone.icons, center - (diag + 4) - 80, center - (diag + 4),
		  Graphics.LEFT | Graphics.TOP );
	}

	private void drawHouseCusps ( final Graphics g ) {
		// Cusp ticks run from cuspRadius, 12 px outside the outer circle, in to radius, and are
		// drawn in red.
		final int cuspRadius = center - 14;
		g.setColor(AstroloPhone.PEN_RED);
		g.setClip( 0, 0, chartSize, chartSize );
		// Indices run down from 11. The decrements inside the loop mean house1[0] and house1[6]
		// are never drawn, and one index may be skipped by the second test.
		for ( int l = 11; l > 0; l-- ) {
			if ( l == 6 ) l--; // skip cusp 6
			if ( AstroloPhone.house1[9] == AstroloPhone.lons1[11] &&
			  ( l == 9 || l == 3 ) ) l--; // skip cusps 9 and 3 when cusp 9 matches lons1[11]
			FixedMath.sinCos ( FixedMath.multiply( AstroloPhone.house1[l], 74961320L ) );
			final int cosC = (int)(( FixedMath.cosValue *  cuspRadius ) >> 32),
			 cosJ = (int)(( FixedMath.cosValue *  radius  ) >> 32),
			 sinC = (int)(( FixedMath.sinValue *  cuspRadius ) >> 32),
			 sinJ = (int)(( FixedMath.sinValue *  radius  ) >> 32);
			g.drawLine ( center - cosC, center + sinC, center - cosJ, center + sinJ );
		}
	}
}
