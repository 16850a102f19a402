/*
 * AsyncTask that fetches settings through CommonFunctions.getSettings, using the application
 * context from BaseApplication, then calls the optional callback.
 */
package com.zalverel.tasks;

import android.os.AsyncTask;

import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;

// Loads the site's settings; the callback runs on the main thread whether or not loading worked.
public class LoadingSettingData extends AsyncTask<Void, Void, Void> {
    public interface SettingsLoadingCallback {
        void onLoaded();
    }

    private SettingsLoadingCallback callback;

    public LoadingSettingData() {
    }

    public LoadingSettingData(SettingsLoadingCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        CommonFunctions.getSettings(BaseApplication.getContext());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The no-argument constructor leaves callback null, so loading then runs without any
        // notification.
        if (callback != null) {
            callback.onLoaded();
        }
    }
}
