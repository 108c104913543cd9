package co.mellevel.lib.stat;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One cached event, a row of the stat_cache table. eventValue holds the params as a JSON object.
 */
@Entity(tableName = "stat_cache")
public class StatItem {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "event_id")
    public String eventId;

    @ColumnInfo(name = "event_value")
    public String eventValue;

    /**
     * Null or empty params leave eventValue null, so the event is sent without params.
     */
    public void setParams(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            eventValue = new JSONObject(params).toString();
        }
    }

    /**
     * Sends the event to Flurry, with the params eventValue holds.
     */
    public void report(Context context) {
        if (TextUtils.isEmpty(eventValue)) {
            FlurryAgent.logEvent(eventId);
            return;
        }

        Map<String, String> params = new HashMap<>();
        try {
            JSONObject json = new JSONObject(eventValue);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } catch (Exception ignored) {
        }
        FlurryAgent.logEvent(eventId, params);
    }
}
