package de.quateza.astro.scopefriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Test
    public void showsMessageNameVersionAndDate() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        String text = ((TextView) splash.findViewById(R.id.versionString)).getText().toString();
        assertEquals(splash.getString(R.string.app_message) + "\n" + splash.getString(R.string.app_name) + " - Version: "
                + splash.getString(R.string.app_version) + " - " + splash.getString(R.string.app_date), text);
        splash.findViewById(R.id.splash_start).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
