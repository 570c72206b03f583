/*
 * Turns telescope replies, already split into int arrays of at least nine entries, into Calendar,
 * Location, flag and number values, and builds the byte commands that set the scope's location and
 * time. Every parse method first compares the caller's reply code with one of the code fields
 * below, and all except parseAlignAck also require entry 8 to be 35, the ASCII code of '#'. When a
 * check fails, the method returns a fixed fallback instead of throwing: a placeholder calendar, a
 * Location at 0/0, false, 0 or 999. encodeLocation and encodeTime write their values in the same
 * order that parseLocation and parseDateTime read them, after a leading command letter.
 */
package de.quateza.astro.scopefriend;

import android.location.Location;
import android.util.Log;

import java.util.Calendar;

/**
 * Parsing and encoding of telescope protocol responses
 */

public class NexStarReplyParser {
    /**
     * Codes for a full location reply and a full date-time reply. Both are 9, so the same code
     * passes either check.
     */
    private int fullLocationCode = 9;
    private int fullTimeCode = 9;
    /**
     * The only code that parseAlignAck accepts.
     */
    private int alignCode = 2;
    /**
     * These codes are all 0, so a reply with code 0 passes the code check of parseLatitude,
     * parseLongitude, parseDate, parseTime, parseValidFlag and parseAlignment alike.
     */
    private int latitudeCode = 0;
    private int longitudeCode = 0;
    private int dateCode = 0;
    private int timeCode = 0;
    private int flagCode = 0;
    private int alignmentCode = 0;
    /**
     * The upper-case letters lead the set commands built by encodeLocation and encodeTime. The
     * lower-case letters are sent alone as queries.
     */
    private String locationReplyChar = "W";
    private String locationQueryChar = "w";
    private String timeReplyChar = "H";
    private String timeQueryChar = "h";
    /**
     * End marker that getTerminator reports to callers. The constructor clears it for one scope
     * code.
     */
    private String terminator = "#";

    public NexStarReplyParser(int comCode) {
        // With code 0x3F, getTerminator returns an empty string instead of "#".
        if (comCode == 0x3F) terminator = "";
    }

    /**
     * Uses the same range checks as a date-time reply and returns entry 6. It returns 0 when the
     * code or any check fails, so a rejected reply and a real 0 look the same.
     */
    public int parseAlignment(int[] arr, int comCode) {
        if (comCode == alignmentCode && arr[8] == 35 && arr[0] <= 24 && arr[1] <= 60 &&
                arr[2] <= 60 && arr[3] <= 12 && arr[4] <= 31) {
            return arr[6];
        } else {
            return 0;
        }
    }

    public byte[] getLocationQueryBytes() {
        // The query is this single byte, with no terminator added.
        return new byte[]{locationQueryChar.getBytes()[0]};
    }

    public byte[] getTimeQueryBytes() {
        return new byte[]{timeQueryChar.getBytes()[0]};
    }

    public String getTerminator() {
        return terminator;
    }

    public int getFullLocationCode() { return fullLocationCode; }

    public int getFullTimeCode() { return fullTimeCode; }

    public Calendar parseDate(int[] arr, int comCode) {
        Calendar cal = Calendar.getInstance();
        // This is the fallback for a rejected reply. Calendar.set keeps the milliseconds from
        // getInstance, so two such fallbacks match only to the second.
        cal.set(2000, Calendar.JANUARY, 1, 1, 1, 1);

        if (comCode == dateCode && arr[8] == 35 && arr[0] <= 24 && arr[1] <= 60 &&
                arr[2] <= 60 && arr[3] <= 12 && arr[4] <= 31) {
            // Calendar months start at 0, so a reply month of 3 becomes 2. Entry 5 counts years on
            // top of 2000.
            int month = (arr[3]) - 1;
            int date = (arr[4]);
            cal.set((arr[5]) + 2000, month, date, 0, 0, 0);
        }
        return cal;
    }

    public android.location.Location parseLatitude(int[] arr, int comCode) {
        // The placeholder comes back unchanged when the reply is rejected. On success, only the
        // latitude is filled in.
        android.location.Location location = new android.location.Location("ScopeLocationMEADE");
        // initialize with dummy values at 0N 0E and 0 altitude
        location.setAltitude(0);
        location.setLatitude(0);
        location.setLongitude(0);
        location.setAccuracy(1000);
        location.setBearing(0);

        // Entries 3 and 7 are hemisphere flags and must not exceed 1. Latitude comes from entries
        // 0 to 3.
        if (comCode == latitudeCode && arr[8] == 35 && arr[3] <= 1 && arr[7] <= 1) {
            int degrees = arr[0];
            int minutes = arr[1];
            int seconds = arr[2];
            int hemisphere = arr[3];
            // Example: 50, 30, 36 gives 50 + 0.5 + 0.01 = 50.51, and hemisphere 1 turns it into
            // -50.51.
            double degValue = degrees + (double) minutes / 60 + (double) seconds / 3600;

            if (hemisphere == 1) degValue *= -1;
            location.setAltitude(0);
            location.setLatitude(degValue);
        }
        return location;
    }

    /**
     * Works like parseLatitude but reads entries 4 to 7 and fills in only the longitude.
     */
    public android.location.Location parseLongitude(int[] arr, int comCode) {
        android.location.Location location = new android.location.Location("ScopeLocationMEADE");
        // initialize with dummy values at 0N 0E and 0 altitude
        location.setAltitude(0);
        location.setLatitude(0);
        location.setLongitude(0);
        location.setAccuracy(1000);
        location.setBearing(0);

        if (comCode == longitudeCode && arr[8] == 35 && arr[3] <= 1 && arr[7] <= 1) {
            int degrees = arr[4];
            int minutes = arr[5];
            int seconds = arr[6];
            int hemisphere = arr[7];
            double degValue = degrees + (double) minutes / 60 + (double) seconds / 3600;

            if (hemisphere == 1) degValue *= -1;
            location.setAltitude(0);
            location.setLongitude(degValue);
        }
        return location;
    }

    /**
     * Computes exactly what parseLongitude computes, from the same entries and under the same code
     * check.
     */
    public android.location.Location parseLongitudeAlt(int[] arr, int comCode) {
        android.location.Location location = new android.location.Location("ScopeLocationMEADE");
        // initialize with dummy values at 0N 0E and 0 altitude
        location.setAltitude(0);
        location.setLatitude(0);
        location.setLongitude(0);
        location.setAccuracy(1000);
        location.setBearing(0);

        if (comCode == longitudeCode && arr[8] == 35 && arr[3] <= 1 && arr[7] <= 1) {
            int degrees = arr[4];
            int minutes = arr[5];
            int seconds = arr[6];
            int hemisphere = arr[7];
            double degValue = degrees + (double) minutes / 60 + (double) seconds / 3600;

            if (hemisphere == 1) degValue *= -1;
            location.setAltitude(0);
            location.setLongitude(degValue);
        }
        return location;
    }

    public Calendar parseTime(int[] arr, int comCode) {
        Calendar cal = Calendar.getInstance();
        // dummy time
        cal.set(2000, Calendar.JANUARY, 1, 1, 1, 1);

        // Takes only hour, minute and second from entries 0 to 2 and keeps the fallback's date.
        // Example: 21, 5, 0 gives 21:05:00.
        if (comCode == timeCode && arr[8] == 35 && arr[0] <= 24 && arr[1] <= 60 &&
                arr[2] <= 60 && arr[3] <= 12 && arr[4] <= 31) {
            int hours = arr[0];
            int minutes = arr[1];
            int seconds = arr[2];
            cal.set(2000, Calendar.JANUARY, 1, hours, minutes, seconds);
        }
        return cal;
    }

    /**
     * Returns true only when the reply passes every check and entry 7 is exactly 1. Any other
     * value, including a rejected reply, gives false.
     */
    public boolean parseValidFlag(int[] arr, int comCode) {
        if (comCode == flagCode && arr[8] == 35 && arr[0] <= 24 && arr[1] <= 60 &&
                arr[2] <= 60 && arr[3] <= 12 && arr[4] <= 31) {
            int checkSum = arr[7];

            if (checkSum == 1) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public int parseDst(int[] arr, int comCode) {
        // Entry 7 of a full date-time reply is the daylight-saving flag. 999 lies outside any flag
        // value, so it marks a rejected reply.
        if (comCode == fullTimeCode && arr[8] == 35 && arr[0] <= 24 && arr[1] <= 60 &&
                arr[2] <= 60 && arr[3] <= 12 && arr[4] <= 31)
            return arr[7];
        return 999;
    }

    public int parseGmtOffset(int[] arr, int comCode) {
        // Entry 6 of a full date-time reply is the GMT offset. 999 marks a rejected reply, and
        // ScopeSession.decodeDateTime tests for exactly that value.
        if (comCode == fullTimeCode && arr[8] == 35 && arr[0] <= 24 && arr[1] <= 60 &&
                arr[2] <= 60 && arr[3] <= 12 && arr[4] <= 31)
            return arr[6];
        return 999;
    }

    public android.location.Location parseLocation(int[] arr, int comCode) {
        android.location.Location location = new android.location.Location("ScopeLocation");
        // initialize with dummy values at 0N 0E and 0 altitude
        location.setAltitude(0);
        location.setLatitude(0);
        location.setLongitude(0);
        location.setAccuracy(1000);
        location.setBearing(0);

        // Layout: latitude degrees, minutes, seconds and hemisphere, then the same four for
        // longitude, then 35. Example: 50,30,36,0,7,15,0,1 gives latitude 50.51 and longitude -(7
        // + 15/60) = -7.25.
        if (comCode == fullLocationCode && arr[8] == 35 && arr[3] <= 1 && arr[7] <= 1) {
            int latDegrees = arr[0];
            int latMinutes = arr[1];
            int latSeconds = arr[2];
            int latHemisphere = arr[3];
            int lonDegrees = arr[4];
            int lonMinutes = arr[5];
            int lonSeconds = arr[6];
            int lonHemisphere = arr[7];
            // construct degrees with: deg + min/60 + sec/3600
            double latValue = latDegrees + (double) latMinutes / 60 + (double) latSeconds / 3600;
            double lonValue = lonDegrees + (double) lonMinutes / 60 + (double) lonSeconds / 3600;
            // negative degrees south and west
            if (latHemisphere == 1) latValue *= -1;
            if (lonHemisphere == 1) lonValue *= -1;
            location.setAltitude(0);
            location.setLatitude(latValue);
            location.setLongitude(lonValue);
        }
        return location;
    }

    public int parseAlignAck(int[] arr, int comCode) {
        // Checks only the code, not the terminator or any range, and passes entry 0 through
        // unchanged. A wrong code is logged and answered with 999.
        if (comCode == alignCode) {
            return arr[0];
        } else {
            Log.d("ReadAligned nextstar", "ERROR_PARSE_ALIGN " );
            return 999;
        }
    }

    public Calendar parseDateTime(int[] arr, int comCode) {
        Calendar cal = Calendar.getInstance();
        // dummy time
        cal.set(2000, Calendar.JANUARY, 1, 1, 1, 1);

        // Layout: hour, minute, second, month, day, years since 2000, GMT offset, DST flag, 35.
        // Example: 22,15,0,7,4,5 gives 22:15:00 on day 4 of Calendar month 6, year 2000+5.
        if (comCode == fullTimeCode && arr[8] == 35 && arr[0] <= 24 && arr[1] <= 60 &&
                arr[2] <= 60 && arr[3] <= 12 && arr[4] <= 31) {
            int hours = arr[0];
            int minutes = arr[1];
            int seconds = arr[2];
            int month = (arr[3]) - 1;
            int date = (arr[4]);
            cal.set((arr[5]) + 2000, month, date, hours, minutes, seconds);
        }
        return cal;
    }

    public byte[] encodeLocation(android.location.Location loc) {
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        double hgt = loc.getAltitude();
        int latHemi = 0;
        int lonHemi = 0;

        // The sign moves into a 0/1 hemisphere flag, matching parseLocation, and the rest of the
        // work uses the absolute value.
        if (lat < 0) {
            lat = Math.abs(lat);
            latHemi = 1;
        }
        if (lon < 0) {
            lon = Math.abs(lon);
            lonHemi = 1;
        }

        // Splits the value into whole degrees, whole minutes and rounded seconds. Example: -50.51
        // gives flag 1, 50 degrees, 0.51*60 = 30.6 so 30 minutes, and 0.6*60 = 36 seconds. The
        // rounding absorbs floating-point residue such as 35.99.
        int latDeg = (int) lat;
        int lonDeg = (int) lon;
        double latRemain = lat % 1;
        double latRemainMin = latRemain * 60;
        int latRemainMinInt = (int) latRemainMin;
        double latRemainMinReal = latRemainMin % 1;
        double lonRemain = lon % 1;
        double lonRemainMin = lonRemain * 60;
        int lonRemainMinInt = (int) lonRemainMin;
        double lonRemainMinReal = lonRemainMin % 1;

        int latRemainSec = (int) Math.round(latRemainMinReal * 60);
        int lonRemainSec = (int) Math.round(lonRemainMinReal * 60);

        // Nine bytes: 'W', then the eight values in the order parseLocation reads them. No
        // terminator is appended.
        byte command[] = new byte[] {
                locationReplyChar.getBytes()[0],
                (byte) latDeg, (byte) latRemainMinInt, (byte) latRemainSec, (byte) latHemi,
                (byte) lonDeg, (byte) lonRemainMinInt, (byte) lonRemainSec, (byte) lonHemi
        };
        return command;
    }

    public byte[] encodeTime(Calendar cal, boolean dst, int offset) {
        // The fields are read in the calendar's own time zone.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        // Shifts the month back to 1 to 12 and the year to years since 2000, undoing what
        // parseDateTime does.
        int month = cal.get(Calendar.MONTH) + 1;
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR) - 2000;

        // Same order as parseDateTime's layout, after the leading 'H'. The byte cast keeps the low
        // 8 bits, so an offset of -5 is sent as 0xFB.
        byte command[] = new byte[] {
                timeReplyChar.getBytes()[0],
                (byte) hour, (byte) minute, (byte) seconds,
                (byte) month, (byte) dayOfMonth, (byte) year,
                (byte) offset, (byte) (dst ? 1 : 0)
        };
        return command;
    }
}
