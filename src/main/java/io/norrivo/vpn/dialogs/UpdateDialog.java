/*
 * Holds the store link that MainApplication reads from the app config.
 */
package io.norrivo.vpn.dialogs;

public class UpdateDialog {
    /**
     * The app's store link from the app config.
     */
    public static String UPDATE_LINK = "";
}
