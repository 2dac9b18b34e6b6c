/*
 * Lists the config's servers by title and address. A tap makes that server the selected one, runs
 * the registered listener and pops back to the previous screen.
 */
package io.norrivo.vpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import io.norrivo.vpn.utils.ServersUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ServersFragment extends Fragment {
    /**
     * Static, so it outlives fragment instances; the last registration wins.
     */
    private static Runnable changeServerListener;

    public static void setChangeServerListener(Runnable listener) {
        changeServerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> servers = new ArrayList<>();
        for (int i = 0; i < ServersUtils.SERVERS_LIST.length(); i++) {
            JSONObject server = ServersUtils.SERVERS_LIST.optJSONObject(i);
            // Each row shows the server's English title and IP on two lines; missing keys show as
            // empty text.
            servers.add(server.optString("vpn_server_en_title") + "\n" + server.optString("vpn_server_ip"));
        }
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, servers));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Stores the same object held in SERVERS_LIST, which ChangeSelectedServer's identity
            // match relies on.
            ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS_LIST.optJSONObject(position);
            if (changeServerListener != null) {
                changeServerListener.run();
            }
            getParentFragmentManager().popBackStack();
        });
        return list;
    }
}
