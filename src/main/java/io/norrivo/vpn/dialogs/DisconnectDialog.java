/*
 * Asks the user to confirm a disconnect and runs onDisconnect only on the positive button; Cancel
 * or dismissing does nothing.
 */
package io.norrivo.vpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

public class DisconnectDialog {
    public DisconnectDialog(Activity activity, Runnable onDisconnect) {
        new AlertDialog.Builder(activity)
                .setTitle("Disconnect")
                .setMessage("Do you want to disconnect the VPN?")
                .setPositiveButton("Disconnect", (dialog, which) -> onDisconnect.run())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
