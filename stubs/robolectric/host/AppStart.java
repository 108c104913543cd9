/*
 * The start of the app on this machine (see README): starts the backend stand-in on the port of the app's
 * api_base_url setting, launches the launcher activity under Robolectric as Android would, runs it in step
 * with real time, then for each tap of -Dtaps=a,b,c (a view's id name or its text; "drawer" opens the drawer; "back"; "wait") taps it
 * as a user would, follows the screens it opens, and prints the texts on screen with a screenshot of each.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final Deque<Activity> screens = new ArrayDeque<>();
    private int shot;
    private final android.graphics.Canvas frameCanvas = new android.graphics.Canvas(
            android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), android.content.pm.PackageManager.GET_META_DATA)
                .metaData.getString("api_base_url");
        Host.startBackend(Uri.parse(url).getPort());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(cls, launcher).setup().get());
        settle(3000);
        show();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                tap(tap.trim());
                settle(tap.startsWith("wait") ? 10000 : 2000);
                show();
            }
        }
    }

    /** The screen in front; a recreated activity replaces its old instance. */
    private Activity current() {
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (!screens.isEmpty() && screens.peek().isDestroyed() && resumed.getClass() == screens.peek().getClass()) {
                screens.pop();
                screens.push(resumed);
            }
        }
        return screens.peek();
    }

    private void tap(String tap) {
        Activity screen = current();
        System.out.println(">> tap " + tap);
        if (tap.equals("back")) {
            screen.onBackPressed();
            return;
        }
        if (tap.startsWith("wait")) {
            return;
        }
        if (tap.equals("drawer")) {
            View drawer = byClass(screen.getWindow().getDecorView(), DrawerLayout.class);
            if (drawer != null) {
                ((DrawerLayout) drawer).openDrawer(GravityCompat.START);
            }
            return;
        }
        View view = null;
        int id = screen.getResources().getIdentifier(tap, "id", screen.getPackageName());
        if (id != 0) {
            view = screen.findViewById(id);
        }
        if (view == null) {
            view = byText(screen.getWindow().getDecorView(), tap);
        }
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (view == null && dialog.isShowing()) {
                view = byText(dialog.getWindow().getDecorView(), tap);
            }
        }
        if (view == null) {
            System.out.println(">> nothing to tap: " + tap);
        } else {
            // a text inside a list row or menu item: the row takes the tap
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
    }

    private static View byText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View byClass(View view, Class<?> cls) {
        if (cls.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byClass(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the screens for a while, opening the activities they start and closing those that finish. */
    private void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            Host.waitFor(this::frame, 250);
            Activity opened = Host.follow(current());
            if (opened != null) {
                screens.push(opened);
            } else if (screens.size() > 1 && current().isFinishing()) {
                Activity done = screens.pop();
                Host.finish(done, screens.peek());
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Draws a frame of the screen in front, as a device does, which moves scrolls and drawers on. */
    private boolean frame() {
        current().getWindow().getDecorView().draw(frameCanvas);
        return false;
    }

    private void show() {
        Activity screen = current();
        System.out.println("== " + screen.getClass().getSimpleName() + " (screenshot "
                + Host.screenshot(screen, String.format("screen%02d", shot++)) + ")");
        for (String text : Host.texts(screen)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
