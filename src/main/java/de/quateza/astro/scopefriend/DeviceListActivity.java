/*
 * Lets the user pick a Bluetooth device and returns its address to the calling activity. onCreate
 * fills one list with bonded devices and starts discovery. discoveryReceiver adds the devices it
 * finds to a second list, skipping bonded ones. A tap in either list cancels discovery, cuts the
 * address out of the entry text and finishes with RESULT_OK and the address under
 * EXTRA_DEVICE_ADDRESS. Leaving any other way keeps RESULT_CANCELED. onDestroy stops discovery and
 * unregisters the receiver.
 */
package de.quateza.astro.scopefriend;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

public class DeviceListActivity
        extends Activity
{
    /**
     * Key of the result extra that holds the chosen address; the caller reads it from the returned
     * intent.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private BluetoothAdapter adapter;
    private ArrayAdapter<String> discoveredDevicesAdapter;
    /**
     * One listener serves both lists. It works only because every entry has the form name,
     * newline, address.
     */
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            DeviceListActivity.this.adapter.cancelDiscovery();
            // For "Scope\nXX:XX:XX:XX:XX:XX" (5 + 1 + 17 = 23 characters), the substring starting
            // at index 23 - 17 = 6 is exactly the 17-character address.
            String entry = ((TextView)view).getText().toString();
            // The device address makes up the last 17 characters of the entry
            String address = entry.substring(entry.length() - 17);
            Intent intent = new Intent();
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
            DeviceListActivity.this.setResult(RESULT_OK, intent);
            DeviceListActivity.this.finish();
        }
    };
    /**
     * One instance is registered for both ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so onReceive
     * branches on the action.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are already listed by onCreate, so they are not added a second
                // time.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return;
                }
                DeviceListActivity.this.discoveredDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
            // A found-device broadcast also reaches this check and returns here. Only the
            // discovery-finished broadcast runs the steps below.
            if (!BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                return;
            }
            DeviceListActivity.this.setProgressBarIndeterminateVisibility(false);
            DeviceListActivity.this.setTitle(R.string.devlist_select_device);
            // When the scan ends with nothing added, a placeholder row is shown so the list is not
            // left blank.
            if (DeviceListActivity.this.discoveredDevicesAdapter.getCount() == 0) {
                DeviceListActivity.this.discoveredDevicesAdapter.add(DeviceListActivity.this.getResources().getText(R.string.devlist_none_found).toString());
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This window feature must be requested before setContentView, or the request fails.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_device_list);
        // Back press or any exit other than a tap returns this default result.
        setResult(RESULT_CANCELED);
        ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<>(this, R.layout.device_name);
        this.discoveredDevicesAdapter = new ArrayAdapter<>(this, R.layout.device_name);
        ListView listView = (ListView)findViewById(R.id.paired_devices);
        listView.setAdapter(pairedDevicesAdapter);
        listView.setOnItemClickListener(this.deviceClickListener);
        ListView discoveredView = (ListView)findViewById(R.id.new_devices);
        discoveredView.setAdapter(this.discoveredDevicesAdapter);
        discoveredView.setOnItemClickListener(this.deviceClickListener);
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(this.discoveryReceiver, foundFilter);
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(this.discoveryReceiver, finishedFilter);
        // The adapter is stored in a field because the click listener and onDestroy also need it
        // to cancel discovery.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        setProgressBarIndeterminateVisibility(true);
        this.adapter.startDiscovery();
        Set<BluetoothDevice> bondedDevices = this.adapter.getBondedDevices();
        // The paired-devices title is shown only when at least one bonded device exists; otherwise
        // a placeholder row takes its place.
        if (bondedDevices.size() > 0)
        {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : bondedDevices)
            {
                String name = device.getName();
                if (name == null) {
                    name = "Unknown - Name";
                }
                pairedDevicesAdapter.add(name + "\n" + device.getAddress());
            }
        }
        else
        {
            pairedDevicesAdapter.add(getResources().getText(R.string.devlist_none_paired).toString());
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // The adapter stays null only if onCreate never reached the lookup, so the guard keeps
        // onDestroy from failing in that case.
        if (this.adapter != null) {
            this.adapter.cancelDiscovery();
        }
        unregisterReceiver(this.discoveryReceiver);
    }
}
