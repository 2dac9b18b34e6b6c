/*
 * A contact screen built in code: a text field and a send button that hands the message to a mail
 * app, addressed to the config's support email.
 */
package io.norrivo.vpn.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import io.norrivo.vpn.network.NetworkUtils;
import io.norrivo.vpn.utils.AppConfigs;

public class ContactUsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText message = new EditText(requireContext());
        message.setHint("Your message");
        Button send = new Button(requireContext());
        send.setText("Send");
        send.setOnClickListener(view -> {
            try {
                // getString throws when app_data lacks support_email, and startActivity throws
                // when no app handles mailto; both land in the catch below with a toast.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfigs.APP_DATA.getString("support_email")));
                // The message goes as EXTRA_TEXT, and nothing is sent until the user sends it in
                // the mail app.
                startActivity(intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString()));
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        layout.addView(message);
        layout.addView(send);
        return layout;
    }
}
