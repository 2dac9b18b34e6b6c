package com.denzcoskun.imageslider.constants;

/**
 * Stand-in for the image slider library's scale types (the library is served by no registry here).
 */
public enum ScaleTypes {
    /**
     * Only CENTER_CROP is defined here; the library's enum also has FIT and CENTER_INSIDE.
     */
    CENTER_CROP
}
