/*
 * A password screen in front of StoryActivity with three modes kept in mode. Mode 0 creates a
 * password, mode 1 logs in, mode 2 changes it. onCreate starts in mode 1 if a password is saved
 * under pass in the default shared preferences, and in mode 0 otherwise. The submit and extra
 * buttons both switch on the current mode, and setMode updates fields, hints and labels whenever
 * the mode changes. A successful login, or cancelling creation, opens StoryActivity in a new task
 * and finishes this screen.
 */
package com.torvavel.kahani.pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavel.kahani.R;
import com.torvavel.kahani.base.BaseActivity;
import com.torvavel.kahani.other.Logger;

public class LoginActivity extends BaseActivity {
    EditText oldPasswordField;
    EditText passwordField;
    EditText confirmField;
    TextView messageView;
    Button extraButton;

    int mode = 0; //0 = set New Pass , 1 = Login , 2 = change Pass

    /**
     * Only changes what is shown and stores the mode. Field text is not cleared here, so callers
     * clear it where needed.
     */
    private void setMode(final int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 0:
                oldPasswordField.setVisibility(View.GONE);
                confirmField.setVisibility(View.VISIBLE);
                passwordField.setHint("New Password");
                confirmField.setHint("Confirm Password");
                messageView.setText("Set Your Password");
                extraButton.setText("Cancel");
                break;
            case 1:
                oldPasswordField.setVisibility(View.GONE);
                // Login needs just one field, so both the old and confirm fields are hidden.
                confirmField.setVisibility(View.GONE);
                passwordField.setHint("Password");
                messageView.setText("Log In");
                extraButton.setText("Change Password");
                break;
            case 2:
                oldPasswordField.setVisibility(View.VISIBLE);
                confirmField.setVisibility(View.VISIBLE);
                oldPasswordField.setHint("Old Password");
                passwordField.setHint("New Password");
                confirmField.setHint("Confirm Password");
                messageView.setText("Update Password");
                extraButton.setText("Cancel");
                break;
        }
    }

    public String getSavedPassword() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty string means no password has been saved yet. onCreate uses this to start in
        // create mode.
        return mPrefs.getString("pass", "");
    }

    public void savePassword(String pass) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes at once, so the next getSavedPassword call, such as the login right after
        // creation, sees the new value.
        mPrefs.edit().putString("pass", pass).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        oldPasswordField = (EditText) findViewById(R.id.ed_old);
        passwordField = (EditText) findViewById(R.id.ed_pass);
        confirmField = (EditText) findViewById(R.id.ed_confirm);
        messageView = (TextView) findViewById(R.id.txt_msg);
        extraButton = (Button) findViewById(R.id.btn_extra);

        // mode keeps its default of 0 when nothing is saved.
        if (getSavedPassword().length() > 0) mode = 1;
        setMode(mode);
        View.OnClickListener submitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case 0://set new password
                    {
                        Logger.trackEvent("Login", "Submit", "Create");
                        String pass = passwordField.getText().toString();
                        String confirm = confirmField.getText().toString();
                        // The empty-field toast shows only when both fields are empty. If just one
                        // is empty, the strings differ and the not-matched branch runs.
                        if (pass.length() <= 0 && confirm.length() <= 0) {
                            showToast("Password field empty");
                            break;
                        }
                        if (pass.equals(confirm)) {
                            // Once both strings are equal, either one can be saved.
                            savePassword(confirm);
                            showToast("New password created");
                            passwordField.setText("");
                            confirmField.setText("");
                            // After creation the fields are cleared and the screen moves to login
                            // mode, so the user enters the new password once to get in.
                            setMode(1);
                        } else {
                            showToast("Password not matched");
                        }
                        break;
                    }
                    case 1://login case
                        Logger.trackEvent("Login", "Submit", "Login");
                        String pass = passwordField.getText().toString();
                        // Compared with the stored string using exact, case-sensitive equality.
                        if (pass.equals(getSavedPassword())) {
                            // CLEAR_TOP with NEW_TASK, followed by finish, keeps this screen out
                            // of the back stack. Back from the story screen then does not return
                            // here.
                            startActivity(new Intent(getApplicationContext(), StoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            finish();
                        } else {
                            passwordField.setText("");
                            // A wrong entry is wiped and the hint is used as the error message,
                            // instead of a toast.
                            passwordField.setHint("Wrong Password");
                        }
                        break;
                    case 2://change password
                    {
                        Logger.trackEvent("Login", "Submit", "Change Password");
                        String oldPass = oldPasswordField.getText().toString();
                        String newPass = passwordField.getText().toString();
                        String confirmPass = confirmField.getText().toString();
                        String savedPass = getSavedPassword();
                        // The new password is checked only after the old one matches. Otherwise
                        // only the old field is cleared and gets an error hint.
                        if (savedPass.equals(oldPass)) {
                            if (newPass.length() <= 0 && confirmPass.length() <= 0) {
                                showToast("Password field empty");
                                break;
                            }
                            if (newPass.equals(confirmPass)) {
                                savePassword(confirmPass);
                                showToast("Password changed successfully");
                                // After a change the screen returns to login mode, and the user
                                // must log in with the new password.
                                setMode(1);
                            } else {
                                showToast("Pasword not matched");
                            }
                        } else {
                            oldPasswordField.setText("");
                            oldPasswordField.setHint("Wrong old password");
                        }
                        break;
                    }
                }
            }
        };

        findViewById(R.id.btn_submit).setOnClickListener(submitListener);
        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case 0:
                        Logger.trackEvent("Login", "Cancel", "Create");
                        // Cancelling creation opens the story screen without saving, so the next
                        // launch starts in create mode again.
                        startActivity(new Intent(getApplicationContext(), StoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        finish();
                        break;
                    case 1:
                        Logger.trackEvent("Login", "Cancel", "Login");
                        passwordField.setText("");
                        // From login, the extra button clears the typed password and opens change
                        // mode.
                        setMode(2);
                        break;
                    case 2:
                        Logger.trackEvent("Login", "Cancel", "Change Password");
                        setMode(1);
                        break;
                }
            }
        });
    }
}
