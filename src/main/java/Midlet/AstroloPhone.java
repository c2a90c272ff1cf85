/*
 * Runs an astrology birth-chart app on top of the base MIDlet lifecycle. init builds each screen,
 * one progress step apiece, and copies the saved settings and the first profile into static
 * fields. initOver links place search and computes the first chart. After that, screenCallback
 * takes each screen's result, recomputes positions only when the inputs have changed, and returns
 * to the main menu. Profile inputs, settings and the computed position arrays live in public
 * static fields so other screens can read them. updateCharts is the only place that writes
 * lons1/house1 and lons2/house2.
 */
package Midlet;

import TALRODEX.NAM_Midlet;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.MainCanvas;
import unnamed.SourceSelectScreen;
import unnamed.PlanetPositions;
import unnamed.ProfileScreen;
import unnamed.ChartDataScreen;
import unnamed.ChartScreen;
import unnamed.InterpretationScreen;
import unnamed.SettingsScreen;
import unnamed.ItemList;
import unnamed.MainMenu;
import unnamed.AspectCompareScreen;

public class AstroloPhone extends NAM_Midlet{
	private MainMenu mainMenu;
	private SettingsScreen settingsScreen;
	private ProfileScreen birthDataScreen;
	private ChartDataScreen chartDataScreen;
	private ChartScreen chartScreen;
	private InterpretationScreen interpretationScreen;
	private AspectCompareScreen synastryScreen;
	private SourceSelectScreen sourceScreen;
	
	public static Image icons;
	 
	 /**
	  * Set to 0 by menu action 0 and to 1 by action 4; screenCallback uses it to decide whether a
	  * profile-screen result updates the single chart or the comparison.
	  */
	 public static byte mode; //1 = synastry
	 public static byte houseSyst;
	 /**
	  * getOrb reads slot 0 from bits 20-23, down to slot 5 and above from bits 0-3.
	  */
	 public static int orbs; // six 4-bit orb values
	 public static int prof1, prof2;
	 public static long dob1, dob2;
	 /**
	  * Allocated in preInit with 15 and 12 entries and filled in place by PlanetPositions.compute;
	  * the 1 arrays belong to the first profile and the 2 arrays to the comparison profile.
	  */
	 public static long[] lons1, lons2, house1, house2;
	 public static int lon1, lon2, lat1, lat2;
	 public static char[] name1, name2;
	 public static int PEN_RED;
	 public static int PEN_YELLOW;
	 public static int PEN_BLUE;
	 public static int PEN_CYAN;
	 public static int PEN_GREEN;
	 public static int PEN_PINK;
	 
	 public static boolean useMinorAspects;
	 public static final char[] working = new char[] {'W', 'o', 'r', 'k', 'i', 'n', 'g', '.', '\n', 'P', 'l', 'e', 'a', 's', 'e', ' ', 'w', 'a', 'i', 't', '.'};

	public AstroloPhone()
	{
		super();
        // These values replace the base-class colour defaults; init overwrites them again on a
        // monochrome display.
        DEF_PEN = 0xDDEEFF; //14544639
        DEF_PEN1 = 0xBBDDEE; //12312046
        DEF_PEN2 = 0xA6A8F9; //10922233
        DEF_PEN3 = 0x445566; //4478310
        DEF_PAPER = 0x4040; //16448
        DEF_HLPAPER = 0x40C040; //4243520
        DEF_HLPEN = 0xDDEEFF; //14544639
        DEF_HLPEN1 = 0xDDEEFF; //14544639
        PEN_RED = 0xFF4040; //16728128
        PEN_YELLOW = 0xFFFF40; //16777024;
        PEN_BLUE = 0x4040FF; //4210943;
        PEN_CYAN = 0x40FFFF; //4259839;
        PEN_GREEN = 0x40FF40; //4259648;
        PEN_PINK = 0xFF40FF; //16728319;
	}
	
	public void buildAboutText(){
        StringBuffer sb = new StringBuffer(500);
        sb.append(appName); sb.append(' '); sb.append(appVersion); sb.append('\n');
        sb.append("\u00A9 appmaker.example");
        sb.append("\n\nAstrolophone is moblie phone software for generating Astrology birth charts.");
        sb.append("\n\nFor more information, please visit "); sb.append(infoUrl);
        sb.append("\n\n Distributed by "); sb.append(vendorName);
        if (vendorUrl != null) { sb.append("\n("); sb.append(vendorUrl); sb.append(")\n"); }

        // The text is copied into a char array sized to fit; the buffer is then cleared and
        // dropped before asking for garbage collection.
        aboutText = new char[sb.length()];
        sb.getChars(0, sb.length(), aboutText, 0);
        sb.delete(0, sb.length()); sb = null;
        System.gc();
	}
	
	public short preInit(){
		// The arrays must exist before initOver's first updateCharts, which writes into them
		// rather than allocating.
		lons1 = new long[15]; lons2 = new long[15];
		house1 = new long[12]; house2 = new long[12];
		
        appCode = "NAM9854";
        // 9 equals the stepProgress calls made in init, so keep the two in step when adding
        // loading steps.
        return 9;
	}
	
	public void init(){
		if (!MainCanvas.colorDisplay){
			// On a monochrome display the plain pens become 0 and the paper, highlight pens and
			// coloured pens become 0xFFFFFF.
			DEF_HLPAPER = DEF_PEN3 = DEF_PEN2 = DEF_PEN1 = DEF_PEN = 0;
			PEN_PINK = PEN_GREEN = PEN_CYAN = PEN_BLUE = PEN_YELLOW = PEN_RED = DEF_HLPEN1 = DEF_HLPEN = DEF_PAPER = 0xFFFFFF;
		}
		mainMenu = new MainMenu();
		loadingScreen.stepProgress();
		settingsScreen = new SettingsScreen();
		// Settings are read before any chart is computed, so the first updateCharts in initOver
		// uses the stored house system and orbs.
		houseSyst = settingsScreen.getHouseSystem();
		orbs = settingsScreen.getOrbValue();
		useMinorAspects = settingsScreen.isMinorAspectsEnabled();
		loadingScreen.stepProgress();
		birthDataScreen = new ProfileScreen();
		loadingScreen.stepProgress();
		// prof1 is always read with getIndex(true) and prof2 with getIndex(false).
		prof1 = ProfileScreen.getIndex(true);
		lon1 = ProfileScreen.getLongitudeValue();
		lat1 = ProfileScreen.getLatitudeValue();
		dob1 = ProfileScreen.getTimeMillis(false);
		name1 = ProfileScreen.getProfileName(true);
		loadingScreen.stepProgress();
		// A missing or unreadable icon resource leaves icons null instead of stopping init.
		try{icons = Image.createImage("/res/symbols.png");}catch(IOException e){icons = null;}
		chartScreen = new ChartScreen();
		loadingScreen.stepProgress();
		chartDataScreen = new ChartDataScreen();
		loadingScreen.stepProgress();
		interpretationScreen = new InterpretationScreen();
		loadingScreen.stepProgress();
		synastryScreen = new AspectCompareScreen();
		loadingScreen.stepProgress();
		sourceScreen = new SourceSelectScreen();
		loadingScreen.stepProgress();
	}
	
	public void initOver(){
		SourceSelectScreen.setListener( birthDataScreen );
		// Without a place source, sourceScreen becomes null, so the sourceScreen check in
		// screenCallback can no longer match.
		if (sourceScreen.placeSearchAvailable) ProfileScreen.setPlaceSearch( sourceScreen );
		else {
			sourceScreen.clearItems();
			sourceScreen = null;
		}
		// The first chart is computed here rather than in init, after place search has been wired
		// to the profile screen.
		updateCharts(true, true);
		// On first run the base class shows the About box next, so the menu is not activated here.
		if (!isFirstRun) mainMenu.activate();
	}
	
	public void screenCallback(ItemList screen, int action){
		// The source screen always hands control back to the profile screen, whatever the action.
		if (screen == sourceScreen){
			birthDataScreen.activate();
			return;
		}
		if (screen == mainMenu){
			switch (action)
			{
				case 1:
					// For profile index 0 the time is reread with getTimeMillis(true) and the
					// chart recomputed each time a view opens; any other profile reuses the chart
					// already computed.
					if (prof1 == 0)
					{
						dob1 = ProfileScreen.getTimeMillis(true);
						updateCharts(true, true);
						chartScreen.startRender();
					}
					chartScreen.activate();
					return;
				case 2:
					if (prof1 == 0)
					{
						dob1 = ProfileScreen.getTimeMillis(true);
						updateCharts(true, true);
					}
					chartDataScreen.activate();
					return;
				case 3:
					if (prof1 == 0)
					{
						dob1 = ProfileScreen.getTimeMillis(true);
						updateCharts(true, true);
					}
					interpretationScreen.activate();
					return;
				case 4:
					// The comparison flow starts by reopening the profile screen in mode 1; its
					// result comes back through the birthDataScreen branch below.
					mode = 1;
					birthDataScreen.setMode((byte) 1);
					return;
				case 5:
					settingsScreen.activate();
					return;
				case 6:
					destroyApp(true);
					return;
				// Unknown actions fall here too and open the profile screen on the current profile
				// in mode 0.
				case 0:
				default:
					mode = 0;
					birthDataScreen.selectProfile( (short) prof1);
					birthDataScreen.setMode((byte) 0);
					return;
			}
		}
		if (screen == settingsScreen && action == 0){
			byte h = settingsScreen.getHouseSystem();
			orbs = settingsScreen.getOrbValue();
			useMinorAspects = settingsScreen.isMinorAspectsEnabled();
			// Only a house-system change alters the computed positions. Orb or minor-aspect
			// changes just redraw the chart and reset the interpretation.
			if (h != houseSyst)
			{
				houseSyst = h;
				if (prof1 == 0) dob1 = ProfileScreen.getTimeMillis(true);
				updateCharts(true, true);
			}
			else
			{
				chartScreen.startRender();
				interpretationScreen.reset();
			}
		}
		if (screen == birthDataScreen){
			int n = ProfileScreen.getIndex(true), p, lo, la;
			long t;
			ProfileScreen.allowCancel();
			if (mode == 0)
			{
				if (action == 0)
				{
					lo = ProfileScreen.getLongitudeValue();
					la = ProfileScreen.getLatitudeValue();
					t = ProfileScreen.getTimeMillis(false);
					name1 = ProfileScreen.getProfileName(true);
					// For profile 0 a changed time alone does not force a recompute. For example,
					// n = 0 with the same place and a new t leaves dob1 and the chart as they
					// were.
					if (n != prof1 || lo != lon1 || la != lat1 || (t != dob1 && n != 0))
					{
						prof1 = n;
						lon1 = lo;
						lat1 = la;
						dob1 = t;
						updateCharts(true, true);
					}
				}
				else prof1 = n;
			}
			else
			{
				// In comparison mode the first chart is refreshed first when it is profile 0, then
				// the second profile's inputs are compared with the cached ones.
				prof1 = n;
				if (action == 0)
				{
					if (prof1 == 0)
					{
						dob1 = ProfileScreen.getTimeMillis(true);
						updateCharts(true, true);
					}
					p = ProfileScreen.getIndex(false);
					lo = ProfileScreen.getLongitudeValue();
					la = ProfileScreen.getLatitudeValue();
					t = ProfileScreen.getTimeMillis(false);
					name2 = ProfileScreen.getProfileName(false);
					if (p == prof2 && lo == lon2 && la == lat2 && t == dob2)
					{
						// The inputs are unchanged, so the existing comparison is reopened at page
						// 1 without recomputing.
						synastryScreen.showPage(1);
						synastryScreen.activate();
						return;
					}
					else
					{
						prof2 = p;
						lon2 = lo;
						lat2 = la;
						dob2 = t;
						// Only the second chart is recomputed here; buildComparison must follow
						// because the comparison depends on the new lons2/house2.
						updateCharts(false, true);
						synastryScreen.buildComparison();
						synastryScreen.activate();
						return;
					}
				}
			}
		}
		// Every path that did not return, including settings and mode-0 profile results, ends back
		// at the main menu.
		mainMenu.activate();
	}
	
	 // picks the 4-bit orb value for the given slot, returned in fixed point
	 public static final long getOrb(int ob)
	 {
		 int y = 0;
		 switch(ob)
		 {
			 case 0: y = orbs >> 20; break;
			 case 1: y = orbs >> 16; break;
			 case 2: y = orbs >> 12; break;
			 case 3: y = orbs >> 8; break;
			 case 4: y = orbs >> 4; break;
			 default: y = orbs;
		 }
		 // Keeps the low four bits and moves them into the upper 32 bits. For example, with orbs =
		 // 0x123456, slot 2 gives 0x123 & 0xF = 3, returned as 3L << 32.
		 return ((long)(y & 0xF)) << 32;
	 }
	
	private final void updateCharts(boolean primary, boolean external)
	{
		// A primary recompute also restarts chart rendering and resets the interpretation. The
		// secondary path touches neither screen and leaves the comparison to its caller.
		if (primary)
		{
			PlanetPositions.compute(null, dob1, lon1, lat1, houseSyst, lons1, house1, external);
			chartScreen.startRender();
			interpretationScreen.reset();
		}
		else PlanetPositions.compute(null, dob2, lon2, lat2, houseSyst, lons2, house2, external);
	}
}
