/*
 * Shared helpers for the Robolectric tests. They grant the app's permissions and put one bonded
 * device on the shadow Bluetooth adapter whose socket reads and writes caller-given streams. They
 * walk the Connect menu through DeviceListActivity and back into MainActivity, and pump the main
 * looper while other threads work. Call grantPermissions and pairTelescope before building an
 * activity, because connectThroughDeviceList taps list position 0 and needs the paired device to
 * be there.
 */
package de.quateza.astro.scopefriend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would, against the stand-in hand controller. */
class AppDriver {
    /**
     * Used for pairing, and also read by tests that check which address the app stored as last
     * used.
     */
    static final String SCOPE_ADDRESS = "00:11:22:33:44:55";

    static void grantPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        // Granting all four up front keeps MainActivity from opening its permission reason
        // dialogs, which it does when a pair is missing.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Turns Bluetooth on and pairs a device whose serial socket carries the given streams. */
    static BluetoothSocket pairTelescope(InputStream fromScope, OutputStream toScope) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without this the app asks to switch Bluetooth on instead of opening the device list.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(SCOPE_ADDRESS);
        shadowOf(device).setName("Stand-in telescope");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The shadow socket keeps its streams in private fields, so they are set by name through
        // reflection; the app's writes then go to toScope and its reads come from fromScope.
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", fromScope);
        ReflectionHelpers.setField(shadowOf(socket), "outputStream", toScope);
        return socket;
    }

    /** Taps Connect and the first paired device in the list, and hands the result back. */
    static void connectThroughDeviceList(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.connect_scan);
        Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        shadowOf(paired).performItemClick(0);
        // Hands the list's own result code and data back to MainActivity, as a return from that
        // screen would, so the tapped address reaches it.
        shadowOf(main).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Runs the main looper until the condition holds or the seconds are up. */
    static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Multiplying by 1000L keeps the sum in long arithmetic; the deadline is wall-clock time
        // because the link threads run in real time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // idle only runs main-looper tasks already due, so the pause gives other threads time
            // to post more before the next round.
            Thread.sleep(50);
        }
        // False only when the deadline passes with the condition never true; idleUntil(() ->
        // false, 1) just pumps for about one second.
        return false;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of every visible TextView below view, a line each. */
    static String screenText(View view) {
        // Children of a hidden view are not visited, so a hidden parent removes all text below it.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // TextView subclasses such as buttons and check boxes end the walk here; groups are
            // walked in child order, and any other view adds nothing.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
