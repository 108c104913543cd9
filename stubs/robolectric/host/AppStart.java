/*
 * The start of the app on this machine (see README): starts the backend stand-in on the port of the app's
 * api_base_url setting, launches the launcher activity under Robolectric as Android would, runs it in step
 * with real time, then for each tap of -Dtaps=a,b,c (a view's id name or its text, in the screen or a dialog that shows, the
 * view on top first; else a link's text; "drawer" opens the drawer; "back"; "wait") taps it as a user would, follows the screens
 * it opens, and prints the texts on screen with a screenshot of each, until the app's last screen finishes.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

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
            if (closed()) {
                break;
            }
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
            View drawer = find(screen.getWindow().getDecorView(), DrawerLayout.class::isInstance);
            if (drawer != null) {
                ((DrawerLayout) drawer).openDrawer(GravityCompat.START);
            }
            return;
        }
        // the dialog shown last is on top, the screen at the bottom
        Deque<View> windows = new ArrayDeque<>();
        windows.push(screen.getWindow().getDecorView());
        for (android.app.Dialog dialog : Host.dialogs()) {
            windows.push(dialog.getWindow().getDecorView());
        }
        int id = screen.getResources().getIdentifier(tap, "id", screen.getPackageName());
        View view = null;
        for (View window : windows) {
            if (view == null && id != 0) {
                view = window.findViewById(id);
            }
            if (view == null) {
                view = find(window, v -> v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(tap));
            }
        }
        for (View window : windows) {
            // no view's whole text matches: a link inside a text, its clickable span
            View text = view == null ? find(window, v -> link(v, tap) != null) : null;
            if (text != null) {
                link(text, tap).onClick(text);
                return;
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

    /** The shown view that passes the test and is drawn on top: later siblings are searched first. */
    private static View find(View view, Predicate<View> test) {
        if (!view.isShown()) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The clickable span of the view's text whose own text is {@code text}, or null. */
    private static ClickableSpan link(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equalsIgnoreCase(text)) {
                    return span;
                }
            }
        }
        return null;
    }

    /** Runs the screens for a while, opening the activities they start and closing those that finish. */
    private void settle(long ms) {
        Host.waitFor(() -> {
            // a frame of the screen in front, drawn as a device does, which moves scrolls and drawers on
            current().getWindow().getDecorView().draw(frameCanvas);
            Activity opened = Host.follow(current());
            if (opened != null) {
                screens.push(opened);
            } else if (screens.size() > 1 && current().isFinishing()) {
                Activity done = screens.pop();
                Host.finish(done, screens.peek());
            }
            return false;
        }, ms);
    }

    /** The app's last screen has finished. */
    private boolean closed() {
        return screens.size() == 1 && current().isFinishing();
    }

    private void show() {
        Activity screen = current();
        if (closed()) {
            System.out.println("== the app closed (" + screen.getClass().getSimpleName() + " finished)");
            return;
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " (screenshot "
                + Host.screenshot(screen, String.format("screen%02d", shot++)) + ")");
        for (String text : Host.texts(screen)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
