// Stand-in for the ads SDK's listener (com.google.android.gms.ads.AdListener), which is not served here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
