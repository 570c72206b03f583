/*
 * Round-trips NexStarReplyParser. The commands from encodeTime and encodeLocation become replies
 * by copying the eight bytes after the command letter and adding '#', and those replies are then
 * parsed back and compared. The tests also pin the byte order of a time reply (hour, minute,
 * second, month, day, two-digit year, offset, DST) and the fallback values for replies that fail
 * the parser's checks.
 */
package de.quateza.astro.scopefriend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NexStarReplyParserTest {
    private final NexStarReplyParser parser = new NexStarReplyParser(11);

    /** A command's eight bytes after its letter, unsigned, as a reply ending in '#'. */
    static int[] reply(byte[] command) {
        int[] reply = new int[9];
        for (int i = 0; i < 8; i++) {
            // Masking with 0xFF turns a negative Java byte into 0..255, so an offset sent as -5 is
            // read back as 251.
            reply[i] = command[i + 1] & 0xFF;
        }
        reply[8] = '#';
        return reply;
    }

    static Calendar calendar(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar;
    }

    @Test
    public void timeEncodingParsesBack() {
        Calendar time = calendar(2024, Calendar.MARCH, 15, 21, 7, 9);
        byte[] command = parser.encodeTime(time, true, -5);
        assertEquals('H', command[0]);
        int[] reply = reply(command);
        // Compared in whole seconds, since the reply carries no milliseconds.
        assertEquals(time.getTimeInMillis() / 1000, parser.parseDateTime(reply, 9).getTimeInMillis() / 1000);
        assertEquals(1, parser.parseDst(reply, 9));
        // The offset byte comes back as sent, with no sign.
        assertEquals(251, parser.parseGmtOffset(reply, 9));
    }

    @Test
    public void locationEncodingParsesBackWithSouthAndWestNegative() {
        Location location = new Location("phone");
        location.setLatitude(-33.5125);
        location.setLongitude(-70.65);
        byte[] command = parser.encodeLocation(location);
        // -33.5125 is 33 degrees plus 0.5125 * 60 = 30.75 minutes, that is 30 minutes and 0.75 *
        // 60 = 45 seconds; -70.65 is 70, 39, 0. The fourth and eighth bytes are 1 because the
        // values are south and west.
        assertArrayEquals(new byte[] {'W', 33, 30, 45, 1, 70, 39, 0, 1}, command);
        Location parsed = parser.parseLocation(reply(command), 9);
        assertEquals(-33.5125, parsed.getLatitude(), 1e-9);
        assertEquals(-70.65, parsed.getLongitude(), 1e-9);
    }

    @Test
    public void badRepliesAreRejected() {
        // Ends in 0 instead of '#'.
        int[] noTerminator = {21, 7, 9, 3, 15, 24, 1, 0, 0};
        int[] month13 = {21, 7, 9, 13, 15, 24, 1, 0, '#'};
        Calendar dummy = calendar(2000, Calendar.JANUARY, 1, 1, 1, 1);
        for (int[] reply : new int[][] {noTerminator, month13}) {
            // Both rejected replies give the same fixed calendar, and 999 for both DST and offset.
            assertEquals(dummy.getTimeInMillis() / 1000, parser.parseDateTime(reply, 9).getTimeInMillis() / 1000);
            assertEquals(999, parser.parseDst(reply, 9));
            assertEquals(999, parser.parseGmtOffset(reply, 9));
        }
        int[] hemisphere2 = {48, 8, 15, 2, 11, 34, 30, 0, '#'};
        int[] shortReply = {48, 8, 15, 0, 11, 34, 30, 0, '#'};
        // A hemisphere byte of 2 is neither 0 nor 1, and a length of 8 is one short of a full
        // reply; either way both coordinates come back as 0.
        for (Location parsed : new Location[] {parser.parseLocation(hemisphere2, 9), parser.parseLocation(shortReply, 8)}) {
            assertEquals(0, parsed.getLatitude(), 0);
            assertEquals(0, parsed.getLongitude(), 0);
        }
    }
}
