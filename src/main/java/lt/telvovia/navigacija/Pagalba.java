/*
 * Shows a help screen whose toolbar has an up arrow that acts like Back. Three text views have
 * LinkMovementMethod set so that the link spans in their text respond to taps.
 */
package lt.telvovia.navigacija;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Pagalba extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagalba);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle("Pagalba");
        setSupportActionBar(myToolbar);
        // Shows the up arrow. Tapping it calls onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView link_TextView = findViewById(R.id.activity_main_link);
        // Without a movement method, link spans in a TextView render but do not open when tapped.
        link_TextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView link_TextView2 = findViewById(R.id.activity_main_link2);
        link_TextView2.setMovementMethod(LinkMovementMethod.getInstance());
        TextView link_TextView3 = findViewById(R.id.activity_main_link3);
        link_TextView3.setMovementMethod(LinkMovementMethod.getInstance());
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Treats up exactly like Back, returning to whatever activity lies beneath. Returning true
        // marks the navigation as handled.
        onBackPressed();
        return true;
    }
}
