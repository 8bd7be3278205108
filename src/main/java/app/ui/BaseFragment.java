/*
 * Base fragment that shares BaseActivity's bus lifecycle and reports changes to its own child back
 * stack. It also forwards activity results to its child fragments so nested fragments receive
 * them.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.Bus;
import app.util.BusEvent;

/**
 * Registers with the bus in onResume() and unregisters in onPause(). Passes activity results on to
 * the child fragments.
 */
public class BaseFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
    @Override
    public void onPause() {
        super.onPause();
        Bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bus.registerSafely(this);
        // Rebuilds the options menu each time the fragment becomes visible, so the menu matches
        // the fragment now shown.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            // Null entries in the child list are skipped.
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate() so child back-stack changes are reported for the fragment's
        // whole life.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onBackStackChanged() {
        Bus.post(new FragmentEvent());
    }

    public static class FragmentEvent extends BusEvent {}
}
