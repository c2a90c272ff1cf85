/*
 * Builds a paged comparison of two charts: a statistics page, then one page per body listing its
 * aspects from the first profile's longitudes to the second's, with explanatory text pulled from a
 * bundled index and text resource. run loads the index and whole text into static caches once, and
 * buildComparison then fills pageTexts and aspectCounts, falling back to reading the resource per
 * lookup when the text isn't cached. The pager selection drives which page text is shown, and
 * clearItems drops all static caches.
 */
package unnamed;

import Midlet.AstroloPhone;

import TALRODEX.NAM_Midlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AspectCompareScreen extends ItemList implements CommandListener, Runnable
{
   // ... statics
   private static char[] unregisteredNotice=("Only comparison information for the "
      +"Sun and Moon is shown in the unregistered version.").toCharArray();
   public static final char[] helpText=
      ("Use 'left' and 'right' to view each page.\n\n"
      +"The 'Statistics' page shows a count of each aspect type, with planets "
      +"that are the same in both charts also indicated by a number in braces.\n"
      +"Other pages show which aspects there are for each planet of "
      +"'Profile 1' when its position is compared to each of the planets in "
      +"'Profile 2'.\n\n"
      +"Generally the more 'Conjunct' aspects, the more the two share, but "
      +"this can be unstimulating. The more 'Trines' and 'Sextiles', the more "
      +"the two complement and stimulate each other, and the more 'Opposition' "
      +"and 'Sqares', the more a confilct is likely.").toCharArray();
   public static final char[] helpTitle=
      { 'C','o','m','p','a','r','i','s','o','n',' ','h','e','l','p' };
   public static final char[][] pageTitles=new char[][]
   {
                         { 'S','t','a','t','i','s','t','i','c','s' },
      PlanetPositions.bodyNames[0],  PlanetPositions.bodyNames[1],
      PlanetPositions.bodyNames[2],  PlanetPositions.bodyNames[3],
      PlanetPositions.bodyNames[4],  PlanetPositions.bodyNames[5],
      PlanetPositions.bodyNames[6],  PlanetPositions.bodyNames[7],
      PlanetPositions.bodyNames[8],  PlanetPositions.bodyNames[9],
      PlanetPositions.bodyNames[10],
   };
   public static final char[][] messageTexts=new char[][]
   {  { 'C','o','m','p','a','r','i','s','o','n',' ','f','o','r',' ' },
      { ' ','a','n','d',' ' },
      { 'L','o','n','g',' ','o','r','b','i','a','l',' ','p','e','r','i','o','d',
        's',' ','m','a','k','e',' ','a','s','p','e','c','t','s',' ','b','e','t',
        'w','e','e','n',' ','o','u','t','e','r',' ','p','l','a','n','e','t','s',
        ' ','l','o','n','g',' ','t','e','r','m',';',' ','t','h','e','y',' ','t',
        'e','n','d',' ','t','o',' ','a','f','f','e','c','t',' ','a','g','e',' ',
        'g','r','o','u','p','s',',',' ','s','o',' ','o','n','l','y',' ','t','h',
        'e',' ','A','s','c','e','n','d','a','n','t',' ','a','n','d',' ',
        'M','i','d','h','e','a','v','e','n',' ','a','r','e',' ','t','e','s','t',
        'e','d','.','\n','\n' },
      { 'E','r','r','o','r',' ','r','e','a','d','i','n','g',' ','t','e','x','t',
        ' ','f','r','o','m',' ','f','i','l','e','\n' },
   };
   // ... cached data
   private static short[] textIndex;
   /**
    * Raw bytes of the text resource, kept only when run managed to load it; null means
    * readTextRange reads from the stream instead.
    */
   private static byte[] textData;
   /**
    * Eight rows of [total, same-planet] counts; rows 0 to 4 are aspect types and row 5 counts
    * unaspected bodies.
    */
   private static byte[][] aspectCounts;
   private static char[][] pageTexts;
   /**
    * Set by run even when loading failed, so loading is tried only once until the constructor
    * resets it.
    */
   private static boolean resourcesLoaded;
   private final ListBox pager;
   private final TextItem titleView=new TextItem(messageTexts[0],true);
   private final TextItem contentView;
   /**
    * Reuses existing arrays where possible, nulling each page slot and zeroing each count rather
    * than allocating again.
    */
   private static void clearCaches()
   {
      if (pageTexts!=null)
         for (int i=0; i<pageTexts.length; i++)
            pageTexts[i]=null;
      else
         pageTexts=new char[11][];
      if (aspectCounts!=null)
         for (int i=0; i<8; i++)
            aspectCounts[i][0]=aspectCounts[i][1]=0;
      else
         aspectCounts=new byte[8][2];
   }
   // ... read the text index from file
   private final short[] loadIndex()
   {
      try
      {
         InputStream in;
         int count;
         short index[];
         // The count is a big-endian unsigned 16-bit value from the first two bytes; for bytes
         // 0x01,0x02 the count is 258 and checkMem is asked about 1032 bytes.
         if (!NAM_Midlet.checkMem((count=((in=this.getClass()
            .getResourceAsStream("/res/compInd.bin")).read()&0xFF)<<8
            |in.read()&0xFF)<<2))
         {
            in.close();
            return null;
         }
         index=new short[count];
         // Each entry is a big-endian pair of bytes stored in a signed short, so callers mask with
         // 0xFFFF to get offsets up to 65535.
         for (short i=0; i<count;)
            index[i++]=(short)((in.read()&0xFF)<<8|in.read()&0xFF);
         in.close();
         System.gc();
         return index;
      }
      catch (Exception e) { return null; }
   }
   // ... read the whole text file into memory
   private final byte[] loadText(int textLen)
   {
      InputStream in;
      byte bData[];
      // Asks checkMem for twice the text length before allocating the buffer.
      if (!NAM_Midlet.checkMem(textLen<<1))
         return null;
      bData=new byte[textLen];
      try
      {
         in=this.getClass().getResourceAsStream("/res/compTxt.bin");
         for (int i=0; i<textLen;)
            bData[i++]=(byte)in.read();
         in.close();
      }
      catch (Exception ex) { return null; }
      return bData;
   }
   // ... get the text between two offsets, ended with a full stop
   private final char[] readTextRange(int i1,int i2)
   {
      char tData[];
      InputStream in;
      // Masking makes the offsets unsigned, matching how index entries are stored.
      int x=i1&0xFFFF,y=i2&0xFFFF;
      // One extra slot holds the full stop appended after the y-x copied characters.
      tData=new char[y-x+1];
      if (textData!=null)
      {
         for (int i=0; x<y;)
            tData[i++]=(char)(textData[x++]&0xFF);
         tData[tData.length-1]='.';
      }
      else try
      {
         in=this.getClass().getResourceAsStream("/res/compTxt.bin");
         // Without the cached bytes, the stream is skipped to offset x and read from there,
         // costing a resource open per call.
         new DataInputStream(in).skipBytes(x);
         for (int i=0; i<y-x;)
            tData[i++]=(char)in.read();
         in.close();
         tData[tData.length-1]='.';
      }
      catch (Exception ex) { return null; }
      return tData;
   }
   public final void commandAction(Command cmd,Displayable display)
   {
      // The help command shows the help text; any other command hands control back through
      // screenCallback with 0.
      if (cmd==NAM_Midlet.c_hlp)
         NAM_Midlet.msger.showWarning(this,helpTitle,helpText);
      else midlet.screenCallback(this,0);
   }
   public final void show()
   {
      canvas.addCommand(NAM_Midlet.c_ok);
      canvas.addCommand(NAM_Midlet.c_hlp);
      canvas.setCommandListener(this);
   }
   public final void hide()
   {
      canvas.removeCommand(NAM_Midlet.c_ok);
      canvas.removeCommand(NAM_Midlet.c_hlp);
      canvas.setCommandListener(null);
   }
   public final void onItemFocused(UiItem item)
   {
      showPage(pager.selectedEntry);
   }
   // ... get the index of the corresponding element pair from the ids
   private static byte elementPair(byte i1,byte i2)
   {
      if (i1==i2)
         switch (i1)
         { case 0: return 0;
           case 1: return 4;
           case 2: return 7;
           case 3: return 9; }
      else if (i1==0 && i2==1 || i1==1 && i2==0)
         return 1;
      else if (i1==0 && i2==2 || i1==2 && i2==0)
         return 2;
      else if (i1==0 && i2==3 || i1==3 && i2==0)
         return 3;
      else if (i1==1 && i2==2 || i1==2 && i2==1)
         return 5;
      else if (i1==1 && i2==3 || i1==3 && i2==1)
         return 6;
      else if (i1==2 && i2==3 || i1==3 && i2==2)
         return 8;
      return 0;
   }
   public final void buildComparison()
   {
      NAM_Midlet.msger.showDetails(this,null,AstroloPhone.working,null,false);
      int aspectsFound=0;
      StringBuffer buffer=new StringBuffer(0x400);
      buffer.append(messageTexts[0]);
      buffer.append(AstroloPhone.name1);
      buffer.append(messageTexts[1]);
      buffer.append(AstroloPhone.name2);
      titleView.setText(buffer.toString().toCharArray());
      buffer.delete(0,buffer.length());
      clearCaches();
      // Without run having loaded it, the index is read here and dropped again at the end of this
      // method.
      if (textIndex==null)
         textIndex=loadIndex();
      // ... message text for element blending
      byte e1=(byte)(((AstroloPhone.lons1[0]>>32)/0x1E)%4);
      byte e2=(byte)(((AstroloPhone.lons2[0]>>32)/0x1E)%4);
      byte elmI=elementPair(e1,e2);
      buffer.append(PlanetPositions.elementNames[e1]);
      buffer.append(" and ");
      buffer.append(PlanetPositions.elementNames[e2]);
      buffer.append(" element combination of Sun signs.\n");
      // The ten element-pair texts use the entries from position textIndex[0] onwards. The first
      // of them begins at offset 0, so pair 0 has no preceding entry to start from. Without an
      // index, or when the text can't be read, the error message is shown instead.
      char[] eStr=null;
      if (textIndex!=null && elmI==0)
         eStr=readTextRange(0,textIndex[textIndex[0]]);
      else if (textIndex!=null) eStr=readTextRange(
         textIndex[textIndex[0]+(elmI-1)],textIndex[textIndex[0]+elmI]);
      buffer.append(eStr==null?messageTexts[3]:eStr);
      buffer.append('\n');
      // Page 1 is the first body's page, so its aspect lines and any unaspected note are appended
      // after this element text.
      pageTexts[1]=new char[buffer.length()];
      buffer.getChars(0,buffer.length(),pageTexts[1],0);
      buffer.delete(0,buffer.length());
      for (int i=0,j=0,h; i<10; i++,j=0)
      {
         h=i+1;
         aspectsFound=0;
         for (int k; j<10; j++)
            for (k=0; k<5; k++)
               if (PlanetPositions.isAspect(AstroloPhone.lons1[i],
                  AstroloPhone.lons2[j],k,AstroloPhone.getOrb(k)))
               {
                  // While historyDepth is below 30, bodies after the first two get only the
                  // notice, but their aspects are still counted below.
                  if (MainCanvas.historyDepth<30 && i>1)
                  {
                     if (pageTexts[h]==null)
                        pageTexts[h]=unregisteredNotice;
                  }
                  else appendAspect(h,i,j,k);
                  aspectCounts[k][0]++;
                  // Same index in both charts marks a shared planet, shown in braces on the
                  // statistics page.
                  if (i==j)
                     aspectCounts[k][1]++;
               aspectsFound++; }
         if (aspectsFound==0)
         {
            // Only the first body's page can already hold text here, namely the element text,
            // which is kept above the note.
            if (pageTexts[h]!=null)
            {
               buffer.append(pageTexts[h]);
               buffer.append('\n');
            }
            // The first two bodies get "The " before their names.
            if (i<2)
               buffer.append("The ");
            buffer.append(PlanetPositions.bodyNames[i]);
            buffer.append(" is unaspected.\n");
            pageTexts[h]=new char[buffer.length()];
            buffer.getChars(0,buffer.length(),pageTexts[h],0);
            buffer.delete(0,buffer.length());
            aspectCounts[5][0]++;
         }
      }
      // ... statistics page
      for (int i=0; i<6; i++)
      {
         if (i<5)
            buffer.append(PlanetPositions.aspectNames[i]);
         else buffer.append("Unaspected");
         buffer.append(": ");
         buffer.append(aspectCounts[i][0]);
         if (aspectCounts[i][1]!=0)
         {
            buffer.append(" (");
            buffer.append(aspectCounts[i][1]);
            buffer.append(')');
         }
         buffer.append('\n');
      }
      pageTexts[0]=new char[buffer.length()];
      buffer.getChars(0,buffer.length(),pageTexts[0],0);
      pager.selectIndex(0);
      contentView.setText(pageTexts[0]);
      // When the resources were never cached, the index loaded above is released to save memory.
      if (!resourcesLoaded)
         textIndex=null;
      System.gc();
   }
   /**
    * Rebuilds page idx as its previous text plus one aspect line and its explanation, so each call
    * copies the whole page again.
    */
   private void appendAspect(int idx,int i1,int i2,int aType)
   {
      StringBuffer buffer=new StringBuffer(0x400);
      char[] aStr;
      if (pageTexts[idx]!=null)
      {
         buffer.append(pageTexts[idx]);
         buffer.append('\n');
      }
      buffer.append(PlanetPositions.bodyNames[i1]);
      buffer.append(PlanetPositions.aspectPhrases[aType]);
      buffer.append(PlanetPositions.bodyNames[i2]);
      buffer.append('\n');
      if (textIndex==null) /* resources could not be loaded */
      {
         buffer.append(messageTexts[3]);
         pageTexts[idx]=new char[buffer.length()];
         buffer.getChars(0,buffer.length(),pageTexts[idx],0);
         return;
      }
      else
      {
         int t,t1,t2;
         // Pair texts are stored once per unordered pair, so the lower index is made i1.
         if (i2<i1)
         {
            t=i2;
            i2=i1;
            i1=t;
         }
         // ... index entry that ends the text for this planet pair and aspect
         t2=(textIndex[i1+1]&0xFFFF)+(i2-i1)*3+(aType>0?1:0)+(aType==1||aType==3?1:0);
         // The text starts where the previous entry ends; if that entry lies before textIndex[0],
         // the text starts at offset 0.
         t1=t2-1<textIndex[0]?0:(textIndex[t2-1]&0xFFFF);
         if ((aStr=readTextRange(t1,textIndex[t2]&0xFFFF))==null)
            buffer.append(messageTexts[3]);
         else buffer.append(aStr);
         buffer.append('\n');
         pageTexts[idx]=new char[buffer.length()];
         buffer.getChars(0,buffer.length(),pageTexts[idx],0);
      }
   }
   public final void showPage(int pageIdx)
   {
      // The pager is moved only when it shows another entry, keeping it in step when showPage is
      // called directly.
      if (pager.selectedEntry!=pageIdx)
         pager.selectIndex(pageIdx);
      contentView.setText(pageTexts[pageIdx]);
      activate();
   }
   /**
    * After this, the statics are null, so buildComparison relies on clearCaches to allocate them
    * again.
    */
   public final void clearItems()
   {
      super.clearItems();
      clearCaches();
      textIndex=null;
      textData=null;
      aspectCounts=null;
      pageTexts=null;
   }
   public final void run()
   {
      if (!resourcesLoaded)
      {
         textIndex=loadIndex();
         if (textIndex!=null)
            textData=loadText(textIndex[textIndex.length-1]&0xFFFF);
      }
      resourcesLoaded=true;
      System.gc();
   }
   public AspectCompareScreen()
   {
      addItem(titleView);
      // The list gets 11 entries, the statistics page plus ten body pages.
      pager=new ListBox(pageTitles,5+6);
      pager.letterHighlighting=false;
      addItem(pager);
      contentView=new TextItem(messageTexts[1],false);
      contentView.setAlignment((byte)0);
      addItem(contentView);
      clearCaches();
      resourcesLoaded=false;
   }
}
