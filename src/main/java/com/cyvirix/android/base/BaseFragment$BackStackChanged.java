package com.cyvirix.android.base;

import com.cyvirix.android.util.Event;

/**
 * A marker event with no data, posted by BaseFragment.
 */
public class BaseFragment$BackStackChanged extends Event {
}
