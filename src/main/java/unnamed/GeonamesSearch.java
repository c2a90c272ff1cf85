/*
 * Provides a place-search screen: the user picks a country and types a name, a background thread
 * queries the geonames.org search service over HTTP, and up to 50 matches are parsed out of the
 * XML reply. Each match's name, packed latitude and longitude, and country-list offset go into
 * parallel arrays, which are saved to a record store and reloaded when the screen is next built.
 * The static state field drives both the commands and the returns from message screens: 0 is
 * criteria entry, 1 and 2 are result selection, and 3 means help is shown. The country picker and
 * the country names in the details both read one prefix-compressed byte list loaded from a
 * resource. A caller reads the chosen place through getLatitude, getLongitude and getSelectedName
 * after navigation with option 0.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// geonames-search
public final class GeonamesSearch extends ItemList implements CommandListener, Runnable {
	// static
	private static ItemList navigator;
	/**
	 * Both fields are static, so every instance shares them; savedState keeps the state to restore
	 * once the help screen is left.
	 */
	private static byte state, savedState;
	/**
	 * cancelled is set on the UI side by onNavigate and polled by the reading and parsing loops on
	 * the search thread.
	 */
	private static boolean cancelled, countryDataLoaded;
	
	// member
	private int resultCount,selectedIndex,recordId,bytesRead;
	/**
	 * Holds the request URL, and after a failed search run reuses it to hold the error text.
	 */
	private String searchUrl;
	/**
	 * Each entry is a length byte L, a count of characters shared with the previous entry, L text
	 * bytes, L again, then two code bytes, so it spans L+5 bytes; the repeated L lets code walk
	 * the list backwards.
	 */
	private byte[] countryData;
	private char[][] resultNames;
	/**
	 * Packed as degrees<<16 | minutes<<8 | seconds, with bit 128 set for south or west; for
	 * example 51°30'27" is 3342336+7680+27 = 3350043.
	 */
	private int[] latitudes,longitudes;
	/**
	 * Each value is the start offset of an entry in countryData, or -2 when no country could be
	 * matched.
	 */
	private short[] countryCodes;
	/**
	 * Cells 3-4 hold degrees, 6-7 minutes and 9-10 seconds; cells 0-2 hold the hemisphere letter,
	 * a space or the hundreds digit of a longitude; showDetails overwrites the cells in place.
	 */
	private static char[] coordTemplate = {'S',' ','0','0','0','°','0','0','\'','0','0','"','\n'};
	
	/**
	 * Picked by index; run joins entries 12 and 13 around the count and adds 's' for plurals, and
	 * entry 14 matches the maxRows=50 limit in the URL.
	 */
	public static final char[][] uiLabels = {
		{'S','e','t',' ','s','e','a','r','c','h',' ','c','r','i','t','e','r','i','a'},
		{'C','o','u','n','t','r','y',':'},
		{'S','e','a','r','c','h',' ','t','e','x','t',':'},
		{'L','o','n','d','o','n'},
		{'S','e','l','e','c','t',' ','p','l','a','c','e'},
		{'R','e','s','u','l','t'},
		{'A','n','y',' ','C','o','u','n','t','r','y'},
		{'E','r','r','o','r'},
		{'T','h','e',' ','s','e','a','r','c','h',' ','s','t','r','i','n','g',' ','i','s',' ','e','m','p','t','y','!'},
		{'C','o','n','t','a','c','t','i','n','g',' ','w','e','b',' ','s','e','r','v','i','c','e','.'},
		{'P','a','r','s','i','n','g',' ','s','e','a','r','c','h',' ','r','e','s','u','l','t','s','.'},
		{'P','l','e','a','s','e',' ','w','a','i','t'},
		{'Y','o','u','r',' ','s','e','a','r','c','h',' ','r','e','t','u','r','n','e','d',' '},
		{' ','r','e','s','u','l','t'},
		{'\n','O','n','l','y',' ','t','h','e',' ','f','i','r','s','t',' ','5','0',' ','w','e','r','e',' ','r','e','a','d','.'},
		{'S','e','a','r','c','h',' ','r','e','s','u','l','t'},
		{'G','e','t','t','i','n','g',' ','r','e','s','u','l','t','s','.'},
	};
	
	/**
	 * Entry 0 is the title; commandAction chooses 1 for criteria entry and 2 for result selection
	 * based on savedState.
	 */
	private static final char[][] helpTexts = {
		"Geonames.org Search help".toCharArray(),
		"The Countries can be stepped through using 'left' and 'right'. You can also use the letter highlighting method (press 'select' to enter and exit this mode). Here, the 'up' and 'down' keys are used to go to the next or previous Country where all letters prior to the highlighted one are the same, and the highlighted one is different (if there is one). Note that in this mode 'Any Country' cannot be accessed.\nWhen highlighted, use the 'select' key to set the search text.\n\nThe menu command 'OK' begins the search using the geonames.org webservice, and 'Cancel' aborts the search.".toCharArray(),
		"Use the 'left' and 'right' keys to select a location.\n\nThe menu command 'OK' is used to choose the currently displayed place, and 'Cancel' is used to abandon this search.".toCharArray(),
	};
	
	/**
	 * Index 1 gets the HTTP status appended; the others are shown as they are.
	 */
	private static final String[] errorMessages = {
		"Cannot connect to web service!",
		"HTTP response code: ",
		"Failed to read expected ammount of data!",
		"Not a HTTP URL",
		"Cannot parse response!",
	};
	
	// ui-elements
	private static PredictiveTextItem countryChoice;
	/**
	 * These are static, so building a new instance replaces the items that setState and
	 * showDetails act on.
	 */
	private static TextItem titleItem,detailItem,searchLabel;
	private static TextInputItem searchTextField;
	private static PageItem resultList;
	
	public GeonamesSearch() {
		// The country list must be loaded first because the country picker is built over these
		// bytes.
		loadCountryData();
		
		titleItem = new TextItem(uiLabels[0],true);
		addItem(titleItem);
		
		resultList = new PageItem(50,false,uiLabels[5]);
		addItem(resultList);
		resultList.setEnabled(false);
		
		detailItem = new TextItem(uiLabels[1],false);
		addItem(detailItem);
		
		if (countryData != null) {
			countryDataLoaded = true;
			countryChoice = new PredictiveTextItem(countryData,0,countryData.length-1,2,uiLabels[6]);
		} else {
			countryDataLoaded = false;
			// Without the resource the picker gets no list data.
			countryChoice = new PredictiveTextItem(null,0,0,2,uiLabels[6]);
		}
		addItem(countryChoice);
		
		searchLabel = new TextItem(uiLabels[2],false);
		addItem(searchLabel);
		searchTextField = new TextInputItem(uiLabels[3],(short)20,0);
		addItem(searchTextField);
		
		state = 0;
		
		// -1 means no stored search; loadRecords replaces it when a saved record is found, and
		// saveRecords passes it to saveRecord.
		recordId = -1;
		loadRecords();
	}
	
	public static boolean hasCountryData() {
		return countryDataLoaded;
	}
	
	/**
	 * The length field counts the 5 header bytes, so a field value of 1005 gives 1000 entry bytes;
	 * any failure, including a missing resource, leaves countryData null.
	 */
	private void loadCountryData() {
		InputStream is;
		try {
			// load from resource
			is = getClass().getResourceAsStream("/res/countryList.bin");
			// format:
			// two bytes length, three further header bytes,
			// then the list of entries, each starting with the length of its text
			// and the number of characters shared with the preceding entry,
			// followed by the differing text and the two letter country code
			
			// read length (big-endian)
			int len = (((is.read()&0xFF)<<8)|(is.read()&0xFF))-5;
			
			// initialize array
			countryData = new byte[len];
			
			// read entries skipping first five bytes
			is.read();
			is.read();
			is.read();
			// readFully keeps reading until len bytes arrive, so a short resource throws
			// EOFException and ends up in the catch.
			new DataInputStream(is).readFully(countryData,0,len);
			
			is.close();
		} catch (Exception e) {
			countryData = null;
		}
	}
	
	public static void setNavigator(final ItemList nav) {
		navigator = nav;
	}

	/**
	 * State 0 enables the criteria items and disables the result list; states 1 and 2 do the
	 * reverse and show the details of the current result.
	 */
	public final void setState(final byte state) {
		GeonamesSearch.state = state;
		
		switch (GeonamesSearch.state) {
			case 0:
				// country selection
				titleItem.setText(uiLabels[0]);
				detailItem.setText(uiLabels[1]);
				resultList.setEnabled(false);
				searchLabel.setEnabled(true);
				countryChoice.setEnabled(true);
				searchTextField.setEnabled(true);
				select(selected);
				break;
			case 1:
			case 2:
				// result selection
				titleItem.setText(uiLabels[4]);
				resultList.setEnabled(true);
				searchLabel.setEnabled(false);
				countryChoice.setEnabled(false);
				searchTextField.setEnabled(false);
				// Pages count from 1 while selectedIndex counts from 0.
				resultList.setPageAndCount(selectedIndex+1,resultCount);
				showDetails(selectedIndex);
				break;
		}
		canvas.repaint();
		// serviceRepaints makes the repaint happen before this method returns.
		canvas.serviceRepaints();
	}
	
	/**
	 * Must be paired with hide, which removes the same three commands and the listener.
	 */
	public final void show() {
		canvas.addCommand(NAM_Midlet.c_can);
		canvas.addCommand(NAM_Midlet.c_ok);
		canvas.addCommand(NAM_Midlet.c_hlp);
		canvas.setCommandListener(this);
	}
	
	public final void hide() {
		canvas.removeCommand(NAM_Midlet.c_can);
		canvas.removeCommand(NAM_Midlet.c_ok);
		canvas.removeCommand(NAM_Midlet.c_hlp);
		canvas.setCommandListener(null);
	}
	
	public final void commandAction(final Command c, final Displayable d) {
		if (c == NAM_Midlet.c_hlp) {
			// The current state is kept so onNavigate can restore it when the help message closes.
			savedState = state;
			state = 3;
			if (savedState == 0) {
				NAM_Midlet.msger.showWarning(this,helpTexts[0],helpTexts[1]);
			} else {
				NAM_Midlet.msger.showWarning(this,helpTexts[0],helpTexts[2]);
			}
			return;
		}
		if (c == NAM_Midlet.c_can) {
			// Cancel leaves from criteria entry and from the results, fresh (1) or last (2).
			if (state == 0 || state == 1 || state == 2) {
				// Option 1 tells the navigator the search was abandoned; option 0 below reports a
				// chosen place.
				navigator.onNavigate(this,1);
			}
		} else {
			if (state == 0) {
				// start connection to geonames.org
				startSearch(searchTextField.getText());
			} else {
				// Stores the displayed page as the chosen index and saves it so the selection is
				// still there after a restart.
				selectedIndex = resultList.currentPage-1;
				saveRecords();
				navigator.onNavigate(this,0);
			}
		}
	}
	
	/**
	 * Returns the packed value described at the latitudes field; it is only meaningful while
	 * results exist.
	 */
	public final int getLatitude() {
		return latitudes[selectedIndex];
	}
	
	public final int getLongitude() {
		return longitudes[selectedIndex];
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored name.
	 */
	public final char[] getSelectedName() {
		if (resultNames == null || resultNames[selectedIndex] == null) {
			return null;
		}
		char[] copy = new char[resultNames[selectedIndex].length];
		System.arraycopy(resultNames[selectedIndex],0,copy,0,copy.length);
		return copy;
	}
	
	public final int getResultCount() {
		if (resultNames == null) {
			return 0;
		}
		return resultCount;
	}
	
	/**
	 * Runs on the search thread: it downloads the whole reply into a string, then reads the total
	 * count and each geoname entry with indexOf scans.
	 */
	private void fetchResults() throws IOException {
		HttpConnection connection = null;
		InputStream is = null;
		resultCount = 0;
		bytesRead = 0;
		String s = null;
		try {
			connection = (HttpConnection)Connector.open(searchUrl);
			
			// set user-agent header
			connection.setRequestProperty("User-Agent","SampleApps.example: "+NAM_Midlet.getProp(NAM_Midlet.P_name)+" application V"+1+" ");
			
			// get reponse code, 200 if all was good
			int resp = connection.getResponseCode();
			if (resp != HttpConnection.HTTP_OK) {
				// run shows this message in its error dialog.
				throw new IOException(errorMessages[1]+resp);
			}
			is = connection.openInputStream();
			
			// connection established
			NAM_Midlet.msger.showDetails(this,null,uiLabels[10],uiLabels[11],true);
			
			StringBuffer sb = new StringBuffer();
			// Each byte becomes one char with the same value, and a cancel stops the read early.
			while ((resp = is.read()) != -1 && !cancelled) {
				sb.append((char)resp);
			}
			bytesRead = sb.length();
			
			// ensure connection close if cancelled (is closed in finally clause)
			if (!cancelled ) {
				// After a cancel s stays null, so the method ends below with zero results.
				s = sb.toString();
			}
		} catch (ClassCastException e) {
			// is not a HTTP URL
			 if (e.getMessage() != null && e.getMessage().length() > 0) {
			 	// Connector returned something other than an HttpConnection, so the URL was not
			 	// HTTP.
			 	throw new IllegalArgumentException(e.getMessage());
			 } else {
			 	throw new IllegalArgumentException(errorMessages[3]);
			 }
		}
		finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		
		// transfer complete
		if (s == null) {
			resultCount = 0;
			return;
		}
		
		NAM_Midlet.msger.showDetails(this,null,uiLabels[10],uiLabels[11],true);
		
		// parse into the result arrays
		if (resultNames != null) {
			clearResults();
		}
		
		int pos;
		if ((pos =s.indexOf("<totalResultsCount>")) < 0) {
			throw new IllegalArgumentException(errorMessages[4]);
		}
		// get result count
		pos += 19;
		while (s.charAt(pos) != '<') {
			resultCount *= 10;
			resultCount += s.charAt(pos++)-48;
		}
		
		// The arrays hold at most 50 entries, but resultCount keeps the full total until run
		// clamps it.
		resultNames = new char[(resultCount < 50 ? resultCount : 50)][];
		latitudes = new int[(resultCount < 50 ? resultCount : 50)];
		longitudes = new int[(resultCount < 50 ? resultCount : 50)];
		countryCodes = new short[(resultCount < 50 ? resultCount : 50)];
		
		for (int resultIdx = 0; resultIdx < resultNames.length; resultIdx++) {
			if (cancelled) {
				resultCount = 0;
				return;
			}
			int start,end,entryEnd;
			// get name
			start = s.indexOf("<name>",pos);
			end = s.indexOf("</name>",start);
			// The lat, lng and countryCode lookups are checked against entryEnd so a field is
			// never taken from the next entry.
			entryEnd = s.indexOf("</geoname>",start); // entry end
			if (start < 0 || end < 0 || entryEnd < 0) {
				throw new IllegalArgumentException(errorMessages[4]);
			}
			// Adding 6 skips "<name>", so the array length equals the text length.
			resultNames[resultIdx] = new char[end-(start+=6)];
			s.getChars(start,end,resultNames[resultIdx],0);
			
			// get latitude
			start = s.indexOf("<lat>",start);
			end = s.indexOf("</lat>",start);
			if (start < 0 || end < 0 || start > entryEnd) {
				// out of bounds
				throw new IllegalArgumentException(errorMessages[4]);
			}
			// 5 is the length of "<lat>" and also of "<lng>".
			start += 5;
			latitudes[resultIdx] = parseCoordinate(start,end,s);
			
			// get longitude
			start = s.indexOf("<lng>",start);
			end = s.indexOf("</lng>",start);
			if (start < 0 || end < 0 || start > entryEnd) {
				// out of bounds
				throw new IllegalArgumentException(errorMessages[4]);
			}
			start += 5;
			longitudes[resultIdx] = parseCoordinate(start,end,s);
			
			// get country index
			if (countryChoice.entryPos != -1) {
				// single country was selected, no need to parse again
				countryCodes[resultIdx] = (short)countryChoice.entryPos;
			} else {
				start = s.indexOf("<countryCode>",start);
				end = s.indexOf("</countryCode>",start);
				if (start >= 0 && end >= 0 && start <= entryEnd) {
					// country code present
					countryCodes[resultIdx] = (short)findCountryIndex((short)(((s.charAt(start+13)&0xFF)<<8)|(s.charAt(start+14)&0xFF)));
				} else {
				// -2 makes showDetails leave out the country line.
				countryCodes[resultIdx] = -2;
				}
			}
			
			// set pos to entry end
			pos = entryEnd;
		}
	}
	
	/**
	 * Turns decimal degrees into packed degrees, minutes and seconds; "51.5074" pads to 507400
	 * millionths, times 3600 gives 1826640000, which is 30 minutes with 26640000 left over, or
	 * 26.6 seconds, rounded to 51°30'27".
	 */
	private int parseCoordinate(int start, int end, final String source) {
		// After a cancel the value is discarded, and zero results are reported.
		if (cancelled) {
			resultCount = 0;
			return 0;
		}
		int ret = 0;
		long res;
		boolean neg = false;
		if (source.charAt(start) == '-') {
			neg = true;
			++start;
		}
		while (source.charAt(start) != '.' && start < end) {
			ret = ret*10+(source.charAt(start++)-48);
		}
		
		// set degree in return value
		ret <<= 16;
		
		// search end?
		if (start == end) {
			return neg ? ret|128 : ret;
		} else {
			// skip the '.'
			++start;
		}
		
		// store start to count omitted zeroes
		final int fracStart = start;
		res = 0;
		// Only six fraction digits are used, so res is always in millionths of a degree.
		if (end > start+6) {
			// more than six digits precision, forget about the rest
			end = start+6;
		}
		while (start < end) {
			res = res*10+(source.charAt(start++)-48);
		}
		// multiply omited zeroes
		for (; start-fracStart < 6; start++) {
			res *= 10;
		}
		
		// handle full 0 fraction
		if (res == 0) {
			// no minutes or seconds
			return neg ? ret|128 : ret;
		}
		
		// millionths of a degree to millionths of a second
		res *= 3600;
		// calculate minutes
		ret |= ((int)(res/60000000L))<<8;
		res -= (res/60000000L)*60000000L; // remove whole minutes
		if (res == 0) {
			// exactly whole minutes
			return neg ? ret|128 : ret;
		}
		// calculate seconds
		ret |= (int)(res/1000000);
		// do rounding
		if (res/100000-(res/1000000)*10 > 4) {
			// add a second
			if ((ret&0xFF) < 59) {
				++ret;
			} else if ((ret&0xFF00) != 59<<8) {
				// A carry from 59 seconds clears the seconds and adds a minute; from 59'59" the
				// minutes are cleared too and a degree is added.
				ret = (ret&0xFFFF00)+(1<<8);
			} else {
				ret = (ret&0xFF0000)+(1<<16);
			}
		}
		
		// return value
		return neg ? ret|128 : ret;
	}
	
	// searches the country list from both ends for the two letter code
	private int findCountryIndex(final short code) {
		int first,last;
		first = 0;
		last = countryData.length-3;
		// length-3 is the last entry's repeated length byte, so subtracting L+2 gives that entry's
		// start.
		last -= countryData[last]+2;
		
		while (first <= last) {
			if ((((countryData[first+countryData[first]+3]&0xFF)<<8)|(countryData[first+countryData[first]+4]&0xFF))==code) {
				return first;
			}
			if ((((countryData[last+countryData[last]+3]&0xFF)<<8)|(countryData[last+countryData[last]+4]&0xFF))==code) {
				return last;
			}
			
			first += countryData[first]+5;
			
			last -= 3;
			// The first entry has none before it to step back to.
			if (last > 0) last -= countryData[last]+2;
		}
		
		return -2;
	}
	
	/**
	 * A null text gives an error dialog. Otherwise it builds the request URL, with a country
	 * parameter only when one is selected, and starts run on a new thread.
	 */
	private void startSearch(final char[] searchfor) {
		if (searchfor == null) {
			NAM_Midlet.msger.showMessage(this,uiLabels[7],uiLabels[8],(byte)1);
			return;
		}
		StringBuffer sb = new StringBuffer("http://ws.geonames.org/search?maxRows=50&style=");
		sb.ensureCapacity(72+searchfor.length);
		
		// set the country parameter (only if one is selected)
		int entry;
		if ((entry = countryChoice.entryPos) >= 0) {
			sb.append("SHORT&country=");
			sb.append((char)countryData[entry+countryData[entry]+3]);
			sb.append((char)countryData[entry+countryData[entry]+4]);
			sb.append("&q=");
		} else {
			sb.append("MEDIUM&q=");
		}
		
		// append and percent encode the searchstring (single byte characters only)
		for (int i = 0; i < searchfor.length; ++i) {
			// Everything except ASCII letters and digits is percent-encoded, assuming character
			// values below 256.
			if (searchfor[i] < '0' ||
					(searchfor[i] > '9' && searchfor[i] < 'A') ||
					(searchfor[i] > 'Z' && searchfor[i] < 'a') ||
					searchfor[i] > 'z') {
				sb.append('%');
				// Adding 48 gives '0'-'9' and adding 55 gives 'A'-'F', so a space (0x20) becomes
				// "%20" and '&' becomes "%26".
				sb.append(searchfor[i] >> 4 < 10 ? (char)((searchfor[i] >> 4)+48) : (char)((searchfor[i] >> 4)+55));
				sb.append((searchfor[i]&15) < 10 ? (char)((searchfor[i]&15)+48) : (char)((searchfor[i]&15)+55));
			} else {
				sb.append(searchfor[i]);
			}
		}
		searchUrl = sb.toString();
		
		// whether there is a connection or not, show the waitscreen
		NAM_Midlet.msger.showDetails(this,null,uiLabels[9],uiLabels[11],true);
		
		// start connection in background
		cancelled = false;
		(new Thread(this)).start();
	}
	
	public final void run() {
		try {
			// Failures are shown as an error dialog; a cancelled search clears the results and
			// reactivates the screen; otherwise a summary is shown, the count is clamped to 50 and
			// the results are saved.
			fetchResults();
		}
		catch (Exception e) {
			clearResults();
			if (e.getMessage() != null) {
				// Uses the exception message, or its toString when the message is empty, or the
				// connect error when there is none.
				searchUrl = e.getMessage();
				if (searchUrl.length() == 0) {
					searchUrl = e.toString();
				}
			} else {
				searchUrl = errorMessages[0];
			}
			NAM_Midlet.msger.showMessage(this,uiLabels[7],searchUrl.toCharArray(),(byte)1);
			System.gc();
			return;
		}
		
		if (cancelled) {
			clearResults();
			activate();
			return;
		}
		
		StringBuffer sb = new StringBuffer(100);
		sb.append(uiLabels[12]);
		sb.append(resultCount);
		sb.append(uiLabels[13]);
		if (resultCount != 1) {
			sb.append('s');
		}
		if (resultCount > 50) {
			sb.append(uiLabels[14]);
			// From here on resultCount never exceeds the array length, which saveRecords and
			// showDetails rely on.
			resultCount = 50;
		}
		sb.append('\n');
		sb.append(bytesRead);
		sb.append(" bytes read.");
		
		char[] msg = new char[sb.length()];
		sb.getChars(0,sb.length(),msg,0);
		
		// State 1 is set before the message so that onNavigate returns to result selection.
		state = 1;
		NAM_Midlet.msger.showMessage(this,uiLabels[15],msg,(byte)0);
		
		selectedIndex = 0;
		saveRecords();
		System.gc();
	}
	
	/**
	 * Builds three lines in detailItem: the name, the country name when the code is known, and the
	 * latitude and longitude.
	 */
	private void showDetails(int index) {
		if (index < 0 || index >= resultCount) {
			index = 0;
		}
		if (resultCount == 0) {
			// With no results the screen falls back to criteria entry.
			setState((byte)0);
			return;
		}
		
		StringBuffer sb = new StringBuffer(100);
		char[] name;
		
		// resultnames
		sb.append(resultNames[index]);
		sb.append('\n');
		
		// country
		short code = countryCodes[index];
		if (code >= 0) {
			byte common,remain;
			// The entry holds only the text after the shared prefix, so it is copied from position
			// common onward and earlier entries fill the front.
			common = remain = countryData[code+1];
			name = new char[countryData[code]+common];
			int pos = code+2;
			for (int i = remain; i < name.length; ++i,++pos) {
				name[i] = (char)(countryData[pos]&0xFF);
			}
			
			// the shared beginning of the name comes from the preceding entries
			int entry = code;
			// Walks backwards; each entry with a smaller shared count supplies characters from its
			// own count up to the current one. If common 5 with "ia" follows common 2 with "ger",
			// the second fills positions 2-4.
			while (common != 0) {
				if (entry <= 0) {
					entry = countryData.length;
				}
				entry -= 3;
				if (entry > 0) {
					entry -= countryData[entry]+2;
				}
			
				common = countryData[entry+1];
				if (common < remain) {
					pos = entry+2;
					for (int i = common; i < remain; ++i,++pos) {
						name[i] = (char)(countryData[pos]&0xFF);
					}
					remain = common;
				}
			}
			sb.append(name);
			sb.append('\n');
		}
		
		// coordinates
		int coord = latitudes[index];
		if ((coord&128) != 0) {
			coordTemplate[1] = 'S';
		} else {
			coordTemplate[1] = 'N';
		}
		coordTemplate[2] = ' ';
		coordTemplate[3] = (char)(48+((coord>>16)&0xFF)/10);
		coordTemplate[4] = (char)(48+((coord>>16)&0xFF)%10);
		coordTemplate[6] = (char)(48+((coord>>8)&0xFF)/10);
		coordTemplate[7] = (char)(48+((coord>>8)&0xFF)%10);
		coordTemplate[9] = (char)(48+(coord&127)/10);
		coordTemplate[10] = (char)(48+(coord&127)%10);
		// Copies cells 1-12, which is the hemisphere, two-digit degrees and the newline.
		sb.append(coordTemplate,1,12);
		coord = longitudes[index];
		index = 0;
		// Longitudes below 100 start at cell 1 like latitudes; otherwise cell 0 takes the letter
		// and cell 2 the hundreds digit.
		if ((coord>>16) < 100) {
			++index;
		} else {
			coordTemplate[2] = (char)(48+((coord>>16)/100));
		}
		if ((coord&128) == 0 && coord != 0) {
			coordTemplate[index] = 'E';
		} else {
			coordTemplate[index] = 'W';
		}
		coordTemplate[index+1] = ' ';
		coordTemplate[3] = (char)(48+((coord>>16)&0xFF)%100/10);
		coordTemplate[4] = (char)(48+((coord>>16)&0xFF)%10);
		coordTemplate[6] = (char)(48+((coord>>8)&0xFF)/10);
		coordTemplate[7] = (char)(48+((coord>>8)&0xFF)%10);
		coordTemplate[9] = (char)(48+(coord&127)/10);
		coordTemplate[10] = (char)(48+(coord&127)%10);
		// Copies up to cell 11, so the longitude has no trailing newline.
		sb.append(coordTemplate,index,12-index);
		
		name = new char[sb.length()];
		sb.getChars(0,sb.length(),name,0);
		detailItem.setText(name);
	}

	public final void onItemFocused(final UiItem item) {
		if (item == resultList) {
			showDetails(resultList.currentPage-1);
		}
	}
	
	/**
	 * Called when a dialog or help closes: restores the state saved for help, marks a cancel of
	 * the wait screen, and redisplays the results. With no results, setState(1) itself returns to
	 * state 0 through showDetails.
	 */
	public final void onNavigate(final ItemList sender, final int opt) {
		if (state == 3) {
			// abort help
			state = savedState;
		}
		if (state == 0) {
			if (opt == 1) {
				// cancel
				cancelled = true;
			}
		}
		if (state == 1 || state == 2) {
			if (resultCount == 0) {
				// no results: return to country selection
				setState((byte)0);
			}
			setState((byte)1);
		}
	}
	
	// save searchrecord
	private void saveRecords() {
		DataOutputStream dos;
		ByteArrayOutputStream bos;
		byte[] data;
		bos = new ByteArrayOutputStream();
		dos = new DataOutputStream(bos);
		try {
			// write tag
			dos.writeByte(224);
			
			// write resultCount
			dos.writeInt(resultCount);
			
			// write selected index
			dos.writeInt(selectedIndex);
			
			// Each result is stored as name length, chars, country offset, longitude and then
			// latitude; loadRecords must read in the same order.
			for (int i = 0; i < resultCount; ++i) {
				// resultNames
				if (resultNames[i] == null) {
					dos.writeInt(0);
				} else {
					dos.writeInt(resultNames[i].length);
					for (int j = 0; j < resultNames[i].length; ++j) {
						dos.writeChar(resultNames[i][j]);
					}
				}
				// countrycodes
				dos.writeShort(countryCodes[i]);
				// longitudes (big-endian)
				dos.writeInt(longitudes[i]);
				// latitues (big-endian)
				dos.writeInt(latitudes[i]);
			}
			
			data = bos.toByteArray();
		} catch (IOException e) {
			dos = null;
			bos = null;
			System.gc();
			return;
		}
		finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				System.gc();
				return;
			}
		}
		// save record
		recordId = NAM_Midlet.saveRecord(NAM_Midlet.defaultStore,recordId,data);
		System.gc();
	}
	
	/**
	 * Restores the last saved search into the arrays and the result list; when no record exists,
	 * recordId stays -1.
	 */
	private void loadRecords() {
		byte[] data = NAM_Midlet.loadRecord(NAM_Midlet.defaultStore,1,recordId,(byte)-32);
		DataInputStream dis;
		ByteArrayInputStream bis;
		// get from midlet the location of the record
		if (data == null) {
			recordId = -1;
			return;
		} else {
			recordId = midlet.getLastRecordId();
		}
		bis = new ByteArrayInputStream(data);
		dis = new DataInputStream(bis);
		try {
			// get tag
			dis.readByte();
			
			// read in resultCount
			if (resultNames != null) {
				clearResults();
			}
			resultCount = dis.readInt();
			
			// get selectedIndex
			selectedIndex = dis.readInt();
			resultList.setPageAndCount(selectedIndex+1,resultCount);
			
			resultNames = new char[resultCount][];
			longitudes = new int[resultCount];
			latitudes = new int[resultCount];
			countryCodes = new short[resultCount];
			
			for (int i = 0; i < resultCount; ++i) {
				// resultNames
				int len;
				// A zero length leaves the name null, matching how saveRecords writes null names.
				if ((len = dis.readInt()) > 0) {
					resultNames[i] = new char[len];
					for (int j = 0; j < len; ++j) {
						resultNames[i][j] = dis.readChar();
					}
				}
				// countrycodes
				countryCodes[i] = dis.readShort();
				// longitudes
				longitudes[i] = dis.readInt();
				// latitudes
				latitudes[i] = dis.readInt();
			}
		} catch (IOException e) {
			clearResults();
			// Setting dis to null makes the finally block skip the close.
			dis = null;
		}
		finally {
			try {
				if (dis != null) {
					dis.close();
					bis.close();
				}
			} catch (Exception e) {
				clearResults();
			}
		}
		System.gc();
	}
	
	public final void clearItems() {
		super.clearItems();
		clearResults();
		// Dropping the array makes getResultCount report 0.
		resultNames = null;
	}

	// release the search results
	private final void clearResults() {
		// The name array is kept with empty slots, so getSelectedName returns null for any index
		// until new results arrive.
		if (resultNames != null) {
			for (int i = 0; i < resultNames.length; i++) {
				resultNames[i] = null;
			}
		}
		longitudes = null;
		latitudes = null;
		countryCodes = null;
		resultCount = 0;
		System.gc();
	}
}
