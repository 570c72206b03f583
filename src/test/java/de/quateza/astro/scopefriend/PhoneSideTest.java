/*
 * Exercises MainActivity's phone-side behaviour under Robolectric. Each test first sets
 * permissions or preferences and then builds the activity. It then drives the activity through
 * menu items, dialogs, permission and activity results, and shadow location fixes. Outcomes are
 * read from toasts, started intents and screen labels. Work the activity posts runs only when the
 * main looper is idled, so most checks come after an idle call.
 */
package de.quateza.astro.scopefriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone's side of the main screen: permissions, Bluetooth switch-on, location and clock. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSideTest {
    /**
     * Passed back through onRequestPermissionsResult; REFUSED grants the first entry and denies
     * the second, so a single denial is reported as a refusal.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private static final int[] REFUSED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

    private static void setPreference(String key, boolean value) {
        // commit writes synchronously, so the value is stored before the activity that reads it is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    /** Checks the reason dialog, taps OK and returns the request code asked for. */
    private static int requestAfterReason(MainActivity main, String reason) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reason, shadowOf(dialog).getMessage().toString());
        // Idling after the OK tap lets the permission request that the dialog triggers run before
        // it is read back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getLastRequestedPermission().requestCode;
    }

    @Test
    public void locationPermissionAskedWithReasonAndAnswered() {
        // With only Bluetooth granted, the activity asks for location alone, using request code
        // 121; the Bluetooth request below uses 120.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(121, requestAfterReason(main, "You need to grant access to GPS Adapter, Network Position"));
        main.onRequestPermissionsResult(121, LOCATION, GRANTED);
        // Both answers go to the same activity, and only the latest toast is read each time.
        assertEquals("Rechte für Position wurden gewährt", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(121, LOCATION, REFUSED);
        assertEquals("Rechte wurden verweigert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothPermissionAskedWithReasonAndAnswered() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(120, requestAfterReason(main, "You need to grant access to Bluetooth, Bluetooth Admin"));
        main.onRequestPermissionsResult(120, BLUETOOTH, GRANTED);
        // A Bluetooth grant shows no toast at all, unlike the location grant above.
        assertEquals(0, ShadowToast.shownToastCount());
        main.onRequestPermissionsResult(120, BLUETOOTH, REFUSED);
        assertEquals("Rechte für BT Verbindung wurden verweigert.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffIsAskedForAndRefusalLeaves() {
        // Permissions are granted but the shadow adapter is never enabled, so each activity starts
        // with an ACTION_REQUEST_ENABLE request.
        AppDriver.grantPermissions();
        MainActivity refusing = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent enable = shadowOf(refusing).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(refusing).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(refusing.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(refusing.isFinishing());

        MainActivity consenting = Robolectric.buildActivity(MainActivity.class).setup().get();
        enable = shadowOf(consenting).getNextStartedActivityForResult().intent;
        // Connect while Bluetooth is still off asks again to turn it on.
        shadowOf(consenting).clickMenuItem(R.id.connect_scan);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(consenting).getNextStartedActivityForResult().intent.getAction());
        // This result answers the first enable request, captured before the menu tap.
        shadowOf(consenting).receiveResult(enable, Activity.RESULT_OK, null);
        assertFalse(consenting.isFinishing());
        // The link is set up: Connect now opens the device list.
        shadowOf(consenting).clickMenuItem(R.id.connect_scan);
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(consenting).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Starts the main screen with location allowed and both providers on, and sends it a fix. */
    private static MainActivity screenWithFix(String provider, boolean tapLocation) {
        AppDriver.grantPermissions();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is switched on here; which provider's fix counts depends on
        // the GPS preference.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (tapLocation) {
            shadowOf(main).clickMenuItem(R.id.connect_location);
        }
        Location fix = new Location(provider);
        // -48.1375 is 48 degrees plus 0.1375 * 60 = 8.25 minutes, that is 8 minutes and 15 seconds
        // south; -11.575 gives 11, 34, 30 west.
        fix.setLatitude(-48.1375);
        fix.setLongitude(-11.575);
        fix.setAccuracy(20);
        fix.setAltitude(520);
        shadowOf(locationManager).simulateLocation(fix);
        // Delivers the simulated fix to the activity's listener on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static boolean fixShown(MainActivity main) {
        return ((CheckBox) main.findViewById(R.id.checkGpsFixed)).isChecked()
                && AppDriver.text(main, R.id.gpsLat).equals("48°08'15\" S");
    }

    @Test
    public void locationMenuItemShowsNetworkFixAndSecondTapStops() {
        MainActivity main = screenWithFix(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(fixShown(main));
        // Longitude uses three digits for degrees and W for a negative value.
        assertEquals("011°34'30\" W", AppDriver.text(main, R.id.gpsLong));
        assertEquals("Accuracy: 20m  Altitude: 520m", AppDriver.text(main, R.id.gpsAccuracy));

        shadowOf(main).clickMenuItem(R.id.connect_location);
        // The second tap puts the enable prompt back in the latitude label and clears the fix
        // check box.
        assertEquals(main.getString(R.string.inapp_labels_enable_location_1), AppDriver.text(main, R.id.gpsLat));
        assertFalse(((CheckBox) main.findViewById(R.id.checkGpsFixed)).isChecked());
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        // A fix sent after stopping leaves the label unchanged.
        assertEquals(main.getString(R.string.inapp_labels_enable_location_1), AppDriver.text(main, R.id.gpsLat));
    }

    @Test
    public void locationItemWithLocationOffOnThePhoneSaysSo() {
        AppDriver.grantPermissions();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location off on the device, tapping the item only shows the disabled toast.
        shadowOf(locationManager).setLocationEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.connect_location);
        assertEquals(main.getString(R.string.inapp_labels_toast_location_provider_disabled), ShadowToast.getTextOfLatestToast());
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(main).clickMenuItem(R.id.connect_location);
        // With location back on, the toast names the provider in use, here NETWORK.
        assertEquals(main.getString(R.string.inapp_labels_toast_location_provider_enabled) + " NETWORK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsPreferenceTakesFixFromGps() {
        // With this preference the fix is expected from GPS, so screenWithFix sends it from
        // GPS_PROVIDER.
        setPreference("pref_key_location_use_gps", true);
        assertTrue(fixShown(screenWithFix(LocationManager.GPS_PROVIDER, true)));
    }

    @Test
    public void autostartPreferenceStartsLocationWithTheScreen() {
        setPreference("pref_key_location_autostart", true);
        // No tap: with autostart set, location updates begin when the screen is set up.
        assertTrue(fixShown(screenWithFix(LocationManager.NETWORK_PROVIDER, false)));
    }

    @Test
    public void phoneClockTicksWithDstLabel() throws Exception {
        AppDriver.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String pattern = "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d";
        // The clock label is filled by posted work, so the test waits up to 3 seconds for the
        // first value.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.text(main, R.id.timeAndroid).matches(pattern), 3));
        String first = AppDriver.text(main, R.id.timeAndroid);
        // A different value within 3 seconds shows the clock is updated repeatedly.
        assertTrue(AppDriver.idleUntil(() -> !AppDriver.text(main, R.id.timeAndroid).equals(first), 3));
        setPreference("pref_key_time_use_dst", true);
        // The running screen picks up the DST preference without being rebuilt and appends " DST".
        assertTrue(AppDriver.idleUntil(() -> AppDriver.text(main, R.id.timeAndroid).matches(pattern + " DST"), 3));
    }
}
