/*
 * Builds the picker as a column of inflated rows: one automatic row with no server, then one row
 * for each entry of VpnData.sVALID_SERVERS that has a positive delay. Each row keeps its server,
 * or null for the automatic row, as its tag, and a single click handler reads that tag to decide
 * what to do. A valid pick writes VpnData's shared static fields before returning. A blocked pick
 * opens a dialog, and its video button returns only a flag.
 */
package co.dalnomex.hotvpn.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.util.AppInfo;
import co.dalnomex.util.PrefHelper;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;

/**
 * Server list: the automatic choice first, then every usable server with its country, type and
 * signal. A choice sets VpnData's preferred and current server and returns RESULT_OK. A free user
 * out of minutes who picks a high speed server is offered a video ("watch_a_video") instead.
 */
public class ServerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Minutes that must pass after the last video reward before a new video is offered; this is 30
     * when the starting intent has no frozen_minutes extra.
     */
    private int frozenMinutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.server_title);
        frozenMinutes = getIntent().getIntExtra("frozen_minutes", 30);

        ViewGroup listLayout = (ViewGroup) findViewById(R.id.serverListLayout);
        // the first row, without a server, is the automatic choice
        addRow(listLayout, null);
        for (VpnServer server : VpnData.sVALID_SERVERS) {
            // A server with a delay of zero or less gets no row.
            if (server.delay > 0) {
                addRow(listLayout, server);
            }
        }
    }

    private void addRow(ViewGroup listLayout, VpnServer server) {
        View row = getLayoutInflater().inflate(R.layout.item_server, listLayout, false);
        TextView countryView = (TextView) row.findViewById(R.id.countryTextView);
        TextView typeView = (TextView) row.findViewById(R.id.typeTextView);
        ProgressBar signalBar = (ProgressBar) row.findViewById(R.id.signalBar);
        Drawable icon;
        if (server == null) {
            icon = getResources().getDrawable(R.drawable.ic_auto_select);
            countryView.setText(R.string.fastest_server);
            // INVISIBLE, rather than GONE, keeps the space the bar takes in the server rows.
            signalBar.setVisibility(View.INVISIBLE);
        } else {
            icon = AppInfo.getFlagDrawable(this, server.flag);
            countryView.setText(server.country);
            typeView.setText(server.isVipServer ? R.string.high_speed : R.string.free_type);
            typeView.setTextColor(getResources().getColor(server.isVipServer ? R.color.red_high_speed : R.color.green_free_server));
            signalBar.setProgress(server.getSignal());
        }
        countryView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The tag is the only link from a row back to its server; onClick casts it back, and null
        // stands for the automatic row.
        row.setTag(server);
        row.setOnClickListener(this);
        listLayout.addView(row);
    }

    @Override
    public void onClick(View row) {
        VpnServer server = (VpnServer) row.getTag();
        // A pick is blocked only when all of these hold: a real server, a VIP server, a non-VIP
        // user, and either no user or no time left. For example, a free user with timeLeft 0 who
        // taps a high speed row gets the dialog, and VpnData is left unchanged.
        if (server != null && server.isVipServer && !VpnData.isVipUser()
                && (VpnData.user == null || VpnData.user.timeLeft <= 0)) {
            offerVideo();
            return;
        }
        // A null here records the automatic choice; in that branch VpnData.setSelectedServer
        // decides currentVpnServer.
        VpnData.preferredServer = server;
        if (server == null) {
            VpnData.setSelectedServer();
        } else {
            VpnData.currentVpnServer = server;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A video can be asked for only once the frozen window since the last video has passed;
     * premium is always offered.
     */
    private void offerVideo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.run_out_time)
                .setMessage(R.string.watch_video_for_server)
                .setNegativeButton(R.string.go_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(ServerActivity.this, VipActivity.class));
                    }
                });
        long lastRewardTime = PrefHelper.getLong(this, "pref_time_stamp_get_video_reward", 0L);
        // With 30 frozen minutes the window is 1,800,000 ms, so a reward stamped 10 minutes ago
        // fails this check and only the premium button is shown. When no stamp is stored, the
        // default 0 makes the gap the full epoch time, so the video is offered.
        if (System.currentTimeMillis() - lastRewardTime > frozenMinutes * 60 * 1000L) {
            builder.setPositiveButton(R.string.watch_a_video, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The caller sees only this extra; no server is written to VpnData on this
                    // path.
                    setResult(RESULT_OK, new Intent().putExtra("watch_a_video", true));
                    finish();
                }
            });
        }
        builder.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
