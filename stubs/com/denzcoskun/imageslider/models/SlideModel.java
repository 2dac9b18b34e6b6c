package com.denzcoskun.imageslider.models;

import com.denzcoskun.imageslider.constants.ScaleTypes;

/**
 * Stand-in for the image slider library's slide (the library is served by no registry here).
 */
public class SlideModel {
    public final String imageUrl;
    public final String title;

    /**
     * The scale type argument is dropped here, while the library's slide keeps it for scaling its
     * image.
     */
    public SlideModel(String imageUrl, String title, ScaleTypes scaleType) {
        this.imageUrl = imageUrl;
        this.title = title;
    }
}
