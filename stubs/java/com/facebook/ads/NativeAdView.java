// Stand-in for Audience Network's NativeAdView (only its template types are used).
package com.facebook.ads;

public class NativeAdView {
    public enum Type {
        HEIGHT_100,
        HEIGHT_120,
        HEIGHT_300,
        HEIGHT_400
    }
}
