package com.google.android.gms.ads;

/** Stand-in for an ad request of Google Play services ads. */
public class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
