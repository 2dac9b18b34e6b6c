package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (no registry here serves it), which never has an ad.
 */
public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Gives only the message, whereas the SDK's error prints a JSON form with its code, domain
        // and message.
        return message;
    }
}
