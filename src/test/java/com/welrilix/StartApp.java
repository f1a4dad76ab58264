/*
 * Runs the app's cold start under Robolectric with native graphics, so drawing produces real
 * pixels. The splash activity is built from a launcher intent. If it asked for a permission, the
 * recorded request is consumed and answered as granted before the inherited next helper yields the
 * dashboard activity, whose tiles are printed and whose window is rendered to a PNG.
 */
package com.welrilix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.welrilix.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches SplashActivity as the launcher would, answers the phone-state
 * prompt as a user tapping Allow, lets the splash timer run, opens the activity that the app starts,
 * prints what the dashboard shows and writes its screenshot to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start and resume, so the splash's permission
        // request and timer begin here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest prompt = shadowOf(splash).getLastRequestedPermission();
        if (prompt != null) {
            // Robolectric records the permission prompt as a started activity, and popping it
            // keeps it from being taken for the activity the splash opens.
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the prompt itself
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
            // Robolectric does not call back by itself, so the result is delivered by hand after
            // the grant is recorded.
            splash.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        MainActivity main = next(MainActivity.class);

        ViewGroup dash = (ViewGroup) main.findViewById(R.id.main);
        // The tiles are children of the view the fragment placed under R.id.main, not of R.id.main
        // itself.
        dash = (ViewGroup) dash.getChildAt(0);
        System.out.println("Dashboard: " + main.getSupportFragmentManager().findFragmentById(R.id.main)
                .getClass().getSimpleName() + ", tiles:");
        for (int i = 0; i < dash.getChildCount(); i++) {
            View tile = dash.getChildAt(i);
            System.out.println("  " + tile.getTag() + " at " + tile.getLeft() + "," + tile.getTop());
        }

        View decor = main.getWindow().getDecorView();
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at exactly the display size gives the decor a full-screen size
        // before it draws.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/dashboard.png");
    }
}
