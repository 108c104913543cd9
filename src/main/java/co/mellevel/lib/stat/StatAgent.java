/*
 * Routes analytics events one of three ways: to Flurry at once, to the client used in logAmplitude
 * when amplitudeMode is set, or into a queue. Queued events go into an in-memory list that is only
 * touched on one worker thread. uploadTask writes that list into the Room cache after 4 s without
 * new events. flushQueue runs after a Flurry session start or after a resume more than 2 s after
 * the last session mark; it reports the list and then the cached rows. sessionStartMillis is
 * shared by every path and decides between sending now and queueing.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StatAgent {

    /**
     * Guards only the creation and quitting of workerThread. pendingEvents is touched only inside
     * tasks that run on that thread.
     */
    private static final Object lock = new Object();
    private static List<StatItem> pendingEvents = new ArrayList<>();
    /**
     * -1 before any session, 0 while an activity is resumed, and otherwise the millis of the last
     * session start or pause.
     */
    private static long sessionStartMillis = -1;
    private static boolean amplitudeMode = false;
    private static volatile boolean amplitudeInitialized = false;
    private static boolean resumed = false;
    private static String amplitudeApiKey;
    private static StatWorkerThread workerThread;

    // Moves pending events into the database cache, then schedules the worker to stop
    private static final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            if (workerThread == null) return;
            // Cancels the earlier stop so the 10 s shutdown countdown restarts from this upload.
            workerThread.removeCallbacks(stopTask);
            // A null context cannot create the database. This gets the instance built earlier by
            // queueEvent's initDatabase call, or null.
            StatRoomDatabase roomDatabase = StatRoomDatabase.getDatabase(null);
            if (!pendingEvents.isEmpty() && roomDatabase != null) {
                try {
                    StatItem[] items = new StatItem[pendingEvents.size()];
                    items = pendingEvents.toArray(items);
                    roomDatabase.statDao().insert(items);
                } catch (Throwable ignored) {
                }

                // Cleared even when the insert threw, so those events are dropped and not retried.
                pendingEvents.clear();
            }

            if (workerThread != null) {
                workerThread.postDelayed(stopTask, 10000L);
            }
        }
    };

    private static final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            // Quitting and nulling under the same lock as ensureThread means a later caller sees
            // null and builds a new thread.
            synchronized (lock) {
                if (workerThread != null) {
                    workerThread.quit();
                    workerThread = null;
                }
            }
        }
    };

    public static void init(Context context) {
        AppTypeLoader.init(context);
        StatRoomDatabase.initDatabase(context);
    }

    /**
     * Creates and starts the worker if none exists. If one exists, it cancels the pending stop so
     * the thread lives to run the work about to be posted. If start throws OutOfMemoryError, the
     * field goes back to null and callers return early.
     */
    private static void ensureThread() {
        synchronized (lock) {
            if (workerThread == null) {
                workerThread = new StatWorkerThread("StatAgent");
                try {
                    workerThread.start();
                } catch (OutOfMemoryError error) {
                    Crashlytics.logException(error);
                    workerThread = null;
                }
            } else {
                workerThread.removeCallbacks(stopTask);
            }
        }
    }

    public static void initFlurry(Context context, String key) {
        final Context appContext = context.getApplicationContext();
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(false)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        // A session that starts while an activity is resumed gets 0, which keeps
                        // it active. Otherwise the start time opens a 10 s window.
                        if (resumed) {
                            sessionStartMillis = 0;
                        } else {
                            sessionStartMillis = System.currentTimeMillis();
                        }
                        if (!amplitudeMode) {
                            flushQueue(appContext);
                        }
                    }
                })
                .build(appContext, key);
    }

    private static synchronized boolean isSessionActive() {
        // Example: a pause at t=100000 ms checked at t=108000 gives 8000 < 10000, so the session
        // is active; checked at t=111000 it is not.
        return sessionStartMillis == 0 || (System.currentTimeMillis() - sessionStartMillis) < 10000;
    }

    private static void logAmplitude(Context context, String id, Map<String, String> value) {
        // The key is read from manifest metadata and cached. If the lookup throws, this event is
        // dropped. If the key is absent, every call repeats the lookup.
        if (TextUtils.isEmpty(amplitudeApiKey)) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo.metaData.get("amplitude_api_key") != null) {
                    amplitudeApiKey = applicationInfo.metaData.getString("amplitude_api_key");
                }
            } catch (Exception e) {
                return;
            }
        }

        if (!TextUtils.isEmpty(amplitudeApiKey)) {
            // The client is set up only once, on the first event that finds a key.
            if (!amplitudeInitialized) {
                com.a.a.a_2.a()
                        .a(context, amplitudeApiKey)
                        .a();
                amplitudeInitialized = true;
            }

            // A null or empty map sends only the id. Otherwise the map is sent as a JSON object.
            if (value == null || value.isEmpty()) {
                com.a.a.a_2.a().a(id);
            } else {
                JSONObject jsonObject = new JSONObject(value);
                com.a.a.a_2.a().a(id, jsonObject);
            }
        }
    }

    public static void onActivityResume(Context context) {
        if (isSessionActive()) {
            // Example: a resume 3 s after a pause flushes, but a resume 1 s after does not. When
            // the value is already 0, the difference is the current time, so it flushes. Setting 0
            // then marks the activity as resumed.
            if (!amplitudeMode && System.currentTimeMillis() - sessionStartMillis > 2000) {
                flushQueue(context);
            }
            sessionStartMillis = 0;
        }

        resumed = true;
    }

    public static void onActivityPause(Context context) {
        // Only a pause inside an active window restarts the 10 s window; a session that has
        // expired stays expired.
        if (isSessionActive()) {
            sessionStartMillis = System.currentTimeMillis();
        }
        resumed = false;
    }

    private static void queueEvent(Context context, final StatItem event) {
        StatRoomDatabase.initDatabase(context);
        ensureThread();
        if (workerThread == null) return;

        try {
            // The add is posted to the worker so pendingEvents is only changed on that thread.
            workerThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        pendingEvents.add(event);
                    } catch (OutOfMemoryError error) {
                        // On OutOfMemoryError the whole pending list is discarded.
                        pendingEvents.clear();
                    }
                }
            });
            // Debounces the upload. With events at 0, 1 and 3 s, the upload runs once, at 7 s.
            workerThread.removeCallbacks(uploadTask);
            workerThread.postDelayed(uploadTask, 4000L);
        } catch (NullPointerException ignored) {
        }
    }

    private static void flushQueue(final Context context) {
        ensureThread();
        if (workerThread == null) return;

        // Cancels the scheduled cache write, because this flush reports those same events
        // directly.
        workerThread.removeCallbacks(uploadTask);
        workerThread.post(new Runnable() {
            @Override
            public void run() {
                if (workerThread == null) return;

                workerThread.removeCallbacks(stopTask);
                // In-memory events are reported without the session check that the cached rows
                // below get.
                for (StatItem event : pendingEvents) {
                    event.report(context);
                }

                pendingEvents.clear();

                StatRoomDatabase roomDatabase = StatRoomDatabase.getDatabase(context);
                if (roomDatabase != null) {
                    // Report cached events page by page, halving the page size on OOM
                    int pageSize = 500;
                    List<StatItem> events = null;
                    // OutOfMemoryError halves the page size: 500, 250, 125, 62, 31, 15, 7. At 10
                    // or below no query runs.
                    while (true) {
                        if (pageSize > 10) {
                            try {
                                events = roomDatabase.statDao().getEvents(pageSize);
                            } catch (OutOfMemoryError error) {
                                pageSize = pageSize / 2;
                                continue;
                            } catch (Exception ignored) {
                                events = null;
                            }
                        }

                        if (events != null && !events.isEmpty()) {
                            List<StatItem> reportedEvents = new ArrayList<>();
                            for (StatItem event : events) {
                                // Stops mid-page when the session window closes. Only items
                                // already reported are deleted, and the rest stay cached for a
                                // later flush.
                                if (!isSessionActive()) {
                                    events = null;
                                    break;
                                }
                                event.report(context);
                                reportedEvents.add(event);
                            }

                            if (!reportedEvents.isEmpty()) {
                                try {
                                    StatItem[] deletedItems = new StatItem[reportedEvents.size()];
                                    deletedItems = reportedEvents.toArray(deletedItems);
                                    roomDatabase.statDao().delete(deletedItems);
                                } catch (Exception ignored) {
                                    events = null;
                                }
                            }
                        }

                        // A short page means the table is drained, and a full page loops again.
                        // Reported rows are deleted, so the next query returns rows not yet
                        // reported.
                        if (events == null || events.isEmpty() || events.size() != pageSize) {
                            break;
                        }
                    }

                }

                // Runs on the worker itself, so every flush ends by quitting the thread.
                stopTask.run();
            }
        });
    }

    /**
     * Used only in amplitudeMode. Rejects empty ids and ids containing "sdk", "exception" or
     * "fb_show".
     */
    private static boolean isAllowedEvent(String id) {
        return !TextUtils.isEmpty(id)
                && !id.contains("sdk")
                && !id.contains("exception")
                && !id.contains("fb_show");
    }

    private static void logAmplitudeEvent(String id, Map<String, String> value) {
    }

    /**
     * All three log methods make the same choice: amplitudeMode first, then Flurry while a session
     * is active, otherwise a StatItem queued for later.
     */
    public static void logEvent(Context context, String id) {
        if (amplitudeMode) {
            if (isAllowedEvent(id)) {
                logAmplitude(context, id, null);
            }
        } else if (isSessionActive()) {
            FlurryAgent.logEvent(id);
            logAmplitudeEvent(id, null);
        } else {
            StatItem item = new StatItem();
            item.eventId = id;
            queueEvent(context, item);
        }
    }

    /**
     * The single string is sent or stored as a map under the key "params".
     */
    public static void logEventWithParams(Context context, String id, String value) {
        if (amplitudeMode) {
            if (isAllowedEvent(id)) {
                Map<String, String> map = new HashMap<>();
                map.put("params", value);
                logAmplitude(context, id, map);
            }
        } else if (isSessionActive()) {
            Map<String, String> map = new HashMap<>();
            map.put("params", value);
            FlurryAgent.logEvent(id, map);
            logAmplitudeEvent(id, null);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("params", value);
            StatItem item = new StatItem();
            item.eventId = id;
            item.setParams(map);
            queueEvent(context, item);
        }
    }

    public static void logEventWithMap(Context context, String id, Map<String, String> map) {
        if (amplitudeMode) {
            if (isAllowedEvent(id)) {
                logAmplitude(context, id, map);
            }
        } else if (isSessionActive()) {
            FlurryAgent.logEvent(id, map);
            logAmplitudeEvent(id, map);
        } else {
            StatItem item = new StatItem();
            item.eventId = id;
            item.setParams(map);
            queueEvent(context, item);
        }
    }
}
