package com.ibm.pvc.osgiagent.protocol.httpr;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Converts numbers to fixed-width strings and calendar fields to short English names, as used in
 * date headers.
 */
public class Print {

    /**
     * Conversion methods from numbers to fixed-width strings and from
     * calendar fields to short English names.
     */

    /**
     * The year as a string of at least four digits, padded with leading zeros.
     */
    public static String year(int y) {
        // Pads to four digits, e.g. 99 becomes "0099"; years of 10000 or more are printed as they
        // are.
        return ((y < 1000) ? "0" : "")
                + ((y < 100) ? "0" : "")
                + ((y < 10) ? "0" : "")
                + y;
    } // year

    /**
     * Prints a time in 24-hour mode as hh:mm:ss, each component padded to
     * two digits and separated by a colon.
     */
    public static String time(int h, int m, int s) {
        // For example, time(9, 5, 0) gives "09:05:00".
        return ((h < 10) ? "0" : "") + h
                + ((m < 10) ? ":0" : ":") + m
                + ((s < 10) ? ":0" : ":") + s;
    } // time

    static private String Days = null;

    public static String day(int d) {
        if (Days == null) {
            Days = "SunMonTueWedThuFriSat";
        }
        // d must be 0..6 with 0 for Sunday; any other value throws
        // StringIndexOutOfBoundsException.
        d *= 3;
        return Days.substring(d, d + 3);
    }

    static private String Months = null;

    public static String month(int m) {
        if (Months == null) {
            Months = "JanFebMarAprMayJunJulAugSepOctNovDec";
        }
        // m must be 0..11 with 0 for January, the same numbering as Calendar.MONTH.
        m *= 3;
        return Months.substring(m, m + 3);
    }


    /**
     * Prints the specified timezone. First attempts to map the java timezone
     * id to one of the predefined timezone names, and if that fails, prints
     * the offset in the format GMT+hh:mm (minutes are 00 or 30).
     */
    static private Hashtable StandardZones = null;

    static private Hashtable DaylightZones = null;

    public static String timeZone(Calendar c) {

        if (StandardZones == null) {
            StandardZones = new Hashtable(18);
            StandardZones.put("GMT", "GMT");
            StandardZones.put("ECT", "CET");
            StandardZones.put("CTT", "CST");
            StandardZones.put("JST", "JST");
            StandardZones.put("HST", "HST");
            StandardZones.put("AST", "AKST");
            StandardZones.put("PST", "PST");
            StandardZones.put("PNT", "MST");
            StandardZones.put("MST", "MST");
            StandardZones.put("CST", "CST");
            StandardZones.put("EST", "EST");
            StandardZones.put("IET", "EST");
            StandardZones.put("CNT", "NST");
        }

        if (DaylightZones == null) {
            DaylightZones = new Hashtable(10);
            DaylightZones.put("ECT", "CEST");
            DaylightZones.put("AST", "AKDT");
            DaylightZones.put("PST", "PDT");
            DaylightZones.put("MST", "MDT");
            DaylightZones.put("CST", "CDT");
            DaylightZones.put("EST", "EDT");
            DaylightZones.put("CNT", "NDT");
        }

        // Use the Calendar's offset of the current zone; when daylight saving
        // is in effect, add its offset and look up the daylight name instead
        int offset = c.get(Calendar.ZONE_OFFSET);
        Hashtable zones;
        // A zone ID found in the standard table but not the daylight table still falls back to the
        // GMT form while daylight saving is in effect.
        if (0 != c.get(Calendar.DST_OFFSET)) {
            zones = DaylightZones;
            offset += c.get(Calendar.DST_OFFSET);
        } else {
            zones = StandardZones;
        }
        String zone = (String) zones.get(
                c.getTimeZone().getID());
        if (zone != null) {
            return zone;
        }
        // offset counted in half hours
        zone = "GMT";
        char sign = '+';
        // The millisecond offset divided by 1800000 gives half hours, e.g. -5h gives -10
        // ("GMT-05:00") and +5:30 gives 11 ("GMT+05:30").
        int min = offset / (30 * 60 * 1000);
        if (min < 0) {
            sign = '-';
            min = -min;
        }
        // Fewer than 20 half hours means under ten hours, so the hour needs a leading zero.
        zone += sign + ((min < 10 * 2) ? "0" : "") + (min / 2) + ':'
                + ((min % 2) == 1 ? "30" : "00");

        return zone;
    }

}
// Print
