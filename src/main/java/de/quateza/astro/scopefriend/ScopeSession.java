/*
 * Holds one telescope connection's state (location, time and daylight-saving flag) and feeds
 * incoming reply arrays to a NexStarReplyParser built for the scope code. decodeLocation and
 * decodeDateTime write parsed values into that state and report the outcome as status strings. The
 * getters return the stored objects themselves, so a caller that changes them changes the session.
 */
package de.quateza.astro.scopefriend;

import android.location.Location;

import java.util.Calendar;

public class ScopeSession {

    private NexStarReplyParser nexStarParser;
    private Calendar currentTime = Calendar.getInstance();
    /**
     * A boxed flag that starts false. Only decodeDateTime changes it, and only from a DST flag of
     * exactly 0 or 1.
     */
    private Boolean daylightSaving = false;
    private android.location.Location currentLocation = null;

    ScopeSession(int scopeCom) {
        this.nexStarParser = new NexStarReplyParser(scopeCom);
        // The default location until a scope reply replaces it is 50N 7E, with 100 m altitude and
        // 1000 m accuracy.
        this.currentLocation = new android.location.Location("ScopeLocation");
        // default location
        this.currentLocation.setAltitude(100);
        this.currentLocation.setLatitude(50);
        this.currentLocation.setLongitude(7);
        this.currentLocation.setAccuracy(1000);
        this.currentLocation.setBearing(0);

        setLoggingEnabled(false);
        setTrackingEnabled(true);
        setCurrentTime(Calendar.getInstance());
        setSoundEnabled(false);
        setCacheEnabled(false);
    }

    private void setTrackingEnabled(boolean value) {
    }

    private void setLoggingEnabled(boolean value) {
    }

    private void setCacheEnabled(boolean b) {
    }

    private void setSoundEnabled(boolean b) {
    }

    private void setCurrentTime(Calendar time) {
        this.currentTime = time;
    }

    public NexStarReplyParser getNexStarParser() {
        return this.nexStarParser;
    }

    /**
     * Returns the stored Location itself, not a copy, so the caller and the session share one
     * object.
     */
    public android.location.Location getLocation() {
        return this.currentLocation;
    }

    public Calendar getCalendar() {
        return this.currentTime;
    }

    public Boolean getDst() {
        return this.daylightSaving;
    }

    public String decodeDate(int[] intCom, int intComCode) {
        Calendar response = nexStarParser.parseDate(intCom, intComCode);
        return "";
    }

    public String decodeLatitude(int[] intCom, int intComCode) {
        Location response = nexStarParser.parseLatitude(intCom, intComCode);
        return "";
    }

    public String decodeLongitude(int[] intCom, int intComCode) {
        Location response = nexStarParser.parseLongitude(intCom, intComCode);
        return "";
    }

    public String decodeLongitudeAlt(int[] intCom, int intComCode) {
        Location response = nexStarParser.parseLongitudeAlt(intCom, intComCode);
        return "";
    }

    public String decodeTime(int[] intCom, int intComCode) {
        Calendar response = nexStarParser.parseTime(intCom, intComCode);
        return "";
    }

    public String decodeFlag(int[] intCom, int intComCode) {
        boolean response = nexStarParser.parseValidFlag(intCom, intComCode);
        return "";
    }

    public String decodeAlignment(int[] intCom, int intComCode) {
        int response = nexStarParser.parseAlignment(intCom, intComCode);
        return "";
    }

    public String decodeLocation(int intCom[], int intComCode) {
        Location tmpLocation = new android.location.Location("TMP Location");
        tmpLocation.setAltitude(0);
        tmpLocation.setLatitude(0);
        tmpLocation.setLongitude(0);
        tmpLocation.setAccuracy(1000);
        tmpLocation.setBearing(0);
        tmpLocation = nexStarParser.parseLocation(intCom, intComCode);
        String result = "";
        if (tmpLocation.getProvider().equals("TMP Location") || tmpLocation.getProvider().equals("LOCATION ERROR")) {
            result = "PARSE_LOCATION_ERROR";
        } else {
            // The parser's own Location object becomes the session's location.
            this.currentLocation = tmpLocation;
            result = "LOCATION_OK";
        }
        return result;
    }

    public String decodeAlignAck(int[] intCom, int intComCode) {
        int response = nexStarParser.parseAlignAck(intCom, intComCode);
        String result = "";
        // parseAlignAck returns 999 for a wrong reply code, so only a 0 or 1 from entry 0 counts
        // as success.
        if (response == 0 || response == 1) {
            result = "PARSE_ALIGNMENT_OK";
        } else {
            result = "ERROR_PARSE_ALIGNED";
        }
        return result;
    }

    public String decodeDateTime(int intCom[], int intComCode) {
        // The parser's answer to a rejected reply, 2000-01-01 01:01:01; the stored time stays then.
        Calendar tmpTime = Calendar.getInstance();
        tmpTime.set(2000, Calendar.JANUARY, 1, 1, 1, 1);
        Calendar parsedTime = nexStarParser.parseDateTime(intCom, intComCode);
        String result = "";
        // Compares whole seconds because each calendar keeps the milliseconds of its own
        // getInstance call, which Calendar.set does not clear. A millisecond comparison would
        // almost never match the parser's fallback.
        if (parsedTime.getTimeInMillis() / 1000 == tmpTime.getTimeInMillis() / 1000) {
            result = result+"TIME_ERROR";
        } else {
            this.currentTime = parsedTime;
            result = result+"TIME_OK";
        }

        // Only whether the parser returned its 999 marker matters here.
        if (nexStarParser.parseGmtOffset(intCom, intComCode) != 999) {
            result = result+"-GMT_OK";
        } else {
            result = result+"-GMT_ERROR";
        }

        // 1 and 0 set the flag. 999 or any other value leaves daylightSaving as it was. A good
        // reply yields TIME_OK-GMT_OK-DST_OK, and a wrong code yields
        // TIME_ERROR-GMT_ERROR-DST_ERROR.
        int dst = nexStarParser.parseDst(intCom, intComCode);
        if (dst == 1)  {
            this.daylightSaving = true;
            result = result+"-DST_OK";
        } else if (dst == 0) {
            this.daylightSaving = false;
            result = result+"-DST_OK";
        } else {
            result = result+"-DST_ERROR";
        }

        return result;
    }
}
