package com.zalverel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.lasm.android.R;
import com.zalverel.tools.MySharedPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubsite.StubSite;

/** Runs the app under Robolectric against the stand-in site at R.string.root_url. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    private static StubSite site;
    protected Application app;

    @Before
    public void startSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (site == null) {
            try {
                site = StubSite.start(URI.create(app.getString(R.string.root_url)).getPort());
            } catch (BindException e) {
                // Already serving, started from another sandbox of this run.
            }
        }
    }

    /** Stores the site's subscriber, as the splash login does. */
    protected void login() {
        new MySharedPreferences(app).setSubscriptionProfile("reader", "secret");
    }

    /** Runs the main looper and the background tasks until both have been quiet for a while. */
    protected void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 6 && System.currentTimeMillis() < end; ) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            ThreadPoolExecutor e = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= e.getActiveCount() > 0 || !e.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** A subscriber's start as the splash does it; returns the screen it opened. */
    protected Intent splash() throws InterruptedException {
        login();
        start(com.zalverel.activity.SplashScreenActivity.class, new Intent());
        return started();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        ActivityController<T> c = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        settle();
        return c.get();
    }

    /** The next activity the app started, or null. */
    protected Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }
}
