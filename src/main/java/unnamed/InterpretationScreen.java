/*
 * Shows astrology interpretation text for one of ten bodies on three pages (sign, house, aspects),
 * picked through a planet list and a page selector. Text comes from paired jar resources: an index
 * file of unsigned 16-bit end offsets and a text file of one-byte characters. run loads the
 * indexes and, when memory allows, the whole text files. When they are not loaded, each index is
 * loaded only while an entry is built, and the text is streamed from the jar. Built entries stay
 * in the static textCache until reset or clearItems clears it, so returning to a built entry skips
 * the resource reads.
 */
package unnamed;

import Midlet.AstroloPhone;

import TALRODEX.NAM_Midlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InterpretationScreen extends ItemList 
  implements CommandListener,Runnable {
 //handles menu items:
 //  planet of interpretation (displays in label)
 //  interpretations: sign, house, aspects
 //** must avoid excessive memory use.

 private static char [] unregisteredNote =
"The unregistered version of this application will only show the interpretation for the Sun and The Moon.".toCharArray();
 
 public static final char [] helpText = (
                                      "Use 'up' and 'down' to scroll the page, and to highlight the 'planet' or 'page'. To change 'page' or 'planet', use 'left' and 'right' when the one that you wish to change is highlighted.").toCharArray();
 public static final char [] helpTitle = {'I','n','t','e','r','p','r','e','t','i','o','n',' ','h','e','l','p'}; 
 
 //notes prefixed to the sign text of Uranus, Neptune and Pluto:
 private static final char [][] planetNotes = 
                                   {"Uranus takes about 7 years to move thorough each sign, so a fairly large group of people will share many of the same fundamental characteristics. Its influence can be thought of as slight and general in a chart.\n\n".toCharArray(),
                                    "Neptune was descovered in 1846 and takes about 14 years to move through each sign, with a 165 year orbit around the Sun. Because of this, its influence in Astrology can be thought of as fairly vague and general, with its true influence subject to differing opinions. It is one of the planets that is said to have more of an influence on 'generations' of people.\n\n".toCharArray(),
                                    "Pluto was descovered in 1930 and has an orbital period of 249 years. Because of this, its influence in Astrology can be thought of as fairly vague, general and subtle; with its true influence subject to much differing opinion. It is one of the planets that is said to influence 'generations' of people.\n\n".toCharArray() 
   };                   
 
 //the title of pages:
 private static final char [][] labels = {{'I','n','t','e','r','p','r','e','t','a','i','o','n',' ','f','o','r',' '},{'S','i','g','n'},{'H','o','u','s','e'},{'A','s','p','e','c','t','s'},{'E','r','r','o','r',' ','r','e','a','d','i','n','g',' ','t','e','x','t',' ','f','r','o','m',' ','f','i','l','e'},{' ','i','n',' '},{'s','t'},{'n','d'},{'r','d'},{'t','h'},{' ','h','o','u','s','e'}};
 //I-0,S-1,H-2,A-3, 4 is the error text, 5 onwards are sentence parts
 
 private static final String [] resourceNames = {"signInd.bin","signTxt.bin","houseInd.bin","houseTxt.bin","aspectInd.bin","aspectTxt.bin"};
 
 /**
  * Indexed [body 0..9][0 sign, 1 house, 2 aspects]; a null slot means that page has not been built
  * yet for that body.
  */
 private static char [][][] textCache; //[body][sign, house, aspects]
 private static short [] signOffsets, houseOffsets; //planet*12+sign or house
 /**
  * Entry 0 is the position where the unaspected entries begin, and entry b+1 is the position where
  * body b's pair entries begin, with three entries per pair.
  */
 private static short [] aspectOffsets; //per-planet aspect entries; [0] indexes the unaspected entries
 private static byte [] signData, houseData, aspectData; 
 
 private static boolean loaded, started;
 /**
  * Duration in milliseconds of the last showEntry call; at 1500 or more, the next call shows a
  * working message first.
  */
 private static long time=0;
 
 /**
  * Loads the resources once; showEntry does not wait for this and loads any index it finds null by
  * itself.
  */
 public final void run(){
  if(loaded == false) loadAll();
 } 
 /**
  * The last offset of each index equals that text file's length. The text is kept in memory only
  * if checkMem accepts 1.5 times the sum; otherwise readText streams from the resource.
  */
 private final void loadAll() {
  signOffsets = loadIndex(0);
  houseOffsets = loadIndex(1);
  aspectOffsets = loadIndex(2);
  // Old text is dropped before the gc, so its memory counts toward the check below.
  aspectData = null;
  houseData = null;
  signData = null;
  System.gc();
  
  //try to load text data, sized by the last offset of each index
  long total = 0L;
  if(signOffsets != null) total += signOffsets[signOffsets.length-1] & 0xFFFF;
  if(houseOffsets != null) total += houseOffsets[houseOffsets.length-1] & 0xFFFF;
  if(aspectOffsets != null) total += aspectOffsets[aspectOffsets.length-1] & 0xFFFF;
  // Asks for 1.5 times the total, so 40000 bytes of text requests 60000. If that is refused, all
  // three data arrays stay null and readText streams from the jar.
  if(NAM_Midlet.checkMem(total+(total>>1))){
   if(signOffsets != null) signData = loadText(0, signOffsets[signOffsets.length-1] & 0xFFFF);
   if(houseOffsets != null) houseData = loadText(1, houseOffsets[houseOffsets.length-1] & 0xFFFF);
   if(aspectOffsets != null) aspectData = loadText(2, aspectOffsets[aspectOffsets.length-1] & 0xFFFF);
  }
  
  loaded = true;
  System.gc();
 } 

  private final short [] loadIndex(final int r){ //loads small arrays
   try {
     int len;
     // Index files sit at the even positions of resourceNames, so r values 0, 1 and 2 select the
     // sign, house and aspect indexes.
     InputStream is = getClass().getResourceAsStream("/res/"+resourceNames[r<<1]);//uses / to move to top of jar directrory
     len = (is.read()&0xFF) << 8;
     len |= is.read()&0xFF; //2-byte big-endian length
     // Requires three bytes of headroom per entry. On refusal or any exception the caller gets
     // null, and the build methods then show the error text.
     if(NAM_Midlet.checkMem((len)+((len)<<1)) == false) {
    	 is.close(); //skip
    	 return null;
       }
     final short [] a = new short[len];
     // Each entry is a big-endian 16-bit value; readers mask it with 0xFFFF to use it unsigned, up
     // to 65535.
     for(short x=0; x<len; x++) a[x] = (short)(((is.read()&0xff) << 8 | (is.read()&0xff)));
     is.close();
     System.gc();
     return a;
   } catch (Exception e) { return null; }
}
  private final byte [] loadText(final int r, final int len){ //loads the text data
	  // Text files sit at the odd position after their index. A read error is ignored, and the
	  // array is returned with its unread bytes left zero.
	  if(NAM_Midlet.checkMem(len+(len>>1))==false) return null;
       final byte [] a = new byte[len];
     try {
       InputStream is = getClass().getResourceAsStream("/res/"+resourceNames[(r<<1)+1]);
       int y=0; while(y<len) a[y++] = (byte)is.read();
       is.close();
     } catch (Exception e) { }
     return a;
  }
  /**
   * Returns the stop-start text chars plus a closing '.', so offsets 100 and 150 give 51 chars.
   * Uses the in-memory array for r when present; otherwise it opens the resource and skips to
   * start. On a stream error the partly filled array is returned.
   */
  private final char [] readText(final int start, final int stop, final int r){ //reads the text between two offsets
   int i=start & 0xFFFF;
   final byte [] a;
   switch (r){
   case 0 : a = signData; break;
   case 1 : a = houseData; break;
   default: a = aspectData; }
   final char  [] b = new char[(stop & 0xFFFF)-i +1];
   if(a != null){
     int y=0;
     while(i<(stop & 0xFFFF)){
       // Each byte is widened unsigned, so values 128..255 become chars 128..255 instead of
       // negatives.
       b[y++] = (char)(a[i++] & 0xFF);
      } b[y] = '.';
   }
   else{
   try {
     final InputStream is = getClass().getResourceAsStream("/res/"+resourceNames[(r<<1)+1]);
     new DataInputStream(is).skipBytes(i);
     i=0; 
     while(i<(stop & 0xFFFF)-(start & 0xFFFF)){
         b[i++] = (char)is.read();
     } b[i] = '.';is.close();
   }
      catch (Exception e) { return b; }
   }
   return b;
   } //final char [] readText    
   
  private static final void clearCache(){
      // Ten bodies by three pages; later calls null every slot but keep the arrays themselves.
      if(textCache == null) textCache = new char [10][3][];
      else
      for(int y=0; y<textCache.length; y++){textCache[y][0]=null; textCache[y][1]=null; textCache[y][2]=null;}
 }//clears cache
 
private final void buildSignText(final int b){ 
	int h, off;
	// Sign index: the longitude divided by 30 with its low 32 bits dropped. It indexes signNames
	// and the 12 sign entries of each body.
	h=(int)((AstroloPhone.lons1[b])/30L>>32);   
	final StringBuffer s = new StringBuffer(1024);
    s.append(PlanetPositions.bodyNames[b]).append(labels[5]).append(PlanetPositions.signNames[h]).append('\n');
    if(signOffsets != null){
    	if(b > 6) 
    		s.append(planetNotes[b-7]);
    	off = b*12+h;
    	// Entry off holds the position where this text ends, and the entry before it the position
    	// where it starts. For example, body 1 in sign 3 reads between entries 14 and 15. The very
    	// first entry starts at 0.
    	h = off==0 ?0 :signOffsets[off-1] & 0xFFFF;
    	final char [] c = readText(h, signOffsets[off] & 0xFFFF, 0);
    	if(c==null){
    		s.append(labels[4]);
    	} else s.append(c);
    }
    else s.append(labels[4]);
    
    // Copied to an exact-size array so the buffer's spare capacity is not held by the cache.
    textCache[b][0] = new char [s.length()]; 
    s.getChars(0, s.length(), textCache[b][0], 0);
    s.delete(0,s.length());
}
private final void buildHouseText(final int b){ 
	  int off, ho = PlanetPositions.findSectorIndex(AstroloPhone.house1, AstroloPhone.lons1[b]);
      final StringBuffer s = new StringBuffer(1024);
      s.append(PlanetPositions.bodyNames[b]).append(labels[5]).append(ho+1);
      // Ordinal suffix: house index 0, 1 and 2 give st, nd and rd, and all others th, so index 10
      // prints 11th house.
      if(ho>2) s.append(labels[9]); else s.append(labels[6+ho]);
      s.append(labels[10]).append('\n'); //house
    if(houseOffsets != null){
    	// Same layout as signs, with 12 house entries per body; ho is reused as the start offset.
    	off = b*12+ho; ho = off==0 ?0 :houseOffsets[off-1] & 0xFFFF;
    	final char [] c = readText(ho, houseOffsets[off] & 0xFFFF, 1);
    	if(c==null) s.append(labels[4]); else s.append(c);
    } else s.append(labels[4]);
    
    textCache[b][1] = new char [s.length()]; 
    s.getChars(0, s.length(), textCache[b][1], 0);
    s.delete(0,s.length());
}
 /**
  * Called once per aspect found. Each call appends to the body's existing aspect text after a
  * blank line; a negative a adds the unaspected entry instead.
  */
 private final void buildAspectText(int b, int xb, int a){ //planet, other planet, aspect (negative if unaspected)
   final StringBuffer s = new StringBuffer(4096);
   // Kept as the cache key, since b may be swapped below.
   final int planet = b;
   int h, off;
   if(textCache[planet][2] != null){
	   s.append(textCache[planet][2]).append("\n\n");
       }

   if(a<0){
	     s.append(PlanetPositions.bodyNames[b]).append(" unaspected\n");
   }
   else{
	   // The index lookup below is keyed on the lower body, so the order is normalised for both
	   // the heading and the lookup.
	   if(xb<b){ //lower-numbered body first
		   final int temp=b;
		   b=xb;xb=temp;
	   }
       s.append(PlanetPositions.bodyNames[b]).append(PlanetPositions.aspectPhrases[a]).append(PlanetPositions.bodyNames[xb]).append('\n');
   }
   
   if(aspectOffsets != null){
	   if(a<0){
		   final short unaspectedStart = aspectOffsets[0];
		   // Unaspected entries run from position aspectOffsets[0], one per body; body 0's text
		   // starts at 0.
		   h=(b != 0) ?(aspectOffsets[unaspectedStart+b-1] & 0xFFFF) :0;
		   off=(aspectOffsets[unaspectedStart+b] & 0xFFFF);
	   }
	   else{
	       // Pair (b, xb) sits (xb-b-1)*3 entries past body b's base. Aspect 0 takes slot 0,
	       // aspects 2 and 4 slot 1, and aspects 1 and 3 slot 2. For example, b 2, xb 5 and a 3
	       // give aspectOffsets[3]+6+2.
	       off = (aspectOffsets[b+1] & 0xFFFF) + (xb-(b+1))*3; //three entries per pair of bodies
	       if(a>0) ++off;
	       if(a==1 || a==3) ++off;
	       // The previous entry gives the start, except before index aspectOffsets[0], where the
	       // start is 0.
	       h = (off-1 >= aspectOffsets[0]) ?(aspectOffsets[off-1] & 0xFFFF) :0;
	       off = aspectOffsets[off] & 0xFFFF;
	   }
	   
    	final char [] c = readText(h, off, 2);
    	if(c==null) s.append(labels[4]);
    	else s.append(c);
   }
   else s.append(labels[4]);
   
   
   textCache[planet][2] = new char [s.length()]; 
   s.getChars(0, s.length(), textCache[planet][2], 0);
   s.delete(0,s.length());
 }//buildAspectText

private void showEntry(final int inState, final int pn){
  // Shows the working message up front when the previous build took at least 1.5 seconds and this
  // screen is the current panel.
  if(MainCanvas.getCurrentPanel() == this && time>=1500L){
	  NAM_Midlet.msger.showDetails(this, null, AstroloPhone.working, null, false);
    }
  final long start = System.currentTimeMillis(); 

  
  headerField.setText(labels[inState]);
  // While MainCanvas.historyDepth is below 30, only bodies 0 and 1 get text; the others show the
  // note.
  if(MainCanvas.historyDepth < 30 && pn>1){bodyField.setText(unregisteredNote); activate(); return;}
  
  boolean isLoaded;
  if(inState == 1){ //sign
    if(textCache[pn][0]==null){ //needs to be built
       isLoaded = signOffsets != null;
       // An index that is missing at this point is loaded only for this build and released right
       // after, so nothing stays in memory when loadAll kept nothing.
       if(!isLoaded) signOffsets = loadIndex(0);
       buildSignText(pn);
       if(!isLoaded) signOffsets = null;
     }
    bodyField.setText(textCache[pn][0]);
  }
  else if(inState == 2){ //house
    if(textCache[pn][1]==null){ //needs to be built
       isLoaded = houseOffsets != null;
       if(!isLoaded) houseOffsets = loadIndex(1);
       buildHouseText(pn);
       if(!isLoaded) houseOffsets = null;
     }
    bodyField.setText(textCache[pn][1]);
  }
  else{ //aspects
       if(textCache[pn][2]==null){ //needs to be built
         isLoaded = aspectOffsets != null;
         if(!isLoaded) aspectOffsets = loadIndex(2);
         boolean foundAspect = false;
         // Tests all ten bodies against five aspect kinds, each with its own orb, and every hit
         // adds a paragraph to the cache slot. If there are no hits, the unaspected entry is
         // built.
         for(int x=0; x<10; x++){ //for every body other than the current one
         	if(x!=pn) for(int y=0; y<5; y++){ //for every aspect the system has
                if(PlanetPositions.isAspect(AstroloPhone.lons1[pn], AstroloPhone.lons1[x], y, AstroloPhone.getOrb(y))){
                	buildAspectText(pn,x,y); 
                	foundAspect = true; 
                    }
         	}
         } if(!foundAspect) buildAspectText(pn,0,-1);
          
         if(!isLoaded) aspectOffsets = null;
       }
    bodyField.setText(textCache[pn][2]);
   }
  
  // time covers this whole call, including index loads and file reads, for the next call's check.
  System.gc(); time = System.currentTimeMillis()-start;
  activate();
  } //showEntry
 
//*************************** UiItem items: ****************************
 private final TextItem titleField, headerField, bodyField;
 private final PageItem modeSelector;
 private final ListBox planetList;
 
 public InterpretationScreen() {
     titleField = new TextItem(labels[0], true);
     addItem(titleField);
     (planetList = new ListBox(PlanetPositions.bodyNames,10)).letterHighlighting = false;
     addItem(planetList);
     modeSelector = new PageItem(3);
     addItem(modeSelector);
     headerField = new TextItem(labels[1], true);
     addItem(headerField);
     (bodyField = new TextItem(labels[1], false)).setAlignment((byte)0);
     addItem(bodyField);
     // loaded is static, so a new screen makes run reload the resources; clearCache allocates
     // textCache when it is null.
     loaded = false;
     time=0;
     clearCache();
   } 
 
public final void show() {
  canvas.addCommand(NAM_Midlet.c_ok);
  canvas.addCommand(NAM_Midlet.c_hlp);
  canvas.setCommandListener(this);
} //public final void show() {

public final void hide() {
  canvas.removeCommand(NAM_Midlet.c_ok);
  canvas.removeCommand(NAM_Midlet.c_hlp);
  canvas.setCommandListener(null);
} //public final void hide
	
public final void onItemFocused(UiItem item) {
  // Any focus change reshows the entry for the current page (1..3) and the selected body; cached
  // entries are not rebuilt.
  showEntry(modeSelector.currentPage, planetList.selectedEntry);
 }
	
/**
 * Help shows the help text; every other command, including OK, hands control back through
 * screenCallback with code 0.
 */
public final void commandAction(Command command, Displayable s) {
 if(command==NAM_Midlet.c_hlp){ 
  NAM_Midlet.msger.showWarning(this, helpTitle, helpText);
 }
 else midlet.screenCallback(this, 0);
}

public final void activate(){
  // started is set before showEntry, so the activate call that ends showEntry reaches
  // super.activate instead of recursing.
  if(!started){   
    started = true;
    if(signOffsets==null && time>1500) NAM_Midlet.msger.showDetails(this, null, AstroloPhone.working, null, false);   
    showEntry(1,0);
  } 
  else super.activate();
 }

public final void reset() {
  // The title is labels[0] followed by name1.
  final char [] c = new char [labels[0].length+AstroloPhone.name1.length];
  System.arraycopy(labels[0],0,c,0,labels[0].length);
  System.arraycopy(AstroloPhone.name1,0,c,labels[0].length,AstroloPhone.name1.length);
  titleField.setText(c);
  // Back to page 1 (Sign) of 3 and body 0; clearing started makes the next activate show that
  // entry anew.
  modeSelector.setPageAndCount(1,3);
  planetList.selectIndex(0);
  started = false;
  clearCache();
} //reset

/**
 * Releases the cache, the indexes and the text arrays along with the items.
 */
public final void clearItems() {
  super.clearItems();
  clearCache();
  textCache = null;
  signOffsets = aspectOffsets = houseOffsets = null;
  signData = houseData = aspectData = null;
} //clearItems

 } //public final class InterpretationScreen extends ItemList implements CommandListener,Runnable {
