/*
 * Lays all slides side by side in one horizontal scroll, whereas the library pages through them
 * one at a time with indicators. Taps go only to onItemSelected, and doubleClick is never called.
 */
package com.denzcoskun.imageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.denzcoskun.imageslider.interfaces.ItemClickListener;
import com.denzcoskun.imageslider.models.SlideModel;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Stand-in for the image slider library (served by no registry here): a row of slides, each the
 * image loaded from its URL above its title, that reports a tap on slide i.
 */
public class ImageSlider extends HorizontalScrollView {
    private final LinearLayout row;
    private ItemClickListener listener;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setImageList(List<SlideModel> slides) {
        row.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            int position = i;
            LinearLayout slide = new LinearLayout(getContext());
            slide.setOrientation(LinearLayout.VERTICAL);
            slide.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemSelected(position);
                }
            });
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            slide.addView(image, new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, 0, 1));
            if (slides.get(i).title != null) {
                TextView title = new TextView(getContext());
                title.setText(slides.get(i).title);
                slide.addView(title);
            }
            row.addView(slide, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            String url = slides.get(i).imageUrl;
            new Thread(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    image.post(() -> image.setImageBitmap(bitmap));
                } catch (Exception e) {
                    // the slide stays without an image
                }
            }).start();
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
