/*
 * Fragment base that registers itself with the event bus wrapper after super.l() and unregisters
 * after super.m().
 */
package com.cyvirix.substruct.ui;

import android.support.v4.app.Fragment;

import com.cyvirix.substruct.util.EventBus;

public class BaseFragment extends Fragment {
    public BaseFragment() {}

    @Override
    public void l()
    {
        super.l();
        EventBus.register(this);
    }

    @Override
    public void m()
    {
        super.m();
        EventBus.unregister(this);
    }
}
