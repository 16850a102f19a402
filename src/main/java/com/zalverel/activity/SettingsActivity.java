package com.zalverel.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lasm.android.R;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.onesignal.OneSignal;

public class SettingsActivity extends BaseFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setTitle(this, toolbar, R.string.action_settings);

        final Switch on_off_push = (Switch) findViewById(R.id.btn_push_notifications);
        //RTL text check
        Boolean isRtlFromConfig = CommonFunctions.getBooleanPreference(getApplicationContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE), "rtl_text_enable", false);
        // setTextDirection exists from API 17 (JELLY_BEAN_MR1), so on older devices the layout
        // keeps its default direction even when the stored rtl_text_enable flag is true.
        if ( isRtlFromConfig && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View root_element = findViewById(android.R.id.content);
            root_element.setTextDirection(View.TEXT_DIRECTION_RTL);
            on_off_push.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        final RelativeLayout push_settings = (RelativeLayout) findViewById(R.id.layout_push);
        final MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());
        Boolean push = preferences.getPreferencesPush();
        // Set before the listener is attached below, so restoring the saved state neither writes
        // it back to preferences nor calls OneSignal.
        on_off_push.setChecked(push);

        // The push options block is visible only while push is on; the listener applies the same
        // rule on each change.
        if (push) {
            push_settings.setVisibility(View.VISIBLE);
        } else {
            push_settings.setVisibility(View.GONE);
        }

        on_off_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                preferences.setPreferencesPush(isChecked);
                // Reads the value back from preferences rather than using isChecked, so the
                // subscription follows what was actually stored.
                OneSignal.setSubscription(preferences.getPreferencesPush());
                if (isChecked) {
                    push_settings.setVisibility(View.VISIBLE);
                } else {
                    push_settings.setVisibility(View.GONE);
                }

            }
        });

        on_off_push.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);

        Button buttonAbout = (Button) findViewById(R.id.button_about);
        buttonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the about URL from string resources in whatever app handles ACTION_VIEW
                // for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_about)));
                startActivity(browserIntent);
            }
        });

        RelativeLayout layoutAbout = (RelativeLayout) findViewById(R.id.layout_about);
        // One resource flag, show_about, shows or hides all three about-related views together:
        // the layout, its text and the divider line.
        layoutAbout.setVisibility(getResources().getBoolean(R.bool.show_about) ? View.VISIBLE : View.GONE);

        TextView textAbout = (TextView) findViewById(R.id.text_about);
        textAbout.setVisibility(getResources().getBoolean(R.bool.show_about) ? View.VISIBLE : View.GONE);

        View line = findViewById(R.id.line);
        line.setVisibility(getResources().getBoolean(R.bool.show_about) ? View.VISIBLE : View.GONE);

        if (SettingsUtils.getCopyrightString().length() > 0) {
            ((TextView) findViewById(R.id.button_copyright)).setText(SettingsUtils.getCopyrightString());
        }
    }

    /**
     * Takes a View so it can act as a click handler; opens the push settings screen sliding in
     * from the right while this one fades out.
     */
    public void showPushSettings(View view) {
        Intent intent = new Intent(this, PushSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, not only home, so no menu item reaches the superclass
        // handler.
        return true;
    }
}
