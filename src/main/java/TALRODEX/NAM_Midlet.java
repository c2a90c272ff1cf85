/*
 * Gives a MIDlet its startup sequence, application properties and record-store helpers. On the
 * first startApp it calls the subclass's preInit, builds the canvas and loading screen, and starts
 * a thread. That thread waits for layout, then drives a progress bar through message box and
 * registration setup, the subclass's init, buildAboutText and finally initOver. Properties come
 * from the application descriptor, with fixed fallbacks when absent. The static record helpers
 * share the single openStore field and treat the first byte of each record as its type tag.
 */
package TALRODEX;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.MainCanvas;
import unnamed.AboutScreen;
import unnamed.UiItem;
import unnamed.MessageBox;
import unnamed.RegistrationForm;
import unnamed.ItemList;

public abstract class NAM_Midlet
extends MIDlet
implements Runnable
{
    public static final Command c_ok = new Command("OK", Command.OK, 1);
    public static final Command c_can = new Command("Cancel", Command.CANCEL, 1);

    public static final Command c_exit = new Command("Exit", Command.EXIT, 1);
    public static final Command c_hlp = new Command("Help", Command.HELP, 1);
    public static final Command c_abt = new Command("About", Command.HELP, 1);
    public static final Command c_reg = new Command("Register", Command.SCREEN, 1);
    public static final Command c_ureg = new Command("Unregister", Command.SCREEN, 1);
    public static final Command c_upd = new Command("Updates", Command.SCREEN, 2);
    
    public static int DEF_PEN = 0xDDEEFF;
    public static int DEF_PEN1 = 0xBBDDEE;
    public static int DEF_PEN2 = 0xA6A8F9;
    public static int DEF_PEN3 = 0x445566;
    public static int DEF_PAPER = 0x4040;
    public static int DEF_HLPAPER = 0x40C040;
    public static int DEF_HLPEN = 0xDDEEFF;
    public static int DEF_HLPEN1 = 0xDDEEFF;
    
    public static Font DEF_FONT = Font.getDefaultFont();
    public static Font DEF_TITLE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);

    /**
     * Ids accepted by getProp.
     */
    public static final byte P_name = 0;
    public static final byte P_version = 1;
    public static final byte P_maker = 2;
    public static final byte P_makerURL = 3;
    public static final byte P_vendor = 4;
    public static final byte P_vendorURL = 5;
    public static final byte P_infoCode = 6;
    public static final byte P_infoURL = 7;
    public static final byte P_appId = 8;

    public static final String defaultStore = "Recordset";

    public static String appCode, appName, appVersion,
                         vendorName, vendorUrl, infoUrl, vendorCode;

    public static char[] aboutText;
    public static MainCanvas mainCanvas;
    public static AboutScreen loadingScreen;
    public static MessageBox msger;
    public static RegistrationForm rger;

    /**
     * Evaluated when the instance is created: an empty default store counts as first run, and so
     * does a store that cannot be opened, since countRecords returns 0 on any exception.
     */
    public final boolean isFirstRun = (countRecords(null) == 0);

    /**
     * Set by saveRecord to the stored id and by loadRecord to the matched id, or to -1 when a load
     * finds nothing.
     */
    private static int lastRecordId; // used to keep id of newly added record

    public int maxuses = 10;
    /**
     * The helpers open the store into this field and clear it when they finish, through closeStore
     * or directly.
     */
    private static RecordStore openStore; // used internally

    private Thread initThread;
    public Image splashImage;

    public NAM_Midlet()
    {
    	// Each property read may return null; infoUrl, vendorName, vendorCode and appCode get
    	// fixed fallbacks below.
    	appName = this.getAppProperty("MIDlet-Name");
        appVersion = this.getAppProperty("MIDlet-Version");
        infoUrl = this.getAppProperty("MIDlet-Info-URL");
        if (infoUrl == null){
        	infoUrl = "www.appmaker.example";
        }
        vendorName = this.getAppProperty("MIDlet-Vendor");
        if (vendorName == null){
        	vendorUrl = "www.appmaker.example";
            vendorName = "www.appmaker.example";
        }
        vendorUrl = this.getAppProperty("Vendor-URL");
        if (vendorUrl == null && vendorName.regionMatches(true, 0, "\u00A9 appmaker.example", 1, vendorName.length())){
        	vendorUrl="www.appmaker.example";
        }
        vendorCode = this.getAppProperty("Vendor-Code");
        if (vendorCode == null){
        	vendorCode = "0000000000";
        }
        appCode = this.getAppProperty("Application-Code");
        if (appCode == null){
        	appCode = "0000000000";
        }
    }

    public final void startApp() {
        Display d = Display.getDisplay(this);

        // On reactivation the existing canvas is put back if nothing is showing; setup below runs
        // only while mainCanvas is still null.
        if (d.getCurrent()== null && mainCanvas != null)
            this.setDisplay(mainCanvas); //restores canvas on reactivation

        if (mainCanvas == null) {
        	// splashImage is cleared before preInit so a subclass may set its own; if it does not,
        	// the splash resource is loaded instead.
        	splashImage = null;
        	// The returned count is kept in initSteps and later sizes the progress bar.
        	initSteps = this.preInit();
        	
            if (splashImage == null) {
                try {
                    splashImage = Image.createImage("/res/splash.png");
                } catch (IOException v) {
                    splashImage = null;
                }
            }

            mainCanvas = new MainCanvas(this, splashImage);
            // Both bindings need mainCanvas, so they must follow its construction.
            UiItem.bindCanvas();
            ItemList.setMidlet(this);
            
            if(MainCanvas.compact) { DEF_TITLE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); }

            loadingScreen = new AboutScreen(appName, appVersion, "\u00A9 appmaker.example");

            //displays canvas with splash or loading screen
            setDisplay(null);

            //start main init routines - displays menu when ready
            initThread = new Thread(this);
            // Initialisation runs off the lifecycle thread so startApp can return while the
            // loading screen animates.
            initThread.start();
        }   
    }

    public final void setDisplay(Displayable d) {
        // A null argument means the main canvas, repainted after it is made current.
        if (d == null) {
            Display.getDisplay(this).setCurrent(mainCanvas);
            mainCanvas.repaint();
        }
        else
            Display.getDisplay(this).setCurrent(d);
    }
    abstract public short preInit();
    abstract public void buildAboutText();
    public void pauseApp() {}
    public final void destroyApp(boolean b){
    	// Static resources are released before notifyDestroyed ends the MIDlet.
    	destroy(b);
        mainCanvas = null;
        notifyDestroyed();
    }
    
    public abstract void init();
    public abstract void initOver();
    public abstract void screenCallback(ItemList i, int a);

    public final void run(){
        mainCanvas.serviceRepaints();
        int i = 0;
        //ensure canvas has been laid out
        while (MainCanvas.needsLayout && i < 4) {
            mainCanvas.repaint();
            mainCanvas.serviceRepaints();
            synchronized(this)
            {
	            try{this.wait(500);}
	            catch(Exception e){}
	            ++i;
            }
        }
        // Initialisation stops with an Error if nothing is displayed or layout is still pending
        // after the waits.
        if (Display.getDisplay(this).getCurrent() == null || MainCanvas.needsLayout) throw new Error("Failed to initialise display object after 1.5 sec wait.");

        // The total step count is the subclass's initSteps plus 2.
        loadingScreen.beginProgress(initSteps+2,500,3000,100);

        msger = new MessageBox();
        loadingScreen.stepProgress();
        rger = new RegistrationForm();
        loadingScreen.stepProgress();
        
        init();
        
        loadingScreen.stepProgress();
        buildAboutText();
        loadingScreen.stopProgress();
        // If another panel has replaced the loading screen, initOver and the loading-screen
        // cleanup are skipped.
        if (MainCanvas.getCurrentPanel() != loadingScreen) return;
        
        initOver();
        // The About box is shown automatically only on first run.
        if (isFirstRun) msger.showAbout(null);
        loadingScreen.clearItems();
        loadingScreen = null;
    }
    public void destroy(boolean u)
    {
        vendorCode = vendorUrl = infoUrl = vendorName = appVersion = appName = appCode = null;
        MainCanvas.release(); mainCanvas = null;
        aboutText = null;
        if (msger != null) { msger.clearItems(); msger = null; }
        if (rger != null) { rger.clearItems(); rger = null; }
        openStore = null; splashImage = null; initThread = null;
    }

    private static short initSteps;

    public static final String getProp(byte propId){
        switch (propId) {
            case P_name:
                return appName;
            case P_version:
                return appVersion;
            case P_maker:
                return "\u00A9 appmaker.example";
            case P_makerURL:
                return "www.appmaker.example";
            case P_vendor:
                return vendorName;
            case P_vendorURL:
                return vendorUrl;
            case P_infoCode:
                return vendorCode;
            case P_infoURL:
                return infoUrl;
            case P_appId:
                return appCode;
            default:
                // Any id outside P_name..P_appId yields this text rather than null.
                return "Undefined";
        }
    }

    public static final void deleteRecord(String storeName, int recId){
        if (storeName == null) storeName = defaultStore;
        // Negative ids are ignored. Any record-store failure, including an id that does not exist,
        // just closes the store.
        if (recId < 0) return;
        try { openStore = RecordStore.openRecordStore(storeName, true);
            openStore.deleteRecord(recId);
            openStore.closeRecordStore();
        }
        catch ( RecordStoreException e) { closeStore(); }
        openStore = null;
    }

    public static final byte[] loadRecord(String storeName, int nth, int recId, byte ofType){
        if (storeName == null) storeName = defaultStore;
        lastRecordId = -1;
        // The caller selects either by nth, counted among records of type ofType, or by recId;
        // with neither positive there is nothing to look up.
        if (nth <= 0 && recId <= 0) return null;

        int len;
        byte[] data = null;
        // The type count is taken first so the method can return null early when there are no
        // matches or fewer than nth.
        if ((len = countRecordsOfType(storeName, ofType)) == 0 || (nth > 0 && len < nth)) return null;
        
        try { openStore = RecordStore.openRecordStore(storeName, true);
        }
        catch ( RecordStoreException e){}
        if (openStore == null) return null;

        boolean rdy = false;
        try {
        	// When nth > 0, len starts at count - (nth - 1) and drops on each matching record, so
        	// the match returned is counted from the end of the enumeration. For example, with 5
        	// matches and nth = 2, len starts at 4 and the fourth match is returned. With nth <=
        	// 0, len goes negative and only the recId test can end the loop.
        	len = (nth > 0) ? len - (nth-1) : 0;
        	RecordEnumeration re = openStore.enumerateRecords(null, null, false);
            while(re.hasNextElement())
            {
                int id = re.nextRecordId();
                int sz = openStore.getRecordSize(id);
                // The buffer is reused while sizes match. The array returned is the one that held
                // the matching record.
                if (data == null || data.length != sz) data = new byte[sz];
                // Records whose first byte is not ofType are skipped, even when their id equals
                // recId.
                if (openStore.getRecord(id, data, 0) != sz || data[0] != ofType) continue;
                if (--len == 0 || id == recId) { rdy = true; lastRecordId = id; break; }
            }
        }
        catch (RecordStoreException e) { closeStore(); return null; }
        
        closeStore();
        
        if (rdy) return data;
        return null;
    }

    public static final int saveRecord(String storeName, int recId, byte[] data){
        if (storeName == null) storeName = defaultStore;
        if (data == null) return -1;
        try{ openStore = RecordStore.openRecordStore(storeName, true); }
        catch (RecordStoreException e) {}
        if (openStore == null) return -1;
        try{
            // An id of 0 or less means add a new record; a positive id overwrites that record.
            if (recId <= 0)
            {
                // For example, a 100-byte record needs at least 400 bytes free in the store.
                if (openStore.getSizeAvailable() < (data.length << 2)) { closeStore(); return -1; } //check we have four times as much space as required
                lastRecordId = openStore.addRecord(data, 0, data.length);
            }
            else
            {
                openStore.setRecord(recId, data, 0, data.length);
                lastRecordId = recId;
            }
        }
        catch (RecordStoreException e)
        {
        	// replace the record with a newly added one, deleting the old one only once the new
        	// one is stored
        	try
        	{
        		lastRecordId = openStore.addRecord(data, 0, data.length);
        		openStore.deleteRecord(recId);
        	}
        	catch(RecordStoreException e2)
        	{
        		closeStore();
                return -1;
        	}
        }

        closeStore();
        // Returns the id of the stored record, which may differ from recId if the fallback add
        // ran; failures return -1.
        return lastRecordId;
    }

    private static final void closeStore(){
        try{
        	// Close errors are ignored so the field is always cleared and garbage collection
        	// requested.
        	if (openStore != null) openStore.closeRecordStore();
        } catch (RecordStoreException r){}
        openStore = null;
        System.gc();
    }

    private static final int countRecords(String storeName){
        if (storeName == null) storeName = defaultStore;
        int tot = 0;
        try{
            openStore = RecordStore.openRecordStore(storeName, true);
            tot = openStore.getNumRecords();
            openStore.closeRecordStore();
        } catch (Exception e){ tot = 0; }
        openStore = null;
        return tot;
    }

    private static final int countRecordsOfType(String storeName, byte ofType)
    {
        if (storeName == null) storeName = defaultStore;
        int count = 0;
        byte[] data = null;
        try { openStore = RecordStore.openRecordStore(storeName, true);
        }
        catch ( RecordStoreException e){}
        if (openStore == null) return 0;
        try {
        	RecordEnumeration re = openStore.enumerateRecords(null, null, false);
            while(re.hasNextElement())
            {
                int id = re.nextRecordId();
                int sz = openStore.getRecordSize(id);
                if (data == null || data.length != sz) data = new byte[sz];
                // The first byte of each record is compared with ofType, the same test loadRecord
                // uses.
                if (openStore.getRecord(id, data, 0) != sz || data[0] != ofType) continue;
                ++count;
            }
        }
        catch (RecordStoreException e) { closeStore(); return 0; }
        closeStore();
        return count;
    }

    public static final long getFreeRecSpace(String storeName){
        if (storeName == null) storeName = defaultStore;
        try {
            openStore = RecordStore.openRecordStore(storeName, true);
            long l = openStore.getSizeAvailable();
            openStore.closeRecordStore();
            openStore = null;
            return l;
        } catch (RecordStoreException r) {return 0;}
    }

    public int getLastRecordId(){
        return lastRecordId;
    }

    public static final boolean checkMem(long minfreeMem)
    {
        Runtime rt = Runtime.getRuntime();
        long mem = rt.freeMemory();
        
        // True only when free memory strictly exceeds the minimum. For example, 2000 free with a
        // minimum of 2000 gives false.
        return (mem - minfreeMem) > 0;
    }
}
