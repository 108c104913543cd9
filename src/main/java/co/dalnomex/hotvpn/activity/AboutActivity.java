/*
 * Shows one text page holding the app name, two spaces, the version name, a blank line and the
 * about text, all joined into a single string.
 */
package co.dalnomex.hotvpn.activity;

import android.os.Bundle;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.util.AppInfo;

/**
 * The app's name and version, from Settings.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same plain text layout as the FAQ and privacy pages; only pageTextView is
        // filled in.
        setContentView(R.layout.activity_text_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.about_us);
        ((TextView) findViewById(R.id.pageTextView)).setText(getString(R.string.app_name) + "  "
                + AppInfo.getVersionName(this) + "\n\n" + getString(R.string.about_content));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Nothing is kept on this page, so finishing it is enough to go back; returning true marks
        // Up as handled.
        finish();
        return true;
    }
}
