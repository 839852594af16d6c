package com.obletix.imagecombinersource;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The entry that a restart goes through before the app's start-up work has run in this process:
 * it hands over to the main screen, which does that work.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
