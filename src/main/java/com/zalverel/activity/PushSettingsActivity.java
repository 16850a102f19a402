/*
 * The list has an "All" row at position 0, and each category row sits at its index plus 1.
 * Categories with the Config.ALL_POSTS slug are left out. The checks start from the saved all flag
 * and the saved "tags" set. Each click rebuilds the whole tag set from the checked rows, saves it,
 * and sets changed, which onPause turns into a single Device update.
 */
package com.zalverel.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.push.Device;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Chooses the push categories (pref "tags" holds their ids); sent on leaving the screen. */
public class PushSettingsActivity extends BaseFragmentActivity {

    /**
     * Category i is shown at list row i + 1.
     */
    private final List<Category> categories = new ArrayList<>();
    private ListView list;
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CategoryPage menu = CommonFunctions.getAllForLeftMenuFromDB(this);
        List<String> names = new ArrayList<>();
        names.add("All");
        if (menu != null) {
            for (Category category : menu.getList_categories()) {
                // The all-posts pseudo category gets no row, since row 0 already stands for all.
                if (!Config.ALL_POSTS.equals(category.getSlug())) {
                    categories.add(category);
                    names.add(category.getName());
                }
            }
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        setContentView(list);

        final MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());
        final SharedPreferences settings = getSharedPreferences("ZalverelPreferences", MODE_PRIVATE);
        // An empty set is the default when nothing is saved, so every category row starts
        // unchecked.
        Set<String> tags = settings.getStringSet("tags", new HashSet<String>());
        list.setItemChecked(0, preferences.getPreferencesAll());
        for (int i = 0; i < categories.size(); i++) {
            list.setItemChecked(i + 1, tags.contains("" + categories.get(i).getId()));
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean all = list.isItemChecked(0);
                // A new set is built rather than changing the one getStringSet returned, which
                // must not be modified.
                Set<String> tags = new HashSet<>();
                if (all) {
                    // "all" is stored as a tag beside the ids: with All and category 5 checked,
                    // the set is {"all", "5"}.
                    tags.add("all");
                }
                for (int i = 0; i < categories.size(); i++) {
                    if (list.isItemChecked(i + 1)) {
                        tags.add("" + categories.get(i).getId());
                    }
                }
                preferences.setPreferencesAll(all);
                settings.edit().putStringSet("tags", tags).apply();
                changed = true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (changed) {
            // The flag is cleared first, so the update is sent once per visit, however many clicks
            // there were.
            changed = false;
            Device.getInstance().update();
        }
    }
}
