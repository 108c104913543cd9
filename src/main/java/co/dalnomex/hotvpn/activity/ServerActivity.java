package co.dalnomex.hotvpn.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.util.AppInfo;
import co.dalnomex.util.PrefHelper;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Server list: the automatic choice first, then every usable server with its country, type and
 * signal. A choice sets VpnData's preferred and current server and returns RESULT_OK. A free user
 * out of minutes who picks a high speed server is offered a video ("watch_a_video") instead.
 */
public class ServerActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private final List<VpnServer> servers = new ArrayList<>();
    private int frozenMinutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.server_title);
        frozenMinutes = getIntent().getIntExtra("frozen_minutes", 30);

        // null stands for the automatic choice
        servers.add(null);
        for (VpnServer server : VpnData.sVALID_SERVERS) {
            if (server.delay > 0) {
                servers.add(server);
            }
        }
        ListView listView = (ListView) findViewById(R.id.serverListView);
        listView.setAdapter(new ServerAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VpnServer server = servers.get(position);
        if (server != null && server.isVipServer && !VpnData.isVipUser()
                && (VpnData.user == null || VpnData.user.timeLeft <= 0)) {
            offerVideo();
            return;
        }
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
        if (System.currentTimeMillis() - lastRewardTime > frozenMinutes * 60 * 1000L) {
            builder.setPositiveButton(R.string.watch_a_video, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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

    private class ServerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int position) {
            return servers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_server, parent, false);
            TextView countryView = (TextView) view.findViewById(R.id.countryTextView);
            TextView typeView = (TextView) view.findViewById(R.id.typeTextView);
            ProgressBar signalBar = (ProgressBar) view.findViewById(R.id.signalBar);
            VpnServer server = servers.get(position);
            Drawable icon;
            if (server == null) {
                icon = getResources().getDrawable(R.drawable.ic_auto_select);
                countryView.setText(R.string.fastest_server);
                typeView.setText(null);
                signalBar.setVisibility(View.INVISIBLE);
            } else {
                icon = AppInfo.getFlagDrawable(ServerActivity.this, server.flag);
                countryView.setText(server.country);
                typeView.setText(server.isVipServer ? R.string.high_speed : R.string.free_type);
                typeView.setTextColor(getResources().getColor(server.isVipServer ? R.color.red_high_speed : R.color.green_free_server));
                signalBar.setVisibility(View.VISIBLE);
                signalBar.setProgress(server.getSignal());
            }
            countryView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            return view;
        }
    }
}
