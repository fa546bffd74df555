package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import androidx.loader.content.Loader;

import com.google.android.gms.common.api.GoogleApiClient;

import loaders.LoaderHost;

/**
 * Loader callbacks for SignInHubActivity; the second constructor argument is ignored.
 */
public final class h_2 implements LoaderHost.Callbacks
{
    public final SignInHubActivity a;

    public h_2(SignInHubActivity activity, zbv unused) {
        this.a = activity;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The loaded data is ignored; the result comes from the activity, which then finishes.
        this.a.setResult(SignInHubActivity.zba(this.a), SignInHubActivity.zbb(this.a));
        this.a.finish();
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Built over every client from GoogleApiClient.getAllClients().
        return new zbc(this.a, GoogleApiClient.getAllClients());
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }
}
