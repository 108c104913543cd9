// Stand-in for the Flurry analytics SDK: build() ties sessions to the app's activities as Flurry
// does (a new session starts when an activity starts after none was started for 10 s, and the
// listener hears of it); events are recorded locally, in the log under the tag "FlurryAgent".
package com.flurry.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final long CONTINUE_SESSION_MILLIS = 10000L;
    private static boolean initialized;
    private static Application trackedApp;
    private static FlurryAgentListener listener;
    private static int startedActivities;
    private static long lastStopMillis;

    public static void logEvent(String id) {
        logEvent(id, null);
    }

    public static synchronized void logEvent(String id, Map<String, String> params) {
        if (!initialized) {
            Log.w(TAG, "not initialized, event dropped: " + id);
        } else {
            Log.i(TAG, "event " + id + (params == null ? "" : " " + params));
        }
    }

    private static void onActivityStarted() {
        FlurryAgentListener sessionListener = null;
        synchronized (FlurryAgent.class) {
            if (startedActivities++ == 0
                    && System.currentTimeMillis() - lastStopMillis >= CONTINUE_SESSION_MILLIS) {
                Log.i(TAG, "session started");
                sessionListener = listener;
            }
        }
        if (sessionListener != null) {
            sessionListener.onSessionStarted();
        }
    }

    private static synchronized void onActivityStopped() {
        if (startedActivities > 0 && --startedActivities == 0) {
            lastStopMillis = System.currentTimeMillis();
        }
    }

    public static class Builder {
        private FlurryAgentListener listener;

        /**
         * Ignored in this stub; in Flurry this turns the SDK's own logging on or off.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        /**
         * Ignored in this stub, which installs no handler; Flurry reports uncaught exceptions when
         * this is set.
         */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The key is ignored here, whereas Flurry uses it to tie sessions and events to the app's
         * project.
         */
        public void build(Context context, String key) {
            Application app = (Application) context.getApplicationContext();
            synchronized (FlurryAgent.class) {
                FlurryAgent.listener = listener;
                initialized = true;
                if (app == trackedApp) return;
                // A new Application is a new process: its activities are counted afresh.
                trackedApp = app;
                startedActivities = 0;
                lastStopMillis = 0;
            }
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    FlurryAgent.onActivityStarted();
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    FlurryAgent.onActivityStopped();
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle state) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }
}
