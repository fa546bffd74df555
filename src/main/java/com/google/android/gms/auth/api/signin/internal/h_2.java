/*
 * Loader callbacks for SignInHubActivity. onCreateLoader builds a zbc from the activity and every
 * GoogleApiClient. When that loader finishes, the activity's result code and Intent are read
 * through its static zba and zbb methods, set as its result, and the activity is closed. The
 * second constructor argument is not stored.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;

import androidx.loader.content.Loader;

import com.google.android.gms.common.api.GoogleApiClient;

import androidx.loader.app.LoaderManager;

public final class h_2 implements LoaderManager.LoaderCallbacks
{
    public final SignInHubActivity a;

    public h_2(SignInHubActivity activity, zbv unused) {
        this.a = activity;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        this.a.setResult((Integer) accessor("zba", this.a), (Intent) accessor("zbb", this.a));
        this.a.finish();
    }

    /** The activity's static result accessors are synthetic in the library, so javac cannot call them. */
    private static Object accessor(String name, SignInHubActivity activity) {
        try {
            // Looks up the static method by name with one SignInHubActivity parameter; any
            // reflective failure is rethrown as IllegalStateException.
            Method method = SignInHubActivity.class.getDeclaredMethod(name, SignInHubActivity.class);
            method.setAccessible(true);
            return method.invoke(null, activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        return new zbc(this.a, GoogleApiClient.getAllClients());
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }
}
