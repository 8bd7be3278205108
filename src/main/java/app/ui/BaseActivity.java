/*
 * Shared base activity that sets up the toolbar layout and links activity events to the event bus.
 * It registers on the bus while resumed and sends back-stack changes and permission results as bus
 * events. Back and Up presses first pop the child back stack of the fragment in R.id.content.
 */
package app.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.util.Bus;
import app.util.BusEvent;

import com.cyvirix.android.portal.R;

public class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Set in onCreate(), so it is null before then.
     */
    public Toolbar toolbar;

    /**
     * Posts the same FragmentEvent as BaseFragment.onBackStackChanged(), so subscribers cannot tell
     * which one sent it.
     */
    @Override
    public void onBackStackChanged() {
        Bus.post(new BaseFragment.FragmentEvent());
    }

    protected BaseFragment currentFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Override
    public void onBackPressed() {
        // Subclasses return true from shouldInterceptBack() to take over the back press entirely.
        if (!shouldInterceptBack()) {
            final BaseFragment currentFragment = currentFragment();
            // super.onBackPressed runs only when R.id.content holds no BaseFragment or its child
            // back stack is empty.
            if (currentFragment != null && currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                currentFragment.getChildFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            // Up in the action bar follows the same path as the back button, including popping
            // child fragments.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Posted sticky so a subscriber that registers later, such as one in a fragment that
        // resumes afterwards, still receives the result.
        Bus.postSticky(new PermissionResultEvent(requestCode, permissions, grantResults));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bus.registerSafely(this);
    }

    protected boolean shouldInterceptBack() {
        return false;
    }

    /**
     * Carries only the request code; subscribers match it against the code they passed to
     * Permissions.requestMissing().
     */
    public static class PermissionResultEvent extends BusEvent {
        public final int requestCode;

        PermissionResultEvent(int requestCode, String permissions[], int[] grantResults) {
            this.requestCode = requestCode;
        }
    }
}
