// Stand-in for MoPub's MoPubErrorCode (the stand-in ads never fail).
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
