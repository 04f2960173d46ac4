/*
 * Runs the app's real launch inside Robolectric against a local shop server, then prints what the
 * first routed screen shows. The test starts the server and stores its URL in the server_choice
 * preferences before the launcher activity is built, so the app reads it when it starts. It then
 * drives the main looper until the launcher starts another activity. That activity is built from
 * the captured intent, and its visible text is dumped by a recursive walk of the view tree. main
 * lets the test run as a plain program whose exit code reports the outcome.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravik.tuan.activity.LanuchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the host. It starts the shop server replacement on 127.0.0.1, points the app at it
 * through the setting that ServerChocieDialog writes, launches LanuchActivity as the launcher does, runs the main
 * looper until the splash routes, and prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // After printing the first failure's trace the process exits with 1, so any later failures
        // are never printed; exit code 0 means there were none.
        for (Failure failure : JUnitCore.runClasses(StartApp.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void start() throws Exception {
        // The server must be up before setup below, so that the launcher's first requests reach
        // it.
        ShopServer server = ShopServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        // commit returns only after the write, so the URL is stored before the launcher activity
        // below is created.
        app.getSharedPreferences("server_choice", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url()).commit();
        // Uses the manifest's launcher intent, so the activity receives the same intent the home
        // screen would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LanuchActivity.class, launch).setup();
        Intent next = null;
        // Runs at most 200 rounds, and each one advances the main looper's clock by 100 ms, so the
        // splash gets up to 20 s of app time to start another activity. The short real sleep gives
        // the server and network threads time to answer between rounds.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            // getNextStartedActivity consumes the recorded intent, and a non-null one ends the
            // loop.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        server.stop();
        if (next == null) {
            throw new AssertionError("the splash did not route");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        System.out.println("Screen: " + screen.getName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with all its children. Each
     * TextView with non-empty text prints one indented line, in layout order; buttons and edit
     * fields count, since they are TextViews.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
