/*
 * Screen that only inflates the about layout; the tests expect it to show the app name and a
 * version line.
 */
package com.cytedex.idonetspeed.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cytedex.idonetspeed.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
