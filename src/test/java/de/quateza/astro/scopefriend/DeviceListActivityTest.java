/*
 * Checks DeviceListActivity against the shadow Bluetooth adapter. Its paired list is filled from
 * the bonded devices when it starts, discovery starts with it, and ACTION_FOUND broadcasts fill
 * the new-device list. A tap or the back key sets the activity result and finishes it. Each test
 * builds a fresh activity, and the helpers read list entries straight from a ListView's adapter.
 */
package de.quateza.astro.scopefriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * The name may be null, and the bond state decides whether discovery lists the device as new.
     */
    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static Object entry(Activity list, int listId, int position) {
        return ((ListView) list.findViewById(listId)).getAdapter().getItem(position);
    }

    private static int count(Activity list, int listId) {
        return ((ListView) list.findViewById(listId)).getAdapter().getCount();
    }

    @Test
    public void pairedDevicesShowNameAndAddress() {
        // Bonded devices come as a set with no fixed order, so the two entries are compared as a
        // set, not by position.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:55", "Scope", BluetoothDevice.BOND_BONDED),
                device("66:77:88:99:AA:BB", null, BluetoothDevice.BOND_BONDED))));
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        assertEquals(2, count(list, R.id.paired_devices));
        // Each entry is the name, a newline, then the address; a device with a null name shows
        // "Unknown - Name" in its place.
        assertEquals(new HashSet<>(Arrays.asList("Scope\n00:11:22:33:44:55", "Unknown - Name\n66:77:88:99:AA:BB")),
                new HashSet<>(Arrays.asList(entry(list, R.id.paired_devices, 0), entry(list, R.id.paired_devices, 1))));
    }

    @Test
    public void nonePairedSaysSo() {
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        // With no bonded devices the list is not empty: position 0 holds the none-paired message.
        assertEquals(list.getString(R.string.devlist_none_paired), entry(list, R.id.paired_devices, 0));
    }

    private static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void discoveryListsFoundUnpairedDevices() {
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        // Setting up the activity is enough to start discovery.
        assertTrue(adapter.isDiscovering());
        list.sendBroadcast(found(device("00:11:22:33:44:55", "Scope", BluetoothDevice.BOND_NONE)));
        // This device is already bonded, so the new-device list skips it and ends up with one
        // entry.
        list.sendBroadcast(found(device("66:77:88:99:AA:BB", "Paired", BluetoothDevice.BOND_BONDED)));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Runs the main looper so the broadcasts sent above reach the activity's receiver before
        // the list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, count(list, R.id.new_devices));
        assertEquals("Scope\n00:11:22:33:44:55", entry(list, R.id.new_devices, 0));

        // Tapping the found entry returns its address under EXTRA_DEVICE_ADDRESS with RESULT_OK
        // and finishes the activity.
        shadowOf((ListView) list.findViewById(R.id.new_devices)).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertTrue(list.isFinishing());
    }

    @Test
    public void discoveryFinishedWithNothingFoundSaysSo() {
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Finishing discovery with nothing found puts the none-found message at position 0 of the
        // new-device list.
        assertEquals(list.getString(R.string.devlist_none_found), entry(list, R.id.new_devices, 0));
    }

    @Test
    public void leavingWithoutTapIsCanceled() {
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // Leaving with no tap must give RESULT_CANCELED and still finish.
        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }
}
