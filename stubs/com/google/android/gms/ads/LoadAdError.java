// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): no ad ever loads.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain, AdError cause) {
        super(code, message, domain, cause);
    }

    public ResponseInfo getResponseInfo() {
        return null;
    }
}
