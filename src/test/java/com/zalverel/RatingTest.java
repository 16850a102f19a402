/*
 * Checks when opening an article shows the rate-this-app prompt. Before each launch, the tests
 * write the launch count and the start of the current wait straight into the "rate_me_maybe"
 * preferences. Setup logs in, loads the site settings and menu, and turns the site's prompt flag
 * on. The tests then vary launches, days and that flag, and press the prompt's neutral and
 * negative buttons.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalverel.activity.ArticleActivity;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.SettingsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RatingTest extends SiteTest {
    /**
     * Milliseconds in a day, 86,400,000; because DAY is long, daysAgo * DAY is computed as a long.
     */
    private static final long DAY = 24L * 3600000;
    private SharedPreferences settings;
    private SharedPreferences rate;

    @Before
    public void loadSettings() throws Exception {
        login();
        CommonFunctions.getSettings(app);
        CommonFunctions.getAllForLeftMenu(app);
        settings = SettingsUtils.getSettingsPreference(app);
        // The site asks for the prompt (its settings say 3 days between prompts).
        settings.edit().putBoolean("show_rating_prompt", true).apply();
        rate = app.getSharedPreferences("rate_me_maybe", 0);
    }

    /** Counts so far: launches, and the time the current wait started, in days ago. */
    private void counted(int launches, int daysAgo) {
        // For example, counted(9, 4) stores 9 launches and a wait start 345,600,000 ms before now.
        rate.edit().putInt("launches", launches).putLong("since", System.currentTimeMillis() - daysAgo * DAY).apply();
    }

    /** Opens an article; returns the rating prompt shown, or null. */
    private AlertDialog launch() throws Exception {
        // Resetting first stops a dialog from an earlier launch in the same test from being
        // returned as this launch's prompt.
        ShadowAlertDialog.reset();
        start(ArticleActivity.class, new Intent().putExtra(ArticleActivity.EXTRA_ARTICLE_ID, 112));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void promptShowsWhenTheLaunchesAndDaysAreReached() throws Exception {
        // Nine stored launches plus this one make ten, and four days is past the site's three, so
        // the prompt appears.
        counted(9, 4);
        AlertDialog d = launch();
        assertNotNull(d);
        assertEquals("Rate this app", shadowOf(d).getTitle().toString());
    }

    @Test
    public void noPromptBeforeTheLaunchesOrTheDaysOrWhenTheSiteTurnsItOff() throws Exception {
        // Eight stored launches give nine after this one, one short; then two days is under three.
        counted(8, 4);
        assertNull(launch());
        counted(9, 2);
        assertNull(launch());
        // The launch that showed nothing still counted, raising 9 to 10.
        assertEquals(10, rate.getInt("launches", 0));
        // With the site's flag off, counts that prompt elsewhere show nothing.
        settings.edit().putBoolean("show_rating_prompt", false).apply();
        counted(9, 4);
        assertNull(launch());
    }

    @Test
    public void laterAsksAgainAfterMoreLaunchesAndNoThanksNever() throws Exception {
        counted(9, 4);
        // Later on the first prompt; after it, ten stored launches show nothing but nineteen do,
        // so Later asks again only after more launches.
        launch().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        counted(10, 4);
        assertNull(launch());
        counted(19, 4);
        // After No thanks, the same counts that just showed the prompt give null.
        launch().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        counted(19, 4);
        assertNull(launch());
    }
}
