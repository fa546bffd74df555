/*
 * Builds a zzci over a map from URI strings to key-value maps and checks zza. zza finds a value by
 * the URI's string form and then by key; an unknown URI or a null URI returns null.
 */
package com.google.android.gms.auth.api.signin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import androidx.collection.SimpleArrayMap;

import com.google.android.gms.internal.auth.zzci;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInLoaderCallbacksTest {
    @Test
    public void overridesAreLookedUpByUriThenKey() {
        SimpleArrayMap<String, String> flags = new SimpleArrayMap<>();
        flags.put("sync", "on");
        SimpleArrayMap<String, SimpleArrayMap<String, String>> byUri = new SimpleArrayMap<>();
        // The outer map is keyed by the URI as a string, matching what Uri.parse gives back in
        // toString.
        byUri.put("content://flags", flags);
        zzci overrides = new zzci(byUri);

        assertEquals("on", overrides.zza(Uri.parse("content://flags"), "pkg", null, "sync"));
        // A URI missing from the map returns null instead of throwing.
        assertNull(overrides.zza(Uri.parse("content://other"), "pkg", null, "sync"));
        // A null URI also returns null.
        assertNull(overrides.zza(null, "pkg", null, "sync"));
    }
}
