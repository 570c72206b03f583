package app.shared.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's support-library activities: logging is set up before anything else runs.
 */
public abstract class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUpLogging();
        super.onCreate(savedInstanceState);
    }

    public abstract void setUpLogging();
}
