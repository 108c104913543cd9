/*
 * The host's helpers for the start and the tests: the backend stand-in, the main looper run in step with
 * real time, frames and animators included (so background threads, sockets, delayed messages and animations
 * meet as on a device), activities that the app starts, and what the screen shows (texts and a screenshot).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

public final class Host {
    private static Backend backend;
    private static int port;
    private static ActivityLifecycleMonitor monitored;
    private static long inStep;

    private Host() {
    }

    /** Starts the backend stand-in on a free loopback port and points the app's setting at it. */
    public static int startBackend() {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return startBackend(port);
    }

    /** Starts the backend stand-in on the given port and points the app's api_base_url setting at it. */
    public static int startBackend(int backendPort) {
        if (backend == null) {
            backend = new Backend(backendPort);
            backend.start();
            port = backendPort;
        }
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + port + "/";
        metaData(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData, url);
        metaData(app.getApplicationInfo().metaData, url);
        return port;
    }

    private static void metaData(Bundle metaData, String url) {
        if (metaData != null) {
            metaData.putString("api_base_url", url);
        }
    }

    public static void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /**
     * Runs the main looper's due tasks; started and bound services are dispatched by ServiceHost. Once frames
     * come with the clock (waitFor), a task held behind a traversal waits for the next frame: the clock moves on
     * a frame at a time until none is held.
     */
    public static void pump() {
        ShadowLooper.idleMainLooper();
        while (ShadowChoreographer.isPaused() && !Looper.getMainLooper().getQueue().isIdle()) {
            ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper in step with real time until the condition holds or the time is up on its clock. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        framesWithClock();
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            // the clock moves on by the real time gone by since it was last in step, all work included, a
            // frame at a time: a message held behind a traversal waits for the next frame, not for the step's end
            long step = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - inStep);
            inStep += TimeUnit.MILLISECONDS.toNanos(step);
            for (long frame = ShadowChoreographer.getFrameDelay().toMillis(); step > 0; step -= frame) {
                endlessAnimators();
                ShadowLooper.idleMainLooper(Math.min(step, frame), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Frames come as the clock moves on, as a device's vsync does, so that an animator runs in step with the
     * clock instead of moving it on to the animator's end at once. A window is attached by its first frame, and
     * Robolectric's recreate of a screen asks for the new window right after it resumes, without moving the
     * clock: a frame is made due as a screen resumes.
     */
    private static void framesWithClock() {
        ShadowChoreographer.setPaused(true);
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        if (monitored != monitor) {
            // a new test's app: its clock is in step from here
            monitored = monitor;
            inStep = System.nanoTime();
            monitor.addLifecycleCallback((activity, stage) -> {
                if (stage == Stage.RESUMED) {
                    Choreographer.getInstance().postFrameCallback(frameTimeNanos -> { });
                    ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
                }
            });
        }
    }

    /**
     * Robolectric cuts an endless animator down to one repeat, lest it run on at once for ever; with frames in
     * step with the clock it repeats until the app stops it, as on a device (the connect button's pulse).
     */
    private static void endlessAnimators() {
        for (Object animator : (List<?>) ReflectionHelpers.getField(AnimationHandler.getInstance(), "mAnimationCallbacks")) {
            if (animator instanceof ValueAnimator && shadowOf((ValueAnimator) animator).getActualRepeatCount() == ValueAnimator.INFINITE) {
                ReflectionHelpers.setField(animator, "mRepeatCount", ValueAnimator.INFINITE);
            }
        }
    }

    /**
     * Launches the activity that {@code from} started next, as Android would, or returns null. A result
     * it finishes with goes back to {@code from} by {@link #finish}. The VPN consent dialog is answered
     * as the user who allows it; other intents for the system are printed.
     */
    public static Activity follow(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        if (started.getComponent() == null) {
            Intent consent = android.net.VpnService.prepare(from);
            if (consent != null && consent.filterEquals(started)) {
                // Android's VPN consent dialog, answered as the user who taps OK
                ShadowVpnService.setPrepareResult(null);
                shadowOf(from).receiveResult(started, Activity.RESULT_OK, null);
                pump();
            } else {
                System.out.println(">> started " + started);
            }
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // the screen below is paused and stopped, as Android does when a new one covers it
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(from);
            Activity activity = Robolectric.buildActivity(cls, started).setup().get();
            instrumentation.callActivityOnStop(from);
            pump();
            return activity;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Brings {@code to} back to the front with the result that {@code activity} finished with, as Android would. */
    public static void finish(Activity activity, Activity to) {
        ShadowActivity shadow = shadowOf(activity);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnRestart(to);
        instrumentation.callActivityOnStart(to);
        if (activity.isFinishing()) {
            shadowOf(to).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        instrumentation.callActivityOnResume(to);
        pump();
    }

    /** The texts shown on screen: the activity's views, then those of each dialog that shows. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : dialogs()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The dialogs that show, each once (a dialog shown again keeps its place), bottom to top. */
    public static List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen, with the dialogs that show on top, into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
