/*
 * Each run call counts a launch in the rate_me_maybe preferences. The dialog shows once the launch
 * count and the days since the count started both reach the minimums: the initial pair before the
 * first prompt, the after pair from then on. The minimums and texts must be set before run.
 * Positive or negative ends prompting for good; neutral only restarts the count.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/** The rating prompt, shown once the launches and days reach their minimums. */
public class RateMeMaybe {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences prefs;
    private int launchesInitial, daysInitial, launchesAfter, daysAfter;
    private String title, message, positiveBtn, neutralBtn, negativeBtn;

    public RateMeMaybe(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
    }

    public void setPromptMinimums(int launchesInitial, int daysInitial, int launchesAfter, int daysAfter) {
        this.launchesInitial = launchesInitial;
        this.daysInitial = daysInitial;
        this.launchesAfter = launchesAfter;
        this.daysAfter = daysAfter;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setDialogMessage(String message) {
        this.message = message;
    }

    public void setPositiveBtn(String text) {
        positiveBtn = text;
    }

    public void setNeutralBtn(String text) {
        neutralBtn = text;
    }

    public void setNegativeBtn(String text) {
        negativeBtn = text;
    }

    public void run() {
        if (prefs.getBoolean("done", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The current launch is counted before the check, so with launchesInitial 3 the prompt can
        // come on the third run.
        int launches = prefs.getInt("launches", 0) + 1;
        // With no stored value, since defaults to now, so the day minimum is measured from the
        // first counted launch.
        long since = prefs.getLong("since", now);
        boolean prompted = prefs.getBoolean("prompted", false);
        // Example: prompted false, launchesInitial 3, daysInitial 2; a third launch two or more
        // days after the first shows the dialog. The day count is multiplied by a long, so the
        // product is not limited to int range.
        if (launches >= (prompted ? launchesAfter : launchesInitial)
                && now - since >= (prompted ? daysAfter : daysInitial) * DAY_MS) {
            // Resets the count and the clock, so the next prompt waits for the after minimums.
            prefs.edit().putInt("launches", 0).putLong("since", now).putBoolean("prompted", true).apply();
            showDialog();
        } else {
            // since is written back so that the first run's time is stored.
            prefs.edit().putInt("launches", launches).putLong("since", since).apply();
        }
    }

    private void showDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Neutral leaves done unset, so later runs keep counting toward the next prompt.
                if (which != DialogInterface.BUTTON_NEUTRAL) {
                    prefs.edit().putBoolean("done", true).apply();
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positiveBtn, listener)
                .setNeutralButton(neutralBtn, listener)
                .setNegativeButton(negativeBtn, listener)
                .show();
    }
}
