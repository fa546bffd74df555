package com.google.android.gms.auth.api.signin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.collection.SimpleArrayMap;

import com.google.android.gms.internal.auth.zzci;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInLoaderCallbacksTest {
    @Test
    public void finishedLoaderFinishesTheSignInActivity() {
        SignInHubActivity activity = Robolectric.buildActivity(SignInHubActivity.class).get();
        h_2 callbacks = new h_2(activity, null);

        assertTrue(callbacks.onCreateLoader(0, null) instanceof zbc);
        callbacks.onLoadFinished(null, null);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void overridesAreLookedUpByUriThenKey() {
        SimpleArrayMap<String, String> flags = new SimpleArrayMap<>();
        flags.put("sync", "on");
        SimpleArrayMap<String, SimpleArrayMap<String, String>> byUri = new SimpleArrayMap<>();
        byUri.put("content://flags", flags);
        zzci overrides = new zzci(byUri);

        assertEquals("on", overrides.zza(Uri.parse("content://flags"), "pkg", null, "sync"));
        assertNull(overrides.zza(Uri.parse("content://other"), "pkg", null, "sync"));
        assertNull(overrides.zza(null, "pkg", null, "sync"));
    }
}
