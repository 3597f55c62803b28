// Stand-in for the ads SDK's ad request (com.google.android.gms.ads.AdRequest), which is not served here.
// It carries nothing: no network request is ever made with it.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
