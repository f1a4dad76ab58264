/*
 * Covers the first launch's device report, login from its three entries, forgot password, and the
 * two server answers that open a CustomDialog: a lapsed session and a version that needs
 * upgrading. Screens are either built directly with Robolectric and an isFromNav extra or reached
 * from the dashboard. Results are read from the MyAuth, MyDwnld and MyPref preferences, from
 * started intents and from lblMsg. Dialogs are found through ShadowDialog, and dialogShown takes
 * the previous dialog, so a wait cannot be met by one already seen.
 */
package com.welrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.dashboard.MainActivity;
import com.welrilix.navigation.ForgotPasswordActivity;
import com.welrilix.navigation.LoginActivity;
import com.welrilix.navigation.ProfileActivity;
import com.welrilix.transact.OrderSummaryActivity;
import com.welrilix.utilites.CustomDialog;
import com.welrilix.utilites.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The device report, login, forgot password, and the session and upgrade answers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The first splash builds the report url and sets isNotified in MyDwnld before the dashboard
     * opens; a second launch builds no url at all.
     */
    @Test
    public void splashReportsTheDeviceOnceThenOpensTheDashboard() {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SharedPreferences dwnld = app.getSharedPreferences("MyDwnld", 0);
        await(() -> dwnld.getBoolean("isNotified", false));
        assertTrue(first.url.contains("DownloadNotify.ashx?q="));
        next(MainActivity.class);

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(MainActivity.class);
        assertEquals("", second.url); // no report built, none sent
    }

    @Test
    public void splashLeavesTheReportPendingWhenDeniedOrOffline() {
        // phone state denied: the splash closes, with no report and no dashboard
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity denied = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Consumes the permission prompt's intent, so the null check below sees only screens
        // started after the answer.
        shadowOf(app).getNextStartedActivity(); // the prompt
        // A denial of READ_PHONE_STATE must finish the splash with no url built and no screen
        // started.
        denied.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals("", denied.url);
        assertNull(shadowOf(app).getNextStartedActivity());

        // allowed but offline: the dashboard opens and the report waits for the next launch
        allowPhoneState();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Utility.hasConnection returns false for a null active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(MainActivity.class);
        assertFalse(app.getSharedPreferences("MyDwnld", 0).getBoolean("isNotified", false));
    }

    @Test
    public void loginFromThePanelStoresTheSessionAndReturns() {
        MainActivity main = openDashboard();
        // The home item opens the side panel, seen through MainActivity's static relativeLayout;
        // its login entry is clicked next.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, MainActivity.relativeLayout.getVisibility());
        main.findViewById(R.id.navLogin).performClick();
        LoginActivity login = next(LoginActivity.class);

        // A wrong password gets the server's refusal in lblMsg.
        assertEquals("Invalid e-mail id or password", answer(login, "vikram.shah@example.com", "vikram98"));
        // The leading space in the e-mail id must not stop the login.
        submit(login, " vikram.shah@example.com", "vikram99");
        await(login::isFinishing);
        // The login returns result code 1 with isLoggedIn true to its caller. It stores cid 1002
        // for this customer, a 16-character sid, the e-mail id, the first name as cname, and
        // deviceinfo as release, maker and model joined by hyphens.
        assertEquals(1, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("isLoggedIn", false));
        SharedPreferences auth = app.getSharedPreferences("MyAuth", 0);
        assertEquals("1002", auth.getString("cid", ""));
        assertEquals(16, auth.getString("sid", "").length());
        assertEquals("vikram.shah@example.com", auth.getString("email", ""));
        assertEquals("Vikram", auth.getString("cname", ""));
        assertEquals(Build.VERSION.RELEASE + "-" + Build.MANUFACTURER + "-" + Build.MODEL, auth.getString("deviceinfo", ""));
        assertTrue(new UserSessionManager(app).isUserLoggedIn());
    }

    @Test
    public void loginWorksWithThePhoneStateDeniedOrItsPromptCancelled() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // isFromNav "1" marks a login started from the panel, which finishes after success.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("isFromNav", "1")).setup().get();
        login.onRequestPermissionsResult(123, new String[0], new int[0]); // an interrupted prompt answers empty
        submit(login, "asha.rao@example.com", "asha1234");
        await(login::isFinishing);
        // Even with the permission denied and an empty answer, the login stores cid 1001 for the
        // other account.
        assertEquals("1001", app.getSharedPreferences("MyAuth", 0).getString("cid", ""));
    }

    @Test
    public void loginWelcomesACustomerWhoseProfileHasNoFirstName() {
        // Saves an empty first name, logs in with it (AuthUser answers "1~cid~sid~"), puts the name back.
        for (String first : new String[]{"", "Vikram"}) {
            logIn("vikram.shah@example.com", "vikram99");
            assertEquals(first.isEmpty() ? "Vikram" : "", app.getSharedPreferences("MyAuth", 0).getString("cname", "-"));
            ProfileActivity p = AccountScreensTest.fromPanel(openDashboard(), R.id.navProfile, ProfileActivity.class);
            // The last name is awaited because the first name may be empty.
            await(() -> text(p.getWindow().getDecorView(), R.id.txtLastName).length() > 0);
            MenuItem edit = AccountScreensTest.item(p, "Edit");
            // Edit, type, then Save; the await on the title waits for the save to finish.
            AccountScreensTest.tap(edit);
            type(p, R.id.txtFirstName, first);
            AccountScreensTest.tap(edit);
            await(() -> edit.getTitle().toString().equals("Edit"));
        }
    }

    @Test
    public void loginCarriesOnWithThePendingMobileOrder() {
        // as MobileFragment keeps the order before it opens Login
        app.getSharedPreferences("MyPref", 0).edit().putString("order", app.getString(R.string.Mobile)
                + "~Vodafone~9820012345~250~" + app.getString(R.string.Topup)).apply();
        // The pending order joins service type, operator, number, amount and plan type with "~".
        // isFromNav "0" makes the login carry on to the order summary instead of only closing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("isFromNav", "0")).setup().get();
        submit(login, "asha.rao@example.com", "asha1234");
        OrderSummaryActivity summary = next(OrderSummaryActivity.class);
        assertTrue(login.isFinishing());
        View v = summary.getWindow().getDecorView();
        assertEquals("Mobile", text(v, R.id.lblServiceType));
        assertEquals("Vodafone", text(v, R.id.lblOperator));
        assertEquals("9820012345", text(v, R.id.lblMobileNo));
        // The amount label starts with 250 and may carry more text after it. The promo code VOD20
        // is expected in MyPref once the summary is open.
        assertTrue(text(v, R.id.lblAmount).startsWith("250"));
        assertEquals("VOD20", app.getSharedPreferences("MyPref", 0).getString("promoCode", ""));
    }

    @Test
    public void loginChecksEachFieldBeforeAsking() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("isFromNav", "1")).setup().get();
        // One bad field per row, in check order: an empty e-mail, an id with nothing after @, a
        // space-only password and a password with a space.
        String[][] cases = {
                {"", "asha1234", app.getString(R.string.EmailIdReqd)},
                {"asha.rao@", "asha1234", app.getString(R.string.InvalidEmailId)},
                {"asha.rao@example.com", " ", app.getString(R.string.PasswordReqd)},
                {"asha.rao@example.com", "asha 1234", "Space not allowed!"}};
        for (String[] c : cases) {
            submit(login, c[0], c[1]);
            assertEquals(c[2], label(login));
        }
        // None of the cases may finish the screen or store a cid.
        assertFalse(login.isFinishing());
        assertEquals("", app.getSharedPreferences("MyAuth", 0).getString("cid", ""));
    }

    @Test
    public void forgotPasswordResetsAKnownEmailId() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("isFromNav", "1")).setup().get();
        login.findViewById(R.id.txtBtnForgotPwd).performClick();
        // The link finishes the login screen as it opens forgot password.
        assertTrue(login.isFinishing());
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);

        assertEquals("This e-mail id is not registered with us", forgotAnswer(forgot, "nobody@example.com"));
        // A registered id gets a new password, after which logging in with meera2024 is refused.
        assertEquals("A new password has been sent to meera.nair@example.com",
                forgotAnswer(forgot, "meera.nair@example.com"));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("isFromNav", "1")).setup().get();
        assertEquals("Invalid e-mail id or password", answer(again, "meera.nair@example.com", "meera2024"));
    }

    @Test
    public void forgotPasswordChecksTheEmailIdAndTheVersion() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.txtEmail, " ");
        forgot.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.EmailIdReqd), label(forgot));
        type(forgot, R.id.txtEmail, "meera.nair@example");
        forgot.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.InvalidEmailId), label(forgot));

        // Lowering the package versionName to "0.9" makes the next request answer with an upgrade
        // message, shown in a CustomDialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        type(forgot, R.id.txtEmail, "nobody@example.com");
        forgot.findViewById(R.id.btnSubmit).performClick();
        assertTrue(dialogText(dialogShown(null)).contains("upgrade"));
    }

    @Test
    public void lapsedSessionLeadsToLoginAndOldVersionToTheStore() {
        logIn("asha.rao@example.com", "asha1234");
        // Replacing the stored sid makes the next CheckService call answer with the session
        // message.
        app.getSharedPreferences("MyAuth", 0).edit().putString("sid", "lapsed").apply();
        proceedWithMobileRecharge();
        Dialog lapsed = dialogShown(null);
        assertEquals("Your session has expired. Please login again.", dialogText(lapsed));
        // OK logs the user out and opens LoginActivity with isFromNav "1".
        lapsed.findViewById(R.id.btnDialogOk).performClick();
        LoginActivity login = next(LoginActivity.class);
        assertEquals("1", login.getIntent().getStringExtra("isFromNav"));
        assertFalse(new UserSessionManager(app).isUserLoggedIn());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        logIn("asha.rao@example.com", "asha1234");
        String storeUrl = app.getString(R.string.playstore_url);
        // A resolver entry for the store link gives CustomDialog's resolveActivity check a match;
        // without it, OK would start nothing and getNextStartedActivity would return null.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)), store);
        proceedWithMobileRecharge();
        // Passing the lapsed dialog keeps the wait from being met by it, since it may still be the
        // latest dialog.
        Dialog upgrade = dialogShown(lapsed);
        assertTrue(dialogText(upgrade).contains("upgrade"));
        upgrade.findViewById(R.id.btnDialogOk).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(storeUrl, opened.getDataString());
    }

    // ---- helpers ----

    private static void submit(LoginActivity login, String email, String password) {
        type(login, R.id.txtEmail, email);
        type(login, R.id.txtPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs in and returns the message that the screen shows for the server's refusal. */
    private static String answer(LoginActivity login, String email, String password) {
        // Used for answers that come back from the server, so it waits for lblMsg to show before
        // reading it.
        submit(login, email, password);
        await(() -> login.findViewById(R.id.lblMsg).getVisibility() == View.VISIBLE);
        return label(login);
    }

    private static String forgotAnswer(ForgotPasswordActivity forgot, String email) {
        type(forgot, R.id.txtEmail, email);
        forgot.findViewById(R.id.btnSubmit).performClick();
        await(() -> forgot.findViewById(R.id.lblMsg).getVisibility() == View.VISIBLE);
        return label(forgot);
    }

    /**
     * Asserting VISIBLE first makes a hidden label fail instead of returning stale text.
     */
    private static String label(Activity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblMsg).getVisibility());
        return text(activity.getWindow().getDecorView(), R.id.lblMsg);
    }

    /** A logged-in mobile recharge from its tile, up to Proceed (CheckService). */
    private static void proceedWithMobileRecharge() {
        // Picks the operator at position 1, whatever it is, sets number and amount directly on the
        // views, then clicks Proceed.
        View screen = openTile(openDashboard(), "mob_rechg").getView();
        ((Spinner) screen.findViewById(R.id.spnOperator)).setSelection(1);
        ((TextView) screen.findViewById(R.id.txtMobileNo)).setText("9820012345");
        ((TextView) screen.findViewById(R.id.txtAmount)).setText("150");
        screen.findViewById(R.id.btnProceed).performClick();
    }

    /** Waits for a CustomDialog other than the one given to show. */
    private static Dialog dialogShown(Dialog before) {
        // The dialog must be a CustomDialog, differ from before and be showing; with null, any
        // showing CustomDialog meets the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtDialogMsg)).getText().toString();
    }
}
