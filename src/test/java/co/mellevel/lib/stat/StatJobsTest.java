/*
 * Tests the stat library under Robolectric: events cached while no session runs, migration and
 * validation of the stat_cache database, and remote config values with their fallbacks. Each test
 * starts as a fresh process, because @Before closes and clears the Room singleton, resets
 * StatAgent's static session state and deletes the database file. The event test logs before any
 * activity exists, checks the events sit in stat_cache and not in the FlurryAgent log, then starts
 * an activity and polls until the cache empties and both events show in that log.
 */
package co.mellevel.lib.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new Application is a new process: StatAgent's and the database's statics start afresh. */
    @Before
    public void newProcess() throws Exception {
        // Closes the previous test's database, if there is one, before its singleton field is
        // cleared and its file deleted below.
        StatRoomDatabase old = StatRoomDatabase.getDatabase(null);
        if (old != null) old.close();
        setStatic(StatRoomDatabase.class, "INSTANCE", null);
        // A sessionStartMillis of -1 and resumed false put StatAgent back in the state before any
        // activity resumed; the first test relies on this to see its events cached rather than
        // sent.
        setStatic(StatAgent.class, "sessionStartMillis", -1L);
        setStatic(StatAgent.class, "resumed", false);
        setStatic(StatAgent.class, "workerThread", null);
        // Without this, openOrCreateDatabase in the migration tests would open the last test's
        // file at version 3 instead of creating an empty one.
        app.deleteDatabase("stat_cache_db");
    }

    @Test
    public void eventsWithoutSessionAreCachedThenSentWhenSessionStarts() {
        StatAgent.init(app);
        StatAgent.initFlurry(app, "key");
        StatAgent.logEvent(app, "ev_plain");
        StatAgent.logEventWithParams(app, "ev_param", "menu");

        // Advancing the main looper's clock by five seconds lets delayed main-thread work run
        // before the checks that the events were cached and nothing reached Flurry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("cached in stat_cache", waitFor(() -> cachedIds().containsAll(Arrays.asList("ev_plain", "ev_param"))));
        assertTrue(flurryEvents().isEmpty());

        // Setting up an activity drives it to resumed; the test expects this to start a session
        // that sends the cache, so it polls until stat_cache is empty.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue("flushed", waitFor(() -> cachedIds().isEmpty()));
        List<String> sent = flurryEvents();
        assertTrue(sent.toString(), sent.contains("event ev_plain"));
        // The expected message shows the value given to logEventWithParams is sent under the key
        // params.
        assertTrue(sent.toString(), sent.contains("event ev_param {params=menu}"));
    }

    @Test
    public void databaseAtVersion1MigratesTo3AndKeepsItsEvents() {
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stat_cache_db"), null);
        v1.execSQL("CREATE TABLE `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
        v1.execSQL("INSERT INTO stat_cache (event_id, event_value) VALUES ('old', '{\"params\":\"x\"}')");
        // The version Room reads from the file is 1, so opening it must migrate it up to 3; the
        // row inserted above shows whether data survives.
        v1.setVersion(1);
        v1.close();

        StatRoomDatabase db = StatRoomDatabase.getDatabase(app);
        StatItem item = db.statDao().getEvents(10).get(0);
        assertEquals("old", item.eventId);
        assertEquals(3, db.getOpenHelper().getReadableDatabase().getVersion());
        // Looks both table names up in sqlite_master; after migration only conns may be present.
        Cursor c = db.query("SELECT name FROM sqlite_master WHERE name IN ('conn', 'conns')", null);
        assertTrue(c.moveToFirst());
        assertEquals("conns", c.getString(0));
        assertFalse("conn is dropped by 2->3", c.moveToNext());
        c.close();
    }

    @Test
    public void databaseWhoseLayoutDiffersFailsValidation() {
        SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stat_cache_db"), null);
        v2.execSQL("CREATE TABLE `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT)");
        v2.setVersion(2);
        v2.close();
        try {
            // Room opens the file lazily, so the schema check fails on this first query rather
            // than in getDatabase; the message names the table that does not match StatItem.
            StatRoomDatabase.getDatabase(app).statDao().getEvents(10);
            fail("opened a stat_cache without event_value");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("stat_cache"));
        }
    }

    @Test
    public void remoteValuesWinAndFallBackToBundledAssets() {
        FirebaseApp.initializeApp(app);
        String key = "admob_native_ad_ban_config";
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(key, "{\"ban_sdk_versions\":[21]}");
        defaults.put("plain", "text");
        FirebaseConfigManager.fetchConfig(defaults);
        assertEquals(21, FirebaseConfigManager.getJson(key).optJSONArray("ban_sdk_versions").optInt(0));
        // The value of plain comes back for plain.json, so a .json suffix is dropped before the
        // lookup.
        assertEquals("text", FirebaseConfigManager.getString("plain.json"));

        // A remote value that is not JSON: with required false the result is null, while getJson,
        // with or without .json, falls back to the bundled asset, whose ban_sdk_versions is empty.
        FirebaseConfigManager.fetchConfig(Collections.<String, Object>singletonMap(key, "not json"));
        assertNull("required=false never reads assets", FirebaseConfigManager.getJsonWithFallback(key, false));
        assertEquals(0, FirebaseConfigManager.getJson(key).optJSONArray("ban_sdk_versions").length());
        assertEquals(0, FirebaseConfigManager.getJson(key + ".json").optJSONArray("ban_sdk_versions").length());
        assertNull("no asset of that name", FirebaseConfigManager.getJson("no_such_config"));
        assertNull(FirebaseConfigManager.getString("no_such_config"));
    }

    private List<String> cachedIds() {
        List<String> ids = new ArrayList<>();
        for (StatItem item : StatRoomDatabase.getDatabase(app).statDao().getEvents(100)) {
            ids.add(item.eventId);
        }
        return ids;
    }

    private static List<String> flurryEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith("event ev_")) events.add(item.msg);
        }
        return events;
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds; each round first runs pending
     * main-looper work, so callbacks posted there land before the check. Gives false on timeout or
     * interrupt and leaves the assertion to the caller.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Writes a static field by reflection, private or not; primitive fields take boxed values such
     * as -1L or false, which Field.set unwraps.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
