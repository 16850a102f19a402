package com.zalverel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lasm.android.R;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.utils.SettingsUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A subscriber's app once the splash has loaded the settings, the menu and the first posts. */
public abstract class HomeBase extends SiteTest {
    protected Intent home;
    private NetworkInfo network;

    @Before
    public void openHome() throws Exception {
        home = splash();
    }

    protected SharedPreferences prefs() {
        return SettingsUtils.getSettingsPreference(app);
    }

    /** The home screen just created: its settings refresh (2 s later) has not run yet. */
    protected ActivityController<HomepageActivity> homeNow() {
        return Robolectric.buildActivity(HomepageActivity.class, new Intent(home)).setup();
    }

    protected void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
    }

    /** The titles of all post rows of a list, ads left out. */
    protected static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter a = rv.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            TextView t = (TextView) h.itemView.findViewById(R.id.txt_title_art);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }
}
