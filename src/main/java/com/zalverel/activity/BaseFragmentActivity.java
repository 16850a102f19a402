package com.zalverel.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalverel.application.BaseApplication;
import com.zalverel.listener.ShakeSensorListener;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.views.ZalverelChromeClient;

/** Base of every screen: makes it the current activity for downloads and the shake dialog. */
public class BaseFragmentActivity extends AppCompatActivity implements ZalverelChromeClient.ValueCallbackSettable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before a subclass's own onCreate lines, which may show the site-address dialog.
        ShakeSensorListener.startShakeListener();
        ShakeSensorListener.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.activityResumed();
        ZalverelDownloadManager.getDownloadManager().setCurrentActivity(this);
        ShakeSensorListener.startShakeListener();
        ShakeSensorListener.setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShakeSensorListener.stopShakeListner();
    }
}
