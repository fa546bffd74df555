/*
 * A preference screen built on PreferenceActivity whose view, menu, action bar and title calls all
 * go through one AppCompatDelegate, which getDelegate creates on first use. The delegate sees
 * lifecycle callbacks in a fixed order: in onCreate it gets them before super, and in the later
 * callbacks after super. onCreate also swaps in exceptionHandler as the process default and keeps
 * the one it replaced. onDestroy puts that handler back unless some other handler has been
 * installed since.
 */
package app.prefs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import app.core.UiUtils;
import app.core.Logger;

/**
 * PreferenceActivity that hands content views, menus, the action bar, the title and lifecycle
 * callbacks to an AppCompatDelegate instead of the platform window.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity
{
    /**
     * Installed process-wide in onCreate, so an uncaught exception on any thread without its own
     * handler is logged, reported and closes this activity, then goes on to the handler it replaced.
     */
    public Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable e)
        {
            Logger.logException("AppCompatPreferenceActivity", "Uncaught exception in activity.", e);
            UiUtils.sendErrorReport(DelegatingPreferenceActivity.this, e);
            finish();
            // With no earlier default handler, the exception stops here after it is logged,
            // reported and the activity finished.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, e);
            }
        }
    };

    /**
     * The default handler found in onCreate, which may be null; exceptionHandler passes each
     * exception on to it and onDestroy restores it.
     */
    public Thread.UncaughtExceptionHandler previousHandler;

    public AppCompatDelegate mDelegate;

    /**
     * Built on the first call with a null callback, so every override and lifecycle method works
     * on this same delegate instance.
     */
    public final AppCompatDelegate getDelegate() {
        if (this.mDelegate == null) {
            this.mDelegate = AppCompatDelegate.create(this, null);
        }
        return this.mDelegate;
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams layoutParams) {
        this.getDelegate().addContentView(view, layoutParams);
    }

    public ActionBar getSupportActionBar() {
        return this.getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The old handler must be read before the new one is set; otherwise previousHandler would
        // hold exceptionHandler itself and each exception would loop back into it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // The factory goes in before both onCreate calls, so views inflated from then on are built
        // by the delegate.
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
        // Restores the old handler only if ours is still the default, so a handler installed later
        // is not thrown away.
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    @Override
    public void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        this.getDelegate().onPostCreate(bundle);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    @Override
    public void onTitleChanged(CharSequence title, final int n) {
        super.onTitleChanged(title, n);
        // Copies each title change to the delegate, which shows it in the support action bar.
        this.getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(final int n) {
        this.getDelegate().setContentView(n);
    }

    @Override
    public void setContentView(final View view) {
        this.getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams layoutParams) {
        this.getDelegate().setContentView(view, layoutParams);
    }
}
