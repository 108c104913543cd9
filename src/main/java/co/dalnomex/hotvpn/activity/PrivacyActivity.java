/*
 * Fills the shared text page layout with the privacy text under its own title; Up simply closes
 * the page.
 */
package co.dalnomex.hotvpn.activity;

import android.os.Bundle;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;

/**
 * The privacy policy, from the link on the consent page.
 */
public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.privacy_title);
        ((TextView) findViewById(R.id.pageTextView)).setText(R.string.privacy_content);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing hands control back to the screen that opened this page; true stops any further
        // handling of Up.
        finish();
        return true;
    }
}
