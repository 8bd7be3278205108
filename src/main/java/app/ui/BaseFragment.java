package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.Bus;
import app.util.BusEvent;

/**
 * Registers with the bus in V() and unregisters in U(). Passes activity results on to the
 * fragments in m().d().
 */
public class BaseFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
    @Override
    public void U() {
        super.U();
        Bus.unregister(this);
    }

    @Override
    public void V() {
        super.V();
        Bus.registerSafely(this);
        g().invalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null entries are skipped. Every other fragment gets the same request code, whether or
        // not it made the request.
        for (Fragment fragment : m().d()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        m().a(this);
    }

    @Override
    public void e() {
        Bus.post(new FragmentEvent());
    }

    public static class FragmentEvent extends BusEvent {}
}
