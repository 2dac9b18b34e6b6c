/*
 * The contract a hosting activity offers fragments for switching screens.
 */
package io.norrivo.vpn.interfaces;

import androidx.fragment.app.Fragment;

public interface ChangeFragmentListener {
    /**
     * Shows {@code to} over {@code from}, which is hidden, or removed when {@code replace}; Back
     * returns to {@code from}.
     */
    void changeFragment(Fragment from, Fragment to, String tag, boolean replace);
}
