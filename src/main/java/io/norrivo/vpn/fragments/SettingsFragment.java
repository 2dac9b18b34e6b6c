/*
 * Lets the user pick installed apps to keep out of the tunnel. Their package names are stored in
 * the blockedAppList preferences as string values under the keys 0, 1, 2 and so on.
 */
package io.norrivo.vpn.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SettingsFragment extends Fragment {
    /**
     * Lists the installed apps; the checked ones stay out of the tunnel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences blockedApps = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
        PackageManager packageManager = requireContext().getPackageManager();
        // List rows and apps share their index, which setItemChecked and isItemChecked depend on.
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
        List<String> labels = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            // Label, then the package name on a second line, for display only.
            labels.add(packageManager.getApplicationLabel(app) + "\n" + app.packageName);
        }
        ListView list = new ListView(requireContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        // Only the values are checked, so a package counts as blocked whatever key holds it.
        Collection<?> blocked = blockedApps.getAll().values();
        for (int i = 0; i < apps.size(); i++) {
            list.setItemChecked(i, blocked.contains(apps.get(i).packageName));
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            // HomeFragment reads the keys "0" to size-1, so they are written again with no gaps.
            SharedPreferences.Editor editor = blockedApps.edit().clear();
            // Cleared and rewritten on every tap; with apps 2 and 5 checked, their package names
            // go under keys 0 and 1.
            int key = 0;
            for (int i = 0; i < apps.size(); i++) {
                if (list.isItemChecked(i)) {
                    editor.putString(String.valueOf(key++), apps.get(i).packageName);
                }
            }
            // apply writes to disk asynchronously, but the in-memory preferences already show the
            // change.
            editor.apply();
        });
        return list;
    }
}
