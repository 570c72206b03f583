/*
 * Drives the whole Bluetooth link between MainActivity and a StandInHandController. setUp pairs a
 * device whose socket is wired to the controller's streams. Each test builds MainActivity and
 * connects through the device list or by preference, and idleUntil waits while the app's link
 * threads exchange commands with the controller. Assertions read both sides: the screen's labels,
 * colors and check boxes, and the controller's clock, DST, offset and location. tearDown pauses
 * whichever activity the test created.
 */
package de.quateza.astro.scopefriend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import handcontroller.StandInHandController;

/** The telescope link through the main screen, against the stand-in hand controller. */
@RunWith(RobolectricTestRunner.class)
public class TelescopeLinkTest {
    /**
     * The app's default preferences, shared with the activity, so values committed before
     * startMain are the ones it reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private StandInHandController scope;
    private BluetoothSocket socket;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppDriver.grantPermissions();
        // Two hours behind the phone, with DST, at 48°08'15" N 11°34'30" E.
        Calendar clock = Calendar.getInstance();
        clock.add(Calendar.HOUR_OF_DAY, -2);
        // The array is degrees, minutes, seconds and a hemisphere flag for latitude, then the same
        // for longitude; the screen shows it as 48°08'15" N and 011°34'30" E.
        scope = new StandInHandController(clock, 1, 1, new int[] {48, 8, 15, 0, 11, 34, 30, 0});
        socket = AppDriver.pairTelescope(scope.getInputStream(), scope.getOutputStream());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause();
        }
    }

    private void startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private boolean connected() {
        // The subtitle is built from the device name that pairTelescope gave the shadow device.
        return main.getString(R.string.title_connected_to, "Stand-in telescope").equals(main.getActionBar().getSubtitle())
                && ((CheckBox) main.findViewById(R.id.checkBtConnected)).isChecked();
    }

    private boolean scopeShown() {
        // The scope latitude and the DST suffix come only from the controller's replies, so both
        // showing means commands went out and answers came back.
        return connected() && AppDriver.text(main, R.id.gpsScopeLat).equals("48°08'15\" N")
                && AppDriver.text(main, R.id.timeScope).endsWith(" DST");
    }

    private void startAndConnect() throws Exception {
        startMain();
        AppDriver.connectThroughDeviceList(main);
        // Up to 10 seconds for the link to come up and the first replies to be shown.
        assertTrue(AppDriver.idleUntil(this::scopeShown, 10));
    }

    /** The phone's fix at 48°15' N 11°30' E, about 14 km from the stand-in. */
    private void phoneFix() {
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(main).clickMenuItem(R.id.connect_location);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.25);
        fix.setLongitude(11.5);
        // Like any simulated fix, it reaches the activity only when the main looper is next idled.
        shadowOf(locationManager).simulateLocation(fix);
    }

    private int colorOf(int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    private boolean scopeClockIsPhones() {
        // A scope clock within 2 seconds of the phone counts as set to the phone's time.
        return Math.abs(scope.getClock().getTimeInMillis() - System.currentTimeMillis()) < 2000;
    }

    @Test
    public void connectingShowsScopeTimeAndLocationWithWarnings() throws Exception {
        startAndConnect();
        phoneFix();
        // Connecting stores the device address, which the auto-connect test below relies on.
        assertEquals(AppDriver.SCOPE_ADDRESS, prefs.getString("pref_key_last_used_bt", null));
        // The scope time shown is parsed back and must be within 3 seconds of the controller's own
        // clock.
        long shown = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(AppDriver.text(main, R.id.timeScope)).getTime();
        assertTrue(Math.abs(shown - scope.getClock().getTimeInMillis()) < 3000);
        assertEquals("011°34'30\" E", AppDriver.text(main, R.id.gpsScopeLong));
        int warning = main.getColor(R.color.color_warning);
        // Both labels turn to the warning color once the scope's time and location have been
        // compared with the phone's.
        assertTrue(AppDriver.idleUntil(() -> colorOf(R.id.timeOffset) == warning && colorOf(R.id.gpsScopeDelta) == warning, 5));
        assertTrue(AppDriver.text(main, R.id.timeOffset).endsWith(main.getString(R.string.inapp_labels_time_press_send)));
        assertEquals(main.getString(R.string.guilabel_headline_status_bt_connected), AppDriver.text(main, R.id.status_field));
    }


    @Test
    public void sendTimeAndLocationSynchronizeTheScope() throws Exception {
        // DST off and offset -5 are the values the time command should carry.
        prefs.edit().putBoolean("pref_key_time_use_dst", false).putString("pref_key_timezone_gmt_offset", "-5").commit();
        startAndConnect();
        phoneFix();
        main.findViewById(R.id.button_send_time).performClick();
        // The controller receives DST 0 and an offset byte of 251, which is -5 as an unsigned byte
        // (256 - 5).
        assertTrue(AppDriver.idleUntil(() -> scopeClockIsPhones() && scope.getDst() == 0 && scope.getGmtOffset() == 251, 10));

        // The location button is not checked right away; the test waits up to 5 seconds for it to
        // be shown.
        assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.button_send_location).isShown(), 5));
        main.findViewById(R.id.button_send_location).performClick();
        String synchronized_ = main.getString(R.string.guilabel_headline_status_synchronized);
        assertTrue(AppDriver.idleUntil(() -> synchronized_.equals(AppDriver.text(main, R.id.status_field)), 10));
        // The phone fix 48.25, 11.5 arrives as 48° 15' 0" and 11° 30' 0", with 0 flags for north
        // and east.
        assertArrayEquals(new int[] {48, 15, 0, 0, 11, 30, 0, 0}, scope.getLocation());
        assertTrue(((CheckBox) main.findViewById(R.id.checkScopeSynced)).isChecked());
        // After syncing, the offset label changes from the warning color to the less-important OK
        // color.
        assertEquals(main.getColor(R.color.color_ok_less_important), colorOf(R.id.timeOffset));
    }

    @Test
    public void offsetOutsideRangeShowsToastAndSendsZero() throws Exception {
        prefs.edit().putString("pref_key_timezone_gmt_offset", "12").commit();
        startAndConnect();
        main.findViewById(R.id.button_send_time).performClick();
        // An offset of 12 is rejected; the toast shows the value used instead, 0, and the
        // controller then receives that 0.
        assertEquals(main.getString(R.string.inapp_labels_toast_invalid_timezone) + ": (0 )", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.idleUntil(() -> scopeClockIsPhones() && scope.getGmtOffset() == 0, 10));
    }

    private boolean notConnected() {
        return main.getString(R.string.title_not_connected).equals(main.getActionBar().getSubtitle())
                && AppDriver.text(main, R.id.timeScope).equals(main.getString(R.string.inapp_labels_not_connected))
                && !((CheckBox) main.findViewById(R.id.checkBtConnected)).isChecked();
    }

    /** The link's reader and status poll threads that are running. */
    private static List<Thread> linkThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getSimpleName().matches("ConnectedThread|StatusPollThread"))
                .collect(Collectors.toList());
    }

    @Test
    public void connectItemWhileConnectedDisconnects() throws Exception {
        startAndConnect();
        List<Thread> threads = linkThreads();
        assertFalse(threads.isEmpty());
        shadowOf(main).clickMenuItem(R.id.connect_scan);
        // While connected, the Connect item opens no device list and disconnects instead.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(AppDriver.idleUntil(this::notConnected, 5));
        // Both link threads must end, not just the screen labels change.
        assertTrue(AppDriver.idleUntil(() -> threads.stream().noneMatch(Thread::isAlive), 5));
    }

    /** Robolectric hands back the same socket, now closed, where a phone makes a new one. */
    @SuppressWarnings("unchecked")
    private void reopenSocket() throws Exception {
        // The raw Class cast lets Enum.valueOf take an enum type that is known here only by its
        // name.
        ReflectionHelpers.setField(shadowOf(socket), "state",
                Enum.valueOf((Class) Class.forName("org.robolectric.shadows.ShadowBluetoothSocket$SocketState"), "INIT"));
    }

    @Test
    public void connectsToLastDeviceOnStartAndAgainOnResume() throws Exception {
        // Both the auto-connect flag and a saved address are needed for startMain to connect
        // without the device list.
        prefs.edit().putBoolean("pref_key_auto_connect_last_device", true).putString("pref_key_last_used_bt", AppDriver.SCOPE_ADDRESS).commit();
        startMain();
        assertTrue(AppDriver.idleUntil(this::scopeShown, 10));
        controller.pause();
        // Pumps the looper for 2 seconds, so the label saved next holds what the screen showed
        // after the pause.
        AppDriver.idleUntil(() -> false, 2);
        String atPause = AppDriver.text(main, R.id.timeScope);
        reopenSocket();
        controller.resume();
        // A changed scope time after resume shows that fresh replies arrived over the new
        // connection.
        assertTrue(AppDriver.idleUntil(() -> scopeShown() && !AppDriver.text(main, R.id.timeScope).equals(atPause), 10));

        // Once the user disconnects, a later resume stays disconnected.
        shadowOf(main).clickMenuItem(R.id.connect_scan);
        assertTrue(AppDriver.idleUntil(this::notConnected, 5));
        controller.pause();
        reopenSocket();
        controller.resume();
        // Expected false: no connection comes up within 3 seconds of resuming.
        assertFalse(AppDriver.idleUntil(this::connected, 3));
    }

    @Test
    public void silentTelescopeDropsTheLink() throws Exception {
        // Pairs again with an empty input stream and an output that only collects what is written,
        // so no reply ever comes.
        AppDriver.pairTelescope(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        startMain();
        AppDriver.connectThroughDeviceList(main);
        assertTrue(AppDriver.idleUntil(this::connected, 5));
        // Up to 15 seconds for the app to drop the silent link and show the not-connected state.
        assertTrue(AppDriver.idleUntil(this::notConnected, 15));
    }
}
