/*
 * Shows SettingsFragment as the whole screen by placing it in android.R.id.content, the activity's
 * root view, so no layout file is needed.
 */
package de.quateza.astro.scopefriend;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class SettingsActivity
        extends Activity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new SettingsFragment());
        transaction.commit();
    }
}
