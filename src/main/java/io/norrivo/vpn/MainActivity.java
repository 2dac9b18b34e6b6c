/*
 * Hosts the app's screens in the content root. It adds HomeFragment on first creation and stacks
 * further screens with back-stack entries when fragments call changeFragment through
 * ChangeFragmentListener.
 */
package io.norrivo.vpn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import io.norrivo.vpn.fragments.HomeFragment;
import io.norrivo.vpn.interfaces.ChangeFragmentListener;

public class MainActivity extends AppCompatActivity implements ChangeFragmentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state already has its fragments back, so adding again would stack a second
        // HomeFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment(), HomeFragment.FRAGMENT_NAME).commit();
        }
    }

    @Override
    public void changeFragment(Fragment from, Fragment to, String tag, boolean replace) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        (replace ? transaction.remove(from) : transaction.hide(from)).add(android.R.id.content, to, tag).addToBackStack(tag).commit();
    }
}
