package com.welrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrilix.dashboard.MainActivity;
import com.welrilix.navigation.LoginActivity;
import com.welrilix.stub.ServerStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Drives the app as its host would: the server stand-in, the main looper and started activities. */
public abstract class AppTestCase {

    /**
     * Runs once per test class, before any activity can send a request.
     */
    @BeforeClass
    public static void startServer() {
        ServerStandIn.start();
    }

    /** The user allowed the phone-state prompt at the splash. */
    @Before
    public void allowPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Builds MainActivity directly and skips the splash.
     */
    public static MainActivity openDashboard() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the dashboard tile with this tag and returns the screen that it opened. */
    public static Fragment openTile(MainActivity main, String tag) {
        ViewGroup dash = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main)).getChildAt(0);
        dash.findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    /** Logs in from the panel's Login entry (isFromNav "1"), as a user would, and waits for the answer. */
    public static void logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("isFromNav", "1")).setup().get();
        type(login, R.id.txtEmail, email);
        type(login, R.id.txtPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        // Waits until LoginActivity finishes, which is how these tests know the login answer has
        // been handled.
        await(login::isFinishing);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; requests run on AsyncTask threads. */
    public static void await(BooleanSupplier done) {
        // Fails after 15 seconds (15000 ms) if the condition never holds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the check lets results that background threads posted to the main
            // looper run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives the request threads time to progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the app to start an activity of this class and starts it, as Android would. */
    public static <T extends Activity> T next(Class<T> cls) {
        Intent[] started = new Intent[1];
        // A lambda cannot assign a local, so the one-element array carries the intent out.
        // getNextStartedActivity also removes the intent from the queue.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        // The activity is built from the app's own intent so its extras arrive. Idling afterwards
        // runs the work posted during startup.
        T activity = Robolectric.buildActivity(cls, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
