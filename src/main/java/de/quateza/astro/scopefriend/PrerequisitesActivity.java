package de.quateza.astro.scopefriend;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PrerequisitesActivity
        extends Activity
{
    private WebView prerequisitesWebView;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prerequisites);
        this.prerequisitesWebView = ((WebView)findViewById(R.id.prerequisitesWebView));
        // Loads the prerequisites page from the APK assets, named by a string resource.
        this.prerequisitesWebView.loadUrl("file:///android_asset/" + getString(R.string.htmlfile_prerequisites));
    }
}
