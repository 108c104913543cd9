/*
 * Shows the FAQ text in the shared text page layout under its own title; the Up arrow just
 * finishes the activity.
 */
package co.dalnomex.hotvpn.activity;

import android.os.Bundle;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;

/**
 * The FAQ page, from the drawer and the premium screen's menu.
 */
public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.faq_title);
        ((TextView) findViewById(R.id.pageTextView)).setText(R.string.faq_content);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // There is no state to save, so finishing returns to the caller; true tells the action bar
        // the press was handled.
        finish();
        return true;
    }
}
