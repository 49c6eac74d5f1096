/*
 * Drives LoginActivity under Robolectric, covering the path from a typed serial and password to
 * the saved login and the start of MainActivity. The only password accepted is
 * FMSAppConfiguration.INSTALLATION_PASS. A good pair is written to the login preferences, and
 * MainActivity is started with the serial as an extra. The helpers cover the setup: one pre-seeds
 * a saved login, one launches the screen from the launcher or with an explicit intent, and one
 * fills both fields and clicks login. The tests also cover forwarding from a saved login, the
 * change mode that offers a skip button, and clearing a stored configuration, which shows a
 * restart notice instead of opening MainActivity.
 */
package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Same value that saveLogin stores, so a seeded login matches what the screen expects.
     */
    private static final String PASS = FMSAppConfiguration.INSTALLATION_PASS;
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences login() {
        return app.getSharedPreferences(app.getString(R.string.preference_login_key), Context.MODE_PRIVATE);
    }

    private void saveLogin() {
        // commit writes synchronously, so the values are in place before the activity reads them
        // on launch.
        login().edit().putString(app.getString(R.string.ee_serial), "SERIAL123")
                .putString(app.getString(R.string.ee_pass), PASS)
                .putBoolean(app.getString(R.string.ee_loginSaved), true).commit();
    }

    private Activity launch(Intent intent) {
        // setup drives the activity through create, start and resume, so its launch-time checks
        // have already run when this returns.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private Activity launchFromLauncher() {
        // The package's launcher intent, as when the app is opened from the home screen; compare
        // the explicit change-mode intent in changeModeShowsSkipAndStoredSerialAndSkipCloses.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void type(Activity activity, String serial, String pass) {
        ((EditText) activity.findViewById(R.id.serial_editText)).setText(serial);
        ((EditText) activity.findViewById(R.id.pass_editText)).setText(pass);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void goodPairIsSavedAndOpensMainActivity() {
        Activity activity = launchFromLauncher();
        // The spaces around the serial are trimmed, so " SERIAL123 " is both forwarded and saved
        // as "SERIAL123".
        type(activity, " SERIAL123 ", PASS);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SERIAL123", next.getStringExtra(app.getString(R.string.ee_serial)));
        // After forwarding, the login screen finishes itself, so it is not left under
        // MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals("SERIAL123", login().getString(app.getString(R.string.ee_serial), ""));
        assertEquals(PASS, login().getString(app.getString(R.string.ee_pass), ""));
        assertTrue(login().getBoolean(app.getString(R.string.ee_loginSaved), false));
    }

    @Test
    public void emptySerialAndWrongPassShowBothErrors() {
        Activity activity = launchFromLauncher();
        type(activity, "", "wrong");

        // One click sets both errors, so the serial and password checks are independent and both
        // run.
        assertEquals(app.getString(R.string.empty_serial), ((EditText) activity.findViewById(R.id.serial_editText)).getError().toString());
        assertEquals(app.getString(R.string.wrong_pass), ((EditText) activity.findViewById(R.id.pass_editText)).getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A failed attempt saves nothing to the login preferences.
        assertFalse(login().contains(app.getString(R.string.ee_serial)));

        // With a valid serial, a wrong password alone still blocks the login.
        type(activity, "SERIAL123", "wrong");
        assertEquals(app.getString(R.string.wrong_pass), ((EditText) activity.findViewById(R.id.pass_editText)).getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void savedLoginForwardsStraightToMainActivityUnlessItsPassNoLongerMatches() {
        saveLogin();
        Activity activity = launchFromLauncher();
        assertTrue(activity.isFinishing());
        assertEquals("SERIAL123", shadowOf(app).getNextStartedActivity().getStringExtra(app.getString(R.string.ee_serial)));

        // A saved login forwards only while its stored password equals the current one; "old pass"
        // keeps the screen open and starts nothing.
        login().edit().putString(app.getString(R.string.ee_pass), "old pass").commit();
        activity = launchFromLauncher();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void changeModeShowsSkipAndStoredSerialAndSkipCloses() {
        saveLogin();
        // The ee_change extra opens the screen for editing even though a saved login exists, so it
        // does not forward.
        Intent change = new Intent(app, LoginActivity.class).putExtra(app.getString(R.string.ee_change), true);
        Activity activity = launch(change);

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_btn).getVisibility());
        assertEquals("SERIAL123", ((EditText) activity.findViewById(R.id.serial_editText)).getText().toString());
        activity.findViewById(R.id.skip_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedConfigurationIsClearedAndRestartNoticeShownInstead() {
        SharedPreferences config = app.getSharedPreferences(app.getString(R.string.ConfigSetting), Context.MODE_PRIVATE);
        // Seeds a stored configuration, here BaseX and one camera entry, before any login is
        // saved.
        config.edit().putInt("BaseX", 30).putString("ID11", "1;rtsp").commit();
        Activity activity = launchFromLauncher();
        type(activity, "OTHER1", PASS);

        // A good login while a configuration is stored empties that store completely, saves the
        // new serial and starts no activity.
        assertEquals(0, config.getAll().size());
        assertEquals("OTHER1", login().getString(app.getString(R.string.ee_serial), ""));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restart_tv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.serial_editText).getVisibility());
        // In the restart-notice state, back does not close the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
