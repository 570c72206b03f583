/*
 * Hosts ScopeFriendFragment, opens SettingsActivity from the options menu, reports the outcome of
 * Bluetooth and location permission requests, and wires up the app's log sinks. Permission results
 * come back with request code 120 for the two Bluetooth permissions or 121 for the two location
 * permissions. Each branch fills a map with granted defaults, overlays the returned results and
 * then shows a toast or writes a log line. setUpLogging overrides a BaseActivity hook: it installs
 * AndroidLogSink as AppLog's sink, with a ForwardingLogSink chained behind it.
 */
package de.quateza.astro.scopefriend;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import app.shared.android.common.activity.BaseActivity;
import app.logging.AndroidLogSink;
import app.logging.AppLog;
import app.logging.ForwardingLogSink;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the existing fragment, and replacing it again would throw away its state.
        if ( savedInstanceState == null )
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace( R.id.sample_content_fragment, new ScopeFriendFragment() );
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Returning true lets the menu be displayed. No items are added in this method.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handle item selection
        switch ( item.getItemId() )
        {
            // Only the settings item is handled here; it opens SettingsActivity and consumes the
            // event.
            case R.id.menuitem_setting:
                Intent localIntent = new Intent( this, SettingsActivity.class );
                startActivity( localIntent );

                return true;

            default:
                // Every other item id is left to BaseActivity's handling.
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
                                            int[] grantResults )
    {
        // Behandle das das Ergebnis der Berechtigung Anforderung
        // Bluetooth Berechtigungen
        if ( requestCode == 120 )
        {
            // A permission missing from the result arrays keeps its granted default. Example: if
            // only BLUETOOTH comes back denied, BLUETOOTH_ADMIN stays granted, yet the combined
            // check fails and the toast is shown. With empty arrays, both stay granted and the
            // success branch runs.
            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Vorbelegung
            perms.put( Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED );
            perms.put( Manifest.permission.BLUETOOTH_ADMIN, PackageManager.PERMISSION_GRANTED );
            // Das Ergebnis in eine Map putten
            for ( int i = 0; i < permissions.length; i++ )
                perms.put( permissions[i], grantResults[i] );
            // Und überprüfen, ob Berechtigung genehmigt wurde
            if ( perms.get( Manifest.permission.BLUETOOTH ) == PackageManager.PERMISSION_GRANTED &&
                 perms.get( Manifest.permission.BLUETOOTH_ADMIN ) == PackageManager.PERMISSION_GRANTED )
            {
                // Berechtigungen wurden genehmigt
                Log.d( "MainActivity", "Alle BT Berechtigungen erhalten" );
            }
            else
            {
                Toast.makeText( this, "Rechte für BT Verbindung wurden verweigert.", Toast.LENGTH_SHORT ).show();
                // Berechtigungen wurden nicht erteilt
            }
        }
        else
        {
            if ( requestCode == 121 )
            {
                // Bei der Abfrage der Berechtigung für Position wird überprüft,
                // ob falls es Berechtigung wurde verweigert, darauf nur hingewiesen wird
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Vorbelegung
                perms.put( Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED );
                // Same pattern as code 120. Both location permissions must end up granted for the
                // first branch to run.
                perms.put( Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED );

                // Das Ergebnis in eine Map putten
                for ( int i = 0; i < permissions.length; i++ )
                {
                    // The two arrays are read in step, so index i of grantResults is the result
                    // for permissions[i].
                    perms.put( permissions[i], grantResults[i] );
                }
                // Und überprüfen, ob Berechtigung genehmigt wurde
                if ( perms.get( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
                     perms.get( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                {
                    Toast.makeText( this, "Rechte für Position wurden gewährt", Toast.LENGTH_SHORT ).show();
                    Log.d( "MainActivity", "Rechte für Position wurden verweigert." );
                }
                else
                {
                    Toast.makeText( this, "Rechte wurden verweigert", Toast.LENGTH_SHORT ).show();
                    // Berechtigungen wurden nicht erteilt
                }
            }

            // Reached only for codes other than 120, so the Bluetooth result is never passed on to
            // the superclass.
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    @Override
    public void setUpLogging()
    {
        AndroidLogSink androidLogSink = new AndroidLogSink();
        // AppLog holds the first sink in the chain. Everything logged through AppLog goes to the
        // Android log and then to the next sink.
        AppLog.setSink( androidLogSink );
        ForwardingLogSink forwardingLogSink = new ForwardingLogSink();
        androidLogSink.setNext( forwardingLogSink );

        // Logged after both sinks are linked, so this line travels through the whole chain.
        AppLog.info( "MainActivity", "Ready" );
    }
}
