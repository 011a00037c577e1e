package com.obrevik.nussadanraramp3;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through a hook, shows Up when a parent
 * screen exists and finishes on Up.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract void setContentView();
    protected abstract boolean isParentReachable();
    public abstract String[] getParentClassNamesArray();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses set their layout here, before the Up button is configured on the action bar.
        setContentView();
        if (isParentReachable()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void onToolbarSwatchReady(int swatchColor, int swatchSecondaryColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called by subclasses after filling the menu; combines the framework result with theirs. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        // The framework default is true, so the menu shows only when the subclass's result is true
        // as well.
        return super.onCreateOptionsMenu(menu) && result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to whatever lies beneath it. It does not start a
            // parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework hook passes to the custom one. Its default null keeps nothing across
        // configuration changes.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether one of the activity's parent screen classes exists. */
    public static class ParentChecker {
        /**
         * Only the presence of a parent class is tested. A screen that is not an AndromoActivity
         * gives false, and so does an empty name array. The first name that loads gives true.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }
}
