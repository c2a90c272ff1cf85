/*
 * Lets the user pick a city from two bundled resource files and turns the chosen record into
 * display text, coordinates and a time zone. loadCountries reads the country table and the header
 * lengths. loadCities tries to keep the whole city file in memory, and if it cannot,
 * loadCityRecord streams just the current country's slice; either way the data feeds the two
 * WrappedText lists. Focus changes from the lists pass through onItemFocused into loadCityRecord
 * and updateCoordinateText, and each of these keeps the last record offset so a repeat call does
 * nothing. The data buffers and offsets are static, so all instances and clearItems share them,
 * and show saves the selection that Cancel restores.
 */
package unnamed;

import TALRODEX.NAM_Midlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class LocationPicker extends ItemList implements CommandListener
{
    /**
     * Told of OK (0) or Cancel (1) in commandAction; when null, the midlet's screenCallback gets
     * the result instead.
     */
    private static ItemList parentScreen;

    private final WrappedText countryList;

    private final WrappedText cityList;

    private final TextItem coordinateLabel;

    public boolean loaded;

    /**
     * Country records: a length byte L, L name bytes, one further byte, then a two-byte big-endian
     * offset of the country's first city in city.bin.
     */
    private static byte[] countryData;

    /**
     * Offset of the current country record in countryData; -1 forces loadCityRecord to reload.
     */
    private static int countryIndex;

    /**
     * Snapshot taken in show, put back by restoreSelection on Cancel.
     */
    private static int savedCountryIndex;

    /**
     * City records start with the same length byte and name; after one further byte come two
     * latitude bytes, two longitude bytes and a time-zone byte. Holds the whole file when
     * cityDataComplete is true, otherwise only the current country's slice starting at index 0.
     */
    private static byte[] cityData;

    /**
     * Offset of the current city record in cityData; -1 makes the next updateCoordinateText
     * rebuild the label.
     */
    private static int cityIndex;

    private static int savedCityIndex;

    private static int cityDataLength;

    /**
     * Buffer size used for the first streamed slice; only a longer slice replaces it.
     */
    private static int citySliceLength;

    private static boolean cityDataComplete;

    /**
     * Indices 0 to 2 are the screen's labels, 3 and 4 the help title and body shown by
     * commandAction.
     */
    private static final char[][] labels = new char[][]
    {
        "Select a location".toCharArray(),
        "Country".toCharArray(),
        "Town/City".toCharArray(),
        new char[]{'P', 'l', 'a', 'c', 'e', ' ', 'S', 'e', 'l', 'e', 'c', 't', ' ', 'h', 'e', 'l', 'p'},
        "The Countries or Cities can be stepped through using 'left' and 'right'. They can also be accessed using a letter highlighting method (press 'select' to enter and exit this mode). Then, with the 'up' and 'down' keys, the next or previous record where all letters prior to the highlighted one are the same, and the highlighted one is different will be given (if there is one).\nThe menu option 'ok' returns you to the last screen, updating the location with what is displayed here.\n'Cancel' returns you without updating the location.".toCharArray()
    };

    // last position passed to setCachedPosition, its high bytes and their neighbouring values
    private static int cachedX;
    private static int cachedY;
    /**
     * Degrees in the high byte, minutes in bits 0 to 6 and the sign in bit 7, the same layout the
     * two key getters return.
     */
    private static int cachedXHigh;
    private static int cachedYHigh;
    private static int cachedXNorm;
    private static int cachedYNorm;

    public LocationPicker()
    {
        cityDataComplete = false;
        loaded = false;

        addItem(new TextItem(labels[0], true));
        addItem(new TextItem(labels[1], NAM_Midlet.DEF_PEN1));

        countryList = new WrappedText(null, 0, 0, 0);
        addItem(countryList);

        addItem(new TextItem(labels[2], NAM_Midlet.DEF_PEN1));

        cityList = new WrappedText(null, 0, 0, 0);
        addItem(cityList);

        coordinateLabel = new TextItem(null, NAM_Midlet.DEF_PEN1);
        addItem(coordinateLabel);

        // The city list depends on offsets in countryData, so it is only set up after the
        // countries load; countryIndex -1 makes loadCityRecord load the country the list now
        // shows, even if an earlier instance left a matching value.
        if (loadCountries() == true)
        {
            countryList.setEnabled(countryList.setSource(countryData, 0, countryData.length, 2));
            loadCities();

            countryIndex = -1;

            if (loadCityRecord() == true)
            {
                if (updateCoordinateText() == true) coordinateLabel.setEnabled(true);
            }
        }
    }
    
    public static void setParentScreen(final ItemList _parentScreen)
    {
        parentScreen = _parentScreen;
    }

    private boolean loadCountries()
    {
        InputStream is;

        try
        {
            is = getClass().getResourceAsStream("/res/country.bin");
            // Header is 7 bytes: one skipped byte, a big-endian total length that includes the
            // header, then the lengths of the city data and of the buffer for one country's
            // cities. A length field of 0x0020 (32) leaves a 25-byte payload.
            is.read();
            int length = ((is.read() & 0x00FF) << 8) | (is.read() & 0x00FF);
            length -= 7;
            cityDataLength = ((is.read() & 0x00FF) << 8) | (is.read() & 0x00FF);
            citySliceLength = ((is.read() & 0x00FF) << 8) | (is.read() & 0x00FF);
            countryData = new byte[length];
            // readFully throws unless the full payload arrives, which lands in the catch and
            // returns false.
            new DataInputStream(is).readFully(countryData, 0, length);
            is.close();
            System.gc();
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }
    
    private void loadCities()
    {
        InputStream is;
        int bytesRead;

        try
        {
            is = getClass().getResourceAsStream("/res/city.bin");
            cityData = new byte[cityDataLength + 1];
            // A read call may deliver fewer bytes than asked; any shortfall drops the buffer, so
            // loadCityRecord streams per-country slices instead.
            bytesRead = is.read(cityData, 0, cityDataLength);
            is.close();

            if (bytesRead != cityDataLength)
            {
                cityData = null;
                cityDataComplete = false;
            }
            else cityDataComplete = true;

            System.gc();
        }
        catch(Exception e)
        {
            cityData = null;
            cityDataComplete = false;
        }
    }
    
    private boolean loadCityRecord()
    {
        int nextCountry;
        int start;
        int end;
        InputStream is = null;
        
        if (countryData == null) return false;
        // Same country as last time: the slice and cityList are already in place.
        if (countryIndex == countryList.currentOffset) return true;

        countryIndex = countryList.currentOffset;
        nextCountry = countryList.nextOffset(countryIndex);
        
        // High byte then low byte of this country's first city offset and of the next country's,
        // which marks where this country's cities end.
        start = countryData[countryIndex + countryData[countryIndex] + 2] << 8;
        start |= (countryData[countryIndex + countryData[countryIndex] + 3] & 0xFF);
        end = countryData[nextCountry + countryData[nextCountry] + 2] << 8;
        end |= (countryData[nextCountry + countryData[nextCountry] + 3] & 0xFF);

        // When the following record wraps back to an earlier offset, the slice runs to
        // cityDataLength.
        if (end < start) end = cityDataLength;
        
        if (cityDataComplete == false)
        {
            // From here end is the slice length, e.g. start 1200 and end 1500 read 300 bytes into
            // indices 0 to 299; start becomes 0, so setSource gets an end offset just as in
            // full-file mode.
            end -= start;
            
            // A buffer that is too small is released before the new one is made, so both are never
            // held at once.
            if (cityData == null) cityData = new byte[citySliceLength + 1];
            else if (cityData.length < end + 1)
            {
                cityData = null;
                System.gc();
                
                cityData = new byte[end + 1];
            }

            try
            {
                is = getClass().getResourceAsStream("/res/city.bin");
                DataInputStream in = new DataInputStream(is);
                in.skipBytes(start);
                in.readFully(cityData, 0, end);
                
                is.close();
                is = null;

                start = 0;
            }
            catch(Exception e)
            {
                // is is still null if the resource lookup failed; the inner catch covers that
                // close, and both paths empty the city list.
                try
                {
                    is.close();

                    loaded = false;
                    cityList.setSource(null, 0, 0, 5);
                    return false;
                }
                catch(Exception ex)
                {
                    loaded = false;
                    cityList.setSource(null, 0, 0, 5);

                    return false;
                }
            }
        }
   
        // The list is enabled only if setSource accepted the range; cityIndex -1 makes the
        // coordinate label refresh for the new list.
        cityList.setEnabled(cityList.setSource(cityData, start, end, 5));
        cityIndex = -1;
        
        loaded = true;

        return true;
    }
    
    private boolean updateCoordinateText()
    {
        int offset, degree, minute, timezone;
        StringBuffer sb;
        
        if (countryData == null) return false;
        if ((cityIndex == cityList.currentOffset) && (cityData != null)) return true;
        
        cityIndex = cityList.currentOffset;
        
        sb = new StringBuffer(22);
        
        // latitude
        offset = cityIndex + cityData[cityIndex] + 2;

        // The minute byte carries the hemisphere in bit 7, so the sign test reads offset + 1
        // before offset moves: bytes 0x33, 0x8A give S 51°10'.
        if (cityData[offset + 1] < 0) sb.append("S ");
        else sb.append("N ");

        degree = cityData[offset++] & 0x00FF;
        if (degree < 10) sb.append('0');
        sb.append(degree);
        sb.append('°');
        
        minute = cityData[offset++] & 0x007F;
        if (minute < 10) sb.append('0');
        sb.append(minute);
        sb.append("'00\"\n");

        // longitude
        if (cityData[offset + 1] < 0) sb.append("W ");
        else sb.append("E ");

        degree = cityData[offset++] & 0x00FF;
        if (degree < 10) sb.append('0');
        sb.append(degree);
        sb.append('°');

        minute = cityData[offset++] & 0x007F;
        if (minute < 10) sb.append('0');
        sb.append(minute);
        sb.append("'00\"\n");

        // time zone
        sb.append("GMT");

        // Bit 7 is the sign, bits 0 to 3 the whole hours, and bits 4 and 5 add a half or
        // three-quarter hour: 0x95 gives GMT -5½hrs, and 0 leaves plain GMT.
        timezone = cityData[offset] & 0x00FF;

        if (timezone != 0)
        {
            sb.append(' ');

            if ((timezone & 0x80) != 0) sb.append('-');
            else sb.append('+');

            sb.append(timezone & 0x0F);

            if ((timezone & 0x30) == 0x10) sb.append('½');
            if ((timezone & 0x30) == 0x20) sb.append('¾');

            sb.append("hr");

            if ((timezone & 0x0F) != 1) sb.append('s');
        }

        coordinateLabel.setText(sb.toString().toCharArray());
        
        return true;
    }
    
    private boolean restoreSelection(final int countryOffset, final int cityOffset)
    {
        int index;
        
        // decodeAt moves each list to its saved offset and the reload calls refresh the slice and
        // label; the first step that refuses makes the whole call return false.
        if (loaded == false) return false;
        
        index = countryOffset;
        
        if (countryList.decodeAt(index) == false) return false;
        if (loadCityRecord() == false) return false;

        // In full-file mode show stored the city offset relative to cityList.start, so it is moved
        // back into cityData's frame here.
        index = cityOffset + cityList.start;
       
        if (cityList.decodeAt(index) == false) return false;
        if (updateCoordinateText() == false) return false;

        return true;
    }
    
    
    public final int getLongitude()
    {
        int out;
        int offset;
        
        if (loaded == false) return 0;
        
        // Degrees end up in bits 16 and up, minutes in bits 8 to 15 and the low byte is zero,
        // negated for west: bytes 0x02, 0x9E give -(0x021E << 8) = -138752.
        offset = cityIndex + cityData[cityIndex] + 4;
        
        out = ((cityData[offset++] & 0x00FF) << 8);
        out = out | (cityData[offset] & 0x007F);
        out = out << 8;
        
        if (cityData[offset] < 0) out = -out;
        
        return out;
    }
    
    /**
     * Raw two bytes with the sign bit kept, e.g. 0x029E = 670, the form matchesCity compares
     * against.
     */
    public final int getLongitudeKey()
    {
        int out;
        int offset;
        
        if (loaded == false) return 0;

        offset = cityIndex + cityData[cityIndex] + 4;
        
        out = ((cityData[offset++] & 0x00FF) << 8);
        out = out | (cityData[offset] & 0x00FF);

        return out;
    }
    
    /**
     * Same layout as getLongitude, with bit 7 of the minute byte marking south.
     */
    public final int getLatitude()
    {
        int out;
        int offset;
        
        if (loaded == false) return 0;

        offset = cityIndex + cityData[cityIndex] + 2;

        out = ((cityData[offset++] & 0x00FF) << 8);
        out = out | (cityData[offset] & 0x007F);
        out = out << 8;
        
        if (cityData[offset] < 0) out = -out;
        
        return out;
    }
    
    public final int getLatitudeKey()
    {
        int out;
        int offset;
        
        if (loaded == false) return 0;

        offset = cityIndex + cityData[cityIndex] + 2;

        out = ((cityData[offset++] & 0x00FF) << 8);
        out = out | (cityData[offset] & 0x00FF);

        return out;
    }

    /**
     * Raw time-zone byte, decoded as in updateCoordinateText.
     */
    public final byte getTimeZone()
    {
        int offset;
        
        if (loaded == false) return 0;
        
        offset = cityIndex + cityData[cityIndex] + 6;
        return cityData[offset];
    }
    
    
    /**
     * Steps a degree/minute/sign value down one minute, borrowing a degree below 0 minutes; going
     * below 0°00' returns 0°00' with the sign flipped, so 0x0080 gives 0.
     */
    private static int decrementCoordinate(int num)
    {
        int ret;
        int tempDeg;
        int tempMin;
        int sign;
        
        tempDeg = num & 0xFF00;
        tempMin = num & 0x007F;
        sign = num & 0x0080;
        
        tempMin--;
        
        if (tempMin < 0)
        {
            tempMin = 59;
            tempDeg = tempDeg - 256;

            if (tempDeg < 0)
            {
                sign = sign ^ 0x0080;
                return sign;
            }
        }
        
        ret = tempMin;
        ret = ret | tempDeg | sign;
        
        return ret;
    }
    
    /**
     * Steps up one minute with carry; passing 180° gives 179°59' with the sign flipped, so 180°59'
     * east becomes 179°59' west.
     */
    private static int incrementCoordinate(int num)
    {
        int ret;
        int tempDeg;
        int tempMin;
        int sign;

        tempDeg = num & 0xFF00;
        tempMin = num & 0x007F;
        sign = num & 0x0080;
        
        tempMin++;
        
        if (tempMin > 59)
        {
            tempMin = 0;
            tempDeg = tempDeg + 256;

            if (tempDeg > (180 << 8))
            {
                tempDeg = 179 << 8;
                sign = sign ^ 0x0080;
                tempMin = 59;
            } 
        }
        
        ret = tempMin;
        ret = ret | tempDeg | sign;
        
        return ret;
    }
    
    /**
     * Like incrementCoordinate, but passing 90° stops at 91°59' and keeps the sign.
     */
    private static int incrementLatitude(int num)
    {
        int ret;
        int tempDeg;
        int tempMin;
        int sign;

        tempDeg = num & 0xFF00;
        tempMin = num & 0x007F;
        sign = num & 0x0080;
        
        tempMin++;
        
        if (tempMin > 59)
        {
            tempMin = 0;
            tempDeg = tempDeg + 256;

            if (tempDeg > (90 << 8))
            {
                tempDeg = 91 << 8;
                tempMin = 59;
            }
        }
        
        ret = tempMin;
        ret = ret | tempDeg | sign;
        
        return ret;
    }
    

    /**
     * A fixed-point position can fall between two stored minutes, so a second candidate is kept; a
     * first call with (0, 0) returns at once, but the zero defaults equal what the steps below
     * would give.
     */
    private void setCachedPosition(int lon, int lat)
    {
        if (lon == cachedX && lat == cachedY) return;
        cachedX = lon;
        cachedXHigh = cachedX >> 8;

        // store the high byte as a magnitude with the sign in bit 7
        if (cachedXHigh < 0)
        {
            // The arithmetic shift floors, so -138752 >> 8 is -542; its magnitude 542 with bit 7
            // set gives 670, matching getLongitudeKey.
            cachedXHigh = -cachedXHigh;
            cachedXHigh |= 0x0080;
        }
        
        cachedY = lat;
        cachedYHigh = cachedY >> 8;
        
        if (cachedYHigh < 0)
        {
            cachedYHigh = -cachedYHigh;
            cachedYHigh |= 0x0080;
        }
        
        // Positive values round up a minute; negative ones, whose shift already went away from
        // zero, step the magnitude back: -0x021E40 shifts to magnitude 0x021F, stored as 0x029F,
        // whose neighbour is 0x029E.
        if ((cachedX&0xff) != 0)
        {
            // a non-zero low byte also matches the neighbouring value
            if ((cachedXHigh & 0x0080) != 0) cachedXNorm = decrementCoordinate(cachedXHigh);
            else cachedXNorm = incrementCoordinate(cachedXHigh);
        }
        else cachedXNorm = cachedXHigh;
        
        if ((cachedY&0xff) != 0)
        {
            if ((cachedYHigh & 0x0080) != 0) cachedYNorm = decrementCoordinate(cachedYHigh);
            else cachedYNorm = incrementLatitude(cachedYHigh);
        }
        else cachedYNorm = cachedYHigh;
    }


    /**
     * True when each axis equals the current city's key or its neighbour, so a position taken from
     * this screen's own getters matches its city.
     */
    private boolean matchesCity(int lon, int lat)
    {
        int lonKey = getLongitudeKey();
        int latKey = getLatitudeKey();

        setCachedPosition(lon, lat);
        if ((cachedXHigh != lonKey) && (cachedXNorm != lonKey)) return false;
        if ((cachedYHigh != latKey) && (cachedYNorm != latKey)) return false;
        return true;
    }

    public final char[] getLocationName(int lon, int lat)
    {
        char[] out;
        int len, pos, i;

        if (loaded == false) return null;

        if(!matchesCity(lon, lat)) return null;

        i = pos = 0;

        // Room for the city name, a comma and space, and the country name; each name byte is
        // widened to one char.
        out = new char[cityData[cityIndex] + countryData[countryIndex] + 0 + 2];

        pos = cityIndex;

        for (len = cityData[pos++]; len > 0; len--) out[i++] = (char) cityData[pos++];

        out[i++] = ',';
        out[i++] = ' ';
	
        pos = countryIndex;

        for (len = countryData[pos++]; len > 0; len--) out[i++] = (char) countryData[pos++];

        return out;
    }


    /**
     * Shows an error instead of this screen when the city data did not load.
     */
    public final void activate()
    {
        if (loaded == false)
        {
            NAM_Midlet.msger.showMessage(this, "Error reading database".toCharArray(), "The locations database failed to load.".toCharArray(), (byte) 1);
        }
        else super.activate();
    }

    /**
     * Remembers the selection for Cancel and installs this screen's commands; hide removes them,
     * so the two go in pairs.
     */
    public final void show()
    {
        savedCityIndex = cityIndex;
        if (cityDataComplete == true) savedCityIndex -= cityList.start;
        savedCountryIndex = countryIndex;

        canvas.setCommandListener(this);
        canvas.addCommand(NAM_Midlet.c_ok);
        canvas.addCommand(NAM_Midlet.c_can);
        canvas.addCommand(NAM_Midlet.c_hlp);
    }

    public final void hide()
    {
        canvas.setCommandListener(null);
        canvas.removeCommand(NAM_Midlet.c_ok);
        canvas.removeCommand(NAM_Midlet.c_can);
        canvas.removeCommand(NAM_Midlet.c_hlp);
    }

    /**
     * A country change reloads the city slice, which resets cityIndex so the label then refreshes;
     * a city change refreshes only the label.
     */
    public final void onItemFocused(final UiItem item)
    {
       if (item == countryList)
       {
            loadCityRecord();
       }

       updateCoordinateText();
    }

    /**
     * Help shows a message and stays on this screen; Cancel puts back the selection saved in show
     * and reports 1; any other command reports 0 and keeps the current choice.
     */
    public final void commandAction(final Command command, final Displayable displayable)
    {
        if (command == NAM_Midlet.c_hlp)
        {
            NAM_Midlet.msger.showWarning(this, labels[3], labels[4]);
            return;
        }
        else if (command == NAM_Midlet.c_can)
        {
            restoreSelection(savedCountryIndex, savedCityIndex);

            if(parentScreen != null) parentScreen.onNavigate(this, 1);
            else midlet.screenCallback(this, 1);
            return;
        }
        else
        {
            if (parentScreen != null) parentScreen.onNavigate(this, 0);
            else midlet.screenCallback(this, 0);
            return;
        }
    }

    /**
     * The buffers are static, so this drops them for every instance; loadCityRecord and
     * updateCoordinateText then return false until a new instance loads them again.
     */
    public final void clearItems()
    {
        super.clearItems();

        cityData = null;
        countryData = null;
    }
}
