/*
 * Tests SplashScreen, the activities its buttons start, and the settings screen reached from
 * MainActivity. JUnit builds a new test instance per method, so each test gets a freshly set-up
 * splash. A tap only records the next started intent; the test then checks that intent and builds
 * the target activity from it.
 */
package de.quateza.astro.scopefriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The splash screen's buttons and what they open, and the main screen's start and settings. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    private final SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);

    private Intent tap(int buttonId) {
        splash.findViewById(buttonId).performClick();
        // Robolectric does not launch the target; it only records the intent, which the caller
        // inspects or builds.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashShowsMessageNameVersionDateAndIcon() {
        // The message, a newline, then name, version and date joined with " - ".
        assertEquals(splash.getString(R.string.app_message) + "\n" + splash.getString(R.string.app_name) + " - Version: "
                        + splash.getString(R.string.app_version) + " - " + splash.getString(R.string.app_date),
                ((TextView) splash.findViewById(R.id.versionString)).getText().toString());
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_launch_icon)).getDrawable());
    }

    private void assertShowsAssetPage(int buttonId, Class<? extends Activity> pageClass, int webViewId, int fileNameId) throws Exception {
        Intent intent = tap(buttonId);
        assertEquals(pageClass.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(pageClass, intent).setup().get();
        String fileName = page.getString(fileNameId);
        assertEquals("file:///android_asset/" + fileName, shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl());
        // open throws if the asset is missing, and read returns -1 on an empty stream, so this
        // checks the file has at least one byte.
        assertTrue(page.getAssets().open(fileName).read() != -1);
    }

    @Test
    public void prerequisitesButtonShowsItsPage() throws Exception {
        assertShowsAssetPage(R.id.splash_prerequistites, PrerequisitesActivity.class, R.id.prerequisitesWebView, R.string.htmlfile_prerequisites);
    }

    @Test
    public void manualButtonShowsItsPage() throws Exception {
        assertShowsAssetPage(R.id.splash_manual, ManualActivityHtml.class, R.id.manualWebView, R.string.htmlfile_manual);
    }

    @Test
    public void youtubeButtonOpensChannel() {
        Intent intent = tap(R.id.splash_youtube);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(splash.getString(R.string.htmlurl_youtube_channel), intent.getDataString());
    }

    @Test
    public void rateButtonOpensMarketLinkOrWebPage() {
        // By default the rate button starts a market: link for the app's own package.
        assertEquals("market://details?id=de.quateza.astro.scopefriend", tap(R.id.splash_rate).getDataString());

        // With no app for market links, the web page opens.
        String webPage = "https://play.google.com/store/apps/details?id=de.quateza.astro.scopefriend";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(splash.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        // With activity checking on, starting an intent that nothing resolves fails, so the market
        // link fails and the app falls back to the web page; the browser entry above is what lets
        // that web intent resolve.
        shadowOf(splash.getApplication()).checkActivities(true);
        assertEquals(webPage, tap(R.id.splash_rate).getDataString());
    }

    private static MainActivity startMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startAndLaunchIconOpenMainScreenWithLogging() {
        // The launch icon is a second way into MainActivity; only the intent's target is checked
        // for it.
        startMain(tap(R.id.splash_launch_icon));
        MainActivity main = startMain(tap(R.id.splash_start));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.sample_content_fragment) instanceof ScopeFriendFragment);
        assertNotNull(main.findViewById(R.id.status_field));
        // The first log entry under the MainActivity tag must be the INFO "Ready", which shows
        // logging works by the time the activity is created.
        ShadowLog.LogItem ready = ShadowLog.getLogsForTag("MainActivity").get(0);
        assertEquals(Log.INFO, ready.type);
        assertEquals("Ready", ready.msg);
    }

    @Test
    public void settingsItemOpensSettingsWithoutInternalCategories() {
        MainActivity main = startMain(tap(R.id.splash_start));
        shadowOf(main).clickMenuItem(R.id.menuitem_setting);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Scope type is listed, while the start and internal entries are absent from the fragment.
        assertNotNull(fragment.findPreference("pref_scope_type"));
        assertNull(fragment.findPreference("pref_key_start_app"));
        assertNull(fragment.findPreference("pref_key_internal"));
    }
}
