package com.denzcoskun.imageslider.interfaces;

/**
 * Stand-in for the image slider library's click listener (the library is served by no registry here).
 */
public interface ItemClickListener {
    void doubleClick(int position);

    void onItemSelected(int position);
}
