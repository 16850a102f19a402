// Stand-in for Audience Network's AdError (the stand-in ads never fail).
package com.facebook.ads;

public class AdError {
    public String getErrorMessage() {
        return "Ad error";
    }
}
