package com.media.fms_tech.EagleEye;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry screen that stores the serial and installation pass, and on later launches forwards
 * straight to MainActivity once a valid login is saved.
 */
public class LoginActivity extends AppCompatActivity {

    EditText serialET, passET;
    Button loginBtn, skipBtn;
    TextView restartTV;
    private boolean disableBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        serialET = findViewById(R.id.serial_editText);
        passET = findViewById(R.id.pass_editText);
        loginBtn = findViewById(R.id.login_button);
        skipBtn = findViewById(R.id.skip_btn);
        restartTV = findViewById(R.id.restart_tv);

        // True only when opened from MainActivity's change-serial button. Then the auto-forward is
        // skipped, and the skip button and the stored serial are shown.
        boolean isChange = getIntent().getBooleanExtra(getString(R.string.ee_change), false);

        SharedPreferences pref = getSharedPreferences(getString(R.string.preference_login_key), Context.MODE_PRIVATE);
        boolean saved = pref.getBoolean(getString(R.string.ee_loginSaved), false);
        String serialNum = pref.getString(getString(R.string.ee_serial), "");
        String pass = pref.getString(getString(R.string.ee_pass), "").trim();

        // Auto-forward needs the saved flag, a non-empty serial and a stored pass equal to the
        // current INSTALLATION_PASS. A stored pass that no longer matches falls through to the
        // form.
        if (!isChange) {
            // Check if Eagle Eye has ever logged in
            if (saved && !serialNum.equals("") && !pass.equals("")) {
                // check if the stored pass is correct
                if (pass.equals(FMSAppConfiguration.INSTALLATION_PASS)) {
                    // re-use recent setting to restart the application
                    Intent i = new Intent(this, MainActivity.class);
                    i.putExtra(getString(R.string.ee_serial), serialNum);
                    startActivity(i);
                    finish();
                    // Return so no listeners are attached to an activity that is finishing.
                    return;
                }
            }
        } else {
            skipBtn.setVisibility(View.VISIBLE);
            serialET.setText(serialNum);
        }

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passET.getText().toString().trim();
                String serialNumber = serialET.getText().toString().trim();

                if (serialNumber.length() > 0) {

                    if (password.equals(FMSAppConfiguration.INSTALLATION_PASS)) {

                        boolean settingsAvailable = false;

                        // If ConfigSetting holds "BaseX", earlier configuration exists. It is
                        // cleared, and the user gets a restart notice instead of MainActivity.
                        if(getSharedPreferences(getString(R.string.ConfigSetting), Context.MODE_PRIVATE).contains("BaseX")){
                            getSharedPreferences(getString(R.string.ConfigSetting), Context.MODE_PRIVATE).edit().clear().apply();
                            settingsAvailable = true;
                        }

                        // Written before the branch, so both the forward and the restart path keep
                        // the new serial and pass.
                        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_login_key), Context.MODE_PRIVATE).edit();
                        editor.putString(getString(R.string.ee_serial), serialNumber);
                        editor.putString(getString(R.string.ee_pass), password);
                        editor.putBoolean(getString(R.string.ee_loginSaved), true);
                        editor.apply();

                        if (!settingsAvailable) {

                            Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                            // Reuses a MainActivity already in the task instead of stacking a
                            // second one above this screen.
                            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mainActivityIntent.putExtra(getString(R.string.ee_serial), serialNumber);
                            startActivity(mainActivityIntent);
                            finish();
                        } else {
                            // After the restart notice every input is hidden and back is blocked,
                            // so this screen has no way out.
                            disableBack = true;
                            restartTV.setVisibility(View.VISIBLE);
                            serialET.setVisibility(View.GONE);
                            passET.setVisibility(View.GONE);
                            skipBtn.setVisibility(View.GONE);
                            loginBtn.setVisibility(View.GONE);
                        }
                    } else {
                        passET.setError(getString(R.string.wrong_pass));
                    }
                } else {
                    // Both errors can be set in one tap, so the user sees every problem at once.
                    if (serialNumber.length() == 0) {
                        serialET.setError(getString(R.string.empty_serial));
                    }
                    if (!password.equals(FMSAppConfiguration.INSTALLATION_PASS)) {
                        passET.setError(getString(R.string.wrong_pass));
                    }
                }
            }
        });
    }

    /**
     * Back is ignored only after the restart notice has been shown.
     */
    @Override
    public void onBackPressed() {
        if (!disableBack)
            super.onBackPressed();
    }
}
