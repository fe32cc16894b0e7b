/*
 * Shows the activity_login layout for three seconds, then opens UserLoginActivity. The countdown
 * starts in onCreate and is cancelled in onDestroy, so its onFinish cannot open the login screen
 * after this activity is gone.
 */
package com.welvotec.ssid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import com.welvotec.ssid.R;

public class SplashScreen extends AppCompatActivity {
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // count down timer
        countDownTimer = new CountDownTimer(3000, 1000) {
            // Empty because only the end of the 3000 ms wait is used; the 1000 ms tick does
            // nothing.
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Intent loginIntent = new Intent(SplashScreen.this,UserLoginActivity.class);
                startActivity(loginIntent);
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }
}
