/*
 * Checks how ScopeSession turns time and location replies into its stored calendar, DST flag and
 * location, and the status string it returns for each part.
 */
package de.quateza.astro.scopefriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScopeSessionTest {
    private final ScopeSession session = new ScopeSession(11);

    @Test
    public void timeReplyStoresTimeAndKeepsDstOnABadDstByte() {
        // The eighth byte is the DST flag: 1 sets it and gives DST_OK.
        assertEquals("TIME_OK-GMT_OK-DST_OK", session.decodeDateTime(new int[] {21, 7, 9, 3, 15, 24, 1, 1, '#'}, 9));
        assertEquals(NexStarReplyParserTest.calendar(2024, Calendar.MARCH, 15, 21, 7, 9).getTimeInMillis() / 1000,
                session.getCalendar().getTimeInMillis() / 1000);
        assertTrue(session.getDst());

        // A DST byte of 2 gives DST_ERROR, while time and offset are still accepted and getDst
        // keeps its last value.
        assertEquals("TIME_OK-GMT_OK-DST_ERROR", session.decodeDateTime(new int[] {21, 7, 9, 3, 15, 24, 1, 2, '#'}, 9));
        assertTrue(session.getDst());
        assertEquals("TIME_OK-GMT_OK-DST_OK", session.decodeDateTime(new int[] {21, 7, 9, 3, 15, 24, 1, 0, '#'}, 9));
        assertFalse(session.getDst());
        // A reply without its '#' is rejected and the time stays.
        assertEquals("TIME_ERROR-GMT_ERROR-DST_ERROR", session.decodeDateTime(new int[] {22, 7, 9, 3, 15, 24, 1, 1, 0}, 9));
        assertFalse(session.getDst());
        // Hour 21 comes from the first reply; the rejected one carried 22.
        assertEquals(21, session.getCalendar().get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void locationReplyReplacesTheDefault() {
        // Before any reply the session holds a default latitude of 50.
        assertEquals(50, session.getLocation().getLatitude(), 0);
        assertEquals("LOCATION_OK", session.decodeLocation(new int[] {48, 8, 15, 1, 11, 34, 30, 1, '#'}, 9));
        // 48 + 8/60 + 15/3600 = 48.1375, negative because the hemisphere byte is 1; longitude 11 +
        // 34/60 + 30/3600 = 11.575, west for the same reason.
        assertEquals(-48.1375, session.getLocation().getLatitude(), 1e-9);
        assertEquals(-11.575, session.getLocation().getLongitude(), 1e-9);
    }
}
