/*
 * Shows the splash layout for two seconds, then opens LoginActivity as a new task and finishes
 * itself. The timer is cancelled in onDestroy, so leaving early does not launch login.
 */
package com.torvavel.kahani.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.torvavel.kahani.R;

public class SplashActivity extends Activity {
    private CountDownTimer splashTimer;

    public void startSplashTimer() {
        // Total time and tick interval are both 2000 ms, so it works as a one-shot delay. onTick
        // does nothing, and onFinish does the work.
        splashTimer = new CountDownTimer(2000, 2000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startSplashTimer();
    }

    @Override
    protected void onDestroy() {
        // The timer is always created in onCreate, so it exists here. Cancelling stops onFinish
        // from opening LoginActivity after this activity is gone.
        splashTimer.cancel();
        super.onDestroy();
    }
}
