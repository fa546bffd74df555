/*
 * Two-level string lookup: the outer map is keyed by the URI's string form and gives an inner map,
 * which is keyed by the string form of key. A null uri or no inner map for it returns null.
 */
package com.google.android.gms.internal.auth;

import android.net.Uri;

import javax.annotation.Nullable;

import androidx.collection.SimpleArrayMap;

public final class zzci
{
    private final SimpleArrayMap zza;

    public zzci(SimpleArrayMap map) {
        this.zza = map;
    }

    @Nullable
    public final String zza(@Nullable Uri uri, @Nullable String packageName, @Nullable String keys, String key) {
        if (uri != null) {
            String uriStr = String.valueOf(uri);
            SimpleArrayMap array = (SimpleArrayMap) this.zza.get(uriStr);
            if (array == null) {
                return null;
            }
            String packageAndKey = String.valueOf(key);
            String fullKey = "".concat(packageAndKey);
            return (String) array.get(fullKey);
        }
        return null;
    }
}
