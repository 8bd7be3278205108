/*
 * Base fragment that relays activity results to every non-null fragment listed by d().f(). It
 * registers on EventBus in p and unregisters in q. In b it passes itself to d().a. It implements
 * the back-stack listener by posting a BackStackChanged event on EventBus for each change.
 */
package com.cyvirix.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cyvirix.android.util.Event;
import com.cyvirix.android.util.EventBus;

import java.util.List;

public class BaseFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        d().a(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null list and null entries are skipped. Each remaining fragment receives the same
        // request code, result code and data.
        List<Fragment> fragments = d().f();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void p() {
        super.p();
        EventBus.register(this);
        b().b();
    }

    @Override
    public void q() {
        super.q();
        // Keeps the registration made in p balanced, so the fragment is not left registered.
        EventBus.unregister(this);
    }

    @Override
    public final void onBackStackChanged() {
        // Posts a new event for each change, so subscribers registered at that moment are
        // notified.
        EventBus.post(new BackStackChanged());
    }

    /**
     * Carries no data; subscribers use only its type.
     */
    public static class BackStackChanged extends Event {
    }
}
