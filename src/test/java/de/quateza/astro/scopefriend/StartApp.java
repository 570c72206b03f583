/*
 * Runs the app end to end without asserting anything, so the printed output can be read.
 * Permissions and a paired device wired to a StandInHandController come first. Then come the
 * launcher activity, the Start button, MainActivity and the device list. After connecting, it
 * prints the subtitle and the scope's time, location and status once a second for four seconds.
 */
package de.quateza.astro.scopefriend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import handcontroller.StandInHandController;

/**
 * The app's start: opens the launcher activity, taps Start, connects to the stand-in telescope
 * and prints what the screens show. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Calendar clock = Calendar.getInstance();
        // Two hours behind the phone, so the scope time shown differs visibly from the phone
        // clock.
        clock.add(Calendar.HOUR_OF_DAY, -2);
        StandInHandController scope = new StandInHandController(clock, 1, 0, new int[] {48, 8, 15, 0, 11, 34, 30, 0});
        AppDriver.grantPermissions();
        AppDriver.pairTelescope(scope.getInputStream(), scope.getOutputStream());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the package's launch intent, so this starts whichever activity the
        // app declares as its entry.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("== Splash screen\n" + AppDriver.screenText(splash.findViewById(android.R.id.content)));

        splash.findViewById(R.id.splash_start).performClick();
        // The Start tap only records the intent; MainActivity is built from it on the next line.
        Intent start = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        System.out.println("== Main screen\n" + AppDriver.screenText(main.findViewById(R.id.sample_content_fragment)));

        AppDriver.connectThroughDeviceList(main);
        for (int second = 1; second <= 4; second++) {
            // The condition is never true, so this only pumps the main looper for about one second
            // while the link threads work.
            AppDriver.idleUntil(() -> false, 1);
            System.out.println("== Connected, " + second + " s: " + main.getActionBar().getSubtitle()
                    + "\nscope time: " + AppDriver.text(main, R.id.timeScope)
                    + "\nscope location: " + AppDriver.text(main, R.id.gpsScopeLat) + " " + AppDriver.text(main, R.id.gpsScopeLong)
                    + "\nstatus: " + AppDriver.text(main, R.id.status_field));
        }
    }
}
