/*
 * Ad network kinds, each carrying the string used for it as a shared-preferences name.
 */
package com.zalverel.tools;

public enum AdType {
    ADMOB("admob"),
    MOPUB("mopub"),
    GDFP("gdfp"),
    FB("fban");

    private String sharedPreferencesName;

    AdType(String sharedPreferencesName) {
        this.sharedPreferencesName = sharedPreferencesName;
    }

    public String getSharedPreferencesName() {
        return sharedPreferencesName;
    }
}
