/*
 * Start screen that shows a version line and routes its buttons. Prerequisites and manual open
 * local HTML pages; start and the launch icon open MainActivity. Rate opens the app's store page,
 * and the video button opens a channel URL taken from resources. Both external links use flags
 * that open the target in its own task without a history entry. Each falls back to a second intent
 * when no activity can handle the first.
 */
package de.quateza.astro.scopefriend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashScreen
        extends Activity
{
    private Button prerequisitesButton;
    private Button startButton;
    private Button rateButton;
    private Button youtubeButton;
    private Button manualButton;
    private ImageView launchIcon;
    private TextView versionText;

    private Intent buildStoreIntent(String baseUrl)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", baseUrl, getPackageName())));
        // NO_HISTORY keeps the opened activity off the back stack once the user leaves it.
        // NEW_DOCUMENT together with MULTIPLE_TASK opens it in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    public void openStore()
    {
        try
        {
            // Tries the store app's own scheme first. If no installed activity handles market
            // links, the same page is opened over https instead.
            startActivity(buildStoreIntent("market://details"));
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        this.prerequisitesButton = ((Button)findViewById(R.id.splash_prerequistites));
        this.startButton = ((Button)findViewById(R.id.splash_start));
        this.rateButton = ((Button)findViewById(R.id.splash_rate));
        this.youtubeButton = ((Button)findViewById(R.id.splash_youtube));
        this.manualButton = ((Button)findViewById(R.id.splash_manual));
        this.launchIcon = ((ImageView)findViewById(R.id.splash_launch_icon));
        this.versionText = ((TextView)findViewById(R.id.versionString));
        // Builds two lines: the app message, then "name - Version: v - date", all from string
        // resources.
        this.versionText.setText(getString(R.string.app_message) + "\n" + getString(R.string.app_name) + " - Version: "
                + getString(R.string.app_version) + " - " + getString(R.string.app_date));
        this.prerequisitesButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The target activity is addressed through the application context; only its class
                // matters for an explicit intent.
                Intent intent = new Intent(SplashScreen.this.getApplication(), PrerequisitesActivity.class);
                SplashScreen.this.startActivity(intent);
            }
        });
        this.manualButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent(SplashScreen.this.getApplication(), ManualActivityHtml.class);
                SplashScreen.this.startActivity(intent);
            }
        });
        this.youtubeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Uri uri = Uri.parse(SplashScreen.this.getString(R.string.htmlurl_youtube_channel));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try
                {
                    SplashScreen.this.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // The fallback opens the same URL a second time, without the task flags, when
                    // the flagged intent finds no handler.
                    SplashScreen.this.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(SplashScreen.this.getString(R.string.htmlurl_youtube_channel))));
                }
            }
        });
        this.startButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent(SplashScreen.this.getApplication(), MainActivity.class);
                SplashScreen.this.startActivity(intent);
            }
        });
        // The launch icon is a second way into MainActivity, the same as the start button.
        this.launchIcon.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent(SplashScreen.this.getApplication(), MainActivity.class);
                SplashScreen.this.startActivity(intent);
            }
        });
        this.rateButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                SplashScreen.this.openStore();
            }
        });
    }
}
