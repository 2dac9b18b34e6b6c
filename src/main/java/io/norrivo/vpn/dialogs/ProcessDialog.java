/*
 * Wraps a progress dialog that can't be cancelled, which screens show during slow steps and
 * dismiss themselves.
 */
package io.norrivo.vpn.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProcessDialog {
    private final ProgressDialog dialog;

    public ProcessDialog(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
    }

    /**
     * type 1: opening the server list, 2: before disconnecting.
     */
    public void show(int type) {
        // Any type other than 1 shows the generic message.
        dialog.setMessage(type == 1 ? "Loading servers…" : "Please wait…");
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
