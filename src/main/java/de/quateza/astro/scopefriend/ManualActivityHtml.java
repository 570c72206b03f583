package de.quateza.astro.scopefriend;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ManualActivityHtml
        extends Activity
{
    private WebView manualWebView;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_html);
        this.manualWebView = ((WebView)findViewById(R.id.manualWebView));
        // Loads the manual from the APK assets; the file name comes from a string resource.
        this.manualWebView.loadUrl("file:///android_asset/" + getString(R.string.htmlfile_manual));
    }
}
