/*
 * Drives a screen that compares the phone's clock and position with the time and location reported
 * by a Bluetooth-connected telescope, and lets the user push the phone's values to the scope.
 * Lifecycle callbacks obtain permissions, build the TelescopeConnection around the shared handler,
 * and register one LocationListener. Two kinds of background thread feed the screen: a ticker
 * posts a message about once a second, and after a connect a poll thread keeps asking the scope
 * for time and location. Scope events and ticks reach the views through the handler, while fixes
 * arrive through the listener. Both read shared flags such as running, gpsFixed, locationReceived
 * and scopeDistance to decide what to show, and time or location sends run on short-lived threads
 * off the handler's thread.
 */
package de.quateza.astro.scopefriend;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.logging.AppLog;


/** Shows the time and location status of the phone and the connected telescope. */
public class ScopeFriendFragment extends Fragment {

    // Textviews
    private TextView scopeLatView;
    private TextView scopeLongView;
    private TextView scopeDeltaView;
    private TextView timeOffsetView;
    private TextView gpsLatView;
    private TextView gpsLongView;
    private TextView gpsAccuracyView;
    private TextView scopeTimeView;
    private TextView androidTimeView;
    private TextView statusView;
    /**
     * Checked on the connect message and on every scope reply (time, location, aligned). Cleared
     * only by showNotConnected.
     */
    private CheckBox btConnectedBox;
    /**
     * Mirrors gpsFixed in most places. onProviderEnabled checks it without setting gpsFixed, and
     * toggleLocation unchecks it when updates start.
     */
    private CheckBox gpsFixedBox;
    /**
     * Set only by the tick handler, and only while connected with both position and time close
     * enough. Otherwise it is cleared.
     */
    private CheckBox scopeSyncedBox;

    // Buttons
    private Button sendTimeButton;
    /**
     * Its visibility is changed by the tick handler, the location listener, showNotConnected,
     * resetLocationViews and toggleLocation. It ends up visible only while connected and after at
     * least one fix.
     */
    private Button sendLocationButton;

    // Location related
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Last provider returned by getBestProvider in toggleLocation. It is null when no provider
     * matching the chosen criteria is enabled.
     */
    private String provider;
    /**
     * Filled in initLocationManager and read only for the capability log there.
     */
    private List<String> allProviders;
    /**
     * A zero-coordinate placeholder from initLocationManager until the first accepted fix, then
     * the latest listener location. sendLocation sends whatever it holds at click time.
     */
    private Location phoneLocation;
    /**
     * The default is replaced by the preference mapping before every connect call in
     * onActivityResult, connectLastDevice and setupConnection.
     */
    private int scopeProtocol = 100;

    /**
     * Gates the ticker loop, scope updates in the tick handler, connection-state updates and the
     * location listener. It is set by startTimeTicker and onResume, and cleared by onPause and
     * onDestroy.
     */
    private boolean running = false;                 // Set to ONLY true if app is in foreground
    /**
     * Set on the connect message. The poll thread sends requests only while it is true.
     */
    private boolean polling = false;                 // Decide when to update
    /**
     * Required for the distance shown in case 53 and for the synced status. The listener sets it
     * on a fix; resetLocationViews, onProviderDisabled, initLocationManager and the stop branch of
     * toggleLocation clear it.
     */
    private boolean gpsFixed = false;                // GPS has a fix
    private boolean debugLogging = false;            // Enable verbose debug logging to Logcat
    /**
     * Shared by the tick handler, which resets it to now on every tick, and sendTime. sendTime
     * clones it before handing it to its thread.
     */
    Calendar calendar = new GregorianCalendar();     // Fetch current time and date from the system
    /**
     * Holds -1 after initLocationManager, meaning no scope distance has been computed yet.
     * Afterwards it holds the last metres computed by case 53 or the listener, checked against the
     * 750 m limit.
     */
    private float scopeDistance = 0;                 // Holds the distance between scope and phone location
    private boolean toastEnabled = false;            // Enable this to se debugging toasts
    private boolean locationReceived = false;        // Set when the first position is received, used to enable Send Location Button
    /**
     * Filled by message 4 and used in the connected subtitle. It stays null until that message
     * arrives.
     */
    private String deviceName = null;

    // Member object for the bt services
    private BluetoothAdapter bluetoothAdapter = null;                       // Local Bluetooth adapter
    /**
     * Null until setupConnection runs. Every user of it checks for null first, except the handler
     * cases and threads that only run after a connection exists.
     */
    private TelescopeConnection telescope = null;                           // Communication service

    /*
     * Intercepts the incoming messages (from other threads) and updates the UI according to the
     * content of the message.
     */
    boolean wasConnected = false;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Messages from the ticker, the poll thread and the connection all
     * update views on that thread. The text field keeps the last string payload for the debug
     * toasts.
     */
    private final Handler handler = new Handler() {
        String text = "";

        @Override
        public void handleMessage (final Message msg) {
            final Activity activity = getActivity();
            Toast toast = null;

            // msg.what selects the event. Codes 1, 4 and 5 carry connection state, device name and
            // toast text. 51 and 53 announce fresh scope time and location, 6 is the local tick,
            // and the remaining codes only raise toasts.
            switch (msg.what) {
                // State changes are skipped while running is false. A change that arrives while
                // paused is only reflected later through the tick handler's not-connected branch.
                case 1: // connection state changed
                    if (running) {
                        switch (msg.arg1) {
                            // On connect the send-time button appears, polling is enabled, and
                            // startStatusPolling starts the thread whose replies are shown by the
                            // time and location cases below.
                            case 2: // connected
                                ScopeFriendFragment.this.showSubtitle(getString(
                                        R.string.title_connected_to, deviceName));     // Use the resource to translate to other languages
                                sendTimeButton.setVisibility(View.VISIBLE);
                                btConnectedBox.setChecked(true);
                                polling = true;
                                startStatusPolling();
                                break;
                            case 1: // connecting
                                showSubtitleResource(R.string.title_connecting);
                                break;
                            // A disconnect resets only the scope half of the screen. The phone
                            // location views keep their state.
                            case 0: // not connected
                                showSubtitleResource(R.string.title_not_connected);
                                showNotConnected();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // The name is kept for the connected subtitle. The toast needs an attached
                // activity, so it is skipped after the fragment is detached.
                case 4:
                    // save the connected device's name
                    deviceName = msg.getData().getString("device_name");
                    if (null != activity) {
                        Toast.makeText(activity, getResources().getString(R.string.inapp_labels_toast_connected_to) + " " + deviceName,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Shows any text sent under the "toast" key, provided the fragment is still
                // attached.
                case 5:
                    if (null != activity) {
                        Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The payload string is used only for the debug toast. The displayed time is read
                // from the connection's scope data calendar and gets a DST suffix when the scope
                // data says DST is on.
                case 51: // scope time received
                    btConnectedBox.setChecked(true);
                    text = (String) msg.obj;
                    scopeTimeView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
                    String scopeTime = ScopeFriendFragment.this.formatTime(telescope.getScopeData().getCalendar()); // fetch current scope Calendar
                    if (telescope.getScopeData().getDst()) {
                        scopeTime = scopeTime + " DST";
                    }
                    scopeTimeView.setText(scopeTime);
                    if (null != activity && toastEnabled) {
                        Toast.makeText(activity, "Get TIME: " + text, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The coordinates come from the connection's scope data, not from the payload.
                // They are formatted by formatCoordinates into degree, minute and second strings.
                case 53: // scope location received
                    btConnectedBox.setChecked(true);
                    text = (String) msg.obj;
                    scopeLatView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
                    scopeLongView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
                    String[] scopeLocation = ScopeFriendFragment.this.formatCoordinates(telescope.getScopeData().getLocation());    // Fetch current Location
                    scopeLatView.setText(scopeLocation[0]);
                    scopeLongView.setText(scopeLocation[1]);
                    if (debugLogging) {
                        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Got ScopeLocation Lat: " + scopeLocation[0]);
                        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Got ScopeLocation Long: " + scopeLocation[1]);
                    }
                    // A distance needs a fix and a phone location. Without them the phone location
                    // views are reset, which also clears gpsFixed and hides the send-location
                    // button.
                    if (gpsFixed && phoneLocation != null) {
                        scopeDistance = telescope.getScopeData().getLocation().distanceTo(phoneLocation);
                        // 750 m is the limit used throughout the file. For example, 1200 m shows
                        // the offset in the warning colour with the hint to press send, while 300
                        // m shows "300m" with the fine label in the less important colour.
                        if (scopeDistance > 750.0F) {
                            scopeDeltaView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_warning));
                            scopeDeltaView.setText(getResources().getString(R.string.inapp_labels_location_offset) +" "+ (int) scopeDistance + "m\n" + getResources().getString(R.string.inapp_labels_location_press_send));
                        } else {
                            scopeDeltaView.setText((int) scopeDistance + "m "+ getResources().getString(R.string.inapp_labels_location_fine));
                            scopeDeltaView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok_less_important));
                        }
                    } else {
                        resetLocationViews();
                    }
                    if (debugLogging) {
                        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Position Offset " + scopeDistance + "m");
                    }
                    if (null != activity && toastEnabled) {
                        toast = Toast.makeText(activity, "Get LOCATION: " + text + "  Distance = " + scopeDistance + "m", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;
                // An aligned reply only proves the link is alive, so it ticks the Bluetooth box
                // and, when toastEnabled is set, shows the payload.
                case 241: // scope aligned
                    text = (String) msg.obj;
                    btConnectedBox.setChecked(true);
                    if (null != activity && toastEnabled) {
                        Toast.makeText(activity, "Get ALIGNED: " + text, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Codes 10 to 13 change nothing on screen. They only toast their payload when
                // toastEnabled is set.
                case 10:
                    text = (String) msg.obj;
                    if (null != activity && toastEnabled) {
                        Toast.makeText(activity, "Get POS RADEC: " + text, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 11:
                    text = (String) msg.obj;
                    if (null != activity && toastEnabled) {
                        Toast.makeText(activity, "Get POS RADEC+: " + text, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 12:
                    text = (String) msg.obj;
                    if (null != activity && toastEnabled) {
                        Toast.makeText(activity, "Get POS ALTAZ: " + text, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 13:
                    text = (String) msg.obj;
                    if (null != activity && toastEnabled) {
                        Toast.makeText(activity, "Get POS ALTAZ+: " + text, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Unlike the codes above, this toast is shown whenever the activity is attached,
                // regardless of toastEnabled.
                case 300:
                    text = (String) msg.obj;
                    if (null != activity) {
                        Toast.makeText(activity, "GENERIC: " + text, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Arrives about once a second from the TimeTickThread started in startTimeTicker.
                case 6: // system tick
                    // Update the clock display and enable/disable date/time send button
                    ScopeFriendFragment.this.calendar.setTime(new Date());      // fetch current Android Calendar into ScopeFriendFragment
                    // The phone time is read again on every tick. The DST suffix follows the user
                    // preference, not the system time zone.
                    String androidTime = ScopeFriendFragment.this.formatTime(calendar);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScopeFriendFragment.this.getContext());
                    boolean DST = prefs.getBoolean("pref_key_time_use_dst" , false);
                    if (DST) {
                        androidTime = androidTime + " DST";
                    }
                    androidTimeView.setText(androidTime);

                    // Scope comparisons run only while resumed and after setupConnection has
                    // created the connection. Before that, only the phone clock updates.
                    if (running && telescope != null) {
                        // State 2 is the value the connect branch above labels as connected. Any
                        // other state takes the not-connected branch.
                        if (telescope.getState() == 2) {
                            // Get a Date object from the calendar
                            Date scopeDateTime = telescope.getScopeData().getCalendar().getTime();
                            Date androidDateTime = ScopeFriendFragment.this.calendar.getTime();
                            // Calculate the time difference
                            long diffInMillis = Math.abs(scopeDateTime.getTime() -  androidDateTime.getTime());
                            // For example, a difference of 9,000,000 ms (2 h 30 min) gives days 0,
                            // hours 2 - 0 = 2, mins 150 - 60 * 2 = 30 and diffMin 150. mins
                            // subtracts sixty times the total hours, leaving only the minutes
                            // within the hour.
                            long days = TimeUnit.MILLISECONDS.toDays(diffInMillis);
                            long hours = TimeUnit.MILLISECONDS.toHours(diffInMillis) - (24 * TimeUnit.MILLISECONDS.toDays(diffInMillis));
                            long mins = TimeUnit.MILLISECONDS.toMinutes(diffInMillis) - (60 * TimeUnit.MILLISECONDS.toHours(diffInMillis));
                            long diffMin = Math.abs(scopeDateTime.getTime() - androidDateTime.getTime()) / 60000; // in minutes
                            String offsetText = "";
                            // More than one whole day shows only the day count. Exactly one day
                            // falls through: 27 h 5 min gives days 1 and hours 3, printed as 3 +
                            // 24 * 1 = "27h 5m".
                            if (days > 1) {
                                offsetText = getResources().getString(R.string.inapp_labels_time_offset_big_1) + ' ' + Long.toString(days) + ' ' + getResources().getString(R.string.inapp_labels_time_offset_big_2);
                            } else {
                                // Show offset if > 15 minutes
                                if (diffMin > 15) {
                                    offsetText = getResources().getString(R.string.inapp_labels_time_offset_normal) + ' ' + Long.toString(hours + 24 * days) + "h " + Long.toString(mins) + "m " + getResources().getString(R.string.inapp_labels_time_press_send);
                                } else {
                                    offsetText = getResources().getString(R.string.inapp_labels_time_offset_normal) + ' ' + Long.toString(diffMin) + ' ' + getResources().getString(R.string.inapp_labels_time_minutes);
                                }
                            }

                            // At exactly 15 minutes the text shows the plain minute count but the
                            // colour is already warning. Below 15 it uses the less important
                            // colour.
                            if (diffMin >= 15) {
                                timeOffsetView.setText(offsetText);
                                timeOffsetView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_warning));
                            } else {
                                timeOffsetView.setText(offsetText);
                                timeOffsetView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok_less_important));
                            }
                            // Mark the scope as synchronized when both location and time are close enough
                            if (gpsFixed && scopeDistance < 750.0F && diffMin <= 15) {
                                // Reached only with a fix, scopeDistance under 750 m and diffMin
                                // of at most 15. scopeDistance is the last value written by case
                                // 53 or the listener, and may still be -1 from
                                // initLocationManager.
                                scopeSyncedBox.setChecked(true);
                                statusView.setText(getResources().getString(R.string.guilabel_headline_status_synchronized));
                            } else {
                                statusView.setText(getResources().getString(R.string.guilabel_headline_status_bt_connected));
                                scopeSyncedBox.setChecked(false);
                            }
                            // Once any fix has been received, every connected tick makes the
                            // send-location button visible again.
                            if (locationReceived) {
                                sendLocationButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Repeats the texts of showNotConnected without changing colours. The
                            // status line falls back to GPS active or none depending on gpsFixed.
                            scopeTimeView.setText(getResources().getString(R.string.inapp_labels_not_connected));
                            timeOffsetView.setText("-");
                            scopeLatView.setText(getResources().getString(R.string.inapp_labels_not_connected));
                            scopeLongView.setText("");
                            scopeDeltaView.setText("-");
                            scopeSyncedBox.setChecked(false);
                            sendLocationButton.setVisibility(View.INVISIBLE);   // important as location send button is always visible after first location fetch
                            sendTimeButton.setVisibility(View.INVISIBLE);   // disable send button if not connected
                            if (gpsFixed == true) {
                                statusView.setText(getResources().getString(R.string.guilabel_headline_status_gps_active));
                            } else {
                                statusView.setText(getResources().getString(R.string.guilabel_headline_status_none));
                            }
                        }
                    }
                    break;
            }
        }
    };


    private boolean locationStarted = false;
    private String gpsProviderName = "";
    private String networkProviderName = "";

    /**
     * Adds the permission to requiredPermissions when it is not granted. It returns false only
     * when the permission is missing and the platform reports that no rationale should be shown; a
     * granted permission returns true and adds nothing. Callers request everything in the list and
     * use the false results to decide whether to explain first in a dialog.
     */
    private boolean collectMissingPermission(List<String> requiredPermissions, String permission) {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(getActivity(), permission)!= PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ScopeFriendFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show menu items in ActionBar options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scope_information_fragment, container, false);
    }

    /**
     * Every view is looked up before anything else runs, because showNotConnected,
     * resetLocationViews, the handler and the listener all use these fields. The order is:
     * baseline views, then location permissions (which may create the location manager), then the
     * ticker.
     */
    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {
        scopeLatView = v.findViewById(R.id.gpsScopeLat);
        scopeLongView = v.findViewById(R.id.gpsScopeLong);
        scopeDeltaView = v.findViewById(R.id.gpsScopeDelta);
        timeOffsetView = v.findViewById(R.id.timeOffset);
        gpsLatView = v.findViewById(R.id.gpsLat);
        gpsLongView = v.findViewById(R.id.gpsLong);
        gpsAccuracyView = v.findViewById(R.id.gpsAccuracy);
        statusView = v.findViewById(R.id.status_field);
        scopeTimeView = v.findViewById(R.id.timeScope);
        androidTimeView = v.findViewById(R.id.timeAndroid);

        // Checkboxes
        btConnectedBox = v.findViewById(R.id.checkBtConnected);
        gpsFixedBox = v.findViewById(R.id.checkGpsFixed);
        scopeSyncedBox = v.findViewById(R.id.checkScopeSynced);

        sendTimeButton = v.findViewById(R.id.button_send_time);
        sendLocationButton = v.findViewById(R.id.button_send_location);
        androidTimeView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
        btConnectedBox.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
        btConnectedBox.setHighlightColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
        gpsFixedBox.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
        scopeSyncedBox.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
        sendTimeButton.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_button_text));
        sendTimeButton.setBackgroundColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_button_bg));
        sendLocationButton.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_button_text));
        sendLocationButton.setBackgroundColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_button_bg));

        // Baseline not connected and No GPS
        showNotConnected();
        resetLocationViews();

        // If both location permissions are already granted, this builds the location manager at
        // once. Otherwise locationManager stays null, and toggleLocation asks again when the user
        // tries to start location.
        requestLocationPermissions();

        // onResume starts the ticker as well.
        startTimeTicker();

    } // end onViewCreated

    /**
     * Request code 1 is the device list started from onOptionsItemSelected. Code 2 is the
     * Bluetooth enable request from requestBluetoothPermissions.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // The address arrives in the result extras under
                    // DeviceListActivity.EXTRA_DEVICE_ADDRESS. It is resolved through
                    // bluetoothAdapter, so the adapter must already be set.
                    String address =  data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BluetoothDevice object
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScopeFriendFragment.this.getContext());
                    String scopeType = prefs.getString("pref_scope_type", "NOT_SET");

                    // Uses the same preference mapping as connectLastDevice and setupConnection.
                    // An unset or unknown scope type passes protocol 0 to connect.
                    switch (scopeType) {
                        case "CELESTRON_NEXSTAR": // Celestron
                            scopeProtocol = 11;
                            break;
                        case "SKYWATCHER_SYNSCAN": // SkyWatcher
                            scopeProtocol = 21;
                            break;
                        case "MEADE_AUTOSTAR": // Meade
                            scopeProtocol = 31;
                            break;
                        default:
                            scopeProtocol = 0;
                            break;
                    }
                    // Attempt to connect to the device
                    telescope.connect(device, scopeProtocol);

                    // Update last connected device entry in preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_key_last_used_bt", address);
                    // commit writes synchronously. This saved address is what connectLastDevice
                    // and the autoconnect in setupConnection read back.
                    editor.commit();
                }
                break;
            // On RESULT_OK the connection is set up. Any other result toasts and finishes the
            // activity, so the screen cannot run without Bluetooth.
            case 2:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a BT connection session
                    setupConnection();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    if (debugLogging) {
                        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "BT not enabled");
                    }
                    Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
                break;
        }
    }

    /** Updates the status on the action bar.*/
    private void showSubtitleResource (int resId) {
        // Returns silently when the fragment is detached, or when getActionBar returns null
        // because the activity has no platform action bar. showSubtitle below does the same with
        // text instead of a resource id.
        final Activity activity = getActivity();
        if (null == activity) return;
        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) return;
        actionBar.setSubtitle(resId);
    }
    private void showSubtitle (CharSequence subtitle) {
        final Activity activity = getActivity();
        if (null == activity) return;
        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) return;
        actionBar.setSubtitle(subtitle);
    }

    /**
     * Greys out and blanks all scope fields, hides both send buttons and unchecks the Bluetooth
     * box. It is called at startup and on the not-connected message.
     */
    void showNotConnected () {
        scopeTimeView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        scopeTimeView.setText(getResources().getString(R.string.inapp_labels_not_connected));
        timeOffsetView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        timeOffsetView.setText("-");
        scopeLatView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        scopeLatView.setText(getResources().getString(R.string.inapp_labels_not_connected));
        scopeLongView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        scopeLongView.setText("");
        scopeDeltaView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        scopeDeltaView.setText("-");
        sendLocationButton.setVisibility(View.INVISIBLE);
        sendTimeButton.setVisibility(View.INVISIBLE);
        btConnectedBox.setChecked(false);
    }

    /**
     * Also clears gpsFixed, so that flag and the location views change together. The phone
     * location texts return to the hints asking the user to enable location.
     */
    void resetLocationViews() {
        //phone Location reset
        gpsAccuracyView.setText("-");
        gpsLatView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        gpsLatView.setText(getResources().getString(R.string.inapp_labels_enable_location_1));
        gpsLongView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        gpsLongView.setText(getResources().getString(R.string.inapp_labels_enable_location_2));
        gpsAccuracyView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        gpsAccuracyView.setText("-");
        //position deviation reset
        scopeDeltaView.setText("-");
        scopeDeltaView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_disabled));
        sendLocationButton.setVisibility(View.INVISIBLE);
        gpsFixedBox.setChecked(false);
        gpsFixed = false;
    }

    /**
     * The scan item acts as a three-way switch depending on whether a connection object exists and
     * on its state.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.connect_scan: {
                // Launch the DeviceListActivity to see bt devices and start scanning
                if (telescope == null) {
                    // Bluetooth off or permissions missing: ask for them again
                    requestBluetoothPermissions();
                } else if (telescope.getState() == 0) {
                    // The chosen device comes back through onActivityResult with request code 1.
                    Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                } else {
                    // Any state other than 0, including connecting, stops the connection.
                    telescope.stop();
                }
                return true;
            }
            // Starts the location listener if it is off and stops it if it is on.
            case R.id.connect_location: {
                // Start or stop the location updates
                toggleLocation();
                return true;
            }
        }
        return false;
    } // end onOptionsItemSelected

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.bluetooth_menu, menu);
    }

    /**
     * Asking for Bluetooth here creates the connection when Bluetooth is ready, so onResume, which
     * runs next, finds a non-null telescope. The auto-start preference is read here and again in
     * onResume.
     */
    @Override
    public void onStart() {
        super.onStart();
        requestBluetoothPermissions();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScopeFriendFragment.this.getContext());
        Boolean GPS_AUTO_START = prefs.getBoolean("pref_key_location_autostart", false);
        // locationStarted guards against registering the listener twice when both this method and
        // onResume run.
        if (GPS_AUTO_START && !locationStarted) {
            toggleLocation();
        }
    }

    /**
     * start() is called only on an idle connection. Reconnecting uses the address saved by
     * onActivityResult, and only when onPause found an active connection.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Stateful things like starting long running processes of threads
        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "onResume");
        if (telescope != null) {
            if (telescope.getState() == 0) {
                telescope.start();
            }
            // wasConnected is set in onPause only when the scope was connected at pause time. This
            // reconnects to the stored device on resume.
            if (wasConnected) {
                connectLastDevice();
            }
        }
        // startTimeTicker also sets running, so the new ticker loop does not exit at once.
        this.running = true;
        this.startTimeTicker();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScopeFriendFragment.this.getContext());
        Boolean GPS_AUTO_START = prefs.getBoolean("pref_key_location_autostart", false);
        if (GPS_AUTO_START && !locationStarted) {
            toggleLocation();
        }
    }

    /**
     * Clearing running ends the ticker loop and makes the handler and the listener skip their
     * updates. An active connection is stopped, and wasConnected records that for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stateful cleanup: stop the ticker and the connection
        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "onPause");
        this.running = false;

        if (telescope != null && telescope.getState() == 2) {
            telescope.stop();
            wasConnected = true;
        } else {
            wasConnected = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "onDestroy");

        if (telescope != null) {
            // The connection is stopped on destroy even if it was already stopped in onPause.
            telescope.stop();
        }
        this.running = false;
        this.locationReceived = false;
        // Forcing locationStarted to true sends toggleLocation to its stop branch. That branch
        // removes the listener through updateLocationUpdates mode 2 and resets the location views
        // and flags.
        this.locationStarted = true;
        toggleLocation();

    }

    /**
     * Does nothing unless an address was saved. The protocol is read from the current preference,
     * so a changed scope type applies on the next reconnect. It relies on bluetoothAdapter and
     * telescope already being set.
     */
    private void connectLastDevice() {
        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "setupBtConnection()");

        SharedPreferences prefstmp = PreferenceManager.getDefaultSharedPreferences(ScopeFriendFragment.this.getContext());
        String lastUsedBtDevice = prefstmp.getString("pref_key_last_used_bt", "noDevice");
        String scopeType = prefstmp.getString("pref_scope_type", "NOT_SET");
        switch (scopeType) {
            case "CELESTRON_NEXSTAR":
                scopeProtocol = 11;
                break;
            case "SKYWATCHER_SYNSCAN":
                scopeProtocol = 21;
                break;
            case "MEADE_AUTOSTAR":
                scopeProtocol = 31;
                break;
            default:
                scopeProtocol = 0;
                break;
        }
        if (!lastUsedBtDevice.equals("noDevice")) {
            // Get the BluetoothDevice object
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(lastUsedBtDevice);
            telescope.connect(device, scopeProtocol);
        }
    }

    /**
     * Must run after bluetoothAdapter is set, because the autoconnect path resolves the saved
     * address with it. It is reached from requestBluetoothPermissions when Bluetooth is already
     * on, or from onActivityResult code 2 after the user enables it.
     */
    private void setupConnection() {
        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "setupBtConnection()");
        sendTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScopeFriendFragment.this.getContext());
                boolean UseDST = prefs.getBoolean("pref_key_time_use_dst" , false);
                int timezoneOffsetGMT = 0;
                // The preference stores the offset as text, with "1" as the default. Values
                // outside -11..11 are replaced by 0 after a toast: for example "13" sends 0, while
                // "-5" is sent unchanged.
                String offsetString = (prefs.getString("pref_key_timezone_gmt_offset", "1"));
                Integer timezoneOffsetInt = Integer.parseInt(offsetString);
                if (timezoneOffsetInt >11 || timezoneOffsetInt < -11) {
                    timezoneOffsetGMT = 0;  // reset to 0 if wrong data was entered in preferences screen
                    Toast.makeText(getActivity(), getResources().getString(R.string.inapp_labels_toast_invalid_timezone)+": ("+ timezoneOffsetGMT + " )", Toast.LENGTH_SHORT).show();
                } else {
                    timezoneOffsetGMT = timezoneOffsetInt;
                }
                sendTime(UseDST, timezoneOffsetGMT);
            }
        });

        // The click listener is wired here, but visibility is controlled elsewhere, so the button
        // only appears while connected after a fix.
        sendLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLocation();
            }
        });
        // Initialize the telescope connection
        telescope = new TelescopeConnection(getActivity(), handler);

        // Passing the fragment's handler is how connection events, scope replies and toasts reach
        // handleMessage.
        SharedPreferences prefstmp = PreferenceManager.getDefaultSharedPreferences(ScopeFriendFragment.this.getContext());
        Boolean lastDevAutoconnect = prefstmp.getBoolean("pref_key_auto_connect_last_device" , false);
        String lastUsedBtDevice = prefstmp.getString("pref_key_last_used_bt", "noDevice");
        String scopeType = prefstmp.getString("pref_scope_type", "NOT_SET");
        switch (scopeType) {
            case "CELESTRON_NEXSTAR":
                scopeProtocol = 11;
                break;
            case "SKYWATCHER_SYNSCAN":
                scopeProtocol = 21;
                break;
            case "MEADE_AUTOSTAR":
                scopeProtocol = 31;
                break;
            default:
                scopeProtocol = 0;
                break;
        }
        // Autoconnect needs both the preference switched on and a saved address.
        if (lastDevAutoconnect == true && !lastUsedBtDevice.equals("noDevice")) {
            // Get the BluetoothDevice object
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(lastUsedBtDevice);
            // Attempt to connect to the device
            telescope.connect(device, scopeProtocol);
        }
    }

/**
 * Initializes the location manager and the location listener.
 */
private void initLocationManager() {

    // Sets the baseline the listener relies on: scopeDistance -1 marks that no scope distance
    // exists yet, and gpsFixed stays false until the first update.
    this.locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    this.allProviders = locationManager.getAllProviders();
    this.scopeDistance = -1.0F;
    this.gpsFixed = false;

    // Logs each provider's cell, network and satellite needs. It has no other effect.
    for(String s:allProviders) {
        LocationProvider provider = locationManager.getProvider(s);
        String providerstr = provider.getName() + " cell=" + provider.requiresCell() + "  wifi=" + provider.requiresNetwork() + "  sat=" + provider.requiresSatellite();
        AppLog.debug(getClass().getSimpleName(), providerstr);
    }

    // Instantiate an empty return value
    this.phoneLocation = new Location("");
    // The zero-coordinate placeholder keeps phoneLocation non-null, so sendLocation and the
    // distance calls have an object before the first fix.
    phoneLocation.setLongitude(0);
    phoneLocation.setLatitude(0);
    phoneLocation.setAltitude(0);

    // Define a listener that responds to location updates
    this.locationListener = new LocationListener() {
        // Called when a new location is found by the default location provider
        @Override
        public void onLocationChanged(Location location) {
            // Updates are dropped entirely while paused, so locationReceived, gpsFixed and
            // phoneLocation keep their old values until a fix arrives after resume.
            if (running) {
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "onLocationChanged()");
                locationReceived = true;
                gpsFixed = true;
                String[] phoneLocationStr = formatCoordinates(location);
                Location oldPhoneLocation = phoneLocation;
                phoneLocation = location;
                // Logs the movement since the previous fix. While scopeDistance is still -1 it
                // logs the new location's distance to itself, which is 0.
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Position Offset " + (scopeDistance == -1 ? phoneLocation.distanceTo(phoneLocation) : oldPhoneLocation.distanceTo(
                        phoneLocation)) + "m   Acc=" + phoneLocation.getAccuracy());
                gpsLatView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
                gpsLongView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok));
                gpsLatView.setText(phoneLocationStr[0]);
                gpsLongView.setText(phoneLocationStr[1]);
                gpsFixedBox.setChecked(true);
                gpsAccuracyView.setText(getResources().getString(R.string.inapp_labels_location_accuracy) + ": " + (int) phoneLocation.getAccuracy() + "m  " + getResources().getString(R.string.inapp_labels_location_altitude)
                        + ": " + (int) phoneLocation.getAltitude() + "m");
                gpsAccuracyView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok_less_important));
                // A distance is computed only for a connected scope, using the same 750 m limit
                // and colours as handler case 53. When not connected, the send-location button is
                // hidden.
                if (telescope != null && telescope.getState() == 2) {
                    sendLocationButton.setVisibility(View.VISIBLE);
                    ScopeFriendFragment.this.scopeDistance = ScopeFriendFragment.this.telescope.getScopeData().getLocation().distanceTo(phoneLocation);
                    scopeDeltaView.setText((int) ScopeFriendFragment.this.scopeDistance + "m  (" + getResources().getString(R.string.inapp_labels_location_deviation) + ")");
                    if (ScopeFriendFragment.this.scopeDistance > 750.0F) {
                        scopeDeltaView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_warning));
                    } else {
                        scopeDeltaView.setTextColor(ContextCompat.getColor(ScopeFriendFragment.this.getContext(), R.color.color_ok_less_important));
                    }

                } else {
                    sendLocationButton.setVisibility(View.INVISIBLE);
                }

                // A toast with the accuracy in metres is shown for every accepted update.
                Toast.makeText(getActivity(), getResources().getString(R.string.inapp_labels_toast_new_location) + " (" + phoneLocation.getAccuracy() + "m )", Toast.LENGTH_LONG).show();
            }
        } // end == OnLocationChange

        // Clears the fix and hides both send buttons. The time button only reappears on the next
        // connect message, while the location button returns on the next connected tick.
        @Override
        public void onProviderDisabled(String provider) {
            AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "onProviderDisabled()");
            gpsFixed = false;
            gpsFixedBox.setChecked(false);
            sendLocationButton.setVisibility(View.INVISIBLE);
            sendTimeButton.setVisibility(View.INVISIBLE);
        }

        // Checks the box without setting gpsFixed. The distance and synced logic therefore still
        // wait for a real fix.
        @Override
        public void onProviderEnabled(String provider) {
            AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "onProviderEnabled()");
            gpsFixedBox.setChecked(true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "onStatusChanged()");
        }
    }; // end OnLocationChange
} // end initLocationManager

/**
 * Checks fine and coarse location. If either is missing it requests them with code 121 (through a
 * dialog first when collectMissingPermission returned false) and returns without creating the
 * location manager. initLocationManager runs only when both are granted.
 */
private void requestLocationPermissions() {
    List<String> listPermissionsNeeded = new ArrayList<>();
    List<String> detailedPermissionsNeeded = new ArrayList<>();

    if(!collectMissingPermission(listPermissionsNeeded, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
        detailedPermissionsNeeded.add("GPS Adapter");
    }
    if(!collectMissingPermission(listPermissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        detailedPermissionsNeeded.add("Network Position");
    }
    if(listPermissionsNeeded.size()>0) {
        if (detailedPermissionsNeeded.size() > 0) {
            // Names appear in check order: with both missing the message ends "GPS Adapter,
            // Network Position".
            String message = "You need to grant access to " + detailedPermissionsNeeded.get(0);
            for (int i = 1; i < detailedPermissionsNeeded.size(); i++)
                message = message + ", " + detailedPermissionsNeeded.get(i);
            showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                            121);

                }
            });
            return;
        }
        // Reached when every missing permission is one for which the platform wants a rationale
        // shown. The request then goes out without the dialog.
        ActivityCompat.requestPermissions(getActivity(),
                listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                121);
        return;
    }
    AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Location Use Possible");
    initLocationManager();
}

/**
 * Cancel only dismisses the dialog, so no permission request is made on that path.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener) {
    new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
            .show();
}

/**
 * Ends in one of four ways: permissions requested with code 120; the activity finished when there
 * is no adapter; the enable request started with code 2; or setupConnection called when Bluetooth
 * is on and no connection exists yet. With a connection already present it only refreshes
 * bluetoothAdapter.
 */
private void requestBluetoothPermissions() {
    //the permissions to check
    List<String> listPermissionsNeeded = new ArrayList<>();
    List<String> detailedPermissionsNeeded = new ArrayList<>();

    if(!collectMissingPermission(listPermissionsNeeded, Manifest.permission.BLUETOOTH)) {
        detailedPermissionsNeeded.add("Bluetooth");
    }
    if(!collectMissingPermission(listPermissionsNeeded, Manifest.permission.BLUETOOTH_ADMIN)) {
        detailedPermissionsNeeded.add("Bluetooth Admin");
    }
    // The dialog path returns without touching bluetoothAdapter, while the direct-request path
    // below leaves it null.
    if(listPermissionsNeeded.size()>0) {
        if (detailedPermissionsNeeded.size() > 0) {
            String message = getResources().getString(R.string.access_grant_message) + detailedPermissionsNeeded.get(0);
            for (int i = 1; i < detailedPermissionsNeeded.size(); i++)
                message = message + ", " + detailedPermissionsNeeded.get(i);
            showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                            120);

                }
            });
            return;
        }
        ActivityCompat.requestPermissions(getActivity(),
                listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                120);
        this.bluetoothAdapter = null;
        return;
    } else {
        if(debugLogging) {
            AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Got Bluetooth permissions");
        }
    }
    // Get local Bluetooth adapter
    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // If the adapter is null, then Bluetooth is not supported
    if (this.bluetoothAdapter == null) {
        // A device without a Bluetooth adapter cannot use this screen, so the activity is closed
        // after the toast.
        Activity activity = getActivity();
        Toast.makeText(activity, "Bluetooth nicht verfügbar", Toast.LENGTH_LONG).show();
        activity.finish();
        return;
    }

    // If BT is not on, request that it be enabled. setupConnection() will
    // then be called during onActivityResult.
    if (!this.bluetoothAdapter.isEnabled()) {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, 2);
    } else if (telescope == null) {
        // The null check keeps repeated onStart calls from building a second connection on the
        // same handler.
        setupConnection();
    }
} // end requestBluetoothPermissions

 /**
  * Acts only when connected. It shows a toast when the connection is not in state 2, and does
  * nothing at all when no connection exists.
  */
 private void sendTime(boolean _setDST, int _timeZoneHourOffset) {

     if (telescope != null) {
        if (telescope.getState() == 2) {
            // Refreshing the calendar and the displayed time here makes the shown phone time match
            // the moment that is sent.
            this.calendar.setTime(new Date());      // fetch current Android Calendar into ScopeFriendFragment
            androidTimeView.setText(formatTime(this.calendar));

            if (debugLogging) {
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Send Time: "
                        + this.calendar.getTime() + " DST = " + _setDST + "  Offset = " + _timeZoneHourOffset);
            }

            // telescope.setTime runs on this thread rather than on the handler's thread. The
            // thread carries its own calendar, DST flag and hour offset.
            class SetTimeThread extends Thread {
                Calendar calendar;
                boolean dst;
                int offsetHours;

                public SetTimeThread(Calendar localTime, boolean dstFlag, int timezoneOffset) {
                    this.calendar = localTime;
                    this.dst = dstFlag;
                    this.offsetHours = timezoneOffset;
                }

                public void run() {
                    AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Run Set Date and Time");
                    telescope.setTime(calendar, dst, offsetHours);
                }
            }

            // A copy, as the tick handler resets this.calendar every second.
            Thread setTimeThread = new SetTimeThread((Calendar) this.calendar.clone(), _setDST, _timeZoneHourOffset);
            // The thread is started and not joined. Any reply reaches the screen through the
            // handler, like other connection events.
            setTimeThread.start(); // this is a thread not an asyncTask
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.inapp_labels_no_connection_to_scope), Toast.LENGTH_LONG).show();
        }
    }
}

/**
 * Turns the sign of each coordinate into a hemisphere letter, then splits the absolute value into
 * whole degrees, minutes and seconds. It returns latitude and longitude strings in a two-element
 * array.
 */
private String[] formatCoordinates(Location location) {
    String[] phoneLocationString = {"", ""};

    int h;
    int s;
    int m;
    double temp;

    Double lat = location.getLatitude();
    Double longitude = location.getLongitude();
    String northsouth = "N";
    String eastwest = "E";

    if (lat < 0) {
        lat = Math.abs(lat);
        northsouth = "S";
    }
    if (longitude < 0) {
        longitude = Math.abs(longitude);
        eastwest = "W";
    }

    // Lat
    h = (int) Math.abs(lat);
    // For example, latitude 10.125 gives h 10 and temp 0.125 * 60 = 7.5, so m is 7. Then temp =
    // 0.5 * 60 + 0.5 = 30.5, so s is 30, and the result is "10°07'30\" N".
    temp = ((lat - h) * 60);
    m = (int) temp;
    // Adding 0.5 before the int cast rounds the seconds to the nearest whole second instead of
    // truncating them.
    temp = (temp - m) * 60 + 0.5;
    s = (int) (temp);
    phoneLocationString[0] = String.format("%02d", h) + "°" + String.format("%02d", m) + "'" + String.format("%02d", s) + "\" " + northsouth;

    // Long
    h = (int) Math.abs(longitude);
    temp = ((longitude - h) * 60);
    m = (int) temp;
    temp = (temp - m) * 60 + 0.5;
    s = (int) (temp);
    // Longitude degrees are padded to three digits. For example, -11.5 becomes h 11, m 30, s 0 and
    // "011°30'00\" W".
    phoneLocationString[1] =  String.format("%03d", h) + "°" + String.format("%02d", m) + "'" + String.format("%02d", s) + "\" " + eastwest;

    return phoneLocationString;
} // end FormatCoordinates(Location)

/**
 * Switches location updates on or off based on locationStarted. Starting picks a provider by
 * criteria and registers the listener; stopping unregisters it and resets the location views and
 * flags.
 */
private void toggleLocation () {
    if (!locationStarted) { // never register twice
        // Two criteria sets: fine accuracy with high power, and coarse with medium power.
        // pref_key_location_use_gps chooses between them and defaults to the coarse set.
        Criteria locationCriteriaLow = new Criteria();
        Criteria locationCriteriaHigh =  new Criteria();
        locationCriteriaHigh.setAccuracy(Criteria.ACCURACY_FINE);               // This is optional but good to set for maximum compatibility
        locationCriteriaHigh.setAltitudeRequired(false);
        locationCriteriaHigh.setBearingRequired(false);
        locationCriteriaHigh.setSpeedRequired(false);
        locationCriteriaHigh.setCostAllowed(true);
        locationCriteriaHigh.setPowerRequirement(Criteria.POWER_HIGH);
        locationCriteriaLow.setAccuracy(Criteria.ACCURACY_COARSE);               // This is optional but good to set for maximum compatibility
        locationCriteriaLow.setAltitudeRequired(false);
        locationCriteriaLow.setBearingRequired(false);
        locationCriteriaLow.setSpeedRequired(false);
        locationCriteriaLow.setCostAllowed(true);
        locationCriteriaLow.setPowerRequirement(Criteria.POWER_MEDIUM);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScopeFriendFragment.this.getContext());
        Boolean USE_GPS = prefs.getBoolean("pref_key_location_use_gps", false);
        // request from LOCATION provider, using TIME (5 seconds) and DISTANCE (50 meters):
        if (this.locationManager == null) {
            // A null manager means permissions were missing when the view was created. The prompt
            // is repeated and nothing starts on this call, even if the prompt path now builds the
            // manager, so the user has to toggle again.
            requestLocationPermissions();
            Toast.makeText(getActivity(), getResources().getString(R.string.access_grant_message_location_denied), Toast.LENGTH_LONG).show();
            return;
        } else {
            if (USE_GPS) {
                if (debugLogging) {
                    AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Criteria for Location Provider: GPS");
                }
                // The chained assignment records the provider both in provider and in the name the
                // stop branch checks. getBestProvider with enabledOnly true returns null when no
                // matching provider is enabled.
                this.gpsProviderName = this.provider = locationManager.getBestProvider(locationCriteriaHigh, true);
            } else {
                if (debugLogging) {
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Criteria for Location Provider: NO GPS");
                }
                this.networkProviderName = this.provider = locationManager.getBestProvider(locationCriteriaLow, true);
            }
            if (debugLogging) {
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), this.provider);
            }
        }
        // With location switched off on the phone, no provider is enabled and none is chosen.
        if (this.provider == null) {
            // Clearing both names means a later stop branch finds nothing to remove.
            this.gpsProviderName = this.networkProviderName = "";
            Toast.makeText(getActivity(), getResources().getString(R.string.inapp_labels_toast_location_provider_disabled), Toast.LENGTH_LONG).show();
            return;
        }
        // Registers for updates at most every 5000 ms and only after the device has moved 50 m.
        updateLocationUpdates(1, this.provider, 5000, 50);
        Toast.makeText(getActivity(), getResources().getString(R.string.inapp_labels_toast_location_provider_enabled) + " " + this.provider.toUpperCase(), Toast.LENGTH_LONG).show();
        if (debugLogging) {
            AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Location Provider >" + this.provider.toUpperCase() + "< activated");
        }
        // The box stays unchecked until the listener reports a fix. locationStarted is set only
        // after a successful registration, so a failed start can be retried.
        gpsFixedBox.setChecked(false);
        locationStarted = true;

    } else {
        // removeUpdates in mode 2 takes only the listener, so the provider name passed to
        // updateLocationUpdates is not used there. Each recorded name still produces its own toast
        // and is then cleared.
        if (!this.gpsProviderName.isEmpty()) {
            updateLocationUpdates(2, this.gpsProviderName, 0, 0);
            if (debugLogging) {
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Location Service FINE DISABLED: " + this.networkProviderName);
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.inapp_labels_toast_location_provider_disabled) + ": " + this.gpsProviderName.toUpperCase(), Toast.LENGTH_LONG).show();
            this.gpsProviderName = "";
        }
        if (!this.networkProviderName.isEmpty()) {
            updateLocationUpdates(2, this.gpsProviderName, 0, 0);
            if (debugLogging) {
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Location Service ROUGH DISABLED: " + this.networkProviderName);
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.inapp_labels_toast_location_provider_disabled) + ": " + this.networkProviderName.toUpperCase(), Toast.LENGTH_LONG).show();
            this.networkProviderName = "";
        }
        // The views, locationReceived, the send-location button and gpsFixed are reset even when
        // no provider name was recorded.
        resetLocationViews();
        locationReceived = false;
        sendLocationButton.setVisibility(View.INVISIBLE);
        gpsFixed = false;
        locationStarted = false;
    }
}

 /**
  * Repeats the location permission check before touching LocationManager. If anything is missing,
  * it asks with code 121 and neither registers nor removes. Mode 1 registers the fragment's single
  * listener for providerIN with the given period and distance, mode 2 removes that listener from
  * every provider, and other modes do nothing.
  */
 private void updateLocationUpdates (int mode, String providerIN, int updatePeriod, int updateDistance) {
    List<String> listPermissionsNeeded = new ArrayList<>();
    List<String> detailedPermissionsNeeded = new ArrayList<>();

    if(!collectMissingPermission(listPermissionsNeeded, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
        detailedPermissionsNeeded.add("GPS Adapter");
    }
    if(!collectMissingPermission(listPermissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        detailedPermissionsNeeded.add("Network Position");
    }
    if(listPermissionsNeeded.size()>0) {
        if (detailedPermissionsNeeded.size() > 0) {
            String message = getResources().getString(R.string.access_grant_message) + detailedPermissionsNeeded.get(0);
            for (int i = 1; i < detailedPermissionsNeeded.size(); i++)
                message = message + ", " + detailedPermissionsNeeded.get(i);
            showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                            121);

                }
            });
            return;
        }
        ActivityCompat.requestPermissions(getActivity(),
                listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                121);
        return;
    }
    if(debugLogging) {
        AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Location Use Possible");
    }
    switch (mode) {
        case 1:
            // request location updates
            if(ContextCompat.checkSelfPermission(ScopeFriendFragment.this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(ScopeFriendFragment.this.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Uses locationManager, so this path needs initLocationManager to have run;
                // toggleLocation checks for that before calling.
                locationManager.requestLocationUpdates(providerIN, updatePeriod, updateDistance, locationListener);
            }
            break;
        case 2:
            if(ContextCompat.checkSelfPermission(ScopeFriendFragment.this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(ScopeFriendFragment.this.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(locationListener);
            }
            break;
    }
} // end updateLocationUpdates

/**
 * Builds a new SimpleDateFormat on each call, with a day.month.year pattern and a 24-hour clock,
 * in the default time zone and locale.
 */
private String formatTime(Calendar calendar){
    return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(calendar.getTime());
}

/**
 * Called from the connect message. It starts a thread that asks the scope for time and location
 * about once a second while polling is set. The handler's cases 51 and 53 show the results.
 */
private void startStatusPolling() {
    if (telescope != null) {
        if (telescope.getState() == 2) {
            /** This thread polls the scope while polling is set, until the connection ends */
            class StatusPollThread extends Thread {
                public StatusPollThread() {
                }

                public void run() {
                    // Ends once the scope is no longer connected.
                    while (telescope.getState() == 2) {
                        // Each pass sends a time request, then a location request, then sleeps for
                        // one second.
                        if (polling) {
                            if (debugLogging) {
                                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Run Get Telescope Status");
                            }
                            telescope.requestTime();
                            telescope.requestLocation();

                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // The thread ends on its own once the connection state leaves 2.
            Thread statusThread = new StatusPollThread();
            statusThread.start();
            // Makes the time and scope position views visible for the polled values to appear in.
            androidTimeView.setVisibility(View.VISIBLE);
            scopeLatView.setVisibility(View.VISIBLE);
            scopeLongView.setVisibility(View.VISIBLE);
            scopeDeltaView.setVisibility(View.VISIBLE);
        }
    }
}

/**
 * Sends whatever phoneLocation holds when clicked, which is the zero-coordinate placeholder until
 * the first fix. The button is normally hidden until then.
 */
private void sendLocation () {

    if (telescope != null) {
        if (telescope.getState() == 2) {
            if (debugLogging) {
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Send Location Lat: " + Location.convert(phoneLocation.getLatitude(), Location.FORMAT_SECONDS) );
                AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Send Location Long: " + Location.convert(phoneLocation.getLongitude(), Location.FORMAT_SECONDS) );
            }

            // telescope.setLocation runs on this thread, so the send happens off the handler's
            // thread.
            class SendLocationThread extends Thread {
                Location location;

                public SendLocationThread(Location _location) {
                    location = _location;
                }

                public void run() {
                    AppLog.debug(ScopeFriendFragment.class.getSimpleName(), "Run Location Set");
                    telescope.setLocation(location);
                }
            }
            // The thread receives the current phoneLocation reference. A later fix replaces the
            // field but does not change the object already handed to the thread.
            Thread setLocationThread = new SendLocationThread(phoneLocation);
            setLocationThread.start();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.inapp_labels_no_connection_to_scope), Toast.LENGTH_LONG).show();
        }
    }
}  // end sendLocation()

/**
 * Sets running and starts a thread that posts message 6 to the handler about once a second until
 * running turns false. onPause ends the loop, and onResume calls this again.
 */
private void startTimeTicker() {
    running = true;
    class TimeTickThread extends Thread {
        private final Handler handler;

        public TimeTickThread(Handler _handler) {
            this.handler = _handler;
        }

        public void run() {
            while (running) {
                if (running) {
                    // The arguments and object are placeholders. The tick case reads only the
                    // message code.
                    handler.obtainMessage(6, -1, -1, null).sendToTarget();
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    // The thread keeps a reference to the fragment's handler, so every tick is handled by the tick
    // case of handleMessage.
    Thread tickThread = new TimeTickThread(handler);
    tickThread.start();
}

}
